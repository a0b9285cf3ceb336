/*
 * Shows the owner, managers and operators of one Firestore event and lets a permitted user add,
 * remove or switch them, all by editing the event document's "managers" map. onCreate reads the
 * event id from the intent, wires three ManagerListAdapter instances to three id lists, and
 * attaches a snapshot listener that rebuilds those lists on every change. Writes never touch the
 * lists directly, so the screen updates only when Firestore reports the change back through that
 * listener. Adding goes through a paid-feature check, then a choice of QR scan or email search,
 * and always ends in addUser; tapping a row goes through onUserSelected to removeUser or
 * changeUser. The guards on these paths read the lists and mEvent filled by the listener, so until
 * the first snapshot arrives hasPermissionToManage returns false.
 */
package jp.co.renrirex.playground.map.organizer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyTextInputDialog;
import com.yarolegovich.lovelydialog.ViewConfigurator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.purchase.SubscriptionActivity;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Implements the adapters' row-tap callback, so each of the three lists reports the tapped user id
 * together with the role of the list it came from.
 */
public class ManagerListActivity extends BaseActivity implements ManagerListAdapter.OnUserSelectedListener {
    private static final String TAG = "ManagerListActivity";

    @BindView(R.id.ownerListHeader)
    TextView mOwnerText;
    /**
     * Rewritten by the snapshot listener as the manager count against the limit of 3 that
     * changeUser and addManagerAction also enforce.
     */
    @BindView(R.id.managerListHeader)
    TextView mManagerText;
    /**
     * Rewritten by the snapshot listener as the operator count against the limit of 20 that
     * changeUser and addOperatorAction also enforce.
     */
    @BindView(R.id.operatorListHeader)
    TextView mOperatorText;

    /**
     * Each list view is paired with one adapter and one id list of the same role.
     */
    @BindView(R.id.ownerList)
    RecyclerView mOwnerListView;
    @BindView(R.id.managerList)
    RecyclerView mManagerListView;
    @BindView(R.id.operatorList)
    RecyclerView mOperatorListView;


    /**
     * Intent extra read without a fallback in onCreate, so any caller starting this screen must
     * put the event document id under this key.
     */
    public static final String KEY_EVENT_ID = "key_event_id";

    /**
     * Last event parsed from a snapshot; null until the first one arrives, and read by getOwnerId
     * and addAction.
     */
    private Event mEvent;
    /**
     * Document under the root "events" collection; the listener reads it and every add, remove and
     * change writes to it with update.
     */
    private DocumentReference mEventRef;

    /**
     * Kept so onDestroy can stop the snapshot listener.
     */
    private ListenerRegistration mListenerRegistration;

    /**
     * Each adapter was built with one of the id lists below; the listener refills those same list
     * objects and then notifies the adapter.
     */
    private ManagerListAdapter mOwnerListAdapter;
    private ManagerListAdapter mManagerListAdapter;
    private ManagerListAdapter mOperatorListAdapter;

    /**
     * Created once in onCreate and only cleared and refilled afterwards, never reassigned, because
     * these instances were handed to the adapters. After each snapshot the owner list holds one id
     * and the other two never contain the owner.
     */
    private List<String> mOwnerIds;
    private List<String> mManagerIds;
    private List<String> mOperatorIds;

