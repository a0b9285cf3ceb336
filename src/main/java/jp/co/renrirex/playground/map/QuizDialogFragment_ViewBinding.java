/*
 * Connects the fields of QuizDialogFragment to the views of its layout and routes taps on the
 * close and answer buttons to their handlers. The constructor looks up each view by ID, checks its
 * type and stores it in the fragment. Both clickable views are kept so that unbind can detach
 * their listeners. unbind nulls every field and may run only once.
 */
package jp.co.renrirex.playground.map;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class QuizDialogFragment_ViewBinding implements Unbinder {
  private QuizDialogFragment target;

  /**
   * The close button is kept so that its listener can be removed in unbind.
   */
  private View view7f0900dc;

  /**
   * The answer button is kept for the same reason.
   */
  private View view7f090070;

  public QuizDialogFragment_ViewBinding(final QuizDialogFragment target, View source) {
    this.target = target;

    View view;
    // This is a required lookup: a missing or wrongly typed view fails here instead of leaving the
    // field null.
    view = Utils.findRequiredView(source, R.id.close_button, "field 'mCloseButton' and method 'onCloseButtonClick'");
    target.mCloseButton = Utils.castView(view, R.id.close_button, "field 'mCloseButton'", ImageButton.class);
    view7f0900dc = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseButtonClick();
      }
    });
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", ImageView.class);
    target.mQuestionTextView = Utils.findRequiredViewAsType(source, R.id.question_text_view, "field 'mQuestionTextView'", TextView.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.answer_button, "field 'mAnswerButton' and method 'onButtonClick'");
    target.mAnswerButton = Utils.castView(view, R.id.answer_button, "field 'mAnswerButton'", Button.class);
    view7f090070 = view;
    // The debounced listener forwards taps to onButtonClick and filters rapid repeat taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onButtonClick();
      }
    });
    target.mResultTextView = Utils.findRequiredViewAsType(source, R.id.result_text_view, "field 'mResultTextView'", TextView.class);
    target.mExplanationTextView = Utils.findRequiredViewAsType(source, R.id.explanation_text_view, "field 'mExplanationTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    QuizDialogFragment target = this.target;
    // A second unbind throws because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCloseButton = null;
    target.mImageView = null;
    target.mQuestionTextView = null;
    target.mListView = null;
    target.mAnswerButton = null;
    target.mResultTextView = null;
    target.mExplanationTextView = null;

    view7f0900dc.setOnClickListener(null);
    view7f0900dc = null;
    // Detaching both listeners drops the buttons' references back to the fragment.
    view7f090070.setOnClickListener(null);
    view7f090070 = null;
  }
}
