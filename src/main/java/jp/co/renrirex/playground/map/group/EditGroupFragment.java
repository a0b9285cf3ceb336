/*
 * Shows a form for creating a new group or editing the current one, fills it from the activity's
 * group, and writes the result to Firestore. onCreate picks the target document, onCreateView
 * builds the form, and the save button runs validation and then saveGroup. Saving is a promise
 * chain: the icon upload, then the title image upload, then either an update of the existing
 * document or a batch that creates the group together with the caller's owner membership. An
 * upload is skipped when the form still holds the very bitmap that was loaded at start, which is
 * why loadBitmap records those original bitmaps.
 */
package jp.co.renrirex.playground.map.group;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.kaopiz.kprogresshud.KProgressHUD;

import it.starksoftware.ssform.helper.FormBuildHelper;
import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementImageView;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSpinner;
import it.starksoftware.ssform.model.FormElementSquareImageView;
import it.starksoftware.ssform.model.FormElementSwitch;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpacer;
import it.starksoftware.ssform.model.FormSpinnerObject;
import it.starksoftware.ssform.model.Validator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.DeviceUtils;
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
 * Receives the save button's click through ButtonCallBack; the host must be GroupTopActivity,
 * since onCreate casts the activity to that type.
 */
public class EditGroupFragment extends Fragment implements ButtonCallBack {
    public static final String TAG = "EditGroupFragment";

    private GroupTopActivity mGroupActivity;
    /**
     * Null means create mode; every step that differs between creating and editing tests this
     * field.
     */
    private Group mGroup;
    /**
     * Target document in both modes; its id also names the Storage folder that uploaded images go
     * into.
     */
    private DocumentReference mGroupRef;
    private FormBuildHelper mFormBuilder;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    public FormElementSquareImageView mFormIconView;
    public FormElementImageView mFormImageView;
    public FormElementInputLayout mFormInputLayoutName;
    public FormElementInputLayout mFormInputLayoutAbout;
    public FormElementSpinner mFormSpinnerCountry;
    public FormElementSwitch mFormSwitchApprovalOnly;
    public FormElementButton mFormElementSaveButton;
    /**
     * Bitmaps loaded from the group's saved URLs; the upload methods compare the form's current
     * bitmap with these by identity to decide whether the user picked a new image.
     */
    private Bitmap mOriginalIconBitmap = null;
    private Bitmap mOriginalImageBitmap = null;
    /**
     * Built lazily by countryValues and reused, so the repeated calls inside setInitialValues's
     * loop build the list only once.
     */
    private ArrayList<FormSpinnerObject> mCountryValues = null;
    protected KProgressHUD mHud;

    /**
     * Tags identify the form elements; of these, only the save tag is read back, in
     * callbackButtonReturn.
     */
    private static final int TAG_TEXT_NAME = 10;
    private static final int TAG_TEXT_ABOUT = 20;
    private static final int TAG_ICON = 30;
    private static final int TAG_IMAGE = 40;
    private static final int TAG_SPINNER_COUNTRY = 50;
    private static final int TAG_SWITCH_APPROVAL_ONLY = 60;
    private static final int TAG_BUTTON_SAVE = 1010;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Must run before onCreateView, which uses both fields; a ClassCastException here means
        // the host is not a GroupTopActivity.
        mGroupActivity = (GroupTopActivity) getActivity();
        mGroup = mGroupActivity.getCurrentGroup();
        // document() with no argument makes a fresh id on the client without writing anything, so
        // a new group's id can name its image folder and membership before it is saved.
        if (mGroup == null) {
            // 新規グループ作成
            mGroupRef = FirestoreUtils.getRootCollection("groups").document();
        } else {
            // 編集
            mGroupRef = FirestoreUtils.getRootCollection("groups").document(mGroup.getGroupId());
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_admin_form, container, false);
        ButterKnife.bind(this, v);

        // The helper renders into mRecyclerView, so this has to come after ButterKnife.bind has
        // set that field.
        mFormBuilder = new FormBuildHelper(mGroupActivity, mGroupActivity, mRecyclerView, mGroupActivity.getSupportFragmentManager());
        setupForm();

