/*
 * Binds the six list, header and button fields of a BaseLiveMapActivity to views found by id under
 * a root view, and clears them again on unbind. The single-argument constructor uses the
 * activity's decor view as that root. unbind may run only once per binding.
 */
package jp.co.renrirex.playground.map.live;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class BaseLiveMapActivity_ViewBinding implements Unbinder {
	private BaseLiveMapActivity target;

	public BaseLiveMapActivity_ViewBinding(BaseLiveMapActivity target) {
		// Uses the whole window's decor view, so each id is searched across the full activity
		// layout.
		this(target, target.getWindow().getDecorView());
	}

	public BaseLiveMapActivity_ViewBinding(BaseLiveMapActivity target, View source) {
		this.target = target;
		// Each lookup goes through ButterKnife's required-view helper, which fails with an error
		// naming the field when the id is absent or the view has another type.
		target.mPlayerRecyclerView = Utils.findRequiredViewAsType(source,
			R.id.player_list,"field 'mPlayerRecyclerView'", RecyclerView.class);
		target.mOrganizerListHeader = Utils.findRequiredViewAsType(source,
			R.id.organizer_list_header, "field 'mOrganizerListHeader'", TextView.class);
		target.mOrganizerRecyclerView = Utils.findRequiredViewAsType(source,
			R.id.organizer_list, "field 'mOrganizerRecyclerView'", RecyclerView.class);
		target.mZoomInButton = Utils.findRequiredViewAsType(source,
			R.id.zoom_in_button, "field 'mZoomInButton'", ImageButton.class);
		target.mZoomOutButton = Utils.findRequiredViewAsType(source,
			R.id.zoom_out_button, "field 'mZoomOutButton'", ImageButton.class);
		target.mListButton = Utils.findRequiredViewAsType(source,
			R.id.list_button, "field 'mListButton'", ImageButton.class);

	}

	@Override
	public void unbind() {
		BaseLiveMapActivity target = this.target;
		// A second unbind finds target already null and throws instead of silently doing nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// Clearing the reference first makes the binding unusable even though the fields are reset
		// afterwards.
		this.target = null;

		target.mPlayerRecyclerView = null;
		target.mOrganizerListHeader = null;
		target.mOrganizerRecyclerView = null;
		target.mZoomInButton = null;
		target.mZoomOutButton = null;
		target.mListButton = null;
	}
}
