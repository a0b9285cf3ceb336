/*
 * Loads an event's category, course and spots from Firestore as one chain of tasks, draws the
 * raster and then the vector map overlay, and then hands control to the subclass's setupVisits and
 * fits the camera to the spots. Each step starts only after the previous one succeeds, and a
 * missing document, an invalid course or any failed task skips the rest of the chain and ends in a
 * single failure handler that shows the message in a dialog. The shared protected fields mEvent,
 * mCategory, mCourse, mSpotsDict and mRasterMapOverlay are filled in that order, so setupVisits
 * can rely on all of them. The class also keeps a result's like button and like count in step with
 * the signed-in user, and shows the comment count.
 */
package jp.co.renrirex.playground.map.result;

import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.like.LikeButton;
import com.like.OnLikeListener;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.BaseMapActivity;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.RasterMapOverlay;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ResultUtils;
import jp.co.renrirex.playground.util.UiUtils;

abstract public class ResultBaseActivity extends BaseMapActivity {
    private static final String TAG = "ResultBaseActivity";

    protected String mUserId;

    protected String mActivityId;
    protected boolean mIsTest = false;
    protected boolean mIsAdmin = false;

    protected DocumentReference mActivityRef;
    protected DocumentSnapshot  mActivitySnapshot;
    protected Event mEvent;
    protected Category mCategory;
    protected RasterMapOverlay mRasterMapOverlay;

    /**
     * Spots keyed by their spot id; initializeSpots rebuilds this map on each call.
     */
    protected Map<String, Spot> mSpotsDict;
    protected List<Punch> mPunches;
    protected Date mStartDate;

