/*
 * Looks up EntryListActivity's swipe-refresh container, header list, entry list and empty-list
 * message by id and stores them in the activity's fields; unbind sets those fields back to null.
 */
package jp.co.renrirex.playground.map.entry;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EntryListActivity_ViewBinding implements Unbinder {
	private EntryListActivity target;

	public EntryListActivity_ViewBinding(EntryListActivity target) {
		// The one-argument form searches the activity's whole window, starting from its decor
		// view.
		this(target, target.getWindow().getDecorView());
	}

	public EntryListActivity_ViewBinding(EntryListActivity target, View source) {
		this.target = target;

		// Each lookup fails if the id is missing or names a view of another type, so the layout
		// must contain all four views.
		target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
		target.mHeaderListView = Utils.findRequiredViewAsType(source, R.id.headerList, "field 'mHeaderListView'", RecyclerView.class);
		target.mEntryListView = Utils.findRequiredViewAsType(source, R.id.entryList, "field 'mEntryListView'", RecyclerView.class);
		target.mEmptyListMessage = Utils.findRequiredViewAsType(source, R.id.emptyTextView, "field 'mEmptyListMessage'", TextView.class);
	}

	@Override
	public void unbind() {
		EntryListActivity target = this.target;
		// unbind works once; a second call throws because target is already null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mSwipeRefreshLayout = null;
		target.mHeaderListView = null;
		target.mEntryListView = null;
		target.mEmptyListMessage = null;
	}
}
