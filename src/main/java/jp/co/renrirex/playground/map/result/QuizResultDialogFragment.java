/*
 * Shows a dialog listing a course's quizzes in control order, with one user's result for each.
 * setData must be called before the view is created. onCreateView then reads each control's quiz
 * id from the course, copies any per-control point onto the Quiz, and records the first punch made
 * at that control. The list adapter and the click handler both read the maps built there. Tapping
 * a row opens a QuizDialogFragment with answering disabled, subject to the admin,
 * unanswered-visibility and same-user checks.
 */
package jp.co.renrirex.playground.map.result;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.QuizDialogFragment;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Quiz;
import jp.co.renrirex.playground.util.UiUtils;

public class QuizResultDialogFragment extends DialogFragment {

    List<Punch> mAllPunches;

    /**
     * Keyed by quiz id; every quiz id the course names needs an entry, since getView reads the
     * quiz's question without a null check.
     */
    Map<String, Quiz> mQuizzesByQuizId;

    DocumentSnapshot mActivitySnap;

    Course mCourse;

    /**
     * クイズの回答内容を確認可能なユーザーID
     * このユーザーIDと認証ユーザーIDが一致するときのみ、個別のクイズの回答内容に触れる
     */
    String mUserId;

    /**
     * Built in onCreateView; maps a quiz id to the first punch whose spot matches that quiz's
     * control, with no entry when the control was never punched.
     */
    Map<String, Punch> mPunchesByQuizId;

    /**
     * One entry per control that has a quiz, in sorted control order. A quiz shared by two
     * controls appears twice, and both rows show the later control's punch when that control was
     * punched.
     */
    List<String> mQuizIds;

    /**
     * 未回答のクイズ回答内容を閲覧可能か
     */
    boolean mCanViewUnansweredQuizzes;

    /**
     * 表示ユーザーが管理者か
     */
    boolean mIsAdmin = false;

    /**
     * Only stores references. onCreateView closes the dialog if course, activitySnap, userId,
     * allPunches or quizzesByQuizId is null.
     */
    public void setData(Course course,
                        DocumentSnapshot activitySnap,
                        String userId,
                        List<Punch> allPunches,
                        Map<String, Quiz> quizzesByQuizId,
                        boolean canViewUnansweredQuizzes,
                        boolean isAdmin) {

        mCourse = course;
        mActivitySnap = activitySnap;
        mUserId = userId;
        mAllPunches = allPunches;
        mQuizzesByQuizId = quizzesByQuizId;
        mCanViewUnansweredQuizzes = canViewUnansweredQuizzes;
        mIsAdmin = isAdmin;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The window is set to 98% of screen width and 96% of height, truncated, e.g. 1080x1920
        // gives 1058x1843; this runs here because the dialog's window exists by now.
        int displayWidth = (int) (dm.widthPixels * 0.98);
        int displayHeight = (int) (dm.heightPixels * 0.96);
        params.width = displayWidth;
        params.height = displayHeight;
        dialog.getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_spot_list, container, false);

        ListView listView = (ListView) v.findViewById(R.id.list);

        // With data missing, as in a dialog that the system recreates, there is nothing to show,
        // so it closes.
        if (mCourse == null ||
                mActivitySnap == null ||
                mUserId == null ||
                mAllPunches == null ||
                mQuizzesByQuizId == null) {
            dismissAllowingStateLoss();
            return v;
        }

        List<String> spotIds = mCourse.getSortedControlIds();

        mQuizIds = new ArrayList<String>();
        mPunchesByQuizId = new HashMap<String, Punch>();

