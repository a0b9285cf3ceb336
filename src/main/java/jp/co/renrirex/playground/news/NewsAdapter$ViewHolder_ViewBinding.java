package jp.co.renrirex.playground.news;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Connects a NewsAdapter.ViewHolder's title and subtitle fields to the text1 and text2 views of a
 * row, and clears them again on unbind. The constructor fills both fields at once. unbind works
 * only once, because target is nulled on the first call.
 */
public class NewsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private NewsAdapter.ViewHolder target;

  @UiThread
  public NewsAdapter$ViewHolder_ViewBinding(NewsAdapter.ViewHolder target, View source) {
    this.target = target;

    // A required lookup: it fails if the view is missing or of another type, so the field is never
    // left null after construction.
    target.mTitleTextView = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mTitleTextView'", TextView.class);
    target.mSubtitleTextView = Utils.findRequiredViewAsType(source, android.R.id.text2, "field 'mSubtitleTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    NewsAdapter.ViewHolder target = this.target;
    // A second unbind call lands here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleTextView = null;
    target.mSubtitleTextView = null;
  }
}
