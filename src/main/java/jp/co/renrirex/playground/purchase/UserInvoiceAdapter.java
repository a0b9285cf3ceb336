/*
 * Turns each document of a Firestore query into a two-line platform list row. The FirestoreAdapter
 * superclass holds the query's snapshots. onBindViewHolder takes the snapshot at a position and
 * passes it, with the listener, to ViewHolder.bind. bind converts the snapshot to an Invoice,
 * builds the title and subtitle with the space-joining append helper, colours both lines by expiry
 * and attaches the click callback.
 */
package jp.co.renrirex.playground.purchase;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.Date;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.firestore.FirestoreAdapter;

/**
 * The signed-in user's invoices, live from the query: the event (and course) bought for as the
 * title, then price and product, purchase time and expiry. Expired invoices are grey.
 */
public class UserInvoiceAdapter extends FirestoreAdapter<UserInvoiceAdapter.ViewHolder> {

    public interface OnSelectedListener {
        void onSelected(Invoice invoice);
    }

    /**
     * May be null; the row click handler checks it before calling.
     */
    private final OnSelectedListener mListener;

    public UserInvoiceAdapter(Query query, OnSelectedListener listener) {
        super(query);
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_2 provides the text1 and text2 views that ViewHolder looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The listener is handed over on each bind because the static holder class cannot reach
        // the adapter's field.
        holder.bind(getSnapshot(position), mListener);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTitleView;
        private final TextView mSubtitleView;

        ViewHolder(View itemView) {
            super(itemView);
            mTitleView = itemView.findViewById(android.R.id.text1);
            mSubtitleView = itemView.findViewById(android.R.id.text2);
        }

        void bind(DocumentSnapshot snapshot, final OnSelectedListener listener) {
            final Context context = itemView.getContext();
            final Invoice invoice = Invoice.toObject(snapshot);

            StringBuilder title = new StringBuilder();
            append(title, invoice.getEventName());
            append(title, invoice.getCategoryName());
            // The product name becomes the title only when both event and category names are null
            // or empty; for example, an event name "Walk" with no category gives the title "Walk".
            if (title.length() == 0) {
                append(title, invoice.getProductName());
            }
            mTitleView.setText(title.toString());

            StringBuilder subtitle = new StringBuilder();
            append(subtitle, invoice.getLocalizedPrice());
            append(subtitle, invoice.getProductName());
            if (invoice.getCreatedDate() != null) {
                // Dates start a new line below price and product, in yyyy/MM/dd HH:mm form with a
                // 24-hour clock.
                subtitle.append('\n').append(context.getString(R.string.purchased_at)).append(":")
                        .append(DateFormat.format("yyyy/MM/dd HH:mm", invoice.getCreatedDate()));
            }
            if (invoice.getExpirationDate() != null) {
                // Expiry follows the purchase time on the same line after two spaces; with no
                // purchase time it starts its own line, and with neither date the subtitle stays
                // one line.
                subtitle.append(invoice.getCreatedDate() != null ? "  " : "\n")
                        .append(context.getString(R.string.expiry)).append(":")
                        .append(DateFormat.format("yyyy/MM/dd HH:mm", invoice.getExpirationDate()));
            }
            mSubtitleView.setText(subtitle.toString());

            // An expiry equal to the current moment already counts as expired, since after() is
            // false for equal times; an invoice with no expiry is never grey.
            boolean expired = invoice.getExpirationDate() != null && !invoice.getExpirationDate().after(new Date());
            int color = expired ? Color.GRAY : Color.BLACK;
            mTitleView.setTextColor(color);
            mSubtitleView.setTextColor(color);

            // Each bind replaces the click listener, and the lambda captures this bind's invoice,
            // so a recycled row reports the invoice it now shows.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelected(invoice);
                }
            });
        }

        /**
         * Adds value after a space; null and empty values add nothing.
         */
        private static void append(StringBuilder builder, String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }
            // A space goes only between non-empty values: appending "500" and then "Pass" to an
            // empty builder gives "500 Pass", with no leading space.
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(value);
        }
    }
}
