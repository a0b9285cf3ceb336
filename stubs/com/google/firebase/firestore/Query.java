// Stand-in for Firebase Cloud Firestore's Query: filters, ordering and a limit over the documents of
// one collection (or of every collection with one id, for collectionGroup), evaluated against the
// in-memory store for get() and for snapshot listeners.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    /** Path of the queried collection; null for a collection group query. */
    final String collectionPath;
    /** Last segment of the collection path, or the collection group id. */
    final String collectionId;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;

    /** A query over the collection at collectionPath. */
    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, collectionPath.substring(collectionPath.lastIndexOf('/') + 1),
                Collections.emptyList(), Collections.emptyList(), -1);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, String collectionId,
                  List<Filter> filters, List<Order> orders, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.collectionId = collectionId;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    /** A query over every collection named collectionId, at any depth. */
    static Query collectionGroup(FirebaseFirestore firestore, String collectionId) {
        return new Query(firestore, null, collectionId, Collections.emptyList(), Collections.emptyList(), -1);
    }

    @NonNull
    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    // ---- building ----

    @NonNull
    public Query whereEqualTo(@NonNull String field, @Nullable Object value) {
        return where(field, Operator.EQUAL, value);
    }

    @NonNull
    public Query whereGreaterThan(@NonNull String field, @NonNull Object value) {
        return where(field, Operator.GREATER_THAN, value);
    }

    @NonNull
    public Query whereGreaterThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, Operator.GREATER_THAN_OR_EQUAL, value);
    }

    @NonNull
    public Query whereLessThan(@NonNull String field, @NonNull Object value) {
        return where(field, Operator.LESS_THAN, value);
    }

    @NonNull
    public Query whereLessThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, Operator.LESS_THAN_OR_EQUAL, value);
    }

    @NonNull
    public Query whereArrayContains(@NonNull String field, @NonNull Object value) {
        return where(field, Operator.ARRAY_CONTAINS, value);
    }

    @NonNull
    public Query whereArrayContainsAny(@NonNull String field, @NonNull List<? extends Object> values) {
        return where(field, Operator.ARRAY_CONTAINS_ANY, checkList(values, "array-contains-any"));
    }

    @NonNull
    public Query whereIn(@NonNull String field, @NonNull List<? extends Object> values) {
        return where(field, Operator.IN, checkList(values, "in"));
    }

    private static List<? extends Object> checkList(List<? extends Object> values, String op) {
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("Invalid Query. A non-empty array is required for '" + op + "' filters.");
        }
        if (values.size() > 30) {
            throw new IllegalArgumentException("Invalid Query. '" + op + "' filters support a maximum of 30 elements"
                    + " in the value array.");
        }
        return values;
    }

    private Query where(String field, Operator op, Object value) {
        Values.splitFieldPath(field);
        Object stored = Values.toStorage(value);
        if (stored instanceof FieldValue) {
            throw new IllegalArgumentException("Invalid Query. " + ((FieldValue) stored).methodName()
                    + "() can only be used with set() and update()");
        }
        if (stored == null && op != Operator.EQUAL) {
            throw new IllegalArgumentException("Invalid Query. Null supports only equality comparisons.");
        }
        List<Filter> newFilters = new ArrayList<>(filters);
        newFilters.add(new Filter(field, op, stored));
        return new Query(firestore, collectionPath, collectionId, newFilters, orders, limit);
    }

    @NonNull
    public Query orderBy(@NonNull String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    /** Documents that lack the field are left out of the result, as in Firestore. */
    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        Values.splitFieldPath(field);
        if (direction == null) {
            throw new NullPointerException("Provided direction must not be null.");
        }
        List<Order> newOrders = new ArrayList<>(orders);
        newOrders.add(new Order(field, direction));
        return new Query(firestore, collectionPath, collectionId, filters, newOrders, limit);
    }

    @NonNull
    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, collectionPath, collectionId, filters, orders, limit);
    }

    // ---- reading ----

    @NonNull
    public Task<QuerySnapshot> get() {
        return get(Source.DEFAULT);
    }

    /** Every source reads the in-memory store. */
    @NonNull
    public Task<QuerySnapshot> get(@NonNull Source source) {
        List<QueryDocumentSnapshot> documents = run();
        return MainThread.succeed(new QuerySnapshot(this, documents, changes(Collections.emptyList(), documents)));
    }

    /**
     * Delivers the result now (on the main looper) and again after each write that changes it,
     * with the document changes since the previous delivery, until remove() is called.
     */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        QueryWatch watch = new QueryWatch(listener);
        firestore.store.addWatch(watch);
        return watch;
    }

    private final class QueryWatch extends DocumentStore.Watch {
        private final EventListener<QuerySnapshot> listener;
        private List<QueryDocumentSnapshot> last;

        QueryWatch(EventListener<QuerySnapshot> listener) {
            super(firestore.store);
            this.listener = listener;
        }

        @Override
        void check() {
            List<QueryDocumentSnapshot> now = run();
            if (last != null && sameResult(last, now)) {
                return;
            }
            List<QueryDocumentSnapshot> previous = last != null ? last : Collections.emptyList();
            last = now;
            if (isActive()) {
                // The error argument is always null in this stub, while the real client can
                // deliver a FirebaseFirestoreException here, for example PERMISSION_DENIED.
                listener.onEvent(new QuerySnapshot(Query.this, now, changes(previous, now)), null);
            }
        }
    }

    private static boolean sameResult(List<QueryDocumentSnapshot> a, List<QueryDocumentSnapshot> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).getReference().getPath().equals(b.get(i).getReference().getPath())
                    || !Objects.equals(a.get(i).data, b.get(i).data)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The changes from before to after: removals first, then additions, then modifications, each
     * in query order. Indexes are counted on the list as it stands when that change is applied.
     */
    private List<DocumentChange> changes(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        Map<String, QueryDocumentSnapshot> oldByPath = new HashMap<>();
        for (QueryDocumentSnapshot d : before) {
            oldByPath.put(d.getReference().getPath(), d);
        }
        Map<String, QueryDocumentSnapshot> newByPath = new HashMap<>();
        for (QueryDocumentSnapshot d : after) {
            newByPath.put(d.getReference().getPath(), d);
        }
        Comparator<DocumentSnapshot> comparator = comparator();
        List<QueryDocumentSnapshot> working = new ArrayList<>(before);
        List<DocumentChange> result = new ArrayList<>();
        for (QueryDocumentSnapshot d : before) {
            if (!newByPath.containsKey(d.getReference().getPath())) {
                int oldIndex = working.indexOf(d);
                working.remove(oldIndex);
                result.add(new DocumentChange(DocumentChange.Type.REMOVED, d, oldIndex, -1));
            }
        }
        for (QueryDocumentSnapshot d : after) {
            if (!oldByPath.containsKey(d.getReference().getPath())) {
                int newIndex = insertSorted(working, d, comparator);
                result.add(new DocumentChange(DocumentChange.Type.ADDED, d, -1, newIndex));
            }
        }
        for (QueryDocumentSnapshot d : after) {
            QueryDocumentSnapshot old = oldByPath.get(d.getReference().getPath());
            if (old != null && !Objects.equals(old.data, d.data)) {
                int oldIndex = working.indexOf(old);
                working.remove(oldIndex);
                int newIndex = insertSorted(working, d, comparator);
                result.add(new DocumentChange(DocumentChange.Type.MODIFIED, d, oldIndex, newIndex));
            }
        }
        return result;
    }

    private static int insertSorted(List<QueryDocumentSnapshot> list, QueryDocumentSnapshot d,
                                    Comparator<DocumentSnapshot> comparator) {
        int index = 0;
        while (index < list.size() && comparator.compare(list.get(index), d) < 0) {
            index++;
        }
        list.add(index, d);
        return index;
    }

    /** The matching documents in query order, cut to the limit. */
    List<QueryDocumentSnapshot> run() {
        List<Order> effectiveOrders = effectiveOrders();
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.store.entries()) {
            String path = entry.getKey();
            Map<String, Object> data = entry.getValue();
            if (!inScope(path) || !matches(data, effectiveOrders)) {
                continue;
            }
            result.add(new QueryDocumentSnapshot(firestore, new DocumentReference(firestore, path), data));
        }
        result.sort(comparator());
        if (limit > 0 && result.size() > limit) {
            return new ArrayList<>(result.subList(0, (int) limit));
        }
        return result;
    }

    private boolean inScope(String path) {
        int slash = path.lastIndexOf('/');
        String parent = path.substring(0, slash);
        if (collectionPath != null) {
            return parent.equals(collectionPath);
        }
        return parent.substring(parent.lastIndexOf('/') + 1).equals(collectionId);
    }

    private boolean matches(Map<String, Object> data, List<Order> effectiveOrders) {
        for (Filter filter : filters) {
            if (!filter.matches(Values.getField(data, filter.field))) {
                return false;
            }
        }
        for (Order order : effectiveOrders) {
            if (Values.getField(data, order.field) == Values.MISSING) {
                return false;
            }
        }
        return true;
    }

    /** The explicit orders, or the first inequality field when there are none. */
    private List<Order> effectiveOrders() {
        if (!orders.isEmpty()) {
            return orders;
        }
        for (Filter filter : filters) {
            if (filter.op.isInequality()) {
                return Collections.singletonList(new Order(filter.field, Direction.ASCENDING));
            }
        }
        return Collections.emptyList();
    }

    /** Orders by the query's fields, then by document path in the direction of the last order. */
    private Comparator<DocumentSnapshot> comparator() {
        List<Order> effectiveOrders = effectiveOrders();
        Direction keyDirection = effectiveOrders.isEmpty()
                ? Direction.ASCENDING : effectiveOrders.get(effectiveOrders.size() - 1).direction;
        return (a, b) -> {
            for (Order order : effectiveOrders) {
                int c = Values.compare(Values.getField(a.data, order.field), Values.getField(b.data, order.field));
                if (c != 0) {
                    return order.direction == Direction.ASCENDING ? c : -c;
                }
            }
            int c = Values.comparePaths(a.getReference().getPath(), b.getReference().getPath());
            return keyDirection == Direction.ASCENDING ? c : -c;
        };
    }

    private enum Operator {
        EQUAL,
        LESS_THAN,
        LESS_THAN_OR_EQUAL,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        ARRAY_CONTAINS,
        ARRAY_CONTAINS_ANY,
        IN;

        boolean isInequality() {
            return this == LESS_THAN || this == LESS_THAN_OR_EQUAL
                    || this == GREATER_THAN || this == GREATER_THAN_OR_EQUAL;
        }
    }

    private static final class Filter {
        final String field;
        final Operator op;
        final Object value;

        Filter(String field, Operator op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }

        boolean matches(Object fieldValue) {
            if (fieldValue == Values.MISSING) {
                return false;
            }
            switch (op) {
                case EQUAL:
                    return sameType(fieldValue, value) && Values.compare(fieldValue, value) == 0;
                case IN:
                    return Mutation.containsValue((List<?>) value, fieldValue);
                case ARRAY_CONTAINS:
                    return fieldValue instanceof List && Mutation.containsValue((List<?>) fieldValue, value);
                case ARRAY_CONTAINS_ANY:
                    if (!(fieldValue instanceof List)) {
                        return false;
                    }
                    for (Object candidate : (List<?>) value) {
                        if (Mutation.containsValue((List<?>) fieldValue, candidate)) {
                            return true;
                        }
                    }
                    return false;
                default: {
                    // Range filters only match values of the operand's type.
                    if (!sameType(fieldValue, value)) {
                        return false;
                    }
                    int c = Values.compare(fieldValue, value);
                    switch (op) {
                        case LESS_THAN:
                            return c < 0;
                        case LESS_THAN_OR_EQUAL:
                            return c <= 0;
                        case GREATER_THAN:
                            return c > 0;
                        default:
                            return c >= 0;
                    }
                }
            }
        }

        private static boolean sameType(Object a, Object b) {
            return Values.typeOrder(a) == Values.typeOrder(b);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Filter)) {
                return false;
            }
            Filter other = (Filter) o;
            return field.equals(other.field) && op == other.op && Objects.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(field, op, value);
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Order)) {
                return false;
            }
            Order other = (Order) o;
            return field.equals(other.field) && direction == other.direction;
        }

        @Override
        public int hashCode() {
            return Objects.hash(field, direction);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Query)) {
            return false;
        }
        Query other = (Query) o;
        return firestore == other.firestore && Objects.equals(collectionPath, other.collectionPath)
                && collectionId.equals(other.collectionId) && filters.equals(other.filters)
                && orders.equals(other.orders) && limit == other.limit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(collectionPath, collectionId, filters, orders, limit);
    }
}
