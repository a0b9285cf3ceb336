/*
 * Shows ticket usage documents from a Firestore query as two-line rows. FirestoreAdapter supplies
 * the snapshots, and each row is bound by ViewHolder.bind. The subtitle is filled at once from the
 * usage's date and code. The title is loaded asynchronously from the user's document and written
 * only if the row still shows the same usage when the load returns.
 */
package jp.co.renrirex.playground.map.editor;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import jp.co.renrirex.playground.map.firestore.FirestoreAdapter;
import jp.co.renrirex.playground.util.FirestoreUtils;

public class TicketUsageAdapter extends FirestoreAdapter<TicketUsageAdapter.ViewHolder> {
    public TicketUsageAdapter(Query query) {
        super(query);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Uses the platform simple_list_item_2 layout, whose text1/text2 ids the ViewHolder
        // bindings expect.
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(getSnapshot(position));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(android.R.id.text1)
        TextView mTitleView;
        @BindView(android.R.id.text2)
        TextView mSubtitleView;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(DocumentSnapshot snapshot) {
            String userId = snapshot.getString("user");
            String code = snapshot.getString("code");
            // Formats createdDate as year/month/day with 24-hour time, followed by the passcode in
            // brackets.
            String sub = DateFormat.format("yyyy/MM/dd HH:mm", snapshot.getDate("createdDate")).toString();
            setSubtitle(sub + "  [" + code + "]");

            // Clears the title so a recycled row does not show the previous user's name while the
            // new lookup runs.
            setTitle(null);
            final String boundId = snapshot.getId();
            // The usage id stored as the view tag marks which snapshot this row currently shows.
            mTitleView.setTag(boundId);
            // ユーザー取得
            FirestoreUtils.getRootCollection("users").document(userId).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    // If the row was rebound to another usage before this lookup finished, the tag
                    // no longer matches and the stale name is dropped.
                    if (boundId.equals(mTitleView.getTag())) {
                        setTitle(documentSnapshot.getString("displayName"));
                    }
                }
            });
        }

        private void setTitle(String text) {
            mTitleView.setText(text);
        }

        private void setSubtitle(String text) {
            mSubtitleView.setText(text);
        }
    }
}