    protected void setupCourse(String eventId, String categoryId, String courseId) {
        // If the activity is already finishing, no progress indicator is shown and nothing is
        // loaded.
        if (isFinishing()) return;

        // The indicator cannot be cancelled and is dismissed only in the final success or failure
        // listener, so it covers the whole chain.
        final KProgressHUD hud = KProgressHUD.create(ResultBaseActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        final DocumentReference eventRef = FirestoreUtils.getRootCollection("events").document(eventId);

        // If a then method throws or its task fails, every later onSuccessTask step is skipped and
        // the error goes to addOnFailureListener.
        eventRef.get().onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
            @Override
            public Task<DocumentSnapshot> then(DocumentSnapshot documentSnapshot) throws Exception {
                // The event is stored before the next fetch because the overlay steps later read
                // mEvent.
                mEvent = Event.toObject(documentSnapshot);

                return eventRef.collection("categories").document(categoryId).get();
            }   // then
        })  // onSuccessTask()
        .onSuccessTask(new SuccessContinuation<DocumentSnapshot, DocumentSnapshot>() {
            @Override
            public Task<DocumentSnapshot> then(DocumentSnapshot documentSnapshot) throws Exception {
                // A missing category fails the whole chain, and "No such document" becomes the
                // dialog text.
                if (documentSnapshot != null && documentSnapshot.exists()) {
                    mCategory = Category.toObject(documentSnapshot);

                    return eventRef.collection("courses").document(courseId).get();
                } else {
                    throw new Exception("No such document");
                }   // if
            }   // then
        })  // onSuccessTask()
        .onSuccessTask(new SuccessContinuation<DocumentSnapshot, QuerySnapshot>() {
            @Override
            public Task<QuerySnapshot> then(DocumentSnapshot documentSnapshot) throws Exception {
                if (documentSnapshot != null && documentSnapshot.exists()) {
                    Log.d(TAG, "DocumentSnapshot data: " + documentSnapshot.getData());
                } else {
                    throw new Exception("No such document");
                }   // if/else

                mCourse = Course.toObject(documentSnapshot);
                // Validity is checked before any spots are fetched or overlays drawn; the dialog
                // then shows a localized heading with the course's own error text on the next
                // line.
                if (!mCourse.isValid()) {
                    String errorMessage = getString(R.string.course_not_set_correctly) + "\n" + mCourse.getValidationErrorMessage(ResultBaseActivity.this);
                    throw new Exception(errorMessage);
                }   // if

                return eventRef.collection("spots").get();
            }   // then
        })  // onSuccessTask()
        .onSuccessTask(new SuccessContinuation<QuerySnapshot, RasterMapOverlay>() {
            @Override
            public Task<RasterMapOverlay> then(QuerySnapshot queryDocumentSnapshots) throws Exception {
                // Spots are keyed by Firestore document id; ids are unique within a collection, so
                // no entry overwrites another.
                Map<String, SpotData> spotsDict = new HashMap<>();

                for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                    SpotData spotData = SpotData.toObject(documentSnapshot);
                    spotsDict.put(documentSnapshot.getId(), spotData);
                }   // for

                // Spot symbols and mSpotsDict are built here, before the overlays load, so
                // setupVisits can look spots up by id.
                initializeSpots(spotsDict);

                return MapUtils.getLoadRasterMapOverlayTask(ResultBaseActivity.this, mMap, mEvent, mCourse);
            }   // then
        })  // onSuccessTask()
        .onSuccessTask(new SuccessContinuation<RasterMapOverlay, Void>() {
            @Override
            public Task<Void> then(RasterMapOverlay rasterMapOverlay) throws Exception {
                // The raster overlay is kept for subclasses, and the vector overlay is requested
                // only after the raster overlay has loaded.
                mRasterMapOverlay = rasterMapOverlay;

                return MapUtils.getLoadVectorMapOverlayTask(ResultBaseActivity.this, mMap, mEvent, mCourse);
            }   // then
        })  // onSuccessTask()
        .addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The activity may have closed while the tasks were running, and in that case
                // neither the indicator nor the map is touched.
                if (isFinishing() || isDestroyed()) return;

                hud.dismiss();

                // setupVisits runs only once the course, spots and both overlays are in place.
                setupVisits();

                zoomToFitSpots(false);
            }   // onSuccess()
        })  // addOnSuccessListener
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The same closed-activity guard applies on failure, so no dialog is shown for a
                // closed activity.
                if (isFinishing() || isDestroyed()) return;

                hud.dismiss();

                // エラーダイアログ
                UiUtils.showAlertDialog(ResultBaseActivity.this, e.getLocalizedMessage());
            }   // onFailure()
        });
    }   // setupCourse()

    @Override
    protected void initializeSpots(Map<String, SpotData> spotsDict) {
        // The base call runs first and fills mAllSpots, and the loop below indexes those spots
        // into a fresh map by getSpotId.
        super.initializeSpots(spotsDict);

        mSpotsDict = new HashMap<>();
        for (Spot spot : mAllSpots) mSpotsDict.put(spot.getSpotId(), spot);
    }   // initializeSpots()

    /**
     * Called from the success listener, which runs on the main thread, once the course, spots and
     * overlays have loaded.
     */
    abstract protected void setupVisits();

    /**
     * The like count and button of a result: the count comes from the result's numLikes; the button
     * stays disabled for signed-out users and until the user's current like is known.
     */
    protected void setupLikeUi(final DocumentReference activityRef, DocumentSnapshot activitySnap,
                               final LikeButton likeButton, final TextView likeCountView) {
        // If the numLikes field is missing, the count shows 0.
        Long numLikes = activitySnap.getLong("numLikes");
        likeCountView.setText(numLikes != null ? numLikes.toString() : "0");

        // The button is disabled before the check so a tap cannot send a like or unlike until the
        // current state is known; a signed-out user keeps a disabled button.
        likeButton.setEnabled(false);
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            return;
        }
        final String userId = currentUser.getUid();
        // checkLikeActivity resolves with whether this user has already liked the result, and that
        // value sets the button's initial state.
        ResultUtils.checkLikeActivity(activityRef, userId)
                .done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean liked) {
                        likeButton.setEnabled(true);
                        likeButton.setLiked(liked);
                        likeButton.setOnLikeListener(new OnLikeListener() {
                            @Override
                            public void liked(LikeButton button) {
                                ResultUtils.likeActivity(activityRef, userId)
                                        .done(added -> {
                                            // The shown count changes only when the promise
                                            // resolves true, so a like that the promise reports as
                                            // not added leaves the number unchanged.
                                            if (added) addToLikeCount(likeCountView, 1);
                                        });
                            }

                            @Override
                            public void unLiked(LikeButton button) {
                                ResultUtils.unlikeActivity(activityRef, userId)
                                        .done(removed -> {
                                            if (removed) addToLikeCount(likeCountView, -1);
                                        });
                            }
                        });
                    }
                })
                .fail(new FailCallback<Exception>() {
                    // If the check fails, the button stays disabled and no listener is attached.
                    @Override
                    public void onFail(Exception e) {
                    }
                });
    }

    /**
     * Adjusts the number on screen instead of fetching it again: the current text is parsed,
     * unparsable text counts as 0, and the result never goes below 0. For example, "3" with -1
     * gives "2", and empty text with -1 gives "0".
     */
    private static void addToLikeCount(TextView likeCountView, int delta) {
        int count;
        try {
            count = Integer.parseInt(likeCountView.getText().toString());
        } catch (NumberFormatException e) {
            count = 0;
        }
        likeCountView.setText("" + Math.max(0, count + delta));
    }

    /**
     * Counts the documents in the result's comments subcollection and shows that number; if the
     * count fails, the text is cleared instead of showing 0.
     */
    protected void updateCommentCount(DocumentReference activityRef, final TextView commentCountView) {
        FirestoreUtils.getCountPromise(activityRef.collection("comments"))
                .done(new DoneCallback<Integer>() {
                    @Override
                    public void onDone(Integer num) {
                        commentCountView.setText("" + num);
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        commentCountView.setText("");
                    }
                });
    }
}   // class ResultBaseActivity
