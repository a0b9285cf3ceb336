/*
 * Binds an ordered list of visits to rows showing a photo, a label and timing text, and passes a
 * tapped row's visit to the listener. Row order is significant. Each row's split time is computed
 * from the previous visit. The choice between a full date or a time only depends on the gap
 * between the first and last visits.
 */
package jp.co.renrirex.playground.lightweight;

import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.lightweight.model.LiteVisit;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.MathUtils;

public class LiteVisitListAdapter extends RecyclerView.Adapter<LiteVisitListAdapter.ViewHolder> {

    /**
     * Kept as passed in, not copied; index 0 is the start of the timing and the last element is
     * the end of the timestamp span.
     */
    private List<LiteVisit> mVisits;

    private OnItemSelectedListener mListener;

    public interface OnItemSelectedListener {
        void onItemSelected(LiteVisit liteVisit);
    }

    public LiteVisitListAdapter(List<LiteVisit> visits, OnItemSelectedListener listener) {
        mVisits = visits;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_lite_visit, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LiteVisit liteVisit = mVisits.get(position);

        // An in-memory bitmap takes priority; otherwise the image is loaded from storage by URL,
        // with a dark placeholder.
        if (liteVisit.bitmap != null) {
            holder.imageView.setImageBitmap(liteVisit.bitmap);
        } else {
            FirebaseStorageUtils.loadImageCenterCrop(holder.imageView.getContext(), liteVisit.getImageUrl(), holder.imageView, R.drawable.placeholder_dark);
        }
        // Reset on every bind because a recycled holder may still carry the gray used for an
        // unfixed score.
        holder.leftTextView.setTextColor(Color.WHITE);
        // Start and finish rows show a word in smaller text; every other type shows its score in
        // larger text.
        if (liteVisit.getType().equals("start")) {
            holder.leftTextView.setTextSize(22);
            holder.leftTextView.setText(R.string.start_button);
        } else if (liteVisit.getType().equals("finish")) {
            holder.leftTextView.setTextSize(22);
            holder.leftTextView.setText(R.string.finish_button);
        } else {
            holder.leftTextView.setTextSize(32);
            holder.leftTextView.setText(String.valueOf(liteVisit.getScore()));
            // Scores that are not yet fixed are shown in gray.
            if (liteVisit.getIsScoreFixed() == false) {
                holder.leftTextView.setTextColor(Color.GRAY);
            }
        }

        // The first row hides the elapsed line and shows the full timestamp; visibility is set in
        // both branches because holders are reused across positions.
        if (position == 0) {
            holder.rightUpperTextView.setVisibility(View.GONE);
            holder.rightLowerTextView.setText(DateFormat.format("yyyy-MM-dd HH:mm:ss", liteVisit.getTimestamp()));
        } else {
            holder.rightUpperTextView.setVisibility(View.VISIBLE);
            LiteVisit beforeLiteVisit = mVisits.get(position - 1);
            // Split since the previous visit, e.g. elapsed 600 after 450 gives 150; both values
            // are formatted by stringifySecondCount as "total (split)".
            long countSecs = liteVisit.getElapsedSecs() - beforeLiteVisit.getElapsedSecs();
            holder.rightUpperTextView.setText(String.format("%s (%s)", MathUtils.stringifySecondCount(liteVisit.getElapsedSecs()), MathUtils.stringifySecondCount(countSecs)));
            // Compares the last and first timestamps in milliseconds against 86,400,000 (one day),
            // so every row in a list uses the same format.
            if (mVisits.get(mVisits.size() - 1).getTimestamp().getTime() - mVisits.get(0).getTimestamp().getTime() > (long)(1000 * 60 * 60 * 24)) {
                // start-finish period spans more than a day
                holder.rightLowerTextView.setText(DateFormat.format("yyyy-MM-dd HH:mm:ss", liteVisit.getTimestamp()));
            } else {
                holder.rightLowerTextView.setText(DateFormat.format("HH:mm:ss", liteVisit.getTimestamp()));
            }
        }

        // The captured visit is passed to the listener, so the click reports the item bound at
        // this position.
        holder.itemView.setOnClickListener(v -> {
            mListener.onItemSelected(liteVisit);
        });
    }

    @Override
    public int getItemCount() {
        return mVisits.size();
    }

    /**
     * Caches the row's four views so that binding does not repeat the findViewById lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView leftTextView;
        TextView rightUpperTextView;
        TextView rightLowerTextView;

        ViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);
            leftTextView = itemView.findViewById(R.id.left_text);
            rightUpperTextView = itemView.findViewById(R.id.right_upper_text);
            rightLowerTextView = itemView.findViewById(R.id.right_lower_text);
        }
    }

}
