/*
 * Feeds a list of News into a RecyclerView using the platform two-line row, with the title on top
 * and the release time below. onCreateViewHolder inflates a row and wraps it in a ViewHolder.
 * onBindViewHolder passes each item and the shared listener to ViewHolder.bind, which fills the
 * texts and sets the click handler. The list is held by reference, so the owner changes it in
 * place and then calls a notify method itself.
 */
package jp.co.renrirex.playground.news;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

/**
 * Adapter クラス.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    /** ニュースリスト. */
    private final List<News> mNewsList;

    /**
     * May be null; in that case row clicks do nothing.
     */
    private final OnSelectedListener mListener;

    /**
     * コンストラクタ.
     *
     * @param dataSet データセット
     * @param listener Selected Listener
     */
    public NewsAdapter(List<News> dataSet, OnSelectedListener listener) {
        // The list is not copied: getItemCount always reads the caller's list, and edits to it
        // appear after a notify call.
        mNewsList = dataSet;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(android.R.layout.simple_list_item_2, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.bind(mNewsList.get(position), mListener);
    }

    @Override
    public int getItemCount() {
        return mNewsList.size();
    }

    /**
     * ViewHolder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(android.R.id.text1)
        TextView mTitleTextView;

        @BindView(android.R.id.text2)
        TextView mSubtitleTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            // Fills the two annotated TextViews from itemView; they stay null until this call.
            ButterKnife.bind(this, itemView);
        }

        /**
         * ViewHolder 内の View にデータをバインドする.
         *
         * @param news News オブジェクト
         * @param listener OnSelectedListener
         */
        public void bind(final News news, final OnSelectedListener listener) {
            // Each row keeps one line per text, so a long title is cut off instead of making the
            // row taller.
            mTitleTextView.setSingleLine(true);
            mTitleTextView.setText(news.getLocalizedTitle());
            mSubtitleTextView.setSingleLine(true);
            // The pattern gives a year-month-day date and a 24-hour time, because "HH" means hours
            // 0-23.
            mSubtitleTextView.setText(DateFormat.format("yyyy-MM-dd HH:mm", news.getReleaseDate()));
            // The click listener is set again on every bind because rows are reused. Each new
            // listener captures the current news, so a recycled row never reports the item it
            // showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSelected(news);
                    }
                }
            });
        }
    }

    /**
     * Item Selected Listener.
     */
    public interface OnSelectedListener {

        /**
         * Receives the News of the row that was tapped.
         */
        void onSelected(News news);

    }

}
