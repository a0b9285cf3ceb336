/*
 * Binds event ranking rows ranked by the "duration" field, using the shared row layout and the
 * binding in EventStatsViewHolder. The holder reads the field as a double for tie checks and as a
 * long for the displayed text, and each path treats a missing field as 0.
 */
package jp.co.renrirex.playground.stats;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.MathUtils;

public class EventDurationStatsAdapter extends BasePlayStatsAdapter<EventDurationStatsAdapter.ViewHolder> {

    static class ViewHolder extends EventStatsViewHolder {

        public ViewHolder(View view) {
            super(view);
        }

        @Override
        protected double rankValue(DocumentSnapshot document) {
            Double value = document.getDouble ("duration");
            if (value == null) {
                return (double)0;
            }
            return value;
        }

        @Override
        protected String valueText() {
            // The text comes from MathUtils.stringifySecondCount; a missing value is passed as 0.
            Long value = mSnapshot.getLong("duration");
            return MathUtils.stringifySecondCount(value != null ? value : 0);
        }
    }

    public EventDurationStatsAdapter(Activity activity, List<DocumentSnapshot> dataset, OnSelectedListener listener) {
        super(activity, dataset, listener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_cell_rank_event, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Passes the whole list rather than one document, so bind can read the previous row when
        // deciding whether a rank is tied.
        holder.bind(mActivity, position, mStatsList, mListener);
    }

    @Override
    public int getItemCount() {
        return mStatsList.size();
    }
}
