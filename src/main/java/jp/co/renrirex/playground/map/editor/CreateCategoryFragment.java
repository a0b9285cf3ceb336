/*
 * Form screen that creates a category under the activity's current event. The paid-feature flag
 * from the arguments is kept and passed on. Choosing the "point" type turns the team-score switch
 * off and disables it. The done button validates the form, adds a document to the event's
 * "categories" collection and reads it back. It then makes that document the current category and
 * swaps this screen for EditCategoryFragment. An info menu item appears only when remote help
 * content is not empty.
 */
package jp.co.renrirex.playground.map.editor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.interfaces.SpinnerCallBack;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSpinner;
import it.starksoftware.ssform.model.FormElementSwitch;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpinnerObject;
import it.starksoftware.ssform.model.FormSubtitle;
import it.starksoftware.ssform.model.Validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

public class CreateCategoryFragment extends BaseFormFragment implements ButtonCallBack, SpinnerCallBack {

    /**
     * The tags identify elements in callbacks; callbackSpinnerReturn treats dataverified as a tag
     * and compares it with TAG_SPINNER_TYPE.
     */
    private static final int TAG_TEXT_NAME = 10;
    private static final int TAG_SPINNER_TYPE = 20;
    private static final int TAG_SWITCH_COMBINE_TEAM_SCORES = 40;
    private static final int TAG_BUTTON_DONE = 50;

    /**
     * Taken once in onCreate; createCategory adds the new category under this event's reference.
     */
    private DocumentSnapshot mEventSnapshot;

