/*
 * Lists invoice documents as two-line rows: the first line combines price, purchase kind and
 * product name, and the second shows the purchase and expiry times. Rows whose expiry has passed
 * are drawn gray. Each row's ViewHolder keeps the snapshot it was last bound to and reports it to
 * the OnInvoiceSelectedListener on tap. setInvoiceSnaps can swap the list, and a null list counts
 * as empty.
 */
package jp.co.renrirex.playground.purchase;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;
import java.util.List;

import jp.co.renrirex.playground.R;

public class EventPurchaseAdapter extends RecyclerView.Adapter<EventPurchaseAdapter.ViewHolder> {

    private List<DocumentSnapshot> mInvoiceSnaps;
    private OnInvoiceSelectedListener mListener;

    public EventPurchaseAdapter(final List<DocumentSnapshot> invoiceSnaps, final OnInvoiceSelectedListener listener) {
        mInvoiceSnaps = invoiceSnaps;
        mListener = listener;
    }

    /**
     * Only replaces the list reference; this method sends no change notification of its own.
     */
    public void setInvoiceSnaps(final List<DocumentSnapshot> invoiceSnaps) {
        mInvoiceSnaps = invoiceSnaps;
    }

    @Override
    public EventPurchaseAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
        // Uses the platform's two-line item layout, whose text views are android.R.id.text1 and
        // text2.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new EventPurchaseAdapter.ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(final EventPurchaseAdapter.ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        final DocumentSnapshot invoiceSnap = mInvoiceSnaps.get(position);
        // Holders are reused across positions, so the snapshot is reset on every bind to make
        // clicks report the invoice now shown.
        holder.setItem(invoiceSnap);
        TextView textView1 = holder.mView.findViewById(android.R.id.text1);
        TextView textView2 = holder.mView.findViewById(android.R.id.text2);
        Invoice invoice = Invoice.toObject(invoiceSnap);

        // For example, price 500, type event and product name P give 500, a space, the
        // expand_play_limit text, a space and P; a missing price or name only drops that part,
        // keeping the space after the kind.
        StringBuilder type = new StringBuilder();
        String price = invoice.getLocalizedPrice();
        if (price != null) {
            type.append(price).append(" ");
        }
        if ("event".equals(invoice.getType())) {
            type.append(context.getString(R.string.expand_play_limit));
        } else if ("event_ext".equals(invoice.getType())) {
            type.append(context.getString(R.string.add_limit));
        } else {
            type.append(context.getString(R.string.unknown));
        }
        type.append(" ");
        if (invoice.getProductName() != null) {
            type.append(invoice.getProductName());
        }
        textView1.setText(type.toString());

        // Both times use a year/month/day hour:minute pattern and are separated by two spaces.
        textView2.setText(
                context.getString(R.string.purchased_at)
                        + ":"
                        + DateFormat.format("yyyy/MM/dd HH:mm", invoice.getCreatedDate())
                        + "  "
                        + context.getString(R.string.expiry)
                        + ":"
                        + DateFormat.format("yyyy/MM/dd HH:mm", invoice.getExpirationDate())
        );

        // An expiry exactly at the current instant is not after now, so that row is already gray;
        // the expiration date must be non-null here.
        if (invoice.getExpirationDate().after(new Date())) {
            textView1.setTextColor(Color.BLACK);
            textView2.setTextColor(Color.BLACK);
            if ("event".equals(invoice.getType())) {
            }
        } else {
            textView1.setTextColor(Color.GRAY);
            textView2.setTextColor(Color.GRAY);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so the adapter can be created before any data arrives.
        return mInvoiceSnaps == null ? 0 : mInvoiceSnaps.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View mView;
        private DocumentSnapshot mSnapshot;

        private final OnInvoiceSelectedListener mListener;

        public ViewHolder(View view, OnInvoiceSelectedListener listener) {
            super(view);
            mView = view;
            mListener = listener;
            mView.setOnClickListener(this);
        }

        public final DocumentSnapshot getItem() {
            return mSnapshot;
        }

        public final void setItem(DocumentSnapshot snapshot) {
            mSnapshot = snapshot;
        }

        @Override
        public void onClick(View v) {
            if (null != mListener) {
                // When no listener was given, the tap is ignored.
                mListener.onInvoiceSelected(mSnapshot);
            }
        }
    }

    public interface OnInvoiceSelectedListener {

        void onInvoiceSelected(DocumentSnapshot snapshot);

    }

}
