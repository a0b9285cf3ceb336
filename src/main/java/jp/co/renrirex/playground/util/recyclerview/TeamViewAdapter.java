/*
 * Backs a RecyclerView with a fixed list of text items, each shown in a scrollable TextView
 * inflated from the team item layout. The list starts with two empty entries, and setText replaces
 * one by index and refreshes only that row.
 */
package jp.co.renrirex.playground.util.recyclerview;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.renrirex.playground.R;

public class TeamViewAdapter extends RecyclerView.Adapter<TeamViewAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<CharSequence> mList;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        public ViewHolder(View view) {
            super(view);
            mTextView = (TextView) view.findViewById(R.id.text_view);
            // ScrollingMovementMethod lets the TextView scroll its text by touch.
            mTextView.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    public TeamViewAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<>();
        mList.add("");
        mList.add("");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_team_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mTextView.setText(mList.get(position));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setText(int id, CharSequence text) {
        // Indices outside 0 to size-1 are silently ignored; with the initial list, only 0 and 1
        // take effect.
        if (id >= 0 && id < mList.size()) {
            mList.set(id, text);
            notifyItemChanged(id);
        }
    }

}
