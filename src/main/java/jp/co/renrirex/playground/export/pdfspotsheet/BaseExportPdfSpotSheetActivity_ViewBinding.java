/*
 * Binds the export activity's preview view and settings list to its fields by view id, and clears
 * both fields again on unbind. The one-argument constructor searches under the activity window's
 * decor view. The two-argument constructor searches under any given root view. The binding can be
 * cleared only once; a second unbind throws IllegalStateException.
 */
package jp.co.renrirex.playground.export.pdfspotsheet;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class BaseExportPdfSpotSheetActivity_ViewBinding implements Unbinder {
    private BaseExportPdfSpotSheetActivity target;

    public BaseExportPdfSpotSheetActivity_ViewBinding(BaseExportPdfSpotSheetActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public BaseExportPdfSpotSheetActivity_ViewBinding(BaseExportPdfSpotSheetActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType fails on a missing id or a view of the wrong type, so the layout
        // must contain previewView and list.
        target.mPreviewView = Utils.findRequiredViewAsType(source, R.id.previewView, "field 'mPreviewView'", PdfSheetPreviewView.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        BaseExportPdfSpotSheetActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPreviewView = null;
        target.mRecyclerView = null;
    }
}
