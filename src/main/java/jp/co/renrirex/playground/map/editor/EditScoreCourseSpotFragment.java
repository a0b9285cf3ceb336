/*
 * Builds, fills, checks and saves the edit form for one spot of a scored course. setupForm creates
 * the fields and calls setInitialValues, which fills them from the spot snapshot or, for a new
 * spot, a generated name. validateAndShowAlert checks the chosen type, numbering, label and quiz
 * points, and getUpdateCourseSpotDeferred writes the spot's role into the course document. The
 * spot's role is stored on the course: start and finish hold a spot id, controls maps id to
 * number, controlLabels maps id to label, and quizzes maps id to a quiz entry. Saving first strips
 * every role the spot holds, then adds back only the chosen one.
 */
package jp.co.renrirex.playground.map.editor;

import android.text.TextUtils;
import android.widget.Spinner;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;

import it.starksoftware.ssform.model.FormElement;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementImageView;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSpinner;
import it.starksoftware.ssform.model.FormHeader;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpacer;
import it.starksoftware.ssform.model.FormSpinnerObject;
import it.starksoftware.ssform.model.FormSubtitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.Deferred;
import org.jdeferred.impl.DeferredObject;

public class EditScoreCourseSpotFragment extends BaseEditCourseSpotFragment {

    /**
     * Numbering field; it is read only when the type key is "control", where it must parse as an
     * int from -999 to 999.
     */
    public FormElement mFormNumber;
    /**
     * Optional control label of at most 5 characters; it is saved to controlLabels only when
     * non-empty.
     */
    public FormElement mFormLabel;

    @Override
    public void setupForm() {
        mFormInputLayoutName = FormElementInputLayout.createInstance().setmHint(getString(R.string.spot_name)).setType(1).setRequired(true).setRequiredResponseMessage(getString(R.string.spot_name_required_msg)).setCallback(this).setTag(10);
        mFormInputLayoutAbout = FormElementInputLayout.createInstance().setmHint(getString(R.string.description)).setType(2).setCallback(this).setTag(20);
        mFormImageView = FormElementImageView.createInstance().setTitle(getString(R.string.image)).setTag(30);
        mFormSpinnerType = FormElementSpinner.createInstance().setTitle(getString(R.string.type)).setSpinnerObject(typeValues()).setActivity(mAdminActivity).setContext(mAdminActivity).setCallback(this).setTag(40);
        mFormNumber = FormElement.createInstance().setTitle(getString(R.string.numbering)).setType(12).setTag(50);
        mFormLabel = FormElement.createInstance().setTitle(getString(R.string.label_option)).setType(1).setTag(60);
        // Quiz fields are created only when mQuizEnabled is set, so every later use of them sits
        // behind the same check.
        if (mQuizEnabled) {
            mFormElementQuizButton = FormElementButton.createInstance().setTitle(getString(R.string.select_quiz)).setButtonCallBack(this).setTag(110);
            mFormSubtitleQuizQuestion = FormSubtitle.createInstance().setTitle(getString(R.string.quiz_not_set)).setTag(120);
            mFormInputLayoutQuizPoints = FormElementInputLayout.createInstance().setmHint(getString(R.string.quiz_points)).setType(11).setTag(130);
        }
        mFormElementDoneButton = FormElementButton.createInstance().setTitle(getString(R.string.save)).setButtonCallBack(this).setTag(1010);
        // Runs after every field exists, because it writes values into them and sets the spinner's
        // default index.
        setInitialValues();
        List<FormObject> formObjects = new ArrayList<>();
        formObjects.add(FormHeader.createInstance().setTitle(getString(R.string.spot)));
        formObjects.add(mFormInputLayoutName);
        formObjects.add(mFormInputLayoutAbout);
        formObjects.add(mFormImageView);
        formObjects.add(mFormSpinnerType);
        formObjects.add(mFormNumber);
        formObjects.add(mFormLabel);
        formObjects.add(FormSubtitle.createInstance().setTitle(getString(R.string.numbering_only_used_for_control)));
        formObjects.add(FormSubtitle.createInstance().setTitle(getString(R.string.edit_spot_note)));
        if (mQuizEnabled) {
            formObjects.add(FormSpacer.createInstance());
            formObjects.add(mFormElementQuizButton);
            formObjects.add(mFormSubtitleQuizQuestion);
            formObjects.add(mFormInputLayoutQuizPoints);
            formObjects.add(FormSpacer.createInstance());
        }
        formObjects.add(mFormElementDoneButton);
        formObjects.add(FormSpacer.createInstance());
        // The builder receives the fields in list order, so quiz fields sit between the notes and
        // the save button.
        mFormBuilder.addFormElements(formObjects);
        mFormBuilder.refreshView();
    }

