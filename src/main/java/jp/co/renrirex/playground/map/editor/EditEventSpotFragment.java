/*
 * Creates a new spot under the current event, or edits the existing one, through a form with a
 * name, a description and an image. onCreate reads the current event, spot and position from the
 * admin activity, and setupForm builds the form and seeds it from the spot document. loadImage
 * fetches the stored image in the background and records it in mOriginalBitmap. Pressing save
 * validates the form, then createSpot or saveSpot pipes getUploadImageIfNeededDeferred into a
 * Firestore add or update and pops the back stack on success. Both steps share mOriginalBitmap so
 * that an image the user did not change is not uploaded again.
 */
package jp.co.renrirex.playground.map.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementImageView;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormHeader;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpacer;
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
 * Implements ButtonCallBack so the save button reports back through callbackButtonReturn with the
 * tag it was given in setupForm.
 */
public class EditEventSpotFragment extends BaseFormFragment implements ButtonCallBack {
    private static final String TAG = "EditEventSpotFragment";

    /**
     * Tags set on the form elements; of these, only TAG_BUTTON_DONE is compared when a button
     * reports back.
     */
    private static final int TAG_TEXT_NAME = 10;
    private static final int TAG_TEXT_ABOUT = 20;
    private static final int TAG_IMAGE = 30;
    private static final int TAG_BUTTON_DONE = 1010;

    public FormElementInputLayout mFormInputLayoutName;
    public FormElementInputLayout mFormInputLayoutAbout;
    public FormElementImageView mFormImageView;
    public FormElementButton mFormElementDoneButton;

    /**
     * A null mSpotSnapshot means create mode, which picks the title, the initial values and
     * whether doneButtonAction adds a document or updates one.
     */
    private DocumentSnapshot mEventSnapshot;
    private DocumentSnapshot mSpotSnapshot;
    /**
     * Used only by createSpot to build the new spot's location GeoPoint.
     */
    private LatLng mLatLng;

    /**
     * The bitmap decoded from the spot's stored image, kept so getUploadImageIfNeededDeferred can
     * tell by reference whether the form still shows it.
     */
    private Bitmap mOriginalBitmap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // These three are read once here and nothing in this class reassigns them afterwards.
        mEventSnapshot = mAdminActivity.getCurrentEvent();
        mSpotSnapshot = mAdminActivity.getCurrentSpot();
        mLatLng = mAdminActivity.getCurrentLatLng();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView( inflater, container, savedInstanceState);

        // A null spot gives the create_spot title and an existing spot gives edit_spot.
        String title = getString(mSpotSnapshot == null ? R.string.create_spot : R.string.edit_spot);
        mAdminActivity.getSupportActionBar().setTitle(title);

