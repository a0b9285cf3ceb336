/*
 * Binds the left and right text views of one settings row to its
 * ExportPdfSpotSheetAdapter.ViewHolder fields, looking both up by id under the row's item view. On
 * unbind both fields are set to null. A second unbind throws IllegalStateException.
 */
package jp.co.renrirex.playground.export.pdfspotsheet;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class ExportPdfSpotSheetAdapter$ViewHolder_ViewBinding implements Unbinder {
    private ExportPdfSpotSheetAdapter.ViewHolder target;

    public ExportPdfSpotSheetAdapter$ViewHolder_ViewBinding(ExportPdfSpotSheetAdapter.ViewHolder target, View source) {
        this.target = target;

        target.mLeftTextView = Utils.findRequiredViewAsType(source, R.id.left_text, "field 'mLeftTextView'", TextView.class);
        target.mRightTextView = Utils.findRequiredViewAsType(source, R.id.right_text, "field 'mRightTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        ExportPdfSpotSheetAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLeftTextView = null;
        target.mRightTextView = null;
    }
}