    /**
     * Inflates the menu whose add_button item is routed in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manager_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home arrow closes the screen and add_button starts the add flow; other items fall
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
            return true;
        }
        else if(id == R.id.add_button) {
            addAction();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters here: views must be bound before they are configured, and the id lists must
     * exist before the adapters and the listener that fill them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_list);

        ButterKnife.bind(this);

        getSupportActionBar().setTitle(R.string.add_event_managers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The event id from the intent picks the document under the root "events" collection that
        // the rest of the screen reads and writes.
        Bundle extras = getIntent().getExtras();
        String eventId = extras.getString(KEY_EVENT_ID);
        mEventRef = FirestoreUtils.getRootCollection("events").document(eventId);

        mOwnerIds = new ArrayList<>();
        mManagerIds = new ArrayList<>();
        mOperatorIds = new ArrayList<>();

        // One divider decoration instance is shared by all three lists.
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        mOwnerListAdapter = new ManagerListAdapter(this,
                Consts.EventAdminType.OWNER, mOwnerIds, this);
        // The item count changes with every snapshot, so the size is not declared fixed.
        mOwnerListView.setHasFixedSize(false);
        mOwnerListView.setLayoutManager(new LinearLayoutManager(this));
        mOwnerListView.addItemDecoration(divider);
        mOwnerListView.setAdapter(mOwnerListAdapter);

        mManagerListAdapter = new ManagerListAdapter(this,
                Consts.EventAdminType.MANAGER, mManagerIds, this);
        mManagerListView.setHasFixedSize(false);
        mManagerListView.setLayoutManager(new LinearLayoutManager(this));
        mManagerListView.addItemDecoration(divider);
        mManagerListView.setAdapter(mManagerListAdapter);

        mOperatorListAdapter = new ManagerListAdapter(this,
                Consts.EventAdminType.OPERATOR, mOperatorIds, this);
        mOperatorListView.setHasFixedSize(false);
        mOperatorListView.setLayoutManager(new LinearLayoutManager(this));
        mOperatorListView.addItemDecoration(divider);
        mOperatorListView.setAdapter(mOperatorListAdapter);

        // Firestore calls this once with the current document and again after every change,
        // including changes written by this screen, which is how the lists catch up after each
        // update.
        mListenerRegistration = mEventRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                // A null snapshot comes with an error; returning keeps the previously shown lists
                // unchanged.
                if(documentSnapshot == null) {
                    return;
                }

                // A null parse result also leaves the previous lists and headers as they were.
                mEvent = Event.toObject(documentSnapshot);
                if(mEvent == null) {
                    return;
                }

                // The lists are fully rebuilt rather than patched, so ids deleted from the map
                // disappear from the screen.
                mOwnerIds.clear();
                mManagerIds.clear();
                mOperatorIds.clear();

                String owner = mEvent.getOwner();
                // The owner id comes from the event itself, not from the managers map.
                mOwnerIds.add(owner);

                // Managers have a positive timestamp, operators have 0
                Map<String, Number> managers = (Map<String, Number>) documentSnapshot.get("managers");
                Set<String> userIds = managers.keySet();
                for(String userId : userIds) {
                    // The owner can appear in the map as well; skipping it keeps the owner out of
                    // the manager and operator lists.
                    if(userId.equals(owner)) continue;

                    Number value = managers.get(userId);
                    long created = value.longValue();
                    // Only a value above zero makes a manager; zero, and any negative value, lands
                    // in the operator list.
                    if(created > 0) {
                        mManagerIds.add(userId);
                    }
                    else {
                        mOperatorIds.add(userId);
                    }
                }

                // All three adapters are notified because all three lists were cleared and
                // rebuilt.
                mOwnerListAdapter.notifyDataSetChanged();
                mManagerListAdapter.notifyDataSetChanged();
                mOperatorListAdapter.notifyDataSetChanged();

                // With two managers this shows, for example, "Managers (2/3)", using the localized
                // label.
                mManagerText.setText(
                        String.format("%s (%d/%d)",
                                getString(R.string.managers),
                                mManagerIds.size(),
                                3));

                mOperatorText.setText(
                        String.format("%s (%d/%d)",
                                getString(R.string.operators),
                                mOperatorIds.size(),
                                20));
            }
        });
    }

    /**
     * The snapshot listener is removed first so it cannot refill lists or update views of a
     * destroyed screen; adapters are then detached from the list views.
     */
    @Override
    public void onDestroy() {
        if(mListenerRegistration != null) {
            mListenerRegistration.remove();
        }
        if(mOwnerListView != null) {
            mOwnerListView.setAdapter(null);
        }
        if(mManagerListView != null) {
            mManagerListView.setAdapter(null);
        }
        if(mOperatorListView != null) {
            mOperatorListView.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Owner rows only show a notice. For other rows the user's document is fetched so the dialog
     * title can show their displayName and email, and the offered actions depend on the role of
     * the tapped list.
     */
    @Override
    public void onUserSelected(final String userId, final Consts.EventAdminType type) {
        Log.d(TAG, "onUserSelected:" + userId + " type:" + type);
        if(type == Consts.EventAdminType.OWNER) {
            UiUtils.showAlertDialog(this, R.string.event_owner_cannot_be_changed);
            return;
        }

        FirestoreUtils.getRootCollection("users").document(userId).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        // The labels are kept in final locals because the click handler identifies
                        // the chosen action by comparing items[which] against them.
                        final String REMOVE_MANAGER = getString(R.string.remove_manager);
                        final String CHANGE_TO_OPERATOR = getString(R.string.change_to_operator);
                        final String REMOVE_OPERATOR = getString(R.string.remove_operator);
                        final String CHANGE_TO_MANAGER = getString(R.string.change_to_manager);
                        final String cancel = getString(R.string.cancel);
                        List<String> list = new ArrayList<>();
                        if(type == Consts.EventAdminType.MANAGER) {
                            list.add(REMOVE_MANAGER);
                            list.add(CHANGE_TO_OPERATOR);
                        }
                        else if(type == Consts.EventAdminType.OPERATOR) {
                            list.add(REMOVE_OPERATOR);
                            list.add(CHANGE_TO_MANAGER);
                        }
                        // Cancel is always the last item; picking it matches none of the branches
                        // below, so nothing is written.
                        list.add(cancel);
                        final String[] items = list.toArray(new String[0]);
                        UiUtils.createAlertDialogBuilder(ManagerListActivity.this)
                                .setTitle(snapshot.getString("displayName") +"\n"+ snapshot.getString("email"))
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String action = items[which];
                                        // Removing works the same for both roles because both are
                                        // keys in the same managers map.
                                        if(REMOVE_MANAGER.equals(action) || REMOVE_OPERATOR.equals(action)) {
                                            removeUser(userId);
                                        }
                                        else if(CHANGE_TO_OPERATOR.equals(action)) {
                                            changeUser(userId, Consts.EventAdminType.OPERATOR);
                                        }
                                        else if(CHANGE_TO_MANAGER.equals(action)) {
                                            changeUser(userId, Consts.EventAdminType.MANAGER);
                                        }
                                    }
                                })
                                .show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // If the user document cannot be read, only the error is shown and no
                        // action dialog opens.
                        UiUtils.showAlertDialog(ManagerListActivity.this, e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Guards run in order: caller permission, not the owner, not the caller themself, still
     * listed. Removal then deletes the user's key from the managers map, and the lists update when
     * the snapshot listener sees the change.
     */
    private void removeUser(String userId) {
        if(!hasPermissionToManage()) {
            UiUtils.showAlertDialog(this, R.string.no_permission_to_manage_event);
            return;
        }
        String ownerId = getOwnerId();
        if(userId.equals(ownerId)) {
            UiUtils.showAlertDialog(this, R.string.event_owner_cannot_be_removed);
            return;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if(userId.equals(auth.getUid())) {
            UiUtils.showAlertDialog(this, R.string.cannot_remove_yourself_from_event);
            return;
        }

        // Checked against the lists from the latest snapshot, so a user already removed elsewhere
        // gets a notice instead of a redundant write.
        if(!mManagerIds.contains(userId) && !mOperatorIds.contains(userId)) {
            UiUtils.showAlertDialog(this, R.string.user_already_removed);
            return;
        }

        // A dotted field path targets one key of the map, e.g. "managers.u1", leaving the other
        // entries untouched.
        String field = String.format("managers.%s", userId);
        showProgressDialog();
        mEventRef.update(field, FieldValue.delete())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // The progress dialog is dismissed on both outcomes; only a failure is
                        // reported, since success shows up through the listener.
                        dismissProgressDialog();
                        if(!task.isSuccessful()) {
                            UiUtils.showAlertDialog(ManagerListActivity.this, task.getException().getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * Switches a listed user between manager and operator by rewriting their map value, after the
     * same guards as removeUser plus a capacity check on the target role.
     */
    private void changeUser(String userId, Consts.EventAdminType type) {
        if(!hasPermissionToManage()) {
            UiUtils.showAlertDialog(this, R.string.no_permission_to_manage_event);
            return;
        }
        String ownerId = getOwnerId();
        if(userId.equals(ownerId)) {
            UiUtils.showAlertDialog(this, R.string.event_owner_cannot_be_changed);
            return;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if(userId.equals(auth.getUid())) {
            UiUtils.showAlertDialog(this, R.string.cannot_change_yourself);
            return;
        }

        if(!mManagerIds.contains(userId) && !mOperatorIds.contains(userId)) {
            UiUtils.showAlertDialog(this, R.string.user_not_found);
            return;
        }

        // Capacity is checked for the role being moved into: with 3 managers listed, an operator
        // cannot become a manager, while a manager can still become an operator if fewer than 20
        // operators are listed.
        if(type == Consts.EventAdminType.MANAGER) {
            int count = mManagerIds.size();
            if(count >= 3) {
                UiUtils.showAlertDialog(this, R.string.no_more_managers_can_be_added);
                return;
            }
        }
        else if(type == Consts.EventAdminType.OPERATOR) {
            int count = mOperatorIds.size();
            if(count >= 20) {
                UiUtils.showAlertDialog(this, R.string.no_more_operators_can_be_added);
                return;
            }
        }

        // The written value encodes the role in the form the snapshot listener decodes: current
        // time in milliseconds (above zero) for a manager, 0 for an operator.
        long created = 0;
        if(type == Consts.EventAdminType.MANAGER) {
            created = System.currentTimeMillis();
        }

        String field = String.format("managers.%s", userId);
        showProgressDialog();
        // Writing a new value to an existing key overwrites it, so the user moves between lists on
        // the next snapshot.
        mEventRef.update(field, created)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        dismissProgressDialog();
                        if(!task.isSuccessful()) {
                            UiUtils.showAlertDialog(ManagerListActivity.this, task.getException().getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * Adding people is a paid feature: an error is shown as is, a true result opens the add menu,
     * and false offers the subscription screen.
     */
    private void addAction() {
        EventUtils.checkPaidFeatureAvailable(mEvent, new BooleanCallback() {
            @Override
            public void done(boolean result, Exception e) {
                if(e != null) {
                    UiUtils.showAlertDialog(ManagerListActivity.this, e.getLocalizedMessage());
                    return;
                }

                if(result) {
                    showAddUserAlert();
                }
                else {
                    showUnlockAlert();
                }
            }
        });
    }

    /**
     * Items are dispatched by index: 0 adds a manager, 1 an operator, and 2 (cancel) falls through
     * with no action.
     */
    private void showAddUserAlert() {
        final String[] items = { getString(R.string.add_manager), getString(R.string.add_operator), getString(R.string.cancel) };

        UiUtils.createAlertDialogBuilder(ManagerListActivity.this)
                .setTitle(R.string.add)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) {
                            addManagerAction();
                        }
                        else if(which == 1) {
                            addOperatorAction();
                        }
                    }
                })
                .show();
    }

    /**
     * The positive button opens SubscriptionActivity; the negative button only closes the dialog.
     */
    private void showUnlockAlert() {
        UiUtils.createAlertDialogBuilder(ManagerListActivity.this, R.style.AlertDialogTheme)
                .setTitle(R.string.info)
                .setMessage(R.string.organizer_subscription_is_necessary)
                .setPositiveButton(R.string.subscribe_to_paid_plan, (dialog, which) -> {
                    Intent intent = new Intent(ManagerListActivity.this, SubscriptionActivity.class);
                    startActivity(intent);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Checks permission and the manager limit before asking how to find the user, so with 3
     * managers already listed the flow stops here.
     */
    private void addManagerAction() {
        if(!hasPermissionToManage()) {
            UiUtils.showAlertDialog(this, R.string.no_permission_to_manage_event);
            return;
        }

        int count = mManagerIds.size();
        if(count >= 3) {
            UiUtils.showAlertDialog(this, R.string.no_more_managers_can_be_added);
            return;
        }

        showSelectAddUserMethodDialog(Consts.EventAdminType.MANAGER);
    }

    /**
     * Same gate as addManagerAction but against the operator limit of 20.
     */
    private void addOperatorAction() {
        if(!hasPermissionToManage()) {
            UiUtils.showAlertDialog(this, R.string.no_permission_to_manage_event);
            return;
        }

        int count = mOperatorIds.size();
        if(count >= 20) {
            UiUtils.showAlertDialog(this, R.string.no_more_operators_can_be_added);
            return;
        }

        showSelectAddUserMethodDialog(Consts.EventAdminType.OPERATOR);
    }

    /**
     * Title follows the role being added; index 0 scans a QR code, 1 searches by email, and 2
     * (cancel) does nothing.
     */
    private void showSelectAddUserMethodDialog(final Consts.EventAdminType type) {
        final String[] items = { getString(R.string.scan_qr_code), getString(R.string.search_user), getString(R.string.cancel) };

        UiUtils.createAlertDialogBuilder(ManagerListActivity.this)
                .setTitle(type == Consts.EventAdminType.MANAGER ? R.string.add_manager : R.string.add_operator)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) {
                            scanQrCode(type);
                        }
                        else if(which == 1) {
                            showUserSearchDialog(type);
                        }
                    }
                })
                .show();
    }

    /**
     * The scanner is limited to QR codes with auto zoom; a successful scan passes the barcode's
     * raw text on with the role chosen earlier.
     */
    private void scanQrCode(final Consts.EventAdminType type) {
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build();
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this, options);
        scanner.startScan()
                .addOnSuccessListener(new OnSuccessListener<Barcode>() {
                    @Override
                    public void onSuccess(Barcode barcode) {
                        didScanQrCode(barcode.getRawValue(), type);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        UiUtils.showAlertDialog(ManagerListActivity.this, e.getLocalizedMessage());
                    }
                });
    }

    private void didScanQrCode(String value, final Consts.EventAdminType type) {
        if(TextUtils.isEmpty(value)) {
            UiUtils.showAlertDialog(this, R.string.this_qr_code_is_not_supported);
            return;
        }

        if(!value.startsWith("renrirex://user/")) {
            UiUtils.showAlertDialog(this, R.string.this_qr_code_is_not_supported);
            return;
        }

        final String userId = value.substring(value.lastIndexOf("/") + 1);
        if(TextUtils.isEmpty(userId)) {
            UiUtils.showAlertDialog(this, R.string.this_qr_code_is_not_supported);
            return;
        }
        // Already-present users are turned away before any network read; addUser repeats this
        // check when the add is confirmed.
        if(userId.equals(getOwnerId()) || mManagerIds.contains(userId) || mOperatorIds.contains(userId)) {
            UiUtils.showAlertDialog(this, R.string.user_already_added);
            return;
        }

        showProgressDialog();
        // The scanned user's document is fetched only to show their displayName and email, so the
        // caller confirms before addUser writes.
        FirestoreUtils.getRootCollection("users").document(userId).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot userSnapshot) {
                        dismissProgressDialog();

                        // The confirmation title and message are built from the role and the
                        // fetched user fields; pressing OK adds the user, cancel writes nothing.
                        String title = type == Consts.EventAdminType.MANAGER ? getString(R.string.add_manager) : getString(R.string.add_operator);
                        String message = String.format("%s\n%s", userSnapshot.getString("displayName"), userSnapshot.getString("email"));
                        UiUtils.createAlertDialogBuilder(ManagerListActivity.this, R.style.AlertDialogTheme)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, (dialog, which) -> addUser(userId, type))
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        dismissProgressDialog();
                        UiUtils.showAlertDialog(ManagerListActivity.this, e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Looks users up by an exact email match. No match shows a notice, exactly one match is added
     * at once with no confirmation step, and several matches open a selection list.
     */
    private void showUserSearchDialog(final Consts.EventAdminType type) {
        LovelyTextInputDialog dialog = new LovelyTextInputDialog(this);
        dialog.setTopColorRes(R.color.flat_color_peter_river)
                .setTitle(R.string.search_user)
                .setMessage(R.string.enter_exact_email_of_user_to_add)
                .setIcon(R.drawable.ic_info_outline_white_36dp)
                .setConfirmButton(android.R.string.ok, new LovelyTextInputDialog.OnTextInputConfirmListener() {
                    @Override
                    public void onTextInputConfirmed(String text) {
                        // Empty input is ignored without a message or query.
                        if(TextUtils.isEmpty(text)) {
                            return;
                        }

                        showProgressDialog();

                        CollectionReference usersRef = FirestoreUtils.getRootCollection("users");
                        // whereEqualTo is an exact equality match on the stored "email" field, so
                        // partial or differently cased input finds nothing.
                        usersRef.whereEqualTo("email", text)
                                .get()
                                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                    @Override
                                    public void onSuccess(QuerySnapshot snapshots) {
                                        dismissProgressDialog();

                                        List<DocumentSnapshot> users = snapshots.getDocuments();
                                        if(users.size() == 0) {
                                            UiUtils.showAlertDialog(ManagerListActivity.this, R.string.user_not_found);
                                        }
                                        else if(users.size() == 1) {
                                            addUser(users.get(0).getId(), type);
                                        }
                                        else {
                                            showUserSelectDialog(users, type);
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        dismissProgressDialog();
                                        UiUtils.showAlertDialog(ManagerListActivity.this, e.getLocalizedMessage());
                                    }
                                });
                    }
                })
                .configureEditText(new ViewConfigurator<EditText>() {
                    @Override
                    public void configureView(EditText editText) {
                        editText.setMaxLines(1);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show()
                .getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Lists every user whose email matched; picking one passes that document's id to addUser with
     * the role chosen earlier.
     */
    private void showUserSelectDialog(List<DocumentSnapshot> users, final Consts.EventAdminType type) {
        final UserSelectAdapter adapter = new UserSelectAdapter(this, users);
        LovelyChoiceDialog dialog = new LovelyChoiceDialog(this);
        dialog.setTopColorRes(R.color.flat_color_peter_river)
                .setTitle(R.string.select_user)
                .setIcon(R.drawable.ic_info_outline_white_36dp)
                .setItems(adapter, new LovelyChoiceDialog.OnItemSelectedListener<DocumentSnapshot>() {
                    @Override
                    public void onItemSelected(int position, DocumentSnapshot userSnapshot) {
                        addUser(userSnapshot.getId(), type);
                    }
                })
                .show();
    }

    /**
     * Final write step for both the QR and search paths; permission and capacity were checked
     * earlier in addManagerAction or addOperatorAction, and only the duplicate check is made here
     * at write time.
     */
    private void addUser(String userId, Consts.EventAdminType type) {
        if(userId.equals(getOwnerId()) || mManagerIds.contains(userId) || mOperatorIds.contains(userId)) {
            UiUtils.showAlertDialog(this, R.string.user_already_added);
            return;
        }

        // Same encoding as changeUser: timestamp above zero for a manager, 0 for an operator.
        long created = 0;
        if(type == Consts.EventAdminType.MANAGER) {
            created = System.currentTimeMillis();
        }

        String field = String.format("managers.%s", userId);
        showProgressDialog();
        // Updating a dotted path creates the key when it is absent, so the new user appears in the
        // matching list on the next snapshot.
        mEventRef.update(field, created)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        dismissProgressDialog();
                        if(!task.isSuccessful()) {
                            UiUtils.showAlertDialog(ManagerListActivity.this, task.getException().getLocalizedMessage());
                        }
                    }
                });
    }

    /**
     * True only for the signed-in owner or a listed manager. Operators and signed-out callers get
     * false, and before the first snapshot the owner id is null and the manager list empty, so the
     * result is false as well.
     */
    private boolean hasPermissionToManage() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String loginId = auth.getUid();
        if(TextUtils.isEmpty(loginId)) {
            return false;
        }
        String ownerId = getOwnerId();
        if(loginId.equals(ownerId)) {
            return true;
        }

        if(mManagerIds.contains(loginId)) {
            return true;
        }

        return false;
    }

    /**
     * Returns null until mEvent is set, which happens only once a snapshot has arrived.
     */
    private String getOwnerId() {
        return mEvent != null ? mEvent.getOwner() : null;
    }

}
