/*
 * Looks up the rank, name, detail and value TextViews by id in a row view and stores them in the
 * holder's fields; unbind nulls those fields again. findRequiredViewAsType fails when an id is
 * missing or the view is not a TextView, so a row layout needs all four views.
 */
package jp.co.renrirex.playground.stats;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.renrirex.playground.R;

public class EventStatsViewHolder_ViewBinding implements Unbinder {
    private EventStatsViewHolder target;

    public EventStatsViewHolder_ViewBinding(EventStatsViewHolder target, View source) {
        this.target = target;

        target.mRankTextView = Utils.findRequiredViewAsType(source, R.id.rank_text, "field 'mRankTextView'", TextView.class);
        target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'mNameTextView'", TextView.class);
        target.mDetailTextView = Utils.findRequiredViewAsType(source, R.id.detail_text, "field 'mDetailTextView'", TextView.class);
        target.mValueTextView = Utils.findRequiredViewAsType(source, R.id.value_text, "field 'mValueTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        EventStatsViewHolder target = this.target;
        // A second unbind throws, because the first call already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRankTextView = null;
        target.mNameTextView = null;
        target.mDetailTextView = null;
        target.mValueTextView = null;
    }
}
