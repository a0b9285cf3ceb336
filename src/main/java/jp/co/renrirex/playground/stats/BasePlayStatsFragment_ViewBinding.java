/*
 * Finds the list's RecyclerView and loading TextView by id in the inflated layout and stores them
 * in the fragment's fields. unbind sets those fields back to null. findRequiredViewAsType fails if
 * either view is missing or has another type.
 */
package jp.co.renrirex.playground.stats;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class BasePlayStatsFragment_ViewBinding implements Unbinder {
    private BasePlayStatsFragment target;

    public BasePlayStatsFragment_ViewBinding(BasePlayStatsFragment target, View source) {
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
        target.mLoadingMessage = Utils.findRequiredViewAsType(source, R.id.loadingTextView, "field 'mLoadingMessage'", TextView.class);
    }

    @Override
    public void unbind() {
        BasePlayStatsFragment target = this.target;
        // A second unbind throws, because the first call nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.mLoadingMessage = null;
    }
}
