/*
 * Connects QrCodeActivity to its layout. It looks up three required views by id and assigns them
 * to the activity's fields, and unbind() clears those fields again. Calling unbind() a second time
 * throws IllegalStateException.
 */
package jp.co.renrirex.playground.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class QrCodeActivity_ViewBinding implements Unbinder {
  private QrCodeActivity target;

  @UiThread
  public QrCodeActivity_ViewBinding(QrCodeActivity target) {
    // Uses the window's decor view as the root, so the ids are searched across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public QrCodeActivity_ViewBinding(QrCodeActivity target, View source) {
    this.target = target;

    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", ImageView.class);
    target.mTextView = Utils.findRequiredViewAsType(source, R.id.text_view, "field 'mTextView'", TextView.class);
    target.mDetailTextView = Utils.findRequiredViewAsType(source, R.id.detail_text_view, "field 'mDetailTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    QrCodeActivity target = this.target;
    // target being null marks this binding as already unbound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.mTextView = null;
    target.mDetailTextView = null;
  }
}
