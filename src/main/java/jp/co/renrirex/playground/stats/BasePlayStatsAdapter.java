/*
 * Supplies a RecyclerView adapter base whose item count is the size of a list of Firestore
 * documents it shares with its owner. The owner fills that same list and then only has to notify
 * the adapter. The activity and the selection listener are kept so that subclasses can pass them
 * to each row.
 */
package jp.co.renrirex.playground.stats;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

public abstract class BasePlayStatsAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    public interface OnSelectedListener {
        void onSelected(DocumentSnapshot document);
    }

    /**
     * This is the caller's list object itself, not a copy, so items the caller adds or removes
     * show up directly in getItemCount.
     */
    protected final List<DocumentSnapshot> mStatsList;
    protected final OnSelectedListener mListener;
    protected final Activity mActivity;

    public BasePlayStatsAdapter(Activity activity, List<DocumentSnapshot> dataset, OnSelectedListener listener) {
        mStatsList = dataset;
        mListener = listener;
        mActivity = activity;
    }

    @Override
    public int getItemCount() {
        return mStatsList.size();
    }

}
