/*
 * Base for event ranking pages that adds one row-selection listener. The listener reads the row's
 * eventId, loads that document from the events collection, and hands it to
 * UiUtils.checkPermissionsAndShowEventActivity. If the read fails, it shows an alert with the
 * error message instead.
 */
package jp.co.renrirex.playground.stats;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

public abstract class EventPlayStatsFragment extends BasePlayStatsFragment {

    /**
     * Initialized along with the instance, so it is already set when onCreateView calls
     * createAdapter and subclasses pass it to their adapters.
     */
    protected BasePlayStatsAdapter.OnSelectedListener mOnSelectedListener = new BasePlayStatsAdapter.OnSelectedListener() {
        @Override
        public void onSelected(DocumentSnapshot document) {
            String eventId = document.getString("eventId");
            // Tapping a row that has no eventId does nothing.
            if (eventId == null) {
                return;
            }
            FirestoreUtils.getRootCollection("events")
                    .document(eventId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            // Firestore also reports success for a document that does not exist,
                            // so the snapshot passed on may hold no data.
                            UiUtils.checkPermissionsAndShowEventActivity(getActivity(), documentSnapshot);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            UiUtils.showAlertDialog(getActivity(), "Error", e.getLocalizedMessage());
                        }
                    });
        }
    };


}
