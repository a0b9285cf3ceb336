/*
 * Drives an admin form that creates or edits a map spot inside a course of an event, backed by
 * Firestore and Firebase Storage. onCreate pulls the current event, course, spot and position from
 * the host activity, and subclasses build the form and fill its initial values. When the Done
 * button is pressed, the form and the subclass checks are validated first. Then a promise chain
 * runs: a changed image is uploaded, the spot document is added or updated, and the subclass links
 * the spot into the course. An optional quiz can be attached through a picker dialog, and its id
 * is held in mQuizId.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.interfaces.SpinnerCallBack;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementImageView;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSpinner;
import it.starksoftware.ssform.model.FormSpinnerObject;
import it.starksoftware.ssform.model.FormSubtitle;
import it.starksoftware.ssform.model.Validator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ImageUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Abstract base for the create and edit spot screens. It acts as the button and spinner callback
 * for the form elements it builds, and leaves validation, form setup, initial values and the
 * course update to subclasses.
 */
abstract class BaseEditCourseSpotFragment extends BaseFormFragment implements ButtonCallBack, SpinnerCallBack {

    /**
     * The numeric constants below are the tags given to form elements. callbackButtonReturn
     * compares the button's tag object against TAG_BUTTON_DONE and TAG_BUTTON_QUIZ to pick an
     * action.
     */
    protected final static String TAG = "BaseEditCourseSpotFragment";
    protected final static int TAG_TEXT_NAME = 10;
    protected final static int TAG_TEXT_ABOUT = 20;
    protected final static int TAG_IMAGE = 30;
    protected final static int TAG_SPINNER_TYPE = 40;
    protected final static int TAG_TEXT_NUMBER = 50;
    protected final static int TAG_TEXT_LABEL = 60;
    protected final static int TAG_BUTTON_DONE = 1010;

    protected final static int TAG_BUTTON_QUIZ = 110;
    protected final static int TAG_SUBTITLE_QUIZ_QUESTION = 120;
    protected final static int TAG_TEXT_QUIZ_POINTS = 130;

    protected DocumentSnapshot mEventSnapshot;

    protected DocumentSnapshot mCourseSnapshot;

    /**
     * Null when a new spot is being created. Both the screen title and the choice between
     * createSpot and saveSpot depend on this.
     */
    protected DocumentSnapshot mSpotSnapshot;

    protected Course mCourse;

    /**
     * Position written as the spot's GeoPoint, but only by createSpot. saveSpot never touches
     * location.
     */
    protected LatLng mLatLng;

    protected FormElementInputLayout mFormInputLayoutAbout;
    protected FormElementInputLayout mFormInputLayoutName;
    protected FormElementInputLayout mFormInputLayoutQuizPoints;
    protected FormElementImageView mFormImageView;
    protected FormElementSpinner mFormSpinnerType;

    /**
     * The bitmap as loaded from storage. getUploadImageIfNeededDeferred compares it by reference
     * with the image view's current value, so an image the user did not replace is not uploaded
     * again.
     */
    protected Bitmap mOriginalBitmap = null;

    protected FormElementButton mFormElementDoneButton;

    protected FormElementButton mFormElementQuizButton;
    protected FormSubtitle mFormSubtitleQuizQuestion;

    /**
     * Read from the fragment arguments. When false, setQuizInitialValues does nothing.
     */
    protected boolean mQuizEnabled = false;
    /**
     * Id of the quiz chosen for this spot. It is set only when a quiz document was found or
     * picked, and reset to null by the "not set" dialog row.
     */
    protected String mQuizId = null;

    public static final String KEY_QUIZ_ENABLED = "key_quiz_enabled";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // onCreate has already run by this point, so mSpotSnapshot tells create mode apart from
        // edit mode.
        final String title = getString(mSpotSnapshot == null ? R.string.create_spot : R.string.edit_spot);
        mAdminActivity.getSupportActionBar().setTitle(title);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mEventSnapshot = mAdminActivity.getCurrentEvent();
        mCourseSnapshot = mAdminActivity.getCurrentCourse();
        // mCourse is parsed once here. Its quizzes map is what setQuizInitialValues reads later,
        // so changes made to the course after this are not seen.
        mCourse = Course.toObject(mCourseSnapshot);
        mSpotSnapshot = mAdminActivity.getCurrentSpot();
        mLatLng = mAdminActivity.getCurrentLatLng();

