/*
 * Shows the visits of one activity in a list, lets the activity's owner attach photos and manage
 * control-point scores, and keeps both Firestore and the local list in step. Subclasses set
 * mActivity, mActivityRef and mRecyclerView, then call setupRecyclerView, setupEvent and, once its
 * callback reports success, setupVisits, so that event spots are loaded before visits are scored
 * against them. Tapping a row opens a menu whose choices lead to the photo gallery, the image
 * picker and upload, or score edits. Every score change ends by calling the two abstract hooks so
 * the subclass can refresh activity totals and its header.
 */
package jp.co.renrirex.playground.lightweight;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.lightweight.model.LiteActivity;
import jp.co.renrirex.playground.lightweight.model.LiteEvent;
import jp.co.renrirex.playground.lightweight.model.LiteSpot;
import jp.co.renrirex.playground.lightweight.model.LiteVisit;
import jp.co.renrirex.playground.lightweight.photo.LitePhotoPagerActivity;
import jp.co.renrirex.playground.map.MapUtils;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ImageUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

public abstract class LiteVisitListFragment extends BaseLiteFragment implements LiteVisitListAdapter.OnItemSelectedListener {

    public static final String TAG = "LiteVisitListFragment";
    /**
     * Request codes that tell permission and activity results apart; PHOTO_PICKER_REQUEST_CODE is
     * only used on API 33 and later, while the older picker path is recognised by ImagePicker
     * itself.
     */
    private static final int PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE = 22;
    private static final int PHOTO_PICKER_REQUEST_CODE = 1001;

    protected LiteActivity mActivity;
    protected String mEventId;
    protected DocumentReference mActivityRef;
    protected LiteEvent mEvent;
    protected List<LiteSpot> mEventSpots;
    /**
     * Same list instance the adapter holds, so code changes it in place and then calls
     * notifyDataSetChanged instead of replacing it.
     */
    protected List<LiteVisit> mVisits;
    protected LiteVisitListAdapter mAdapter;
    /**
     * Remembers which visit the picker was opened for, because the chosen image arrives later in
     * onActivityResult with no reference to the visit.
     */
    protected LiteVisit mCurrentVisitForImagePicker = null;

    protected RecyclerView mRecyclerView;