        for (String spotId : spotIds) {

            // クイズIDを取得
            String quizId = null;

            // A course's quiz entry is either a plain quiz id string or a map with a "quiz" id and
            // an optional "point"; a missing entry or any other type skips the control.
            Object quizObj = mCourse.getQuizzes().get(spotId);
            if (quizObj instanceof String) {
                quizId = (String) quizObj;
            } else if (quizObj instanceof Map<?, ?>) {
                Map<String, Object> spotQuizData = (Map<String, Object>) quizObj;
                quizId = (String) spotQuizData.get("quiz");

                Quiz quiz = mQuizzesByQuizId.get(quizId);
                Object point = spotQuizData.get("point");
                // The point is written into the shared Quiz object, so every reader of
                // mQuizzesByQuizId sees it; intValue truncates, e.g. 2.7 becomes 2.
                if (quiz != null && point instanceof Number) {
                    quiz.setPoint(((Number) point).intValue());
                }
            }

            if (quizId == null) {
                continue;
            }

            mQuizIds.add(quizId);

            // This is a linear scan for each control; the first matching punch wins and later
            // punches at the same spot are ignored.
            for (Punch punch : mAllPunches) {
                String punchedSpotId = punch.getSpot().getSpotId();
                if (spotId.equals(punchedSpotId)) {
                    mPunchesByQuizId.put(quizId, punch);
                    break;
                }
            }
        }

        final CustomArrayAdapter adapter = new CustomArrayAdapter(getActivity(), mQuizIds);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                String quizId = adapter.getItem(position);

                showQuizFragment(quizId);
            }

        });

        ImageButton closeButton = (ImageButton) v.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    private void showQuizFragment(String quizId) {

        Quiz quiz = mQuizzesByQuizId.get(quizId);
        Punch punch = mPunchesByQuizId.get(quizId);

        // Admins skip both checks. Others are silently blocked on an unanswered quiz unless
        // unanswered viewing is allowed, and then get a toast unless they are the user whose
        // results these are.
        if (!mIsAdmin) {

            if (punch == null || TextUtils.isEmpty(punch.getQuizAnswer())) {

                // 回答が未送信の時
                // 「未回答のクイズの回答状態を閲覧可能」設定の時のみ閲覧可能
                if (!mCanViewUnansweredQuizzes) {
                    return;
                }
            }

            // If no one is signed in, getUid gives null, the comparison is false and the toast is
            // shown.
            if (!mUserId.equals(FirebaseAuth.getInstance().getUid())) {
                UiUtils.showToast(getContext(), getString(R.string.quizzes_only_your_results));
                return;
            }

        }

        QuizDialogFragment dialog = new QuizDialogFragment();
        dialog.setQuiz(quiz);
        dialog.setPunch(punch);
        dialog.setCanAnswer(false);

        dialog.show(getActivity().getSupportFragmentManager(), "Quiz");
    }

    private class CustomArrayAdapter extends ArrayAdapter<String> {

        public CustomArrayAdapter(final Context context, final List<String> objects) {
            super(context, R.layout.item_cell_spot, objects);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            View v;
            if (convertView == null) {
                LayoutInflater li = getLayoutInflater();
                v = li.inflate(R.layout.item_cell_quiz_result, null);
            } else {
                v = convertView;
            }

            String quizId = getItem(position);

            ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
            TextView titleText = (TextView) v.findViewById(R.id.title_text);
            TextView pointText = (TextView) v.findViewById(R.id.point_text);

            Quiz quiz = mQuizzesByQuizId.get(quizId);
            Punch punch = mPunchesByQuizId.get(quizId);

            titleText.setText(quiz.getQuestion());

            // Unanswered means no punch or an empty answer: it shows no icon, "-" as the point,
            // and the not-visited text as the title unless unanswered viewing is allowed. A
            // correct answer shows a green check and the quiz's point; a wrong one shows a red
            // cross and 0. Each branch sets both the icon and the point so a reused row keeps
            // nothing from before.
            if (punch == null || TextUtils.isEmpty(punch.getQuizAnswer())) {

                // 回答が未送信の時
                imageView.setImageResource(android.R.color.transparent);
                pointText.setText("-");

                // 「未回答のクイズの回答状態を閲覧可能」設定の時のみ閲覧可能
                // 閲覧不可の時は未訪問と表記する
                if (!mCanViewUnansweredQuizzes) {

                    titleText.setText(R.string.not_visited);
                }

            } else if (punch.isQuizCorrect()) {
                imageView.setImageResource(R.drawable.check_green);
                pointText.setText("" + quiz.getPoint());
            } else {
                imageView.setImageResource(R.drawable.close_red);
                pointText.setText("0");
            }

            return v;
        }
    }
}