        if (mGroup == null) {
            mGroupActivity.setTitle(R.string.create_group_title);
        } else {
            mGroupActivity.setTitle(R.string.edit_group_title);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            // Detaches the adapter so it no longer holds on to rows of the destroyed view.
            mRecyclerView.setAdapter(null);
        }

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back key.
                mGroupActivity.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds every element, seeds their values, then hands them to the helper; the order of the
     * data list is the order shown on screen.
     */
    public void setupForm() {
        mFormInputLayoutName = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.group_name))
                .setType(1)
                .setRequired(true)
                .setRequiredResponseMessage(getString(R.string.group_name_required_msg))
                .setTag(TAG_TEXT_NAME);

        mFormInputLayoutAbout = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.description))
                .setType(2)
                .setTag(TAG_TEXT_ABOUT);

        mFormIconView = FormElementSquareImageView.createInstance()
                .setTitle(getString(R.string.icon_image))
                .setTag(TAG_ICON);

        mFormImageView = FormElementImageView.createInstance()
                .setTitle(getString(R.string.title_image))
                .setTag(TAG_IMAGE);

        mFormSpinnerCountry = FormElementSpinner.createInstance()
                .setTitle(getString(R.string.country))
                .setSpinnerObject(countryValues())
                .setActivity(mGroupActivity)
                .setContext(mGroupActivity)
                .setTag(TAG_SPINNER_COUNTRY);

        mFormSwitchApprovalOnly = FormElementSwitch.createInstance()
                .setTitle(getString(R.string.approval_required_to_join))
                .setTag(TAG_SWITCH_APPROVAL_ONLY);

        mFormElementSaveButton = FormElementButton.createInstance()
                .setTitle(getString(R.string.save))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_SAVE);

        // Runs only after every element exists, since setInitialValues writes into all of them.
        setInitialValues();

        List<FormObject> data = new ArrayList<>();
        data.add(mFormInputLayoutName);
        data.add(mFormInputLayoutAbout);
        data.add(mFormIconView);
        data.add(mFormImageView);
        data.add(mFormSpinnerCountry);
        data.add(mFormSwitchApprovalOnly);
        data.add(FormSpacer.createInstance());
        data.add(mFormElementSaveButton);

        mFormBuilder.addFormElements(data);
        mFormBuilder.refreshView();
    }

    /**
     * In create mode the defaults apply (nulls and false); in edit mode each value comes from
     * mGroup.
     */
    private void setInitialValues() {
        String name = null;
        String about = null;
        String iconUrl = null;
        String imageUrl = null;
        String country = null;
        boolean approvalOnly = false;
        if (mGroup != null) {
            name = mGroup.getName();
            about = mGroup.getAbout();
            iconUrl = mGroup.getIconUrl();
            imageUrl = mGroup.getImageUrl();
            country = mGroup.getCountry();
            approvalOnly = mGroup.isApprovalOnly();
        }

        mFormInputLayoutName.setValue(name);

        about = Strings.formatLineBreak(about);
        mFormInputLayoutAbout.setValue(about);

        // An empty URL leaves the element empty; otherwise the download fills it later and records
        // the original bitmap through setOriginalBitmap.
        loadBitmap(iconUrl, mFormIconView, new Bitmap[] { mOriginalIconBitmap });
        loadBitmap(imageUrl, mFormImageView, new Bitmap[] { mOriginalImageBitmap });

        // setDefaultIndexはobjectのindex番目を選択する
        // mCountryValues に キーが一致するものを選択する
        // keyが見つからない場合、空の状態とする
        if (country == null) {
            // With no stored country, the device's country code is tried instead.
            country = DeviceUtils.getCountryCode(getContext());
        }
        // Keys are lowercase ISO codes and matching is exact, so a stored "jp" selects Japan while
        // "JP" would leave no default.
        for (int i = 0; i < countryValues().size(); ++i) {
            if (countryValues().get(i).getKey().equals(country)) {
                mFormSpinnerCountry.setDefaultIndex(i);
                break;
            }
        }

        mFormSwitchApprovalOnly.setValue(approvalOnly);
    }

    @Override
    public void callbackButtonReturn(FormElementButton formElementButton, Object passData) {
        UiUtils.hideKeyboard(mGroupActivity);

        // passData must be an Integer tag; any other type throws ClassCastException at this cast.
        if (((Integer)passData).intValue() == TAG_BUTTON_SAVE) {
            saveButtonAction();
        }
    }

    private void saveButtonAction() {
        // An empty list means every rule passed and the group is saved.
        List<Validator> errors = mFormBuilder.validateForm();
        StringBuffer validationMessageToShow = new StringBuffer();
        if (errors.size() > 0) {
            // Messages are joined one per line, e.g. two failures give "msgA\nmsgB\n" in a single
            // alert.
            for (int j = 0; j < errors.size(); j++) {
                validationMessageToShow.append(errors.get(j).getValidatorMessage());
                validationMessageToShow.append("\n");
            }
            UiUtils.showAlertDialog(mGroupActivity, validationMessageToShow.toString());
        } else {
            saveGroup();
        }
    }

    protected void saveGroup() {
        // The HUD stays up until the always callback at the end of the chain, whether the save
        // succeeds or fails.
        showProgressHud(null);

        // Field values are read once, before any upload; later steps only add iconUrl and imageUrl
        // to this same map.
        final Map<String, Object> data = getDataToSave();

        // Each step starts only after the previous one resolves; a rejection at any step skips the
        // remaining steps and goes to the fail callback.
        getUploadIconIfNeededDeferred().promise()
                .then(new DonePipe<String, String, Exception, Void>() {
                    @Override
                    public Promise<String, Exception, Void> pipeDone(String iconUrl) {
                        // A null result means no upload was needed, so the stored iconUrl is left
                        // as it is.
                        if (!TextUtils.isEmpty(iconUrl)) {
                            data.put("iconUrl", iconUrl);
                        }
                        return getUploadImageIfNeededDeferred().promise();
                    }
                })
                .then(new DonePipe<String, Boolean, Exception, Void>() {
                    @Override
                    public Promise<Boolean, Exception, Void> pipeDone(String imageUrl) {
                        if (!TextUtils.isEmpty(imageUrl)) {
                            data.put("imageUrl", imageUrl);
                        }

                        // Edit mode updates only the keys present in data.
                        if (mGroup != null) {
                            return FirestoreUtils.updateDocumentPromise(mGroupRef, data);
                        } else {
                            // Create mode commits the group and the membership in one batch, so
                            // neither is written without the other.
                            WriteBatch batch = FirebaseFirestore.getInstance().batch();

                            // groups に 追加
                            batch.set(mGroupRef, data, SetOptions.merge());

                            // memberships に 追加
                            String uid = FirebaseAuth.getInstance().getUid();
                            // The id joins group and user, e.g. group abc and user u1 give abc_u1,
                            // so each pair has at most one membership document.
                            String membershipId = mGroupRef.getId() + "_" + uid;
                            DocumentReference mshipRef = FirestoreUtils.getRootCollection("memberships").document(membershipId);
                            Map<String, Object> mshipData = new HashMap<>();
                            mshipData.put("groupId", mGroupRef.getId());
                            mshipData.put("userId", uid);
                            mshipData.put("role", "owner");
                            mshipData.put("status", "active");
                            mshipData.put("joinedAt", FieldValue.serverTimestamp());
                            batch.set(mshipRef, mshipData);

                            return FirestoreUtils.commitPromise(batch);
                        }
                    }
                })
                .then(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean param) {
                        // On success the fragment removes itself by popping the back stack.
                        mGroupActivity.getSupportFragmentManager().popBackStack();
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception ex) {
                        UiUtils.showAlertDialog(mGroupActivity, "Failed to save group.\n" + ex.toString());
                    }
                })
                .always(new AlwaysCallback<Boolean, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, Boolean resolved, Exception rejected) {
                        // Runs after both the done and the fail paths.
                        hideProgressHud();
                    }
                });
    }

    /**
     * Resolves with null when nothing changed: no icon set, or still the same Bitmap object loaded
     * at start. Otherwise it resolves with the uploaded object's reference string, or rejects with
     * the upload error.
     */
    protected Deferred<String, Exception, Void> getUploadIconIfNeededDeferred() {
        final Deferred<String, Exception, Void> deferred = new DeferredObject<>();

        Bitmap bitmap = mFormIconView.getValue();
        if (bitmap == null || bitmap == mOriginalIconBitmap) {
            deferred.resolve(null);
            return deferred;
        }

        // 最大サイズを決めてリサイズ
        bitmap = ImageUtils.resize(bitmap, 600, 600);

        // 短い方の辺を基準として、残りの部分を切り取る
        int dim = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Centre-crops to a square on the shorter side, e.g. a 600x400 bitmap gives 400x400.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, dim, dim);

        // JPEG圧縮
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole JPEG, at quality 60, is held in memory before being uploaded.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] data = baos.toByteArray();

        // 画像を Cloud Storage にアップロード
        FirebaseStorage storage = FirebaseStorage.getInstance();
        String filename = "icon_" + Strings.getTimestampString() + ".jpg";
        // The path is groups/<group id>/icon_<timestamp>.jpg, using the same id as the group
        // document, which in create mode is not yet written.
        StorageReference storageRef = storage.getReference().child("groups/" + mGroupRef.getId() + "/" + filename);
        UploadTask uploadTask = storageRef.putBytes(data);
        uploadTask
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // This alert appears here, and the rejection then also reaches saveGroup's
                        // fail callback, which shows its own alert.
                        UiUtils.showAlertDialog(
                                mGroupActivity,
                                R.string.failed_to_upload_photo_short);
                        deferred.reject(e);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // Resolves with the storage reference in string form rather than an HTTP
                        // download URL.
                        StorageReference downloadUrl = taskSnapshot.getMetadata().getReference();
                        deferred.resolve(downloadUrl.toString());
                    }
                });

        return deferred;
    }

    /**
     * Same flow as the icon upload, but with 1200 bounds, no square crop and a group_ file prefix.
     */
    protected Deferred<String, Exception, Void> getUploadImageIfNeededDeferred() {
        final Deferred<String, Exception, Void> deferred = new DeferredObject<>();

        Bitmap bitmap = mFormImageView.getValue();
        if (bitmap == null || bitmap == mOriginalImageBitmap) {
            deferred.resolve(null);
            return deferred;
        }

        // 最大サイズを決めてリサイズ
        bitmap = ImageUtils.resize(bitmap, 1200, 1200);

        // JPEG圧縮
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] data = baos.toByteArray();

        // 画像を Cloud Storage にアップロード
        FirebaseStorage storage = FirebaseStorage.getInstance();
        String filename = "group_" + Strings.getTimestampString() + ".jpg";
        StorageReference storageRef = storage.getReference().child("groups/" + mGroupRef.getId() + "/" + filename);
        UploadTask uploadTask = storageRef.putBytes(data);
        uploadTask
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        UiUtils.showAlertDialog(
                                mGroupActivity,
                                R.string.failed_to_upload_photo_short);
                        deferred.reject(e);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        StorageReference downloadUrl = taskSnapshot.getMetadata().getReference();
                        deferred.resolve(downloadUrl.toString());
                    }
                });

        return deferred;
    }

    /**
     * Collects form values into the map that saveGroup writes; the image URLs are added later only
     * if uploads happen.
     */
    private Map<String, Object> getDataToSave() {
        String s_text_name = mFormInputLayoutName.getValue();
        String s_text_about = mFormInputLayoutAbout.getValue();
        FormSpinnerObject spinnerObjectCountry = mFormSpinnerCountry.getValue();
        String s_spinner_country = (spinnerObjectCountry != null) ? spinnerObjectCountry.getKey() : null;
        boolean is_approval_only = mFormSwitchApprovalOnly.getValue();

        Map<String, Object> data = new HashMap<>();
        // Empty name or about becomes FieldValue.delete(), which removes the field from the
        // document; other text is trimmed, so "  Tokyo " is stored as "Tokyo".
        data.put("name", getStringOrFieldValueForDelete(s_text_name));
        data.put("about", getStringOrFieldValueForDelete(s_text_about));
        // Country is written only when one is chosen, so an edit with no selection keeps the
        // stored value.
        if (!Strings.isEmpty(s_spinner_country)) {
            data.put("country", s_spinner_country);
        }
        // approvalOnly is always written, in both modes.
        data.put("approvalOnly", is_approval_only);
        // Create-only fields: the owner counts as the first member, and createdAt uses the
        // server's clock.
        if (mGroup == null) {
            data.put("memberCount", 1);
            data.put("createdAt", FieldValue.serverTimestamp());
        }

        return data;
    }

    /**
     * Picks the original-bitmap field by comparing the element by identity; any other element is
     * ignored.
     */
    private void setOriginalBitmap(FormElementImageView formImageView, Bitmap bitmap) {
        if (formImageView == mFormIconView) {
            mOriginalIconBitmap = bitmap;
        } else if (formImageView == mFormImageView) {
            mOriginalImageBitmap = bitmap;
        }
    }

    /**
     * Fills an image element from a saved URL asynchronously; the result arrives on the main
     * thread after the form is already shown, then the form is refreshed.
     */
    private void loadBitmap(final String urlStr, final FormElementImageView formImageView, final Bitmap[] dest) {
        if (TextUtils.isEmpty(urlStr))
            return;

        // URLs with this Storage bucket prefix go through Firebase Storage; http and https URLs go
        // through a plain stream; any other scheme is ignored.
        if (urlStr.startsWith("gs://demo-bucket.example")) {
            final File localFile;
            try {
                // The object is downloaded to a temp file and then decoded from disk.
                localFile = File.createTempFile("image", ".jpg");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            if (localFile == null) {
                return;
            }

            FirebaseStorage.getInstance().getReferenceFromUrl(urlStr).getFile(localFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            Bitmap bitmap = BitmapFactory.decodeFile(localFile.getPath());
                            dest[0] = bitmap;
                            setOriginalBitmap(formImageView, bitmap);
                            formImageView.setValue(bitmap);
                            mFormBuilder.refreshView();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        // A failed download is silent: the element stays empty and the original
                        // bitmap stays null.
                        @Override
                        public void onFailure(Exception exception) {
                        }
                    });
        } else if (urlStr.startsWith("http://") || urlStr.startsWith("https://")){
            new AsyncTask<String, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(String... strings) {
                    Bitmap bitmap = null;

                    try {
                        URL url = new URL(urlStr);
                        // Opens the stream through Firebase Performance Monitoring so the request
                        // is recorded.
                        InputStream stream = FirebasePerfUrlConnection.openStream(url); //url is the URL object
                        bitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                    } catch (Exception e) {
                        Log.d(TAG, "Exception 1, Something went wrong!");
                        e.printStackTrace();
                    }

                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Runs on the main thread, so the form can be updated and refreshed directly.
                    dest[0] = bitmap;
                    setOriginalBitmap(formImageView, bitmap);
                    formImageView.setValue(bitmap);
                    mFormBuilder.refreshView();
                }
            }.execute();
        }
    }

    /**
     * One entry per distinct display name in the current locale, keyed by the lowercase ISO code,
     * e.g. code "JP" becomes key "jp".
     */
    private List<FormSpinnerObject> countryValues() {
        if (mCountryValues != null) {
            return mCountryValues;
        }

        mCountryValues = new ArrayList<>();
        ArrayList<String> countryNames = new ArrayList<>();

        Map<String, String> code2name = new HashMap<>();
        for (String code : Locale.getISOCountries()) {
            Locale locale = new Locale("", code);
            String country = locale.getDisplayCountry();
            // Blank names are dropped, and when two codes share a name only the first code seen is
            // kept.
            if (country.trim().length() > 0 && !countryNames.contains(country)) {
                countryNames.add(country);
                code2name.put(country, code.toLowerCase(Locale.ROOT));
            }
        }
        // Sorted by plain String order of display names, which is the order of spinner indexes
        // used by setDefaultIndex.
        Collections.sort(countryNames);

        for (String value : countryNames) {
            FormSpinnerObject obj = new FormSpinnerObject(code2name.get(value), value);
            mCountryValues.add(obj);
        }

        return mCountryValues;
    }

    /**
     * Keeps a single HUD: any one already showing is dismissed first. It cannot be cancelled by
     * the user, and nothing is shown once the activity is finishing.
     */
    public void showProgressHud(String label) {
        if (mGroupActivity.isFinishing()) {
            return;
        }
        if (mHud != null && mHud.isShowing()) {
            mHud.dismiss();
        }

        mHud = KProgressHUD.create(mGroupActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(label)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();
    }

    /**
     * Does nothing once the activity is finishing or when no HUD is showing.
     */
    public void hideProgressHud() {
        if (mGroupActivity.isFinishing()) {
            return;
        }
        if (mHud != null && mHud.isShowing()){
            mHud.dismiss();
        }
    }

    /**
     * Whitespace-only text is not empty here, so it is trimmed and stored as an empty string
     * instead of deleting the field.
     */
    private Object getStringOrFieldValueForDelete(String value) {
        if (TextUtils.isEmpty(value)) {
            return FieldValue.delete();
        } else {
            return value.trim();
        }
    }
}
