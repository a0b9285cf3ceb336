/*
 * Loads a spot's latest visit photos and the names of their uploaders. A collection-group query on
 * "visits" yields the photos and their user ids. Each of those ids' users documents is then
 * fetched in parallel through jdeferred promises, and names are filled in before the callback
 * receives the list. A failure reaches the callback as an exception, with a null list.
 */
package jp.co.renrirex.playground.util;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;

public class UserPhotoUtils {

    /**
     * 最新の写真と投稿したユーザーの名前を取得する
     *
     * @param spot          スポットラベル
     * @param eventId       イベントID
     * @param limit         最大件数
     * @param callback      コールバック
     */
    public static void getUserPhotos(final String spot, final String eventId, int limit, final UserPhotosCallback callback) {

        // Queries every "visits" subcollection for this spot, newest first with imageUrl as a
        // secondary order, capped at limit. Firestore needs a matching composite index for this
        // mix of filter and orderings.
        Query query = FirebaseFirestore.getInstance().collectionGroup("visits")
            .whereEqualTo("spot", spot)
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .orderBy("imageUrl")
            .limit(limit);

        // Filled in the first stage, then read by both the name-filling stage and the fail
        // handler.
        final List<UserPhoto> photos = new ArrayList<>();

        FirestoreUtils.getDocumentsPromise(query)
            .then(new DonePipe<QuerySnapshot, MultipleResults, OneReject, MasterProgress>() {
                @Override
                public Promise<MultipleResults, OneReject, MasterProgress> pipeDone(QuerySnapshot snapshots) {
                    Collection<String> userIds = new ArrayList<>();

                    for (DocumentSnapshot document : snapshots.getDocuments()) {
                        UserPhoto photo = new UserPhoto();
                        photo.imageUrl = document.getString("imageUrl");
                        photo.timestamp = document.getDate("timestamp");
                        photo.userId = document.getString("user");

                        if (photo.userId == null && photo.imageUrl != null && photo.imageUrl.startsWith("gs://")) {
                            //Get user id from the "/users/{userId}/" part of the storage path
                            Pattern p = Pattern.compile("/users/([^/]+)/");
                            Matcher m = p.matcher(photo.imageUrl);
                            if (m.find()) {
                                photo.userId = m.group(1);
                            }
                        }

                        // Photos with no recoverable id are still listed, just without a name.
                        if (photo.userId != null) {
                            userIds.add(photo.userId);
                        }

                        photos.add(photo);
                    }

                    // With no documents, resolving with an empty MultipleResults sends an empty
                    // list to the callback.
                    if (photos.isEmpty()) {
                        return new DeferredObject<MultipleResults, OneReject, MasterProgress>().resolve(new MultipleResults(0));
                    }

                    Collection<Promise> promisesUsers = new ArrayList<>();

                    // One read is made per collected id, so a user with several photos is fetched
                    // once for each photo.
                    for (String userId : userIds) {
                        Promise promiseUser = FirestoreUtils.getDocumentPromise(FirestoreUtils.getRootCollection("users").document(userId));
                        promisesUsers.add(promiseUser);
                    }

                    if (promisesUsers.isEmpty()) {
                        // Photos exist but none has a user id; the next stage treats this null as
                        // "return photos without names".
                        return new DeferredObject<MultipleResults, OneReject, MasterProgress>().resolve(null);
                    }

                    Promise[] arrayOfPromises = promisesUsers.toArray(new Promise[0]);
                    AndroidDeferredManager dm = new AndroidDeferredManager();
                    // The combined promise resolves when every users read resolves, and rejects if
                    // one rejects, which sends control to fail.
                    return dm.when(arrayOfPromises);
                }
            })
            .then(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults usersResult) {

                    // A null result means no names were looked up, so the photos go back as they
                    // are.
                    if (usersResult == null) {
                        if (callback != null) {
                            callback.done(photos, null);
                        }
                        return;
                    }

                    Map<String, DocumentSnapshot> usersMap = new HashMap<>();

                    for (int i = 0; i < usersResult.size(); i++) {
                        OneResult result = usersResult.get(i);
                        DocumentSnapshot document = (DocumentSnapshot) result.getResult();
                        // Keying by document id collapses repeated reads of the same user into one
                        // entry.
                        usersMap.put(document.getId(), document);
                    }

                    for (UserPhoto photo : photos) {
                        if (photo.userId != null) {
                            DocumentSnapshot user = usersMap.get(photo.userId);
                            if (user != null) {
                                // Photos whose user document is not in the map keep a null
                                // userName.
                                photo.userName = UserUtils.getDisplayName(user.getData(), eventId);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.done(photos, null);
                    }
                }
            })
            .fail(new FailCallback() {
                @Override
                public void onFail(Object rejection) {
                    // FirestoreUtils.getRejectReason extracts the rejection cause. An Exception is
                    // passed through, and anything else becomes a generic message, which is "No
                    // photos found" when no photo had been collected yet.
                    Object reject = FirestoreUtils.getRejectReason(rejection);
                    if (reject instanceof Exception) {
                        if (callback != null) {
                            callback.done(null, (Exception) reject);
                        }
                    } else {
                        if (callback != null) {
                            String errorMessage = photos.size() == 0 ? "No photos found" : "Error";
                            callback.done(null, new Exception(errorMessage));
                        }
                    }
                }
            });
    }

    /**
     * In the calls shown, the callback gets either a list (possibly empty) with a null exception,
     * or a null list with an exception.
     */
    public interface UserPhotosCallback {
        void done(List<UserPhoto> photos, Exception e);
    }
}
