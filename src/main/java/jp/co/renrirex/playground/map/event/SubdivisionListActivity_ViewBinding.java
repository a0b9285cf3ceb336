/*
 * Binds SubdivisionListActivity's mRecyclerView to the R.id.areaList view and clears the field
 * again on unbind. The one-argument constructor searches the activity's decor view, and
 * findRequiredViewAsType fails if that view is missing or is not a RecyclerView. unbind may run
 * only once; a second call throws IllegalStateException.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class SubdivisionListActivity_ViewBinding implements Unbinder {
    private SubdivisionListActivity target;

    public SubdivisionListActivity_ViewBinding(SubdivisionListActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public SubdivisionListActivity_ViewBinding(SubdivisionListActivity target, View source) {
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.areaList, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        SubdivisionListActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
    }
}
