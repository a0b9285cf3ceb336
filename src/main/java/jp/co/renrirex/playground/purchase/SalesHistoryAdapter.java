/*
 * Shows invoice documents from a Firestore query as two-line list rows. FirestoreAdapter supplies
 * a snapshot for each position, and onBindViewHolder passes it with the listener to
 * ViewHolder.bind. bind converts the snapshot to an Invoice and sets price plus category as the
 * title and the creation time as the subtitle. It then fetches the invoice's user document and, if
 * the row still shows the same invoice, appends that user's display name to the subtitle. Tapping
 * a row reports the invoice it currently shows to the optional listener.
 */
package jp.co.renrirex.playground.purchase;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.Map;

import jp.co.renrirex.playground.map.firestore.FirestoreAdapter;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UserUtils;

/**
 * RecyclerView Adapter for rendering a list of Invoice payments.
 */
public class SalesHistoryAdapter extends FirestoreAdapter<SalesHistoryAdapter.ViewHolder> {

    /**
     * Can be null; the click handler checks for this before calling it.
     */
    private final OnSelectedListener mListener;

    public interface OnSelectedListener {
        void onSelected(Invoice invoice);
    }

    public SalesHistoryAdapter(Query query, OnSelectedListener listener) {
        super(query);
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_2,
                parent,
                false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(getSnapshot(position), mListener);
    }

    /**
     * Rows are recycled, so one holder can be bound to many invoices, and mInvoice always holds
     * the latest one.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(android.R.id.text1)
        TextView mTitleView;
        @BindView(android.R.id.text2)
        TextView mSubtitleView;

        private Invoice mInvoice;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(final DocumentSnapshot snapshot, final OnSelectedListener listener) {
            mInvoice = Invoice.toObject(snapshot);

            StringBuilder builder = new StringBuilder();
            // The separating space is added even when a part is empty. For example, a price with
            // an empty category gives the price followed by a trailing space.
            appendString(builder, mInvoice.getLocalizedPrice());
            builder.append(" ");
            appendString(builder, mInvoice.getCategoryName());

            setTitle(builder.toString());

            // Formats the creation time as a 24-hour date and time to the minute. This string is
            // also the prefix once the user name arrives.
            final String dateStr = DateFormat.format("yyyy-MM-dd HH:mm", mInvoice.getCreatedDate()).toString();

            setSubtitle(dateStr);

            {
                // The invoice is captured here so that the asynchronous callback can later tell
                // whether this holder has been rebound in the meantime.
                final Invoice invoice = mInvoice;
                final String userId = mInvoice.getUser();
                // An invoice with no user keeps the subtitle showing only the date.
                if (userId != null) {
                    FirestoreUtils.getRootCollection("users").document(userId)
                            .get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            // The fetch can finish after the holder has been recycled for another
                            // invoice. Comparing invoice identity, and checking the returned
                            // document id, drops stale results so a row never shows another
                            // invoice's user.
                            if (mInvoice != invoice || !documentSnapshot.getId().equals(userId)) {
                                return;
                            }
                            Map<String, Object> data = documentSnapshot.getData();
                            String userDisplayName = UserUtils.getDisplayName(data, mInvoice.getEvent());
                            setSubtitle(dateStr + " " + userDisplayName);
                        }
                    });
                }
            }

            // Click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mInvoice is read when the tap happens, not when the listener was set, so the
                    // tap reports the invoice the row shows at that moment.
                    if (listener != null) {
                        listener.onSelected(mInvoice);
                    }
                }
            });
        }

        private void setTitle(String itemTitle) {
            mTitleView.setText(itemTitle);
        }

        private void setSubtitle(String itemSubtitle) {
            mSubtitleView.setText(itemSubtitle);
        }

        /**
         * Skips null or empty values instead of appending them.
         */
        private void appendString(StringBuilder builder, String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }
            builder.append(value);
        }
    }

}
