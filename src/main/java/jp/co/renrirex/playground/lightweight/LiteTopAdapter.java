/*
 * Shows a list of strings as card rows and reports the clicked row's position to an optional
 * listener. The listener is handed to each holder when it is created, so it must be set before the
 * RecyclerView first builds rows.
 */
package jp.co.renrirex.playground.lightweight;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.renrirex.playground.R;

public class LiteTopAdapter extends RecyclerView.Adapter<LiteTopAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final CardView cardView;

        /**
         * The listener is captured here. Setting a new one on the adapter later doesn't reach
         * holders that already exist.
         */
        public ViewHolder(View view, final OnItemClickListener listener) {
            super(view);

            textView = view.findViewById(R.id.textView);
            cardView = view.findViewById(R.id.cardView);

            // Define click listener for the ViewHolder's View
            view.setOnClickListener(v -> {
                if (listener != null) {
                    // The position is read at click time. NO_POSITION, for a row that was removed
                    // or is awaiting layout, is ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(position);
                    }
                }
            });
        }

        public TextView getTextView() {
            return textView;
        }

        public CardView getCardView() {
            return cardView;
        }
    }

    /**
     * Kept by reference. Changes the caller makes to the list show only after the matching notify
     * call and must not break the index range used in onBindViewHolder.
     */
    private List<String> localDataSet;
    private OnItemClickListener onItemClickListener;

    public LiteTopAdapter(List<String> dataSet) {
        localDataSet = dataSet;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_lite_top, viewGroup, false);
        return new ViewHolder(view, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Only the text is bound; the card view is exposed through getCardView but not changed
        // here.
        viewHolder.getTextView().setText(localDataSet.get(position));
    }

    @Override
    public int getItemCount() {
        return localDataSet.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
