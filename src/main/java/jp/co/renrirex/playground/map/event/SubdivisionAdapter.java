/*
 * Shows one row per subdivision of a country, with its event count and a playing icon, and reports
 * the tapped subdivision code to a listener. Each entry pairs a subdivision code with a count. The
 * title comes from Strings.getSubdivisionName with the adapter's country. The icon is read from
 * ActivityListener at bind time, so a rebind brings it up to date.
 */
package jp.co.renrirex.playground.map.event;

import android.content.Context;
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

public class SubdivisionAdapter
        extends RecyclerView.Adapter<SubdivisionAdapter.ViewHolder> {

    public static interface OnItemSelectedListener {
        public void onItemSelected(String subdivision);
    }

    private final String mCountry;
    /**
     * Code-and-count pairs shown in the order the caller built them. The list is stored as given,
     * not copied.
     */
    private final List<Map.Entry<String, Long>> mItems;
    private final OnItemSelectedListener mListener;

    public SubdivisionAdapter(String country,
                              List<Map.Entry<String, Long>> items,
                              OnItemSelectedListener listener) {
        mCountry = country;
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

        final String subdivision = mItems.get(position).getKey();
        holder.setTitle(Strings.getSubdivisionName(mCountry, subdivision));
        Long count = mItems.get(position).getValue();
        // Zero or null counts leave the count text blank instead of showing "0".
        if (count != null && count > 0) {
            holder.setCount(count.toString());
        } else {
            holder.setCount("");
        }
        // The icon shows when ActivityListener reports the user playing in this country and
        // subdivision; otherwise it is hidden.
        holder.showIcon(
                ActivityListener.getInstance().playingInCountry(mCountry, subdivision));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code captured at bind time is the one reported, so a recycled view always
                // reports its current row.
                mListener.onItemSelected(subdivision);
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

        private void setCount(String count) {
            mCountView.setText(count);
        }

        private void showIcon(boolean show) {
            mPlayingIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