    @Override
    protected void setInitialValues() {
        List<FormSpinnerObject> values = typeValues();
        // A new spot takes the first spinner entry and a name from the activity, and returns
        // early, so setQuizInitialValues is skipped.
        if (mSpotSnapshot == null) {
            mFormSpinnerType.setDefaultIndex(0);
            mFormInputLayoutName.setValue(mAdminActivity.getNewSpotName());
            return;
        } else {
            String uid = mSpotSnapshot.getId();
            mFormInputLayoutName.setValue(mSpotSnapshot.getString("name"));
            mFormInputLayoutAbout.setValue(Strings.formatLineBreak(mSpotSnapshot.getString("about")));
            String imageUrl = mSpotSnapshot.getString("imageUrl");
            if (imageUrl != null) {
                loadImage(imageUrl);
            }
            // The role is derived from the course, not the spot: a uid equal to both start and
            // finish gives "startfinish". These keys must match the keys returned by typeValues
            // for the search below to find them.
            boolean isStart = uid.equals(mCourse.getStart());
            boolean isFinish = uid.equals(mCourse.getFinish());
            String key = null;
            if (isStart && isFinish) {
                key = "startfinish";
            } else if (isStart) {
                key = "start";
            } else if (isFinish) {
                key = "finish";
            } else {
                // A spot only in controls gets its number and label filled; a spot in no role
                // keeps key null.
                Map<String, Integer> controls = mCourse.getControls();
                if (controls != null && controls.containsKey(uid)) {
                    int number = controls.get(uid);
                    mFormNumber.setValue(number + "");
                    Map<String, String> labels = mCourse.getControlLabels();
                    if (labels != null) {
                        mFormLabel.setValue(labels.get(uid));
                    }
                    key = "control";
                }
            }
            // Linear search for the spinner entry whose key equals the role key; a null key
            // matches nothing, so findIndex stays -1.
            int findIndex = -1;
            for (int i = 0; i < values.size(); i++) {
                FormSpinnerObject value = values.get(i);
                String valueKey = value.getKey();
                if (valueKey.equals(key)) {
                    findIndex = i;
                    break;
                }
            }
            if (findIndex >= 0) {
                mFormSpinnerType.setDefaultIndex(findIndex);
            } else {
                // Unknown type falls back to the last spinner entry
                mFormSpinnerType.setDefaultIndex(values.size() - 1);
            }
        }
        setQuizInitialValues();
    }

    @Override
    public void callbackSpinnerReturn(FormSpinnerObject FormSpinnerObject, Object result, Spinner spinner) {
        // Delegates unchanged to the base class.
        super.callbackSpinnerReturn(FormSpinnerObject, result, spinner);
    }

    @Override
    protected boolean validateAndShowAlert() {
        // Checks depend on the selected type; a type key other than these four passes without
        // checks.
        String typeKey = mFormSpinnerType.getValue().getKey();
        if (typeKey.equals("control")) {
            String numberString = mFormNumber.getValue();

            if (TextUtils.isEmpty(numberString)) {
                UiUtils.showAlertDialog(mAdminActivity, R.string.numbering_required);
                return false;
            }
            try {
                // "1000" parses but fails the range check, while "abc" or a value beyond int range
                // throws and gets the same range message.
                int control = Integer.parseInt(numberString);
                if (control < -999 || 999 < control) {
                    UiUtils.showAlertDialog(mAdminActivity, R.string.numbering_range_note);
                    return false;
                }
            } catch (Exception ex) {
                UiUtils.showAlertDialog(mAdminActivity, R.string.numbering_range_note);
                return false;
            }
            String labelString = mFormLabel.getValue();
            // A null or empty label passes; "ABCDEF" (6 characters) is rejected.
            if (labelString != null && labelString.length() > 5) {
                UiUtils.showAlertDialog(mAdminActivity, R.string.label_max_length_message);
                return false;
            }
            // Points are checked only when a quiz is selected; empty points are allowed and are
            // saved without a "point" entry.
            if (mQuizEnabled && !TextUtils.isEmpty(mQuizId)) {
                String pointsString = mFormInputLayoutQuizPoints.getValue();
                if (!TextUtils.isEmpty(pointsString)) {
                    try {
                        int points = Integer.parseInt(pointsString);
                        if (points < 0 || 999 < points) {
                            UiUtils.showAlertDialog(mAdminActivity, "Quiz points must be between 0 and 999.");
                            return false;
                        }
                    } catch (Exception ex) {
                        UiUtils.showAlertDialog(mAdminActivity, "Quiz points must be between 0 and 999.");
                        return false;
                    }
                }
            }
        } else if (typeKey.equals("start") || typeKey.equals("finish") || typeKey.equals("startfinish")) {
            // Start and finish types pass only when no quiz is selected, so a quiz can be attached
            // to a control spot alone.
            if (!mQuizEnabled || TextUtils.isEmpty(mQuizId)) { // do nothing
            } else {
                UiUtils.showAlertDialog(mAdminActivity, "Only controls can have quizzes.");
                return false;
            }
        }
        return true;
    }

