package jp.co.renrirex.playground.purchase;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Package;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.SubscriptionUtils;

/**
 * One card per package of the offering: the product title, the period and price, and the product
 * description. Tapping a card hands its package to the listener.
 */
public class PaywallAdapter extends RecyclerView.Adapter<PaywallAdapter.PackageViewHolder> {

    private Offering mOffering;
    private final Listener mListener;

    public PaywallAdapter(Offering offering, Listener listener) {
        mOffering = offering;
        mListener = listener;
    }

    /**
     * Does not notify observers; the caller refreshes the list.
     */
    public void setOffering(Offering offering) {
        mOffering = offering;
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cell_plan, parent, false);
        return new PackageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {
        final Package rcPackage = mOffering.getAvailablePackages().get(position);
        holder.bind(rcPackage);
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.didChoosePackage(rcPackage);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mOffering == null ? 0 : mOffering.getAvailablePackages().size();
    }

    static class PackageViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTitleText;
        private final TextView mPriceText;
        private final TextView mDescText;

        PackageViewHolder(View itemView) {
            super(itemView);
            mTitleText = itemView.findViewById(R.id.paywall_item_title);
            mPriceText = itemView.findViewById(R.id.paywall_item_price);
            mDescText = itemView.findViewById(R.id.paywall_item_status);
        }

        void bind(Package rcPackage) {
            mTitleText.setText(rcPackage.getProduct().getTitle());
            mPriceText.setText(SubscriptionUtils.getSubscriptionPeriodString(rcPackage.getPackageType())
                    + " " + rcPackage.getProduct().getPrice().getFormatted());
            String description = rcPackage.getProduct().getDescription();
            mDescText.setText(description);
            mDescText.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }
    }

    public interface Listener {
        void didChoosePackage(Package rcPackage);
    }
}
