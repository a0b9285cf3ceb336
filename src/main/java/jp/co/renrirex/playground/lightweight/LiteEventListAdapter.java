/*
 * Binds LiteEvent documents from a Firestore query to a list that stays live with the query. Each
 * row shows the event name on the first line, and on the second line an optional date range
 * followed by an area label. Tapping a row opens LiteResultListFragment for that event's document
 * id in the host's fragment_container and adds it to the back stack.
 */
package jp.co.renrirex.playground.lightweight;

import android.os.Bundle;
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

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.lightweight.model.LiteEvent;
import jp.co.renrirex.playground.util.Strings;

public class LiteEventListAdapter extends FirestoreRecyclerAdapter<LiteEvent, LiteEventListAdapter.ViewHolder> {

    public LiteEventListAdapter(@NonNull FirestoreRecyclerOptions<LiteEvent> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull LiteEventListAdapter.ViewHolder holder, final int position, @NonNull LiteEvent model) {
        holder.textView1.setText(model.getName());
        StringBuilder sb = new StringBuilder();
        // The date range is added only when both start and end are positive. With start 0 and end
        // 20240105, only the area text appears. Two spaces separate the date from the area.
        if (model.getYmdStart() > 0 && model.getYmdEnd() > 0) {
            sb.append(Strings.formatEventDate(model.getYmdStart(), model.getYmdEnd())).append("  ");
        }
        sb.append(Strings.getAreaDisplayText(model.getCountry(), model.getSubdivision()));
        holder.textView2.setText(sb.toString());

        holder.itemView.setOnClickListener(
                v -> {
                    // The position is read at click time rather than taken from the bound
                    // position, because the live snapshot list can shift after binding.
                    // NO_POSITION means the row was removed or is waiting for layout, so the tap
                    // is ignored.
                    int currentPosition = holder.getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    String id = getSnapshots().getSnapshot(currentPosition).getId();
                    // Assumes the row's context is an AppCompatActivity; any other context throws
                    // ClassCastException here.
                    AppCompatActivity activity = ((AppCompatActivity)holder.itemView.getContext());
                    Fragment fragment = new LiteResultListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString(LiteResultListFragment.KEY_EVENT_ID, id);
                    fragment.setArguments(bundle);
                    // Adding to the back stack lets Back return to this event list.
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment)
                            .addToBackStack(null)
                            .commit();
                }
        );
    }

    @Override
    public LiteEventListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lite_event, parent, false);
        return new LiteEventListAdapter.ViewHolder(view);
    }

    /**
     * Finds the framework ids text1 and text2, so item_lite_event must contain views with exactly
     * those ids.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView textView1;
        TextView textView2;

        ViewHolder(View itemView) {
            super(itemView);
            textView1 = itemView.findViewById(android.R.id.text1);
            textView2 = itemView.findViewById(android.R.id.text2);
        }
    }
}
