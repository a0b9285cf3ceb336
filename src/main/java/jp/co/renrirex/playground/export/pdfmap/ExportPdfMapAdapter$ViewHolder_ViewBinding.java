/*
 * Binds the left and right TextViews of one settings row by id and nulls them on unbind. The
 * second unbind call throws IllegalStateException, and either view missing from the row layout
 * makes the constructor throw.
 */
package jp.co.renrirex.playground.export.pdfmap;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class ExportPdfMapAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ExportPdfMapAdapter.ViewHolder target;

  public ExportPdfMapAdapter$ViewHolder_ViewBinding(ExportPdfMapAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mLeftTextView = Utils.findRequiredViewAsType(source, R.id.left_text, "field 'mLeftTextView'", TextView.class);
    target.mRightTextView = Utils.findRequiredViewAsType(source, R.id.right_text, "field 'mRightTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    ExportPdfMapAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLeftTextView = null;
    target.mRightTextView = null;
  }
}