        // Arguments are optional. Without them the quiz section stays disabled.
        final Bundle args = getArguments();
        if (args != null) {
            mQuizEnabled = args.getBoolean(KEY_QUIZ_ENABLED, false);
        }
    }

    /**
     * Fills the quiz subtitle and points field for an existing spot. The course's quizzes map is
     * keyed by spot id. Each value is either a plain quiz id string, or a map holding "quiz" (the
     * id) and "point" (a number). It needs mFormElementQuizButton to be built, so call it after
     * the form exists.
     */
    protected void setQuizInitialValues() {
        if (mQuizEnabled) {
            if (mSpotSnapshot != null && mFormElementQuizButton != null) {
                final String spotId = mSpotSnapshot.getId();
                Map<String, Object> quizMap = mCourse.getQuizzes();
                Object value = quizMap != null ? quizMap.get(spotId) : null;
                String quizId = null;
                // Example: the value {"quiz": "q1", "point": 5} puts "5" into the points field and
                // leads to a fetch of quizzes/q1. A plain value "q1" fetches the same quiz, and
                // the points field is left untouched.
                if (value instanceof String) {
                    quizId = (String) value;
                } else if (value instanceof Map) {
                    //noinspection unchecked
                    Map<String, Object> map = (Map<String, Object>) value;
                    Object quiz = map.get("quiz");
                    if (quiz instanceof String) {
                        quizId = (String) quiz;
                    }

                    Object point = map.get("point");
                    if (point instanceof Number) {
                        // intValue truncates stored fractions, so a stored 2.7 shows as 2.
                        Integer pointInt = ((Number) point).intValue();
                        mFormInputLayoutQuizPoints.setValue(pointInt + "");
                    }
                }

                // With no quiz id there is nothing to fetch, so the "not set" title is shown and
                // the network call is skipped.
                if (TextUtils.isEmpty(quizId)) {
                    mFormSubtitleQuizQuestion.setTitle(getString(R.string.quiz_not_set));
                    return;
                }

                showProgressHud();
                // Quizzes live in a subcollection of the event, not of the course.
                mEventSnapshot.getReference()
                        .collection("quizzes")
                        .document(quizId)
                        .get()
                        .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(@NonNull DocumentSnapshot documentSnapshot) {
                                hideProgressHud();
                                // A missing document or an empty question both show "not set".
                                // mQuizId is only assigned when the document exists.
                                if (documentSnapshot.exists()) {
                                    mQuizId = documentSnapshot.getId();
                                    String question = documentSnapshot.getString("question");
                                    if (!TextUtils.isEmpty(question)) {
                                        mFormSubtitleQuizQuestion.setTitle(question);
                                    } else {
                                        mFormSubtitleQuizQuestion.setTitle(getString(R.string.quiz_not_set));
                                    }
                                } else {
                                    mFormSubtitleQuizQuestion.setTitle(getString(R.string.quiz_not_set));
                                }
                                // Subtitle changes made inside an async callback are only shown
                                // after the form builder redraws.
                                mFormBuilder.refreshView();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        hideProgressHud();
                        UiUtils.showAlertDialog(mAdminActivity, R.string.failed_to_get_quiz);
                    }
                });
            }
        }
    }

    /**
     * Shows an existing spot image. It accepts a Cloud Storage URL starting with the bucket prefix
     * checked below, or an http/https URL. Any other string is ignored. Whatever bitmap results is
     * also kept as mOriginalBitmap, so saving without a new image skips the upload.
     */
    protected void loadImage(final String imageUrlString) {
        if (TextUtils.isEmpty(imageUrlString)) {
            return;
        }

        if (imageUrlString.startsWith("gs://storage-bucket.example")) {
            File imageFile = null;
            try {
                // The Storage SDK downloads into a local file. If the temp file cannot be created,
                // the stack trace is printed and no download is attempted.
                imageFile = File.createTempFile("image", ".jpg");
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (imageFile != null) {
                final File localFile = imageFile;
                FirebaseStorage.getInstance().getReferenceFromUrl(imageUrlString).getFile(imageFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // decodeFile runs on the success callback's thread after the whole file is
                        // written. A file that cannot be decoded yields null, which then clears
                        // the image view.
                        Bitmap bitmap = BitmapFactory.decodeFile(localFile.getPath());
                        mOriginalBitmap = bitmap;
                        mFormImageView.setValue(bitmap);
                        mFormBuilder.refreshView();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                    }
                });
            }
        } else if (imageUrlString.startsWith("http://") || imageUrlString.startsWith("https://")) {
            // Plain web URLs are read on a background thread, and
            // FirebasePerfUrlConnection.openStream opens the stream. onPostExecute applies the
            // result on the UI thread.
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap bitmap = null;
                    try {
                        URL url = new URL(imageUrlString);
                        InputStream inputStream = FirebasePerfUrlConnection.openStream(url);
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    } catch (Exception e) {
                        Log.d(TAG, "Exception 1, Something went wrong!");
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    mOriginalBitmap = bitmap;
                    mFormImageView.setValue(bitmap);
                    mFormBuilder.refreshView();
                }
            }.execute();
        }
    }

    /**
     * Builds the spot type spinner options as key and label pairs. A course whose "type" field
     * equals "free" gets only control and none. Every other type, including a missing one, gets
     * control, start, finish, startfinish and none, in that order. So the index of "none" is 1 in
     * the first case and 4 in the second.
     */
    public ArrayList<FormSpinnerObject> typeValues() {
        ArrayList<FormSpinnerObject> spinnerList = new ArrayList<>();
        spinnerList.add(new FormSpinnerObject("control", getString(R.string.spot_type_control))); //0

        final String courseType = mCourseSnapshot.getString("type");
        if (!"free".equals(courseType)) {
            spinnerList.add(new FormSpinnerObject("start", getString(R.string.start_button)));
            spinnerList.add(new FormSpinnerObject("finish", getString(R.string.finish_button)));
            spinnerList.add(new FormSpinnerObject("startfinish", getString(R.string.spot_type_start_finish)));
        }

        spinnerList.add(new FormSpinnerObject("none", getString(R.string.unused)));

        return spinnerList;
    }

    @Override
    public void callbackSpinnerReturn(FormSpinnerObject formSpinnerObject, Object object, Spinner spinner) {
        super.callbackSpinnerReturn(formSpinnerObject, object, spinner);
    }

    @Override
    public void callbackButtonReturn(FormElementButton formElementButton, Object object) {
        UiUtils.hideKeyboard(mAdminActivity);
        // The object passed back is the tag given to the button when it was built, and it must be
        // an Integer for this cast. Other tags are ignored.
        int tag = (int) object;
        if (tag == TAG_BUTTON_DONE) {
            doneButtonAction();
        } else if (tag == TAG_BUTTON_QUIZ) {
            showSelectQuizDialog();
        }
    }

    /**
     * Runs two validation layers in order. The form builder's field validators come first, and all
     * their messages are joined with newlines into one alert. Only if none fail does the
     * subclass's validateAndShowAlert run, and then the save path is chosen by create or edit
     * mode.
     */
    protected void doneButtonAction() {
        //check for validation
        List<Validator> errors = mFormBuilder.validateForm();
        StringBuffer logMsg = new StringBuffer();

        if (errors.size() > 0) {
            for (int i = 0; i < errors.size(); i++) {
                logMsg.append(errors.get(i).getValidatorMessage());
                logMsg.append("\n");
            }
            UiUtils.showAlertDialog(mAdminActivity, logMsg.toString());
        } else {
            if (validateAndShowAlert()) {
                if (mSpotSnapshot == null) {
                    createSpot();
                } else {
                    saveSpot();
                }
            }
        }
    }

    /**
     * Returns true to continue saving. It is expected to show its own alert when it returns false.
     */
    protected abstract boolean validateAndShowAlert();

    @Override
    public abstract void setupForm();

    /**
     * Promise chain for a new spot. It uploads the image if needed, adds a document to the event's
     * spots collection, then lets the subclass link the new id into the course. A rejection at any
     * stage skips the remaining stages and goes to fail. always hides the progress HUD whether the
     * chain succeeded or failed.
     */
    protected void createSpot() {
        showProgressHud();

        getUploadImageIfNeededDeferred().promise().then(new DonePipe<String, DocumentReference, Exception, Void>() {
            @Override
            public Deferred<DocumentReference, Exception, Void> pipeDone(String result) {

                final Deferred<DocumentReference, Exception, Void> deferred = new DeferredObject<>();

                Map<String, Object> map = getDataToSave();
                // A null or empty result means there was no new upload. The imageUrl key is then
                // left out.
                if (!TextUtils.isEmpty(result)) {
                    map.put("imageUrl", result);
                }

                map.put("location", new GeoPoint(mLatLng.latitude, mLatLng.longitude));
                mEventSnapshot.getReference()
                        .collection("spots")
                        .add(map)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(@NonNull DocumentReference documentReference) {
                                deferred.resolve(documentReference);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        deferred.reject(e);
                    }
                });

                return deferred;
            }
        }).then(new DonePipe<DocumentReference, Void, Exception, Void>() {
            @Override
            public Deferred<Void, Exception, Void> pipeDone(DocumentReference documentReference) {
                final String spotId = documentReference.getId();
                return getUpdateCourseSpotDeferred(spotId);
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                // The screen closes only after both the spot write and the course update succeed.
                mAdminActivity.getSupportFragmentManager().popBackStack();
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                UiUtils.showAlertDialog(mAdminActivity, "Failed to save spot.\n" + result.toString());
            }
        }).always(new AlwaysCallback<Void, Exception>() {
            @Override
            public void onAlways(Promise.State state, Void resolved, Exception rejected) {
                hideProgressHud();
            }
        });
    }

    /**
     * Same chain as createSpot, but it updates the existing document. It resolves with that
     * document's own reference, so the shared second stage can take its id. Keys missing from
     * getDataToSave are left unchanged by update, and location is never rewritten.
     */
    protected void saveSpot() {
        showProgressHud();

        getUploadImageIfNeededDeferred().promise().then(new DonePipe<String, DocumentReference, Exception, Void>() {
            @Override
            public Deferred<DocumentReference, Exception, Void> pipeDone(String result) {
                final Deferred<DocumentReference, Exception, Void> deferred = new DeferredObject<>();
                Map<String, Object> map = getDataToSave();
                if (!TextUtils.isEmpty(result)) {
                    map.put("imageUrl", result);
                }
                final DocumentReference ref = mSpotSnapshot.getReference();
                ref.update(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        deferred.resolve(ref);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        deferred.reject(e);
                    }
                });
                return deferred;
            }
        }).then(new DonePipe<DocumentReference, Void, Exception, Void>() {
            @Override
            public Deferred<Void, Exception, Void> pipeDone(DocumentReference documentReference) {
                final String spotId = documentReference.getId();
                return getUpdateCourseSpotDeferred(spotId);
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                mAdminActivity.getSupportFragmentManager().popBackStack();
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                UiUtils.showAlertDialog(mAdminActivity, "Failed to save spot.\n" + result.toString());
            }
        }).always(new AlwaysCallback<Void, Exception>() {
            @Override
            public void onAlways(Promise.State state, Void resolved, Exception rejected) {
                hideProgressHud();
            }
        });
    }

    /**
     * Resolves with the uploaded image's location string, or with null when there is nothing new
     * to upload. Callers treat null as "keep the stored imageUrl".
     */
    protected Deferred<String, Exception, Void> getUploadImageIfNeededDeferred() {

        final Deferred<String, Exception, Void> deferred = new DeferredObject<>();
        final Bitmap bitmap = mFormImageView.getValue();

        // Identity comparison, not pixel equality. Only a bitmap object other than the one loaded
        // counts as a change.
        if (bitmap == null || bitmap == mOriginalBitmap) {
            deferred.resolve(null);
            return deferred;
        }

        // The image is passed through ImageUtils.resize with 1000 and 1000 as arguments, then
        // encoded as JPEG at quality 60 before upload.
        final Bitmap bitmap2 = ImageUtils.resize(bitmap, 1000, 1000);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bitmap2.compress(Bitmap.CompressFormat.JPEG, 60, outStream);
        byte[] snapTakenByte = outStream.toByteArray();
        // The object path is events/<eventId>/spot_<timestamp>.jpg. The timestamp keeps each
        // upload under a new name instead of overwriting an earlier one.
        final StorageReference ref = FirebaseStorage.getInstance().getReference().child("events/" + mEventSnapshot.getId() + "/" + "spot_" + Strings.getTimestampString() + ".jpg");

        ref.putBytes(snapTakenByte).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // The alert is shown here, and the rejection also reaches the chain's fail
                // callback. So a failed upload can show two alerts.
                UiUtils.showAlertDialog(mAdminActivity, R.string.failed_to_upload_photo_short);
                deferred.reject(exception);
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                String url = taskSnapshot.getMetadata().getReference().toString();
                deferred.resolve(url);
            }
        });

        return deferred;
    }

    protected abstract void setInitialValues();

    /**
     * Implemented by subclasses to record the spot id in the course. Its promise decides whether
     * the screen closes or the failure alert is shown.
     */
    protected abstract Deferred<Void, Exception, Void> getUpdateCourseSpotDeferred(String spotId);

    /**
     * Builds the fields shared by create and update. Name and about are trimmed, and are added
     * only when not empty. An empty field is therefore absent on create and left unchanged on
     * update, never cleared.
     */
    protected Map<String, Object> getDataToSave() {
        final String name = mFormInputLayoutName.getValue();
        final String about = mFormInputLayoutAbout.getValue();

        Map<String, Object> map = new HashMap<>();
        if (!Strings.isEmpty(name)) {
            map.put("name", name.trim());
        }
        if (!Strings.isEmpty(about)) {
            map.put("about", about.trim());
        }

        return map;
    }

    /**
     * Loads every quiz of the event and shows them in a picker dialog. Row 0 is a "not set" entry,
     * and the quiz documents follow in query order.
     */
    private void showSelectQuizDialog() {
        showProgressHud();
        FirestoreUtils.getDocumentsPromise(mEventSnapshot.getReference().collection("quizzes"))
                .done(new DoneCallback<QuerySnapshot>() {
                    @Override
                    public void onDone(QuerySnapshot result) {
                        // show select dialog
                        final List<DocumentSnapshot> quizDocs = result.getDocuments();
                        AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(mAdminActivity);
                        builder.setTitle(R.string.select_quiz);

                        final ArrayAdapter<String> adapter = new ArrayAdapter<>(mAdminActivity, android.R.layout.select_dialog_item);

                        adapter.add(getString(R.string.not_set));

                        for (DocumentSnapshot doc : quizDocs) {
                            String question = doc.getString("question");
                            // A quiz with no question field is listed by its document id, so each
                            // quiz still has a row.
                            if (question == null) {
                                question = doc.getId();
                            }
                            adapter.add(question);
                        }

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Row 0 clears the choice. Any other row maps to quizDocs at which
                                // - 1 because of that extra first row. For example, tapping row 2
                                // selects quizDocs.get(1).
                                if (which == 0) {
                                    mQuizId = null;
                                    mFormSubtitleQuizQuestion.setTitle(getString(R.string.quiz_not_set));
                                } else {
                                    mQuizId = quizDocs.get(which - 1).getId();
                                    mFormSubtitleQuizQuestion.setTitle(quizDocs.get(which - 1).getString("question"));
                                }
                                mFormBuilder.refreshView();
                            }
                        });

                        builder.show();
                    }
                }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                UiUtils.showAlertDialog(mAdminActivity, "Failed to load quizzes.\n" + result.toString());
            }
        }).always(new AlwaysCallback<QuerySnapshot, Exception>() {
            @Override
            public void onAlways(Promise.State state, QuerySnapshot resolved, Exception rejected) {
                // The HUD is hidden once the query settles, whether it succeeded or failed. The
                // dialog, when shown, stays open on its own.
                hideProgressHud();
            }
        });
    }
}
