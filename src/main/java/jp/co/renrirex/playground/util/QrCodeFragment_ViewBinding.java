/*
 * Connects QrCodeFragment to the view returned by its onCreateView. It finds three required views
 * by id and assigns them to the fragment's fields, and unbind() clears them. Calling unbind() a
 * second time throws IllegalStateException.
 */
package jp.co.renrirex.playground.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class QrCodeFragment_ViewBinding implements Unbinder {
  private QrCodeFragment target;

  @UiThread
  public QrCodeFragment_ViewBinding(QrCodeFragment target, View source) {
    this.target = target;

    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", ImageView.class);
    target.mQrText = Utils.findRequiredViewAsType(source, R.id.qr_text, "field 'mQrText'", TextView.class);
    target.mNoteText = Utils.findRequiredViewAsType(source, R.id.note_text, "field 'mNoteText'", TextView.class);
  }

  @Override
  public void unbind() {
    QrCodeFragment target = this.target;
    // target being null marks this binding as already unbound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.mQrText = null;
    target.mNoteText = null;
  }
}
