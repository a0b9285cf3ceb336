/*
 * Binds event ranking rows ranked by the "userCount" field, using the shared row layout and the
 * binding in EventStatsViewHolder. The count is read as a double to detect ties and as a long for
 * the displayed number, and a missing field counts as 0 both times.
 */
package jp.co.renrirex.playground.stats;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

import jp.co.renrirex.playground.R;

public class EventUserCountStatsAdapter extends BasePlayStatsAdapter<EventUserCountStatsAdapter.ViewHolder> {

    static class ViewHolder extends EventStatsViewHolder {

        public ViewHolder(View view) {
            super(view);
        }

        @Override
        protected double rankValue(DocumentSnapshot document) {
            Double value = document.getDouble ("userCount");
            if (value == null) {
                return (double)0;
            }
            return value;
        }

        @Override
        protected String valueText() {
            // Displays the plain count, for example 57 as "57", or "0" when the field is absent.
            Long value = mSnapshot.getLong("userCount");
            return value != null ? value.toString() : "0";
        }
    }

    public EventUserCountStatsAdapter(Activity activity, List<DocumentSnapshot> dataset, OnSelectedListener listener) {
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
        // The whole list is passed so bind can compare this row with the previous one.
        holder.bind(mActivity, position, mStatsList, mListener);
    }

    @Override
    public int getItemCount() {
        return mStatsList.size();
    }
}
