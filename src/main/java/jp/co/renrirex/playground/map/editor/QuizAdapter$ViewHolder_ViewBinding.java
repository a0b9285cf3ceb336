/*
 * Connects a quiz row holder to its views. The constructor finds android.R.id.text1 and text2 in
 * the row and stores them as title and subtitle, failing if either is missing or is not a
 * TextView. unbind clears both fields and the target, and a second unbind throws.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class QuizAdapter$ViewHolder_ViewBinding implements Unbinder {
  private QuizAdapter.ViewHolder target;

  public QuizAdapter$ViewHolder_ViewBinding(QuizAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mTitleTextView = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mTitleTextView'", TextView.class);
    target.mSubtitleTextView = Utils.findRequiredViewAsType(source, android.R.id.text2, "field 'mSubtitleTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    QuizAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleTextView = null;
    target.mSubtitleTextView = null;
  }
}
