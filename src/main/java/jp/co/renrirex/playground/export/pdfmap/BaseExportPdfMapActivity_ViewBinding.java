/*
 * Binds the activity's RecyclerView field to the layout view with id list and clears it again on
 * unbind. The one-argument constructor searches from the window's decor view, so the content view
 * must already be set; unbind works once, and a second call throws IllegalStateException.
 */
package jp.co.renrirex.playground.export.pdfmap;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class BaseExportPdfMapActivity_ViewBinding implements Unbinder {
  private BaseExportPdfMapActivity target;

  public BaseExportPdfMapActivity_ViewBinding(BaseExportPdfMapActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public BaseExportPdfMapActivity_ViewBinding(BaseExportPdfMapActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    BaseExportPdfMapActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
