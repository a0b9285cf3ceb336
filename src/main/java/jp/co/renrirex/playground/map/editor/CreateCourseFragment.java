/*
 * Form screen that creates a course for the activity's current category. The user enters only a
 * name; the type is copied from the category and shown in a disabled field. On submit a chain of
 * Firestore tasks runs in order: add the course to the event's "courses" collection, read it back
 * and make it the current course, write its id into the category's "course" field, then re-read
 * the category. The re-read category becomes the current category, the screen pops and a local
 * broadcast is sent. If any step fails, the remaining steps are skipped, the HUD is hidden and the
 * error is logged.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.model.FormElement;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.Validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

public class CreateCourseFragment extends BaseFormFragment implements ButtonCallBack {

    private static final int TAG_TEXT_NAME = 10;
    private static final int TAG_BUTTON_DONE = 110;

    /**
     * Both snapshots are captured once in onCreate. mCategorySnapshot supplies the type and the
     * reference that is updated and re-read.
     */
    private DocumentSnapshot mEventSnapshot;
    private DocumentSnapshot mCategorySnapshot;

    public FormElementInputLayout mFormInputLayoutName;

    /**
     * Display-only field that is disabled in setupForm; its value is never read back when the
     * course is saved.
     */
    public FormElement mFormType;

    public FormElementButton mFormDoneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mEventSnapshot = mAdminActivity.getCurrentEvent();
        mCategorySnapshot = mAdminActivity.getCurrentCategory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ActionBar actionBar = mAdminActivity.getSupportActionBar();
        actionBar.setTitle(R.string.create_new_course);

        return rootView;
    }

    @Override
    public void setupForm() {

        //region name
        mFormInputLayoutName = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.course_name_not_displayed) + " (" + getString(R.string.can_be_later_edited) + ") *")
                .setType(1)
                .setRequired(true)
                .setRequiredResponseMessage(getString(R.string.course_name_required_msg))
                .setCallback(this)
                .setTag(TAG_TEXT_NAME);
        //endregion

        //region type
        String courseType = mCategorySnapshot.getString("type");
        // The category's "type" key is turned into display text through Strings.getCourseTypeName
        // and shown disabled, so a course always takes its category's type.
        mFormType = FormElement.createInstance()
                .setTitle(getString(R.string.course_type))
                .setType(1);

        mFormType.setEnabled(false);
        mFormType.setValue(Strings.getCourseTypeName(mAdminActivity, courseType));
        //endregion

        //region create setting
        mFormDoneButton = FormElementButton.createInstance()
                .setTitle(getString(R.string.create_new))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_DONE);
        //endregion

        List<FormObject> formObjects = new ArrayList<>();
        formObjects.add(mFormInputLayoutName);
        formObjects.add(mFormType);
        formObjects.add(mFormDoneButton);

        mFormBuilder.addFormElements(formObjects);
        mFormBuilder.refreshView();
    }

    @Override
    public void callbackButtonReturn(FormElementButton obj, Object dataverified) {

        UiUtils.hideKeyboard(mAdminActivity);

        //Validate form
        List<Validator> invalids = mFormBuilder.validateForm();
        StringBuffer errorMessage = new StringBuffer();
        // Every failing validator's message goes into one alert, one per line. createCourse runs
        // only when the form is valid.
        if (invalids.size() > 0) {
            for (int i = 0; i < invalids.size(); i++) {
                errorMessage.append(invalids.get(i).getValidatorMessage());
                errorMessage.append("\n");
            }
            UiUtils.showAlertDialog(mAdminActivity, errorMessage.toString());
        } else {
            createCourse();
        }
    }

    private void createCourse() {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Returns before the HUD is shown when nobody is signed in.
        if (user == null) {
            return;
        }

        // categoryName holds the course name typed into the form, and it is stored trimmed.
        String categoryName = mFormInputLayoutName.getValue();
        // The type comes from the category snapshot, not the form, matching what the disabled
        // field shows.
        String type = mCategorySnapshot.getString("type");

        Map<String, Object> values = new HashMap<>();
        if (Strings.isEmpty(categoryName) == false) {
            values.put("name", categoryName.trim());
        }

        if (Strings.isEmpty(type) == false) {
            values.put("type", type);
        }

        values.put("createdDate", new Date());

        showProgressHud();

        // Each onSuccessTask step runs only if the previous task succeeded. A failure anywhere
        // jumps to the failure listener and skips the later steps.
        mEventSnapshot.getReference().collection("courses").add(values)

                .onSuccessTask(new SuccessContinuation<DocumentReference, DocumentSnapshot>() {

                    @NonNull
                    @Override
                    public Task<DocumentSnapshot> then(@Nullable DocumentReference reference) {

                        return reference.get();
                    }

                })

                .onSuccessTask(new SuccessContinuation<DocumentSnapshot, Void>() {

                    @NonNull
                    @Override
                    public Task<Void> then(@Nullable DocumentSnapshot created) {
                        // The current course is set as soon as it is read back, before the
                        // category update. If a later step fails, it stays set.
                        mAdminActivity.setCurrentCourse(created);

                        // Links the category to the new course by document id, overwriting any
                        // earlier "course" value.
                        return mCategorySnapshot.getReference().update("course", created.getId());
                    }

                })

                .onSuccessTask(new SuccessContinuation<Void, DocumentSnapshot>() {

                    @NonNull
                    @Override
                    public Task<DocumentSnapshot> then(@Nullable Void aVoid) {

                        // mCategorySnapshot still holds the old field values, so the category is
                        // fetched again to pick up the new "course".
                        return mCategorySnapshot.getReference().get();
                    }

                })

                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {

                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {

                        hideProgressHud();

                        mAdminActivity.setCurrentCategory(documentSnapshot);

                        // After popping this screen, a local broadcast with action
                        // "broadcast_create_course" announces the new course.
                        mAdminActivity.getSupportFragmentManager().popBackStack();

                        LocalBroadcastManager.getInstance(mAdminActivity)
                                .sendBroadcast(new Intent("broadcast_create_course"));
                    }

                })

                .addOnFailureListener(new OnFailureListener() {

                    @Override
                    public void onFailure(@NonNull Exception e) {

                        // The HUD is hidden on failure; the error is only logged and no message is
                        // shown.
                        hideProgressHud();

                        Log.e("TAG", "Error writing document: " + e);

                    }

                });

    }

}
