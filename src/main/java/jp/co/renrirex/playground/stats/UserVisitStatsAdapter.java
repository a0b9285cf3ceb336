/*
 * Adapter for the ranking of users by visit count. It inflates one row layout per holder and hands
 * each row the whole list, so the holder can compare that row with the one above. mActivity,
 * mStatsList and mListener are inherited from BasePlayStatsAdapter. The nested ViewHolder reads
 * "visitCount" twice: as a double to detect ties and as a long to show the number.
 */
package jp.co.renrirex.playground.stats;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

import jp.co.renrirex.playground.R;

public class UserVisitStatsAdapter
        extends BasePlayStatsAdapter<UserVisitStatsAdapter.ViewHolder>
{
    public UserVisitStatsAdapter(Activity activity, List<DocumentSnapshot> itemList,
            BasePlayStatsAdapter.OnSelectedListener listener)
    {
        super(activity, itemList, listener);
    }

    @NonNull
    @Override
    public UserVisitStatsAdapter.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup viewGroup, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because RecyclerView adds the row itself.
        View itemView = inflater.inflate(R.layout.item_cell_rank_user, viewGroup, false);
        return new UserVisitStatsAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final UserVisitStatsAdapter.ViewHolder viewHolder,
            int index)
    {
        // The holder receives the full list, not one item, because bind reads index - 1 to detect
        // ties.
        viewHolder.bind(mActivity, index, mStatsList, mListener);
    }

    @Override
    public int getItemCount()
    {
        return mStatsList.size();
    }

    static class ViewHolder extends UserStatsViewHolder
    {
        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }

        @Override
        protected double rankValue(DocumentSnapshot item)
        {
            // A missing "visitCount" counts as 0, so two users without the field tie with each
            // other.
            Double value = item.getDouble("visitCount");
            if (value == null) {
                return 0;
            }

            return value;
        }

        @Override
        protected String valueText()
        {
            // Read as a Long so the shown count has no decimal part: 12 shows as "12". A missing
            // field shows as "0", the same value rankValue uses.
            Long value = mSnapshot.getLong("visitCount");
            return "" + (value == null ? 0 : value);
        }
    }
}