    @Override
    protected Deferred<Void, Exception, Void> getUpdateCourseSpotDeferred(final String uid) {
        final Deferred<Void, Exception, Void> deferred = new DeferredObject<>();

        Map<String, Object> updates = new HashMap<>();

        Map<String, Integer> controls = mCourse.getControls();
        // Works on copies so the course object's maps stay unchanged until the write succeeds.
        Map<String, Integer> newControls = (controls != null) ? new HashMap<>(controls) : new HashMap<>();

        Map<String, String> controlLabels = mCourse.getControlLabels();
        Map<String, String> newControlLabels = (controlLabels != null) ? new HashMap<>(controlLabels) : new HashMap<>();

        // Clears the spot's old start or finish role first; a later put with the same key replaces
        // the delete. Example: a spot that was start and is now set to finish ends with start
        // deleted and finish set to uid.
        if (uid.equals(mCourse.getStart())) {
            updates.put("start", FieldValue.delete());
        }

        if (uid.equals(mCourse.getFinish())) {
            updates.put("finish", FieldValue.delete());
        }

        // Dropping the spot's entries here means switching away from control removes its number
        // and label.
        newControls.remove(uid);
        newControlLabels.remove(uid);

        String typeKey = mFormSpinnerType.getValue().getKey();
        if (typeKey.equals("start")) {
            updates.put("start", uid);
        } else if (typeKey.equals("finish")) {
            updates.put("finish", uid);
        } else if (typeKey.equals("startfinish")) {
            updates.put("start", uid);
            updates.put("finish", uid);
        } else if (typeKey.equals("control")) {
            // Integer.valueOf relies on validateAndShowAlert having accepted the number for the
            // control type.
            newControls.put(uid, Integer.valueOf(mFormNumber.getValue()));
            String labelString = mFormLabel.getValue();
            if (!TextUtils.isEmpty(labelString)) {
                newControlLabels.put(uid, labelString);
            }
        }

        // controls is always written, even as an empty map, while an empty label map deletes
        // controlLabels entirely.
        updates.put("controls", newControls);
        if (newControlLabels.size() > 0) {
            updates.put("controlLabels", newControlLabels);
        } else {
            updates.put("controlLabels", FieldValue.delete());
        }

        if (mQuizEnabled) {
            Map<String, Map<String, Object>> quizzes = (Map) mCourse.getQuizzes();
            Map<String, Map<String, Object>> newQuizzes = (quizzes != null) ? new HashMap<>(quizzes) : new HashMap<>();
            // An empty quiz id removes the spot's quiz entry; otherwise the entry is replaced by
            // the quiz id plus an optional point.
            if (TextUtils.isEmpty(mQuizId)) {
                newQuizzes.remove(uid);
            } else {
                final String pointsString = mFormInputLayoutQuizPoints.getValue();
                // The points text is parsed here without a guard, so a non-numeric value would
                // throw before the write.
                final Integer points = TextUtils.isEmpty(pointsString) ? null : Integer.valueOf(pointsString);
                newQuizzes.put(uid, new HashMap<String, Object>() {{
                     put("quiz", mQuizId);
                     if (points != null) {
                         put("point", points);
                     }
                 }});
            }
            updates.put("quizzes", newQuizzes);
        }

        // A single update call writes every collected field together; success resolves the
        // deferred and failure rejects it with the error.
        mCourseSnapshot.getReference().update(updates).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                deferred.resolve(null);
            }
        }).addOnFailureListener(new OnFailureListener() {
             @Override
             public void onFailure(Exception e) {
                 deferred.reject(e);
             }
        });

        // Returned before the write finishes; callers react through the deferred's callbacks.
        return deferred;
    }
}
