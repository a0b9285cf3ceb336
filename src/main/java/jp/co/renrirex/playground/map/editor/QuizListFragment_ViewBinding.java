/*
 * Connects QuizListFragment to its layout. The constructor finds R.id.list as the RecyclerView and
 * R.id.emptyTextView as the empty-list TextView, failing if either is absent or of another type.
 * unbind nulls both fields and the target, and throws on a second call.
 */
package jp.co.renrirex.playground.map.editor;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class QuizListFragment_ViewBinding implements Unbinder {
  private QuizListFragment target;

  public QuizListFragment_ViewBinding(QuizListFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    QuizListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyListMessage = null;
  }
}
