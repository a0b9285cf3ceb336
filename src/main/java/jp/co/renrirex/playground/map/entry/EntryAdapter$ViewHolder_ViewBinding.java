/*
 * Wires an EntryAdapter.ViewHolder to the child views of its row layout and later releases them.
 * The constructor looks up each child of the source view by id, checks its type and stores it in
 * the matching holder field; unbind clears those same fields again and can be called only once.
 */
package jp.co.renrirex.playground.map.entry;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EntryAdapter$ViewHolder_ViewBinding implements Unbinder {
	private EntryAdapter.ViewHolder target;

	public EntryAdapter$ViewHolder_ViewBinding(EntryAdapter.ViewHolder target, View source) {
		this.target = target;

		// Utils.findRequiredViewAsType fails when the id is missing from the layout or names a
		// view of another type, so the row layout must contain all seven views.
		target.mUserImageView = Utils.findRequiredViewAsType(source, R.id.user_image_view, "field 'mUserImageView'", ImageView.class);
		target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'mNameTextView'", TextView.class);
		target.mDateTextView = Utils.findRequiredViewAsType(source, R.id.date_text, "field 'mDateTextView'", TextView.class);
		target.mCategoryTextView = Utils.findRequiredViewAsType(source, R.id.category_text, "field 'mCategoryTextView'", TextView.class);
		target.mStatusTextView = Utils.findRequiredViewAsType(source, R.id.status_text, "field 'mStatusTextView'", TextView.class);
		target.mInfoTextView = Utils.findRequiredViewAsType(source, R.id.info_text, "field 'mInfoTextView'", TextView.class);
		target.mMessageTextView = Utils.findRequiredViewAsType(source, R.id.message_text, "field 'mMessageTextView'", TextView.class);
	}

	@Override
	public void unbind() {
		EntryAdapter.ViewHolder target = this.target;
		// A second unbind call throws here, because the first call already set target to null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mUserImageView = null;
		target.mNameTextView = null;
		target.mDateTextView = null;
		target.mCategoryTextView = null;
		target.mStatusTextView = null;
		target.mInfoTextView = null;
		target.mMessageTextView = null;
	}
}
