/*
 * Connects SpotGridDialogFragment's bound fields and click methods to its inflated layout. The
 * constructor finds the save text, recycler view and close text by id, assigns the two fields,
 * keeps the clickable views and installs debouncing listeners that call saveView and closeDialog.
 * unbind reverses all of this and may run only once.
 */
package jp.co.renrirex.playground.map;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class SpotGridDialogFragment_ViewBinding implements Unbinder {
  private SpotGridDialogFragment target;

  private View viewSaveText;

  private View viewCloseText;

  public SpotGridDialogFragment_ViewBinding(final SpotGridDialogFragment target, View source) {
    this.target = target;

    View view;
    // A view missing from the layout fails here, naming the field and method that needed it.
    view = Utils.findRequiredView(source, R.id.saveText, "field 'mSaveText' and method 'saveView'");
    target.mSaveText = Utils.castView(view, R.id.saveText, "field 'mSaveText'", TextView.class);
    viewSaveText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.saveView(clicked);
      }
    });
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.closeText, "method 'closeDialog'");
    viewCloseText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.closeDialog();
      }
    });
  }

  @Override
  public void unbind() {
    SpotGridDialogFragment target = this.target;
    // A second unbind throws, because the target was cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSaveText = null;
    target.mRecyclerView = null;

    viewSaveText.setOnClickListener(null);
    viewSaveText = null;
    viewCloseText.setOnClickListener(null);
    viewCloseText = null;
  }
}
