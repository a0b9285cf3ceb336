/*
 * Shows one row per country from a list of maps with the keys "name", "code" and "count". Each
 * bound row shows the name and the count when it is above zero. It also shows an icon when
 * ActivityListener reports play in that country code. A click passes the name and the count to the
 * OnItemSelectedListener.
 */
package jp.co.renrirex.playground.map.event;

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

/**
 * 国RecyclerView用Adapter.
 */
public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.ViewHolder> {

    /**
     * Each map needs a String under "name" and "code" and a Long under "count"; other types fail
     * the casts in onBindViewHolder.
     */
    private final List<Map<String, Object>> mItems;
    private final OnItemSelectedListener mListener;

    public CountryAdapter(final List<Map<String, Object>> items,
                          OnItemSelectedListener listener) {
        mItems = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.item_cell_area, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A null or missing entry leaves the recycled holder as it was, including its old click
        // listener.
        if (mItems != null && mItems.size() > position && mItems.get(position) != null) {
            final String country = (String) mItems.get(position).get("name");
            holder.setTitle(country);

            final Long count = (Long) mItems.get(position).get("count");
            // Zero, negative or absent counts show an empty label instead of a number; for
            // example, 0 shows nothing and 5 shows "5".
            if (count != null && count > 0) {
                holder.setCount(count.toString());
            } else {
                holder.setCount("");
            }

            final String countryCode = (String) mItems.get(position).get("code");
            // Checked on every bind, so notifyDataSetChanged is enough to refresh the icon after
            // the activity state changes.
            final boolean playing = ActivityListener.getInstance().playingInCountry(countryCode);
            holder.showIcon(playing);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // count is unboxed to long here, so a row whose map has no "count" throws when
                    // clicked.
                    mListener.onItemSelected(country, count);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Row count comes straight from the list.
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.title_text) TextView mTitleView;
        @BindView(R.id.playing_image_view) ImageView mPlayingIcon;
        @BindView(R.id.count_text) TextView mCountView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        /**
         * 国名を設定.
         * @param text 国名テキスト
         */
        private void setTitle(final String text) {
            mTitleView.setText(text);
        }

        /**
         * イベント数を設定.
         * @param text イベント数テキスト
         */
        private void setCount(final String text) {
            mCountView.setText(text);
        }

        /**
         * 現在参加している国アイコンを設定.
         * @param flg 現在参加している国のイベントフラグ
         */
        private void showIcon(final boolean flg) {
            // GONE rather than INVISIBLE, so a hidden icon frees its space.
            mPlayingIcon.setVisibility(flg ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 国アイテム選択時のイベントをハンドリングするためのインターフェース.
     */
    public interface OnItemSelectedListener {

        /**
         * アイテム選択時のイベントをハンドリング.
         * @param country 国名
         * @param count イベント数
         */
        void onItemSelected(String country, long count);
    }
}