    /**
     * Stays false when there are no arguments. It is passed unchanged to EditCategoryFragment
     * after creation.
     */
    private boolean mPaidFeatureAvailable = false;
    /**
     * Set when a spinner change triggers a refresh and cleared 200 ms later. Spinner callbacks
     * arriving in that window are ignored, so the refresh cannot start another one.
     */
    private boolean isRefreshing = false;
    /**
     * Bound to the main looper, so the delayed reset of isRefreshing runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FormElementInputLayout mFormInputLayoutName;

    public FormElementSpinner mFormSpinnerType;

    public FormElementSwitch mFormSwitchCombineTeamScores;

    public FormElementButton mFormDoneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mEventSnapshot = mAdminActivity.getCurrentEvent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Read before super.onCreateView builds the form, so the flag is set from the start of
            // the view's life.
            mPaidFeatureAvailable = arguments.getBoolean("key_paid_feature_available");
        }

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ActionBar actionBar = mAdminActivity.getSupportActionBar();
        actionBar.setTitle(R.string.create_new_category);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_create_category, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The item is hidden when the remote help content is null or empty. The same content is
        // opened when the item is tapped.
        MenuItem infoButton = menu.findItem(R.id.info_button);
        if (infoButton != null) {
            String helpContent = RemoteConfigUtils.getCategoryCreateHelpContent();
            infoButton.setVisible(!TextUtils.isEmpty(helpContent));
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.info_button:
                String helpContent = RemoteConfigUtils.getCategoryCreateHelpContent();
                UiUtils.openBrowserOrAlertDialog(getActivity(), helpContent);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setupForm() {

        //region name
        mFormInputLayoutName = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.category_name) + " (" + getString(R.string.can_be_later_edited) + ") *")
                .setType(1)
                .setRequired(true)
                .setRequiredResponseMessage(getString(R.string.category_name_required_msg))
                .setCallback(this)
                .setTag(TAG_TEXT_NAME);
        //endregion

        //region type
        ArrayList<FormSpinnerObject> spinnerObjs = new ArrayList<>();
        // The keys, not the labels, are what createCategory stores as "type". "point" is the key
        // that disables team scores and zeroes the duration and penalty.
        spinnerObjs.add(new FormSpinnerObject("score", getString(R.string.score)));
        spinnerObjs.add(new FormSpinnerObject("free", getString(R.string.score_start_anywhere)));
        spinnerObjs.add(new FormSpinnerObject("point", getString(R.string.straight)));
        mFormSpinnerType = FormElementSpinner.createInstance()
                .setTitle(getString(R.string.course_type))
                .setSpinnerObject(spinnerObjs)
                .setActivity(mAdminActivity)
                .setContext(mAdminActivity)
                .setCallback(this)
                .setTag(TAG_SPINNER_TYPE);
        //endregion

        //region team scores
        mFormSwitchCombineTeamScores = FormElementSwitch.createInstance()
                .setTitle(getString(R.string.combine_team_scores))
                .setCallBack(this)
                .setTag(TAG_SWITCH_COMBINE_TEAM_SCORES);
        //endregion

        //region create setting
        mFormDoneButton = FormElementButton.createInstance()
                .setTitle(getString(R.string.create_new))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_DONE);
        //endregion

        List<FormObject> formObjects = new ArrayList<>();
        formObjects.add(mFormInputLayoutName);
        formObjects.add(mFormSpinnerType);
        formObjects.add(mFormSwitchCombineTeamScores);
        // The subtitle has no tag or callback and is display text only.
        formObjects.add(FormSubtitle.createInstance().setTitle(getString(R.string.combine_team_scores_info)));
        formObjects.add(mFormDoneButton);

        mFormBuilder.addFormElements(formObjects);
        mFormBuilder.refreshView();
    }

    @Override
    public void callbackSpinnerReturn(FormSpinnerObject obj, Object dataverified, Spinner widget) {

        // Ignores spinner callbacks that arrive before setupForm has assigned the switch; the
        // spinner is created first.
        if (mFormSwitchCombineTeamScores == null) {
            return;
        }

        int tag = (int) dataverified;
        if (!isRefreshing) {
            isRefreshing = true;

            if (tag == TAG_SPINNER_TYPE) {
                String value = obj.getKey();
                // Picking "point" forces the switch to false and locks it, so createCategory
                // writes teamSize 0. Picking "score" or "free" only unlocks it and keeps its
                // current value.
                if ("point".equals(value)) {
                    mFormSwitchCombineTeamScores.setValue(false);
                    mFormSwitchCombineTeamScores.setEnabled(false);
                }
                else {
                    mFormSwitchCombineTeamScores.setEnabled(true);
                }
                mFormBuilder.refreshView();

                // Clears the guard after the refreshed form has had 200 ms to settle.
                handler.postDelayed(() -> {
                    isRefreshing = false;
                }, 200);
            }
        }
    }

    @Override
    public void callbackButtonReturn(FormElementButton obj, Object dataverified) {

        UiUtils.hideKeyboard(mAdminActivity);

        //Validate form
        List<Validator> invalids = mFormBuilder.validateForm();
        StringBuffer errorMessage = new StringBuffer();
        // Joins the message of every failing validator, one per line, into a single alert.
        // createCategory runs only when nothing fails.
        if (invalids.size() > 0) {
            for (int i = 0; i < invalids.size(); i++) {
                errorMessage.append(invalids.get(i).getValidatorMessage());
                errorMessage.append("\n");
            }
            UiUtils.showAlertDialog(mAdminActivity, errorMessage.toString());
        } else {
            createCategory();
        }
    }

    private void createCategory() {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user it returns before the progress HUD is shown, so nothing visible
        // happens.
        if (user == null) {
            return;
        }

        String categoryName = mFormInputLayoutName.getValue();
        String type = mFormSpinnerType.getValue().getKey();

        Map<String, Object> values = new HashMap<>();
        // The name is required by its validator; it is still checked here and stored trimmed.
        if (Strings.isEmpty(categoryName) == false) {
            values.put("name", categoryName.trim());
        }

        if (Strings.isEmpty(type) == false) {
            values.put("type", type);
        }
        // A "point" category gets durationMinutes 0 and penaltyPerMinute 0. Any other type starts
        // with 30 and 10.
        if ("point".equals(type)) {
            values.put("durationMinutes", 0);
            values.put("penaltyPerMinute", 0);
        }
        else {
            values.put("durationMinutes", 30);
            values.put("penaltyPerMinute", 10);
        }

        // Switch on gives teamSize 3, off gives 0.
        int teamSize = mFormSwitchCombineTeamScores.getValue() ? 3 : 0;
        values.put("teamSize", teamSize);

        // Every new category gets the same fixed displayOrder, a creation date and public set to
        // true.
        values.put("displayOrder", 9999);
        values.put("createdDate", new Date());
        values.put("public", true);

        showProgressHud();

        // add writes the document and returns only its reference. onSuccessTask then fetches it,
        // so the success listener gets a full snapshot. A failure in either step skips the success
        // listener and reaches the failure listener.
        mEventSnapshot.getReference().collection("categories").add(values)
            .onSuccessTask(new SuccessContinuation<DocumentReference, DocumentSnapshot>() {
                @NonNull
                @Override
                public Task<DocumentSnapshot> then(@Nullable DocumentReference reference) {

                    // Runs only after a successful add, so the reference is present.
                    return reference.get();
                }
            })

            .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {

                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {

                    hideProgressHud();

                    // The new snapshot becomes the activity's current category before the editor
                    // opens.
                    mAdminActivity.setCurrentCategory(documentSnapshot);

                    // Pops this create screen, then pushes EditCategoryFragment with the same
                    // paid-feature flag.
                    mAdminActivity.getSupportFragmentManager().popBackStack();

                    Bundle arguments = new Bundle();
                    arguments.putBoolean("key_paid_feature_available", mPaidFeatureAvailable);

                    Fragment fragment = new EditCategoryFragment();
                    fragment.setArguments(arguments);
                    pushFragment(fragment);
                }

            })

            .addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(@NonNull Exception e) {

                    // The HUD is hidden on failure too; the error is only logged and the user
                    // stays on the form.
                    hideProgressHud();

                    Log.e("TAG", "Error writing document: " + e);
                }

            });
    }

}
