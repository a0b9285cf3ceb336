/*
 * Shows one row per level 2 division of a given country and subdivision, with its event count and
 * a playing icon, and reports the tapped division code to a listener. Each entry pairs a division
 * code with a count. The title comes from Strings.getLv2divisionName, or from the not_specified
 * resource for the empty code. The icon is read from ActivityListener at bind time, so a rebind
 * refreshes it.
 */
package jp.co.renrirex.playground.map.event;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.ActivityListener;
import jp.co.renrirex.playground.util.Strings;

public class Lv2divisionAdapter
        extends RecyclerView.Adapter<Lv2divisionAdapter.ViewHolder> {

    /**
     * Receives the tapped row's level 2 division code, which is the empty string for the
     * not-specified row.
     */
    public static interface OnItemSelectedListener {
        public void onItemSelected(String code);
    }

    private final String mCountry;
    private final String mSubdivision;
    /**
     * Code-and-count pairs kept in the order the caller built them. The list is stored as given,
     * not copied.
     */
    private final List<Map.Entry<String, Long>> mItems;
    private final OnItemSelectedListener mListener;

    public Lv2divisionAdapter(String country,
                              String subdivision,
                              List<Map.Entry<String, Long>> items,
                              OnItemSelectedListener listener) {
        mCountry = country;
        mSubdivision = subdivision;
        mItems = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.item_cell_area, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Out-of-range or null entries are skipped, so that row keeps whatever the recycled view
        // last showed.
        if (mItems == null || mItems.size() <= position
                || mItems.get(position) == null) {
            return;
        }

        final String lv2division = mItems.get(position).getKey();
        // An empty code is the bucket for events without a known division, so its title comes from
        // a string resource instead of a name lookup.
        if (TextUtils.isEmpty(lv2division)) {
            holder.setTitle(R.string.not_specified);
        } else {
            holder.setTitle(Strings.getLv2divisionName(
                    mCountry, mSubdivision, lv2division));
        }
        Long count = mItems.get(position).getValue();
        // Zero or null counts leave the count text blank instead of showing "0".
        if (count != null && count > 0) {
            holder.setCount(count.toString());
        } else {
            holder.setCount("");
        }
        holder.showIcon(ActivityListener.getInstance().playingInCountry(
                mCountry, mSubdivision, lv2division));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code captured at bind time is the one reported, so a recycled view always
                // reports its current row.
                mListener.onItemSelected(lv2division);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * ButterKnife.bind fills these fields in the constructor, which is why they are
     * package-visible rather than private.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title_text)
        TextView mTitleView;

        @BindView(R.id.playing_image_view)
        ImageView mPlayingIcon;

        @BindView(R.id.count_text)
        TextView mCountView;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        private void setTitle(String title) {
            mTitleView.setText(title);
        }

        private void setTitle(int resID) {
            mTitleView.setText(resID);
        }

        private void setCount(String count) {
            mCountView.setText(count);
        }

        private void showIcon(boolean show) {
            mPlayingIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
