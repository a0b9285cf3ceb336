/*
 * Shows one quiz as a full-screen dialog with an optional image, the question, the choices and an
 * explanation, and records the user's answer on a punch. The caller sets the quiz, the Punchable
 * host, the punch and whether answering is allowed before the dialog is shown. onCreateView fills
 * the views and calls updateUi. updateUi picks one of three states: answered, answerable or
 * read-only unanswered. A choice tap stores its index in mSelectedIndex, and the answer button
 * reads that index. onButtonClick writes the result onto the punch, hands the punch to the host,
 * redraws, and then sends a local broadcast.
 */
package jp.co.renrirex.playground.map;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import java.util.ArrayList;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Punch;
import jp.co.renrirex.playground.map.model.Quiz;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

public class QuizDialogFragment extends DialogFragment {

    @BindView(R.id.close_button)
    ImageButton mCloseButton;
    @BindView(R.id.image_view)
    ImageView mImageView;
    @BindView(R.id.question_text_view)
    TextView mQuestionTextView;
    @BindView(R.id.list)
    ListView mListView;
    @BindView(R.id.answer_button)
    Button mAnswerButton;
    @BindView(R.id.result_text_view)
    TextView mResultTextView;
    @BindView(R.id.explanation_text_view)
    TextView mExplanationTextView;

    private Quiz mQuiz;
    private Punchable mMapActivity;
    private Punch mPunch;
    /**
     * The default is false, so the dialog is read-only unless the caller enables answering.
     */
    private boolean mCanAnswer = false;
    /**
     * Index of the tapped choice. It stays -1 until a choice is tapped.
     */
    private int mSelectedIndex = -1;

    private Unbinder unbinder;

    public void setQuiz(Quiz quiz) {
        mQuiz = quiz;
    }

    public void setMapActivity(Punchable activity) {
        mMapActivity = activity;
    }

    public void setPunch(Punch punch) {
        mPunch = punch;
    }