        return view;
    }

    @Override
    public void setupForm() {
        // Name is the only element marked required, so validateForm reports spot_name_required_msg
        // when it is empty.
        mFormInputLayoutName = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.spot_name))
                .setType(1)
                .setRequired(true)
                .setRequiredResponseMessage(getString(R.string.spot_name_required_msg))
                .setCallback(this).setTag(TAG_TEXT_NAME);
        mFormInputLayoutAbout = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.description))
                .setType(2)
                .setCallback(this).setTag(TAG_TEXT_ABOUT);
        mFormImageView = FormElementImageView.createInstance()
                        .setTitle(getString(R.string.image))
                        .setTag(TAG_IMAGE);
        mFormElementDoneButton= FormElementButton.createInstance()
                .setTitle(getString(R.string.save))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_DONE);

        // Runs after the elements exist, because it writes into them, but before they are added to
        // the builder.
        setInitialValues();


        List<FormObject> formObjects = new ArrayList<>();
        formObjects.add(FormHeader.createInstance().setTitle(getString(R.string.spot)));
        formObjects.add(mFormInputLayoutName);
        formObjects.add(mFormInputLayoutAbout);
        formObjects.add(mFormImageView);
        formObjects.add(mFormElementDoneButton);
        formObjects.add(FormSpacer.createInstance());

        mFormBuilder.addFormElements(formObjects);
        mFormBuilder.refreshView();
    }

    private void setInitialValues() {

        // In create mode only the name is prefilled, with the activity's suggested name, and the
        // description and image start empty.
        if (mSpotSnapshot == null) {
            mFormInputLayoutName.setValue(mAdminActivity.getNewSpotName());
            return;
        }

        mFormInputLayoutName.setValue(mSpotSnapshot.getString("name"));
        // The stored description passes through Strings.formatLineBreak before it is shown.
        mFormInputLayoutAbout.setValue(Strings.formatLineBreak(mSpotSnapshot.getString("about")));

        String imageUrl = mSpotSnapshot.getString("imageUrl");
        if (imageUrl != null) {
            // The image arrives asynchronously, so the form is first shown without it and
            // refreshed once the bitmap is ready.
            loadImage(imageUrl);
        }
    }

    private void loadImage(final String urlStr) {

        if (TextUtils.isEmpty(urlStr)) {
            return;
        }

        // Three cases: URLs with this Storage prefix are downloaded through Firebase Storage into
        // a temp file, http and https URLs are read directly, and any other string is ignored,
        // leaving the image empty.
        if (urlStr.startsWith("gs://spot-images.example")) {

            File localFile = null;
            try {
                localFile = File.createTempFile("image", ".jpg");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If the temp file could not be created, the method returns and the form keeps no
            // image.
            if (localFile == null) {
                return;
            }

            final File finalLocalFile = localFile;
            FirebaseStorage.getInstance().getReferenceFromUrl(urlStr)
                    .getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

                    Bitmap bitmap = BitmapFactory.decodeFile(finalLocalFile.getPath());
                    // mOriginalBitmap and the form value are set to the same object, so a save
                    // without picking a new image uploads nothing.
                    mOriginalBitmap = bitmap;
                    mFormImageView.setValue(bitmap);
                    mFormBuilder.refreshView();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {

                }
            });

        } else if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) {

            // AsyncTask keeps the network read and decoding off the main thread, and onPostExecute
            // updates the form back on the main thread.
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... strings) {
                    Bitmap bitmap = null;

                    try {
                        InputStream inputStream = FirebasePerfUrlConnection.openStream(new URL(urlStr));

                        bitmap = BitmapFactory.decodeStream(inputStream);

                        inputStream.close();

                    } catch (Exception e) {
                        Log.d(TAG, "Exception 1, Something went wrong!");
                        e.printStackTrace();
                    }

                    // Stays null when opening or decoding fails, and onPostExecute then sets both
                    // the field and the form to null, which the upload step treats as nothing to
                    // upload.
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

    @Override
    public void callbackButtonReturn(FormElementButton element, Object tag) {
        UiUtils.hideKeyboard(mAdminActivity);

        // The tag is unboxed to int because the elements were tagged with the int constants above.
        int tagValue = (int)tag;
        if (tagValue == TAG_BUTTON_DONE) {
            doneButtonAction();
        }
    }

    private void doneButtonAction() {
        // Every validation message is joined one per line into a single alert, so an empty name
        // shows spot_name_required_msg followed by a newline and nothing is saved.
        List<Validator> errors = mFormBuilder.validateForm();
        StringBuffer stringBuffer = new StringBuffer();
        if (errors.size() > 0) {
            for (int i = 0; i < errors.size(); i++) {
                Validator validator = errors.get(i);
                stringBuffer.append(validator.getValidatorMessage());
                stringBuffer.append("\n");
            }
            UiUtils.showAlertDialog(mAdminActivity, stringBuffer.toString());
            return;
        }

        if (mSpotSnapshot == null) {
            createSpot();
        } else {
            saveSpot();
        }
    }

    private void createSpot() {

        showProgressHud();

        // The chain runs upload, then pipeDone writes the document, then done leaves the screen or
        // fail shows the error, and always hides the progress HUD whatever the outcome; if the
        // upload rejects, pipeDone is skipped and fail runs.
        getUploadImageIfNeededDeferred().promise().then(new DonePipe<String, DocumentReference, Exception, Void>() {
            @Override
            public Deferred<DocumentReference, Exception, Void> pipeDone(String imageUrl) {
                final Deferred deferred = new DeferredObject<DocumentReference, Exception, Void>();

                Map<String, Object> dataToSave = getDataToSave();
                // imageUrl is written only when a new image was uploaded; a null or empty result
                // leaves the key out of the map.
                if (!TextUtils.isEmpty(imageUrl)) {
                    dataToSave.put("imageUrl", imageUrl);
                }

                // Location is written only when creating; saveSpot sends no location, so editing
                // keeps the stored position.
                GeoPoint geoPoint = new GeoPoint(mLatLng.latitude, mLatLng.longitude);
                dataToSave.put("location", geoPoint);

                DocumentReference eventRef = mEventSnapshot.getReference();
                CollectionReference spotsRef = eventRef.collection("spots");

                spotsRef.add(dataToSave).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        deferred.resolve(documentReference);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deferred.reject(e);
                    }
                });

                return deferred;
            }
        }).done(new DoneCallback<DocumentReference>() {
            @Override
            public void onDone(DocumentReference result) {
                // On success the screen returns to the previous fragment on the back stack.
                mAdminActivity.getSupportFragmentManager().popBackStack();
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                UiUtils.showAlertDialog(mAdminActivity, "Failed to save spot.\n" + result.toString());
            }
        }).always(new AlwaysCallback<DocumentReference, Exception>() {
            @Override
            public void onAlways(Promise.State state, DocumentReference resolved, Exception rejected) {
                hideProgressHud();
            }
        });
    }

    private void saveSpot() {

        showProgressHud();

        // Same chain as createSpot, but it updates the existing document; Firestore update changes
        // only the keys present, so fields left empty in the form keep their stored values.
        getUploadImageIfNeededDeferred().promise().then(new DonePipe<String, DocumentReference, Exception, Void>() {
            @Override
            public Deferred<DocumentReference, Exception, Void> pipeDone(String imageUrl) {
                final Deferred deferred = new DeferredObject<DocumentReference, Exception, Void>();

                Map<String, Object> dataToSave = getDataToSave();
                if (!TextUtils.isEmpty(imageUrl)) {
                    dataToSave.put("imageUrl", imageUrl);
                }

                final DocumentReference spotRef = mSpotSnapshot.getReference();
                spotRef.update(dataToSave).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // update yields Void, so the deferred is resolved with the spot's own
                        // reference to match the pipe's DocumentReference type.
                        deferred.resolve(spotRef);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deferred.reject(e);
                    }
                });

                return deferred;
            }
        }).done(new DoneCallback<DocumentReference>() {
            @Override
            public void onDone(DocumentReference result) {
                mAdminActivity.getSupportFragmentManager().popBackStack();
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                UiUtils.showAlertDialog(mAdminActivity, "Failed to save spot.\n" + result.toString());
            }
        }).always(new AlwaysCallback<DocumentReference, Exception>() {
            @Override
            public void onAlways(Promise.State state, DocumentReference resolved, Exception rejected) {
                hideProgressHud();
            }
        });
    }

    /**
     * Resolves with the uploaded image's storage reference string, or with null when there is
     * nothing to upload, and rejects after showing an alert if the upload fails.
     */
    private Deferred<String, Exception, Void> getUploadImageIfNeededDeferred() {
        final Deferred deferred = new DeferredObject<String, Exception, Void>();

        Bitmap image = mFormImageView.getValue();
        // 新規または画像変更時のみアップロード
        if (image == null || image == mOriginalBitmap) {
            // Resolving at once with null lets the callers continue without adding an imageUrl
            // key.
            deferred.resolve(null);
            return deferred;
        }

        // The image is passed to ImageUtils.resize with 1000 by 1000 bounds, then JPEG-compressed
        // at quality 60 into an in-memory byte array.
        Bitmap scaledBitmap = ImageUtils.resize(image, 1000, 1000);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] data = baos.toByteArray();

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();

        // For an event with id abc, this gives a path like events/abc/spot_<timestamp>.jpg.
        String filePath = "events/" + mEventSnapshot.getId() + "/spot_" + Strings.getTimestampString() + ".jpg";
        StorageReference riversRef = storageRef.child(filePath);

        UploadTask uploadTask = riversRef.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                UiUtils.showAlertDialog(mAdminActivity, R.string.failed_to_upload_photo_short);
                deferred.reject(exception);
            }})
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        StorageMetadata metadata = taskSnapshot.getMetadata();
                        StorageReference storageRef = metadata.getReference();
                        String imageUrl = storageRef.toString();

                        deferred.resolve(imageUrl);
                    }
                });

        return deferred;
    }

    /**
     * Builds the fields shared by create and update: values are trimmed, so "  Hall A " becomes
     * "Hall A", and empty values are left out of the map entirely.
     */
    private Map<String, Object> getDataToSave() {

        String name = mFormInputLayoutName.getValue();
        String about = mFormInputLayoutAbout.getValue();

        Map<String, Object> dataToSave = new HashMap<>();

        if (!Strings.isEmpty(name)) {
            dataToSave.put("name", name.trim());
        }

        if (!Strings.isEmpty(about)) {
            dataToSave.put("about", about.trim());
        }

        return dataToSave;
    }
}
