/*
 * Binds the left and right TextViews of EntryHeaderAdapter.ViewHolder from its row view and clears
 * them on unbind. A lookup fails if either id is absent or is not a TextView, and a second unbind
 * call throws.
 */
package jp.co.renrirex.playground.map.entry;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EntryHeaderAdapter$ViewHolder_ViewBinding implements Unbinder {
	private EntryHeaderAdapter.ViewHolder target;

	public EntryHeaderAdapter$ViewHolder_ViewBinding(EntryHeaderAdapter.ViewHolder target, View source) {
		this.target = target;

		target.mLeftTextView = Utils.findRequiredViewAsType(source, R.id.left_text, "field 'mLeftTextView'", TextView.class);
		target.mRightTextView = Utils.findRequiredViewAsType(source, R.id.right_text, "field 'mRightTextView'", TextView.class);
	}

	@Override
	public void unbind() {
		EntryHeaderAdapter.ViewHolder target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mLeftTextView = null;
		target.mRightTextView = null;
	}
}
