/*
 * Binds SustainedCategoryActivity's mRecyclerView to the R.id.list view and clears the field again
 * on unbind. The one-argument constructor searches the activity's decor view, and
 * findRequiredViewAsType fails if that view is missing or is not a RecyclerView. unbind may run
 * only once; a second call throws IllegalStateException.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class SustainedCategoryActivity_ViewBinding implements Unbinder {
    private SustainedCategoryActivity target;

    public SustainedCategoryActivity_ViewBinding(SustainedCategoryActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public SustainedCategoryActivity_ViewBinding(SustainedCategoryActivity target, View source) {
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        SustainedCategoryActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
    }
}
