/*
 * Connects GroupMemberListFragment's six view fields to views in its inflated layout and clears
 * them again. The constructor looks up each view by id in source, requiring that it exists and has
 * the expected type. unbind nulls the fields and may be called only once.
 */
package jp.co.renrirex.playground.map.group;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class GroupMemberListFragment_ViewBinding implements Unbinder {

    /**
     * Set to null by unbind; a null value marks the bindings as already cleared.
     */
    private GroupMemberListFragment target;

    public GroupMemberListFragment_ViewBinding(GroupMemberListFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType fails if the id is missing or the view has another type. The
        // quoted string names the field in that error.
        target.mPendingText = Utils.findRequiredViewAsType(source, R.id.pendingListHeader, "field 'mPendingText'", TextView.class);
        target.mPendingRecyclerView = Utils.findRequiredViewAsType(source, R.id.pendingList, "field 'mPendingRecyclerView'", RecyclerView.class);
        target.mActiveText = Utils.findRequiredViewAsType(source, R.id.activeListHeader, "field 'mActiveText'", TextView.class);
        target.mActiveRecyclerView = Utils.findRequiredViewAsType(source, R.id.activeList, "field 'mActiveRecyclerView'", RecyclerView.class);
        target.mRejectedText = Utils.findRequiredViewAsType(source, R.id.rejectedListHeader, "field 'mRejectedText'", TextView.class);
        target.mRejectedRecyclerView = Utils.findRequiredViewAsType(source, R.id.rejectedList, "field 'mRejectedRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        GroupMemberListFragment target = this.target;
        if (target == null) {
            // A second call to unbind throws instead of silently doing nothing.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mPendingText = null;
        target.mPendingRecyclerView = null;
        target.mActiveText = null;
        target.mActiveRecyclerView = null;
        target.mRejectedText = null;
        target.mRejectedRecyclerView = null;
    }
}
