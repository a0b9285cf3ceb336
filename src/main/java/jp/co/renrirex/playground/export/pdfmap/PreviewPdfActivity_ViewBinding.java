/*
 * Binds the activity's PDFView field to the view with id pdfView, searched from the decor view by
 * default, and nulls it on unbind. The second unbind call throws IllegalStateException.
 */
package jp.co.renrirex.playground.export.pdfmap;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.barteksc.pdfviewer.PDFView;

import jp.co.renrirex.playground.R;

public class PreviewPdfActivity_ViewBinding implements Unbinder {
  private PreviewPdfActivity target;

  public PreviewPdfActivity_ViewBinding(PreviewPdfActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PreviewPdfActivity_ViewBinding(PreviewPdfActivity target, View source) {
    this.target = target;

    target.mPdfView = Utils.findRequiredViewAsType(source, R.id.pdfView, "field 'mPdfView'", PDFView.class);
  }

  @Override
  public void unbind() {
    PreviewPdfActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPdfView = null;
  }
}
