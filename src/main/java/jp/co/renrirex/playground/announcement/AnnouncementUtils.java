/*
 * Builds one Firestore query for public announcements and uses it both for the list and for the
 * new-notice check, which applies the version and action-type filters on the client. The check
 * reads the stored last-read date and the app's version code before the query runs, and answers
 * through the callback exactly once.
 */
package jp.co.renrirex.playground.announcement;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Date;

import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.Strings;

/**
 * Queries of the announcements from app support, in the root "announcements" collection.
 */
public class AnnouncementUtils {

    /**
     * Active announcements ("active" is true) whose releaseDate has come, newest first. Version
     * and action-type filtering is left to the callers.
     */
    public static Query getPublicQuery() {
        // new Date() is taken when the query is built, so each call sees announcements released up
        // to that moment; the ordering is on the same field as the range filter, as Firestore
        // requires for a range query.
        return FirestoreUtils.getRootCollection("announcements")
                .whereEqualTo("active", true)
                .whereLessThanOrEqualTo("releaseDate", new Date())
                .orderBy("releaseDate", Query.Direction.DESCENDING);
    }

    /**
     * Reports true when an announcement listed on the notices screen (a "detail" one, shown to
     * this version code) was released after the last-read date kept in the preferences. A failed
     * query reports false with its exception.
     */
    public static void checkNewAnnouncements(Context context, final BooleanCallback callback) {
        final Date readDate = RenriRexPreferences.getInstance().getPublicAnnouncementReadDate();
        final int currentVersionCode = Strings.getVersionCode(context);
        getPublicQuery().get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot querySnapshot) {
                        for (DocumentSnapshot document : querySnapshot.getDocuments()) {
                            Announcement announcement = Announcement.toObject(document);
                            if (announcement == null || announcement.getReleaseDate() == null) {
                                continue;
                            }
                            int maxVersionCode = announcement.getMaxVersionCode();
                            int minVersionCode = announcement.getMinVersionCode();
                            // A bound of 0 or less means none. With version code 120, a maximum of
                            // 100 or a minimum of 130 drops the item; a maximum of 0 and a minimum
                            // of 110 keep it.
                            if (maxVersionCode > 0 && maxVersionCode < currentVersionCode) {
                                continue;
                            }
                            if (minVersionCode > 0 && minVersionCode > currentVersionCode) {
                                continue;
                            }
                            // Only detail announcements count, so items of any other action type
                            // never make this report true.
                            if (!Announcement.ACTION_TYPE_DETAIL.equals(announcement.getActionType())) {
                                continue;
                            }
                            // Stops at the first qualifying item newer than the read date; the
                            // rest of the results are not looked at.
                            if (announcement.getReleaseDate().after(readDate)) {
                                callback.done(true, null);
                                return;
                            }
                        }
                        callback.done(false, null);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.done(false, e);
                    }
                });
    }
}