    public void setCanAnswer(boolean canAnswer) {
        mCanAnswer = canAnswer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Dialog dialog = getDialog();

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

        // 現在のDisplayを取得
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // レイアウトサイズを現在のDisplayサイズの幅98%・高さ96%に変更
        int width = (int) (displayMetrics.widthPixels * 0.98);
        int height = (int) (displayMetrics.heightPixels * 0.96);
        // The sizing matches the punch list dialog. For example, a 720 x 1280 px display gives 705
        // x 1228.
        layoutParams.width = width;
        layoutParams.height = height;

        dialog.getWindow().setAttributes(layoutParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_quiz, container, false);
        unbinder = ButterKnife.bind(this, root);

        // Recreated by the system, the dialog has no quiz to show, so it closes.
        if (mQuiz == null) {
            // Allowing state loss lets the dismissal go ahead even after state has been saved. The
            // root is returned unfilled and updateUi never runs.
            dismissAllowingStateLoss();
            return root;
        }

        // A null or empty image URL hides the image view.
        if (!TextUtils.isEmpty(mQuiz.getImageUrl())) {
            FirebaseStorageUtils.loadImageFitCenter(getActivity(), mQuiz.getImageUrl(),
                mImageView, R.drawable.placeholder);
        } else {
            mImageView.setVisibility(View.GONE);
        }

        mQuestionTextView.setText(Strings.formatLineBreak(mQuiz.getQuestion()));
        mExplanationTextView.setText(Strings.formatLineBreak(mQuiz.getExplanation()));

        ArrayList<String> answers = new ArrayList<>();
        for (int i = 0; i < mQuiz.getChoices().size(); i++) {
            // Each label joins the choice id and its text with a period and two spaces. For
            // example, id "2" and text "Yes" become "2.  Yes".
            answers.add(mQuiz.getChoiceId(i) + ".  " + mQuiz.getChoiceAnswer(i));
        }
        ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, answers);
        mListView.setAdapter(adapter);
        // Single-choice mode lets the radio rows keep one checked item.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // Without answering rights no listener is set, so mSelectedIndex stays -1.
        if (mCanAnswer) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    mSelectedIndex = position;
                }
            });
        }

        // This runs on every focus change of the window. The list is set tall enough for every
        // row. For example, four choices with a first row 120 px high set it to 480 px.
        root.getViewTreeObserver()
            .addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    //先頭の子ビューの高さを取得する
                    View item = mListView.getChildAt(0);
                    int height = item.getHeight();

                    //リストビューの縦サイズを要素数＊高さで求める
                    ViewGroup.LayoutParams param = mListView.getLayoutParams();
                    param.height = height * mListView.getCount();

                    mListView.setLayoutParams(param);
                }
            });

        updateUi();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private void updateUi() {
        // A non-empty stored answer means the quiz is already answered. The list locks, the
        // explanation appears and the button becomes a correct or incorrect badge.
        if (mPunch != null && !TextUtils.isEmpty(mPunch.getQuizAnswer())) {
            mListView.setEnabled(false);

            mExplanationTextView.setVisibility(View.VISIBLE);

            StringBuffer text = new StringBuffer();

            if (mPunch.isQuizCorrect()) {
                mAnswerButton.setText(R.string.correct_exclamation);
                mAnswerButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                    R.drawable.check_white), null, null, null);
                mAnswerButton.setBackgroundColor(
                    getResources().getColor(R.color.flat_color_green_sea));

                text.append(getString(R.string.correct));
                text.append(":");
                // For a correct answer, the result reads as the correct label, the correct choice
                // id and, for quizzes worth points, the points earned.
                text.append(mQuiz.getCorrectChoiceId());
                if (mQuiz.getPoint() > 0) {
                    text.append("  ");
                    text.append(String.format(getString(R.string.got_points_format),
                        mQuiz.getPoint()));
                }
                mResultTextView.setText(text.toString());
            } else {
                mAnswerButton.setText(R.string.incorrect);
                mAnswerButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                    R.drawable.close_white), null, null, null);
                mAnswerButton.setBackgroundColor(
                    getResources().getColor(R.color.flat_color_pomegranate));

                // For a wrong answer, the result shows the chosen id next to the correct one.
                text.append(String.format(getString(R.string.your_answer_format),
                    mPunch.getQuizAnswer(), mQuiz.getCorrectChoiceId()));
            }
            mResultTextView.setText(text.toString());
        } else {
            // When unanswered, the button reads "decide" if answering is allowed and "unanswered"
            // otherwise. The result text is cleared and the explanation stays hidden.
            if (mCanAnswer) {
                mListView.setEnabled(true);
                mAnswerButton.setText(R.string.decide);
                mAnswerButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                mAnswerButton.setBackgroundColor(
                    getResources().getColor(R.color.flat_color_belize_hole));
            } else {
                mListView.setEnabled(false);
                mAnswerButton.setText(R.string.unanswered);
                mAnswerButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                mAnswerButton.setBackgroundColor(
                    getResources().getColor(R.color.flat_color_pomegranate));
            }
            mResultTextView.setText("");
            mExplanationTextView.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.close_button)
    void onCloseButtonClick() {
        dismiss();
    }

    @OnClick(R.id.answer_button)
    void onButtonClick() {
        // Each guard makes the tap do nothing: no host, answering disabled, an invalid quiz, no
        // punch, or an answer already stored. The last guard keeps a recorded answer from being
        // overwritten.
        if (mMapActivity == null) {
            return;
        }

        if (!mCanAnswer) {
            return;
        }

        if (!mQuiz.isValid()) {
            return;
        }

        if (mPunch == null) {
            return;
        }

        if (!TextUtils.isEmpty(mPunch.getQuizAnswer())) {
            return;
        }

        // If no choice has been tapped yet, the user is prompted instead of an answer being
        // recorded.
        if (mSelectedIndex < 0) {
            UiUtils.showInfoDialog(getActivity(), R.string.choose_answer);
            return;
        }

        boolean correct = mQuiz.isCorrect(mSelectedIndex);
        // The punch is filled in before the host receives it: correctness, the chosen choice id
        // and the points, which are 0 for a wrong answer.
        mPunch.setQuizCorrect(correct);
        mPunch.setQuizAnswer(mQuiz.getChoiceId(mSelectedIndex));
        mPunch.setQuizPoint(correct ? mQuiz.getPoint() : 0);
        mMapActivity.updateQuizAnswer(mPunch);

        // The redraw now finds the stored answer and switches to the answered state.
        updateUi();

        // ローカルブロードキャストを投げる
        Intent intent = new Intent("broadcast_answer_quiz");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.sendBroadcast(intent);
    }
}
