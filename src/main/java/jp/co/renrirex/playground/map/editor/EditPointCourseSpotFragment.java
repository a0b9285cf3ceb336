/*
 * Builds and saves the edit form for one point spot of a course. setupForm creates the form
 * elements, calls setInitialValues to fill them, and hands the ordered list to mFormBuilder; the
 * fields must exist before setInitialValues runs. A null mSpotSnapshot is the new-spot case: only
 * then is the type spinner built, and only then does saving record the spot's role in the course.
 * On save, validateAndShowAlert works out the spot's role from the spinner or from the course's
 * start, finish and control ids, then checks the quiz settings. getUpdateCourseSpotDeferred writes
 * the role and quiz map to the course document and reports the write's result through a Deferred.
 */
package jp.co.renrirex.playground.map.editor;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementImageView;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSpinner;
import it.starksoftware.ssform.model.FormHeader;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpacer;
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

/**
 * コースの編集(地点)
 */
public class EditPointCourseSpotFragment extends BaseEditCourseSpotFragment {

    /**
     * フォームを構築します。
     */
    @Override
    public void setupForm() {
        // スポット名
        mFormInputLayoutName = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.spot_name))
                .setType(1)
                .setRequired(true)
                .setRequiredResponseMessage(getString(R.string.spot_name_required_msg))
                .setCallback(this)
                .setTag(10);

        // スポットの説明
        mFormInputLayoutAbout = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.description))
                .setType(2)
                .setCallback(this)
                .setTag(20);

        // スポットの画像
        mFormImageView = FormElementImageView.createInstance()
                .setTitle(getString(R.string.image))
                .setTag(30);

        // スポットの種類
        if (mSpotSnapshot == null) {
            // The spinner exists only for a new spot, so an existing spot's role cannot be changed
            // here; validateAndShowAlert treats a null spinner as the edit case.
            mFormSpinnerType = FormElementSpinner.createInstance()
                    .setTitle(getString(R.string.type))
                    .setSpinnerObject(typeValues())
                    .setActivity(mAdminActivity)
                    .setContext(mAdminActivity)
                    .setCallback(this)
                    .setTag(40);
        }

        // クイズ
        if (mQuizEnabled && (mSpotSnapshot == null
                || (!mSpotSnapshot.getId().equals(mCourse.getStart())
                && !mSpotSnapshot.getId().equals(mCourse.getFinish())))) {
            // Quiz elements are built only when quizzes are enabled and the spot is new or is
            // neither the course start nor the finish. Otherwise the elements are not created
            // here, so later code checks mFormElementQuizButton for null.
            mFormElementQuizButton = FormElementButton.createInstance()
                    .setTitle(getString(R.string.select_quiz))
                    .setButtonCallBack(this)
                    .setTag(110);
            mFormSubtitleQuizQuestion = FormSubtitle.createInstance()
                    .setTitle(getString(R.string.quiz_not_set))
                    .setTag(120);
            // The points text is parsed as an integer in validateAndShowAlert and again in
            // getUpdateCourseSpotDeferred.
            mFormInputLayoutQuizPoints = FormElementInputLayout.createInstance()
                    .setmHint(getString(R.string.quiz_points))
                    .setType(11)
                    .setTag(130);
        }

        // 完了ボタン
        mFormElementDoneButton = FormElementButton.createInstance()
                .setTitle(getString(R.string.save))
                .setButtonCallBack(this)
                .setTag(1010);

        // 初期値の設定
        setInitialValues();

        // フォーム要素を並べる
        List<FormObject> list = new ArrayList<>();
        // The order of additions to this list is the order the elements appear in the form.
        list.add(FormHeader.createInstance()
                .setTitle(getString(R.string.spot)));
        list.add(mFormInputLayoutName);
        list.add(mFormInputLayoutAbout);
        list.add(mFormImageView);
        // This uses the same condition as the spinner's creation, so a spinner is added only when
        // it was built.
        if (mSpotSnapshot == null) {
            list.add(mFormSpinnerType);
        }
        list.add(FormSubtitle.createInstance().setTitle(getString(R.string.edit_spot_note)));

        // 有効時のみクイズを設定
        if (mQuizEnabled && mFormElementQuizButton != null) {
            list.add(FormSpacer.createInstance());
            list.add(mFormElementQuizButton);
            list.add(mFormSubtitleQuizQuestion);
            list.add(mFormInputLayoutQuizPoints);
            list.add(FormSpacer.createInstance());
        }

        // 完了ボタン
        list.add(mFormElementDoneButton);
        list.add(FormSpacer.createInstance());

        // フォームを更新
        mFormBuilder.addFormElements(list);
        mFormBuilder.refreshView();
    }

    /**
     * 各項目の初期値を設定します。
     */
    @Override
    protected void setInitialValues() {
        // 項目の値をセットします。
        typeValues();

        // For a new spot, the spinner starts on its first option and the name is prefilled from
        // the activity; the description and image stay empty.
        if (mSpotSnapshot == null) {
            mFormSpinnerType.setDefaultIndex(0);
            mFormInputLayoutName.setValue(mAdminActivity.getNewSpotName());
        } else {
            mFormInputLayoutName.setValue(mSpotSnapshot.getString("name"));
            mFormInputLayoutAbout.setValue(Strings.formatLineBreak(mSpotSnapshot.getString("about")));
            String imagePath = mSpotSnapshot.getString("imageUrl");
            // The image is loaded only when the stored document has an imageUrl.
            if (imagePath != null) {
                loadImage(imagePath);
            }

            // クイズを設定
            setQuizInitialValues();
        }
    }

    /**
     * 保存することが可能かどうかを判定します。可能でない場合、アラートを出します。
     *
     * @return 判定結果 / 保存が可能な場合、true
     */
    @Override
    protected boolean validateAndShowAlert() {
        // The type stays "none" when there is neither a spinner nor a snapshot.
        String type = "none";
        if (mFormSpinnerType != null) { // 新規作成の場合
            type = mFormSpinnerType.getValue().getKey();
        } else if (mSpotSnapshot != null) { // 既存の編集の場合
            String id = mSpotSnapshot.getId();
            // If a spot id equals both start and finish, the first two branches fail and the third
            // gives "startfinish". If it equals only the start, the result is "start".
            if (id.equals(mCourse.getStart()) && !id.equals(mCourse.getFinish())) {
                type = "start";
            } else if (id.equals(mCourse.getFinish()) && !id.equals(mCourse.getStart())) {
                type = "finish";
            } else if (id.equals(mCourse.getStart()) && id.equals(mCourse.getFinish())) {
                type = "startfinish";
            } else if (mCourse.getSortedControlIds() != null
                    && mCourse.getSortedControlIds().contains(id)) {
                // A spot that is not start or finish counts as a control only if it appears in the
                // sorted control ids; a null id list gives "none".
                type = "control";
            } else {
                type = "none";
            }
        }

        // クイズの設定(チェックポイント以外は設定できない、ポイントの制限)
        if (type.equals("control")) {
            // Points are checked only when a quiz is chosen, and an empty points field is
            // accepted.
            if (mQuizEnabled && !TextUtils.isEmpty(mQuizId)) {
                String pointStr = mFormInputLayoutQuizPoints.getValue();
                if (!TextUtils.isEmpty(pointStr)) {
                    try {
                        int points = Integer.parseInt(pointStr);
                        // For example, "1000" and "-1" are rejected here. Text such as "abc" makes
                        // parseInt throw, which the catch below rejects with the same message.
                        if (points < 0 || 999 < points) {
                            UiUtils.showAlertDialog(mAdminActivity,
                                    "Quiz points must be between 0 and 999.");
                            return false;
                        }
                    } catch (Exception e) {
                        UiUtils.showAlertDialog(mAdminActivity,
                                "Quiz points must be between 0 and 999.");
                        return false;
                    }
                }
            }
        } else {
            // Any role other than control, including "none", is refused while a quiz is selected.
            if (mQuizEnabled && !TextUtils.isEmpty(mQuizId)) {
                UiUtils.showAlertDialog(mAdminActivity, "Only controls can have quizzes.");
                return false;
            }
        }

        return true;
    }

    /**
     * コースのスポットを更新します。
     *
     * @param id スポットID
     * @return タスク
     */
    @Override
    protected Deferred<Void, Exception, Void> getUpdateCourseSpotDeferred(String id) {
        // The Firestore listeners below settle this deferred: success resolves it and failure
        // rejects it.
        final Deferred<Void, Exception, Void> deferred = new DeferredObject<>();

        // コースのコントロールをセットします。
        Map<String, Object> courseValues = new HashMap<>();

        // Role keys are set only for a new spot, so an existing spot's start, finish or control
        // membership is never changed by this method. A type of "none" adds no role key.
        if (mSpotSnapshot == null) {
            String type = mFormSpinnerType.getValue().getKey();
            if (type.equals("start")) {
                courseValues.put("start", id);
            } else if (type.equals("finish")) {
                courseValues.put("finish", id);
            } else if (type.equals("startfinish")) {
                courseValues.put("start", id);
                courseValues.put("finish", id);
            } else if (type.equals("control")) {
                // The existing controls are copied and the new id is appended, so it becomes the
                // last control. For example, [a, b] becomes [a, b, id], and the whole list is
                // written back.
                List<String> sortedControls = new ArrayList<>();
                if (mCourse.getSortedControlIds() != null) {
                    sortedControls.addAll(mCourse.getSortedControlIds());
                }
                sortedControls.add(id);
                courseValues.put("controlList", sortedControls);
            }
        }

        if (mQuizEnabled) {
            Map<String, ?> quizzes = mCourse.getQuizzes();
            // The course's quiz map is copied and then written back whole under "quizzes", so
            // other spots' entries are kept. A null map starts an empty copy.
            Map<String, Object> quizzesMap =
                    quizzes != null ? new HashMap<String, Object>(quizzes) : new HashMap<String, Object>();

            if (TextUtils.isEmpty(mQuizId)) { // クイズなし
                // Clearing the quiz removes this spot's entry; removing an absent key does
                // nothing.
                quizzesMap.remove(id);
            } else { // クイズあり
                // For controls, validation limits any non-empty points value to 0–999; an empty
                // field stores no "point".
                final String pointStr = mFormInputLayoutQuizPoints.getValue();
                final Integer quizPoint = TextUtils.isEmpty(pointStr) ? null : Integer.valueOf(pointStr);
                // The double-brace initializer creates an anonymous HashMap subclass holding
                // "quiz" and, only when points were given, "point".
                quizzesMap.put(id, new HashMap<String, Object>() {
                    {
                        put("quiz", mQuizId);   // クイズのドキュメントID
                        if (quizPoint != null) {
                            put("point", quizPoint);
                        }
                    }
                });
            }
            courseValues.put("quizzes", quizzesMap);
        }
        // 更新します。
        mCourseSnapshot.getReference().update(courseValues)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // 成功時
                        deferred.resolve(null);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // 失敗時
                        deferred.reject(e);
                    }
                });

        // The deferred is returned before the update finishes; callers attach handlers to learn
        // the outcome.
        return deferred;
    }
}
