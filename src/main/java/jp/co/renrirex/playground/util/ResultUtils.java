/*
 * Manages likes on activity documents and orders activity lists for display. A like is a document
 * in the "activityLikes" collection whose ID joins the activity ID and user ID. check, like and
 * unlike all build the same ID, so the three stay in step. like and unlike first read the like
 * document outside a transaction to answer quickly, then run a Firestore transaction that re-reads
 * both documents and changes the like document together with the activity's numLikes counter.
 * Results come back through jdeferred promises: true means the transaction completed, false means
 * the pre-check found nothing to do. The sort methods reorder a list in place, and sortActivities
 * picks one comparator from the entry-number kind and course type.
 */
package jp.co.renrirex.playground.util;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class ResultUtils {

    public interface Callback {
        void done(List<String> result, Exception e);
    }

    /**
     * For activity "a1" and user "u9" the like document ID is "a1_u9". Changing this format here
     * without doing the same in like and unlike would break their pairing.
     */
    public static Promise<Boolean, Exception, Void> checkLikeActivity(DocumentReference activity, String userId) {
        // いいね！ID
        String likeId = activity.getId() + "_" + userId;
        DocumentReference likeRef = FirestoreUtils.getRootCollection("activityLikes").document(likeId);
        // いいね！したかどうかをチェック
        return FirestoreUtils.checkDocumentExistsPromise(likeRef);
    }

    /**
     * Resolves false if the like already exists and true once the transaction commits. It rejects
     * with the Firestore exception if the pre-read or the transaction fails.
     */
    public static Promise<Boolean, Exception, Void> likeActivity(final DocumentReference activityRef, final String userId) {
        final Deferred deferred = new DeferredObject<Boolean, Exception, Void>();
        // いいね！ID
        String likeId = activityRef.getId() + "_" + userId;
        final DocumentReference likeRef = FirestoreUtils.getRootCollection("activityLikes").document(likeId);
        // いいね！したかどうかをチェック
        likeRef.get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // This read is outside the transaction, so another device may still like
                        // the activity before the transaction runs; the transaction checks again
                        // for that reason.
                        if (documentSnapshot.exists()) {
                            // すでにいいね！
                            deferred.resolve(false);
                        } else {
                            // いいね！されてない場合
                            FirebaseFirestore db = FirebaseFirestore.getInstance();
                            db.runTransaction(new Transaction.Function<Void>() {
                                @Override
                                public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                    DocumentSnapshot result = transaction.get(activityRef);
                                    // Both early returns commit nothing, yet the transaction still
                                    // succeeds, so the promise resolves true in these cases too.
                                    if (transaction.get(likeRef).exists()) {
                                        return null;
                                    }
                                    if (!result.exists()) {
                                        return null;
                                    }
                                    // いいね！数を増やす
                                    Long numLikes = result.getLong("numLikes");
                                    // A missing counter counts as 0, so the first like writes
                                    // numLikes = 1.
                                    if (numLikes == null) {
                                        numLikes = 0L;
                                    }
                                    transaction.update(activityRef, "numLikes", numLikes + 1);
                                    // いいね！を追加
                                    Map<String, Object> likeData = new HashMap<>();
                                    likeData.put("activity", activityRef.getId());
                                    likeData.put("likedUser", userId);
                                    // likedDate uses the device clock, not a server timestamp.
                                    likeData.put("likedDate", new Date());
                                    transaction.set(likeRef, likeData);
                                    return null;
                                }
                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // 完了
                                    deferred.resolve(true);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // 失敗
                                    deferred.reject(e);
                                }
                            });
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                deferred.reject(e);
            }
        });
        // Returned before any Firestore work finishes; it settles later from the task listeners.
        return deferred.promise();
    }

    /**
     * Mirror of likeActivity. It resolves false when no like exists and true after the transaction
     * that removes it commits, and rejects on read or transaction failure.
     */
    public static Promise<Boolean, Exception, Void> unlikeActivity(final DocumentReference activityRef, final String userId) {
        final Deferred deferred = new DeferredObject<Boolean, Exception, Void>();
        // いいね！ID
        String likeId = activityRef.getId() + "_" + userId;
        final DocumentReference likeRef = FirestoreUtils.getRootCollection("activityLikes").document(likeId);
        // いいね！したかどうかをチェック
        likeRef.get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        if (!documentSnapshot.exists()) {
                            // いいね！してない
                            deferred.resolve(false);
                        } else {
                            // いいね！されている場合
                            FirebaseFirestore db = FirebaseFirestore.getInstance();
                            db.runTransaction(new Transaction.Function<Void>() {
                                @Override
                                public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                                    DocumentSnapshot result = transaction.get(activityRef);
                                    // As in likeActivity, these returns skip all writes but the
                                    // promise still resolves true.
                                    if (!transaction.get(likeRef).exists()) {
                                        return null;
                                    }
                                    if (!result.exists()) {
                                        return null;
                                    }
                                    // いいね！数を減らす
                                    Long numLikes = result.getLong("numLikes");
                                    if (numLikes == null) {
                                        numLikes = 0L;
                                    }
                                    // Clamps at zero, so a counter that is 0 or missing is written
                                    // as 0 rather than -1.
                                    transaction.update(activityRef, "numLikes", Math.max(0, numLikes - 1));
                                    // いいね！を削除
                                    transaction.delete(likeRef);
                                    return null;
                                }
                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // 完了
                                    deferred.resolve(true);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // 失敗
                                    deferred.reject(e);
                                }
                            });
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                deferred.reject(e);
            }
        });
        return deferred.promise();
    }

    /**
     * Sorts in place. An entryNumberKind of 1 takes precedence over every course type. A null or
     * unrecognised courseType falls through to newest-first ordering.
     */
    public static void sortActivities(List<DocumentSnapshot> list, final String courseType, final int entryNumberKind) {
        if (entryNumberKind == 1) {
            // スタート順
            sortActivitiesByEntryNumber(list);
        } else if ("point".equals(courseType)) {
            // ポイントラリーの場合
            sortActivitiesForPointCourse(list);
        } else if ("score".equals(courseType) || "free".equals(courseType)) {
            // 何点以上コースの場合
            sortActivitiesForScoreCourse(list);
        } else {
            // スタンプラリーの場合
            sortActivitiesNewestFirst(list);
        }
    }

    /**
     * Compares startDate descending. An activity with no startDate counts as time 0 and lands at
     * the end. Collections.sort is stable, so equal dates keep their input order.
     */
    public static void sortActivitiesNewestFirst(List<DocumentSnapshot> list) {
        Collections.sort(list, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot o1, DocumentSnapshot o2) {
                Date timestamp1 = o1.getDate("startDate");
                Date timestamp2 = o2.getDate("startDate");
                long millis1 = timestamp1 != null ? timestamp1.getTime() : 0;
                long millis2 = timestamp2 != null ? timestamp2.getTime() : 0;
                return Long.compare(millis2, millis1);
            }
        });
    }

    /**
     * Sorts by getSortValueForPointActivity in ascending order. For example, grossScore 30,
     * grossScore 10, a finished activity and a cancelled one end up as 10, 30, finished,
     * cancelled.
     */
    public static void sortActivitiesForPointCourse(List<DocumentSnapshot> list) {
        Collections.sort(list, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot o1, DocumentSnapshot o2) {
                int score1 = getSortValueForPointActivity(o1);
                int score2 = getSortValueForPointActivity(o2);
                return Integer.compare(score1, score2);
            }
        });
    }

    /**
     * Maps finished and cancelled to the two largest ints so they sort after any in-progress
     * score, with cancelled last. A missing grossScore counts as 0.
     */
    public static int getSortValueForPointActivity(DocumentSnapshot activity) {
        int sortValue;
        String status = activity.getString("status");
        if ("finished".equals(status)) {
            // 完了したものは1つ下に
            sortValue = Integer.MAX_VALUE - 1;
        } else if ("cancelled".equals(status)) {
            // 時間切れは一番下に
            sortValue = Integer.MAX_VALUE;
        } else {
            Long score = activity.getLong("grossScore");
            // intValue keeps only the low 32 bits of the long, so a score beyond the int range
            // would change sign.
            sortValue = score != null ? score.intValue() : 0;
        }
        return sortValue;
    }

    /**
     * Sorts by getSortValueForScoreActivity in descending order. For example, scores 5, 20 and a
     * cancelled activity become 20, 5, cancelled.
     */
    public static void sortActivitiesForScoreCourse(List<DocumentSnapshot> list) {
        Collections.sort(list, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot o1, DocumentSnapshot o2) {
                int score1 = getSortValueForScoreActivity(o1);
                int score2 = getSortValueForScoreActivity(o2);
                return Integer.compare(score2, score1);
            }
        });
    }

    public static int getSortValueForScoreActivity(DocumentSnapshot activity) {
        int sortValue;
        String status = activity.getString("status");
        // Integer.MIN_VALUE puts cancelled activities after everything in the descending sort,
        // including a missing score, which counts as 0.
        if ("cancelled".equals(status)) {
            // 時間切れは一番下に
            sortValue = Integer.MIN_VALUE;
        } else {
            Long score = activity.getLong("score");
            sortValue = score != null ? score.intValue() : 0;
        }
        return sortValue;
    }

    /**
     * Ascending by entryNumber, with null or 0 treated as Long.MAX_VALUE. For example, 3, null, 1,
     * 0 becomes 1, 3, then null and 0 in their original order.
     */
    public static void sortActivitiesByEntryNumber(List<DocumentSnapshot> list) {
        Collections.sort(list, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot o1, DocumentSnapshot o2) {
                Long number1 = o1.getLong("entryNumber");
                Long number2 = o2.getLong("entryNumber");
                number1 = number1 == null || number1 == 0 ? Long.MAX_VALUE : number1;
                number2 = number2 == null || number2 == 0 ? Long.MAX_VALUE : number2;
                return Long.compare(number1, number2);
            }
        });
    }
}