    /**
     * Must run before setupVisits, which clears and fills mVisits without creating it.
     */
    protected void setupRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.recycler_view_gray_divider);
        if (dividerDrawable != null) {
            divider.setDrawable(dividerDrawable);
        }
        mRecyclerView.addItemDecoration(divider);

        // The list is created here and handed to the adapter, tying the two together for the
        // fragment's lifetime.
        mVisits = new ArrayList<>();
        mAdapter = new LiteVisitListAdapter(mVisits, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * True only when a user is signed in and their uid equals the activity's owner; with no
     * signed-in user the uid is null and the result is false.
     */
    protected boolean isMyActivity() {
        String uid = FirebaseAuth.getInstance().getUid();
        return (uid != null) && (uid.equals(mActivity.getUserId()));
    }

    @Override
    public void onItemSelected(LiteVisit visit) {
        // Non-owners get no menu; they can only open the gallery, and only when the tapped visit
        // already has a stored image.
        if (!isMyActivity()) {
            if (visit.getImageUrl() != null) {
                showPhotoGallery(visit);
            }
            return;
        }

        // The menu is built per visit. For example, an owner tapping a control visit with an image
        // and score 5 not yet fixed sees View photo, Replace photo, Confirm score, Edit score,
        // Delete and Cancel; a start visit without a photo sees only Add photo and Cancel.
        List<String> items = new ArrayList<>();
        if (visit.getImageUrl() != null) {
            items.add(getString(R.string.view_photo));
        }
        // A local bitmap alone counts as having a photo, so a picture still uploading already
        // shows Replace rather than Add.
        if ((visit.bitmap != null) || (visit.getImageUrl() != null)) {
            items.add(getString(R.string.replace_photo));
        } else {
            items.add(getString(R.string.add_photo));
        }
        if ("control".equals(visit.getType())) {
            if ((visit.getScore() > 0) && !visit.getIsScoreFixed()) {
                items.add(getString(R.string.confirm_score));
            }
            items.add(getString(R.string.edit_score));
            items.add(getString(R.string.delete));
        }
        items.add(getString(R.string.cancel));

        String[] itemsArray = items.toArray(new String[0]);
        UiUtils.createAlertDialogBuilder(getContext(), R.style.AlertDialogColoredListItemStyle)
                .setTitle(getString(R.string.select))
                .setItems(itemsArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen entry is matched by its label text rather than by index,
                        // because the list length varies; Cancel matches no branch and just closes
                        // the dialog.
                        if (getString(R.string.view_photo).equals(itemsArray[which])) {
                            showPhotoGallery(visit);

                        } else if (getString(R.string.replace_photo).equals(itemsArray[which]) ||
                                getString(R.string.add_photo).equals(itemsArray[which])) {
                            showPhotoPicker(visit);

                        } else if (getString(R.string.confirm_score).equals(itemsArray[which])) {
                            confirmScore(visit);

                        } else if (getString(R.string.edit_score).equals(itemsArray[which])) {
                            editScore(visit);

                        } else if (getString(R.string.delete).equals(itemsArray[which])) {
                            // Deletion asks for a second confirmation before anything is removed.
                            UiUtils.createAlertDialogBuilder(getContext())
                                    .setTitle(getString(R.string.delete))
                                    .setMessage(getString(R.string.confirm_delete))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteVisit(visit);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .create().show();
                        }
                    }
                }).create().show();
    }

    /**
     * Does nothing when either argument is null. With updateList set, a 200 by 200 thumbnail is
     * shown straight away, before the upload finishes.
     */
    protected void updateVisitImage(LiteVisit visit, Bitmap bitmap, boolean updateList) {
        if ((visit == null) || (bitmap == null)) {
            return;
        }
        if (updateList) {
            visit.bitmap = ImageUtils.resize(bitmap, 200, 200);
            mAdapter.notifyDataSetChanged();
        }

        final DocumentReference visitRef = mActivityRef.collection("visits").document(visit.getId());

        // upload bitmap to Firebase storage
        bitmap = ImageUtils.resize(bitmap, 1000, 1000);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
        byte[] data = bos.toByteArray();
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        // The path sits under the signed-in user's folder; a timestamp plus six random letters
        // keeps repeated uploads from overwriting each other.
        String filePath = "users/" + FirebaseAuth.getInstance().getUid() + "/"
                + Strings.getTimestampString() + "_" + Strings.randomAlphabeticString(6) + "_a.jpg";
        StorageReference ref = storageRef.child(filePath);
        UploadTask task = ref.putBytes(data);
        task.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Logs progress as a percentage, e.g. 300 of 1200 bytes gives 25.0.
                Log.d(TAG, "upload progress: " +
                        100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // Stores the string form of the storage reference, not a download link; the same
                // string is what FirebaseStorageUtils.getBitmap later reads in setupVisits.
                String url = taskSnapshot.getMetadata().getReference().toString();
                visit.setImageUrl(url);
                visitRef.update("imageUrl", url);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure only an alert is shown; the local thumbnail stays and neither the
                // visit nor Firestore gets an image value.
                UiUtils.showAlertDialog(getContext(), getString(R.string.failed_to_upload_photo));
            }
        });
    }

    /**
     * Reports once through callback: true after both the event and its spots have loaded, false
     * with the exception if the event fetch fails. A null id clears the event and the spots and
     * reports true without any network call.
     */
    protected void setupEvent(String eventId, BooleanCallback callback) {
        if (eventId == null) {
            mEvent = null;
            setupEventSpots(null, callback);

        } else {
            DocumentReference eventRef = FirestoreUtils.getRootCollection("liteEvents").document(eventId);
            eventRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot eventDoc) {
                    mEvent = LiteEvent.toObject(eventDoc);
                    setupEventSpots(eventId, callback);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (callback != null) {
                        callback.done(false, e);
                    }
                }
            });
        }
    }

    /**
     * Reuses the existing list: map objects of the old spots are removed first so they do not stay
     * on the map after the list is cleared.
     */
    protected void setupEventSpots(String eventId, BooleanCallback callback) {
        if (mEventSpots != null) {
            for (LiteSpot spot : mEventSpots) {
                spot.removeMapObjects();
            }
            mEventSpots.clear();
        } else {
            mEventSpots = new ArrayList<>();
        }

        // With no event the list is left empty, which setupVisits and getNearestSpot both treat as
        // having no spots to score against.
        if (eventId == null) {
            if (callback != null) {
                callback.done(true, null);
            }
        } else {
            DocumentReference eventRef = FirestoreUtils.getRootCollection("liteEvents").document(eventId);
            CollectionReference spotsRef = eventRef.collection("spots");
            spotsRef.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot querySnapshot) {
                    // Spots are appended asynchronously; mEventSpots is only complete once the
                    // callback reports true.
                    for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                        mEventSpots.add(LiteSpot.toObject(doc));
                    }
                    if (callback != null) {
                        callback.done(true, null);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (callback != null) {
                        callback.done(false, e);
                    }
                }
            });
        }
    }

    /**
     * Returns at once when no activity reference is set. The list is cleared before the query and
     * refilled in its completion handler, ordered by timestamp.
     */
    protected void setupVisits() {
        if (mActivityRef == null) {
            return;
        }
        mVisits.clear();
        mActivityRef.collection("visits").orderBy("timestamp").get().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                int totalScore = 0;
                for (DocumentSnapshot doc : task.getResult().getDocuments()) {
                    LiteVisit visit = LiteVisit.toObject(doc);
                    mVisits.add(visit);

                    // load thumbnail image in the background
                    if (visit.getImageUrl() != null) {
                        // Thumbnails are fetched on plain threads so network reads stay off the
                        // main thread; each thread only sets visit.bitmap and does not refresh the
                        // adapter itself.
                        new Thread(() -> {
                            final Bitmap bitmap = FirebaseStorageUtils.getBitmap(getContext(), visit.getImageUrl());
                            if (bitmap != null) {
                                visit.bitmap = ImageUtils.resize(bitmap, 200, 200);
                            }
                        }).start();
                    }

                    // scoring control points
                    if ("control".equals(visit.getType()) && !visit.getIsScoreFixed() && (mEvent != null) && (mEventSpots != null) && !mEventSpots.isEmpty()) {
                        // Each loaded control visit whose score is not fixed is re-scored from its nearest event spot, and the
                        // result is written back to Firestore. Spots numbered 0 or less, or no
                        // spot in range, leave the stored score as loaded.
                        final LiteSpot nearest = getNearestSpot(visit.getLocation());
                        if ((nearest != null) && (nearest.getNumber() > 0)) {
                            visit.setScore(nearest.getNumber());
                            visit.setEstimatedSpotId(nearest.getId());
                            doc.getReference().update(
                                    "score", visit.getScore(),
                                    "estimatedSpotId", visit.getEstimatedSpotId());
                        }
                    }
                    // Every loaded visit adds its score, re-scored or not, so the total equals the
                    // sum of all stored visit scores after this pass.
                    totalScore += visit.getScore();
                }
                // The new total is written to the activity document and to the local model before
                // the list and header are refreshed.
                mActivityRef.update("score", totalScore);
                mActivity.setScore(totalScore);

                mAdapter.notifyDataSetChanged();
                updateHeaderView();

            } else {
                Log.e("LiteResultFragment", "Failed to load visits", task.getException());
            }
        });
    }

    /**
     * Returns the spot closest to location, but only one closer than 100.0 in the units
     * MapUtils.getDistance returns; with spots at distance 40 and 120 the first wins, with spots
     * at 150 and 200 the result is null. Because the test is strict, a tie keeps the earlier spot.
     * A null location or no spots also gives null.
     */
    protected LiteSpot getNearestSpot(GeoPoint location) {
        LiteSpot nearest = null;
        if ((location != null) && (mEventSpots != null) && !mEventSpots.isEmpty()) {
            double minDistance = 100.0;
            for (LiteSpot spot : mEventSpots) {
                double dist = MapUtils.getDistance(location, spot.getLocation());
                if (dist < minDistance) {
                    nearest = spot;
                    minDistance = dist;
                }
            }
        }
        return nearest;
    }

    protected void showPhotoGallery(LiteVisit visit) {
        // Opens only for a visit that has a stored image, even though every visit is passed to the
        // pager.
        if ((visit == null) || (visit.getImageUrl() == null)) return;

        ArrayList<String> imageUrlStrings = new ArrayList<>();
        ArrayList<String> infoStrings = new ArrayList<>();
        ArrayList<String> descriptionStrings = new ArrayList<>();

        // Three parallel lists are built with one entry per visit, so index i in each refers to
        // the same visit; visits without an image get an empty string to keep the indexes aligned.
        for (LiteVisit aVisit : mVisits) {
            imageUrlStrings.add(Objects.toString(aVisit.getImageUrl(), ""));

            // Titles show the score for control visits and the start or finish label for those
            // types; any other type gets an empty title.
            if ("control".equals(aVisit.getType())) {
                infoStrings.add(String.valueOf(aVisit.getScore()));
            } else if ("start".equals(aVisit.getType())) {
                infoStrings.add(getString(R.string.start_button));
            } else if ("finish".equals(aVisit.getType())) {
                infoStrings.add(getString(R.string.finish_button));
            } else {
                infoStrings.add("");
            }
            descriptionStrings.add((String) DateFormat.format("yyyy-MM-dd HH:mm:ss", aVisit.getTimestamp()));
        }

        Intent intent = new Intent(getContext(), LitePhotoPagerActivity.class);
        // The start page is the tapped visit's position in mVisits, matching the list order above.
        intent.putExtra("key_position", mVisits.indexOf(visit));
        intent.putStringArrayListExtra("key_image_urls", imageUrlStrings);
        intent.putStringArrayListExtra("key_titles", infoStrings);
        intent.putStringArrayListExtra("key_subtitles", descriptionStrings);
        startActivity(intent);
    }

    /**
     * The Firestore delete is started without waiting for it; the local list and header change at
     * once.
     */
    protected void deleteVisit(LiteVisit visit) {
        mActivityRef.collection("visits").document(visit.getId()).delete();
        mVisits.remove(visit);
        mAdapter.notifyDataSetChanged();
        updateActivityData(true);
        updateHeaderView();
    }

    /**
     * Marks the current estimated score as fixed both locally and in Firestore, writing the score
     * too so the stored value matches what the user confirmed.
     */
    protected void confirmScore(LiteVisit visit) {
        visit.setScoreFixed(true);
        DocumentReference docRef = mActivityRef.collection("visits").document(visit.getId());
        Map<String, Object> updateSet = new HashMap<>();
        updateSet.put("score", visit.getScore());
        updateSet.put("isScoreFixed", true);
        docRef.update(updateSet);
        mAdapter.notifyDataSetChanged();
        updateActivityData(true);
        updateHeaderView();
    }

    /**
     * Opens a number-only text field prefilled with the current score.
     */
    protected void editScore(LiteVisit visit) {
        final EditText editScoreView = new EditText(getContext());
        editScoreView.setText("" + visit.getScore());
        editScoreView.setSingleLine();
        editScoreView.setInputType(InputType.TYPE_CLASS_NUMBER);

        UiUtils.createAlertDialogBuilder(getContext()).setTitle(R.string.edit_score).setView(editScoreView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String scoreStr = editScoreView.getText().toString();
                        // Empty input leaves the visit unchanged; input too large for an int, such
                        // as 99999999999, throws NumberFormatException and only shows a toast.
                        if (TextUtils.isEmpty(scoreStr)) return;
                        int newScore = 0;
                        try {
                            newScore = Integer.parseInt(scoreStr);
                        } catch (NumberFormatException e) {
                            UiUtils.showToast(getContext(), "NumberFormatException");
                            return;
                        }
                        Map<String, Object> updateSet = new HashMap<>();
                        updateSet.put("score", newScore);
                        // Saving an edited score also fixes it, so setupVisits will not
                        // re-estimate it later.
                        updateSet.put("isScoreFixed", true);
                        mActivityRef.collection("visits").document(visit.getId()).update(updateSet);
                        visit.setScore(newScore);
                        visit.setScoreFixed(true);
                        mAdapter.notifyDataSetChanged();
                        updateActivityData(true);
                        updateHeaderView();
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }


    /**
     * On API 33 and later a system chooser for images is used without asking for runtime
     * permissions; older versions use ImagePicker, which needs camera and storage permissions
     * first.
     */
    private void showPhotoPicker(LiteVisit visit) {
        mCurrentVisitForImagePicker = visit;
        if (Build.VERSION.SDK_INT >= 33) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Pictures"), PHOTO_PICKER_REQUEST_CODE);
        } else {
            if ((ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED)) {
                ImagePicker.create(this).single().start();
            } else {
                requestCameraPermission();
            }
        }
    }

    /**
     * Asks for both permissions in one request; the answer arrives in onRequestPermissionsResult
     * under the shared request code.
     */
    protected void requestCameraPermission() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermissions(permissions, PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE) {
            // Only the first result, the camera permission, is checked before opening the picker;
            // if it is denied nothing else happens.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                ImagePicker.create(this).single().start();
            }
        } else {
            // Results for other request codes go to the parent class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the API 33+ chooser: the picked image is read through the content resolver
        // from the returned Uri.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == PHOTO_PICKER_REQUEST_CODE)) {
            // No visit was recorded, for example when the picker was not started from the menu, so
            // the result is dropped.
            if (mCurrentVisitForImagePicker == null) return;

            Bitmap bitmap = null;
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                    updateVisitImage(mCurrentVisitForImagePicker, bitmap, true);
                } catch (IOException ignored) {
                }
            }
        } else if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            if (mCurrentVisitForImagePicker == null) return;

            Bitmap bitmap = null;
            Image image = ImagePicker.getFirstImageOrNull(data);
            if (image != null) {
                bitmap = ImageUtils.decodeFile(image.getPath(), 1000, 1000);
                updateVisitImage(mCurrentVisitForImagePicker, bitmap, true);
            }
        }
        // Always forwarded to the parent, including results already handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called after a delete or any score change with true; the subclass decides how activity-level
     * data is refreshed.
     */
    abstract void updateActivityData(boolean updateScore);

    /**
     * Called after any change that affects the visit list or its scores, so the subclass can
     * redraw its summary.
     */
    abstract void updateHeaderView();
}
