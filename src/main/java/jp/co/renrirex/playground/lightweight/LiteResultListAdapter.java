/*
 * Binds LiteActivity documents from a Firestore query to rows showing start time, a label,
 * duration, control spot count and score. mShowUser chooses the label. When true, UiUtils fills it
 * with user information. When false, the event name and title are joined by a bullet, or a grey
 * "untitled" text is shown. A grey score means it isn't fixed yet. Tapping a row opens
 * LiteResultFragment for that document id and adds it to the back stack.
 */
package jp.co.renrirex.playground.lightweight;

import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;

import java.util.Locale;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.lightweight.model.LiteActivity;
import jp.co.renrirex.playground.util.MathUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class LiteResultListAdapter extends FirestoreRecyclerAdapter<LiteActivity, LiteResultListAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView dateLabel, eventLabel, timeLabel, spotsLabel, scoreLabel;

        ViewHolder(View itemView) {
            super(itemView);
            dateLabel = itemView.findViewById(R.id.dateLabel);
            eventLabel = itemView.findViewById(R.id.eventLabel);
            timeLabel = itemView.findViewById(R.id.timeLabel);
            spotsLabel = itemView.findViewById(R.id.spotsLabel);
            scoreLabel = itemView.findViewById(R.id.scoreLabel);
        }
    }

    /**
     * Fixed at construction. The list fragment passes true only when it has no user filter, so
     * rows from many users can be told apart.
     */
    private boolean mShowUser;

    public LiteResultListAdapter(@NonNull FirestoreRecyclerOptions<LiteActivity> options, boolean showUser) {
        super(options);
        mShowUser = showUser;
    }

    @Override
    protected void onBindViewHolder(@NonNull LiteResultListAdapter.ViewHolder holder, final int position, @NonNull LiteActivity model) {
        // HH gives a 24-hour clock, so 2:05 pm shows as 14:05:00.
        holder.dateLabel.setText(DateFormat.format("yyyy-MM-dd HH:mm:ss", model.getStartDate()));
        if (mShowUser) {
            String userId = model.getUserId();
            String eventId = model.getEventId();
            UiUtils.setUserInfo(holder.itemView.getContext(), userId, holder.eventLabel, null,null, eventId);
        } else {
            // Example: event "Spring Cup" with an empty title gives "Spring Cup". Adding title
            // "Leg 1" gives "Spring Cup • Leg 1". With neither set, the untitled text appears in
            // grey.
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(model.getEventName())) {
                sb.append(model.getEventName());
            }
            if (!TextUtils.isEmpty(model.getTitle())) {
                if (sb.length() > 0) { sb.append(" \u2022 "); }
                sb.append(model.getTitle());
            }
            if (sb.length() > 0) {
                holder.eventLabel.setText(sb.toString());
                // The colour is set in both branches because recycled holders keep the colour from
                // their previous row.
                holder.eventLabel.setTextColor(Color.WHITE);
            } else {
                holder.eventLabel.setText(R.string.untitled);
                holder.eventLabel.setTextColor(Color.GRAY);
            }
        }
        holder.timeLabel.setText(String.format(Locale.US, MathUtils.stringifySecondCount(model.getDuration())));
        // Locale.US keeps the digits ASCII whatever the device locale.
        holder.spotsLabel.setText(String.format(Locale.US, "%d cp", model.getNumControlSpots()));
        holder.scoreLabel.setText(String.format(Locale.US, "%d pt", model.getScore()));
        // Set on every bind, for the same recycling reason as the label colour.
        holder.scoreLabel.setTextColor(model.getIsScoreFixed() ? Color.WHITE : Color.GRAY);

        holder.itemView.setOnClickListener(
                v -> {
                    AppCompatActivity activity = ((AppCompatActivity)holder.itemView.getContext());
                    // The position is rechecked at click time because the live list can shift
                    // after binding. A removed row reports NO_POSITION and the tap is ignored.
                    int currentPosition = holder.getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) { return; }
                    Fragment fragment = LiteResultFragment.newInstance(getSnapshots().getSnapshot(currentPosition).getId());
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment)
                            .addToBackStack(null)
                            .commit();
                }
        );
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lite_result, parent, false);
        return new ViewHolder(view);
    }
}
