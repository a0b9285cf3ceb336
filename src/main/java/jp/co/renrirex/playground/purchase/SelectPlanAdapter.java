/*
 * Shows two subscription plans from RevenueCat Offerings as selectable cards: the lite offering in
 * row 0 and the full subscription in row 1. onBindViewHolder maps each position to an offering
 * identifier, fills the card through PlanViewHolder.setItem and highlights the selected row. A tap
 * records the position, redraws every row and reports the offering to the listener. setItem builds
 * the card text from the offering's packages and uses the customer info from setOfferings to mark
 * the active plan.
 */
package jp.co.renrirex.playground.purchase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.SubscriptionUtils;

public class SelectPlanAdapter extends RecyclerView.Adapter<SelectPlanAdapter.PlanViewHolder> {

    /**
     * While this is null the adapter shows no rows.
     */
    private Offerings mOfferings;
    /**
     * Stays null until setOfferings is called, so plan status is checked against null before that.
     */
    private CustomerInfo mCustomerInfo;
    /**
     * -1 means no plan has been chosen yet, so no row is highlighted.
     */
    private int mSelectedPosition = -1;
    private final Listener mListener;

    public SelectPlanAdapter(Offerings offerings, Listener listener) {
        mOfferings = offerings;
        mListener = listener;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cell_plan, parent, false);
        return new PlanViewHolder(view);
    }

    /**
     * Does not notify the adapter, so the caller must refresh the list to show the new data.
     */
    public void setOfferings(Offerings offerings, CustomerInfo customerInfo) {
        mOfferings = offerings;
        mCustomerInfo = customerInfo;
    }

    @Override
    public void onBindViewHolder(final PlanViewHolder viewHolder, final int position) {

        Context context = viewHolder.itemView.getContext();
        final int CAT_LITE = 0;
        final int CAT_PRO = 1;
        String str = null;

        switch (position) {
            case CAT_LITE: {
                str = context.getString(R.string.organizer_plan);
                str = context.getString(R.string.organizer_plan_functions_note);
                str = "subscription_lite";
                break;
            }
            case CAT_PRO: {
                str = context.getString(R.string.organizer_plan);
                str = context.getString(R.string.organizer_plan_functions_note);
                str = "subscription";
                break;
            }
            // Any position other than 0 or 1 leaves the row unbound.
            default:
                return;
        }

        // By this point str holds the offering identifier for the row: "subscription_lite" for 0
        // and "subscription" for 1.
        Offering offering = mOfferings.getOffering(str);

        // If the offering is missing, the row keeps whatever content it had before and gets no
        // click handler.
        if (offering != null) {

            viewHolder.setItem(offering);

            if (mSelectedPosition == position) {
                viewHolder.setBackgroundColor(context.getResources().getColor(R.color.blue_50));
            } else {
                viewHolder.setBackgroundColor(context.getResources().getColor(android.R.color.white));
            }
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calling notifyDataSetChanged rebinds every row, which clears the old
                    // highlight and moves it to the tapped row.
                    mSelectedPosition = position;
                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.didChoosePlan(viewHolder.getItem());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The row count is fixed at two whenever offerings are present, whether or not both
        // offerings exist.
        return mOfferings != null ? 2 : 0;
    }

    /**
     * Uses the same position-to-identifier mapping as onBindViewHolder.
     */
    public Offering getItem(int index) {
        if (mOfferings == null) {
            return null;
        }

        switch (index) {
            case 0:
                return mOfferings.getOffering("subscription_lite");
            case 1:
                return mOfferings.getOffering("subscription");
            default:
                return null;
        }
    }

    class PlanViewHolder extends RecyclerView.ViewHolder {

        private final View mView;
        private Offering mOffering;

        public PlanViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        public void setBackgroundColor(int color) {
            mView.findViewById(R.id.card_view).setBackgroundColor(color);
        }

        public final Offering getItem() {
            return mOffering;
        }

        /**
         * Identifiers other than the two known ones return early, leaving the card's text views
         * unchanged.
         */
        public final void setItem(Offering item) {
            mOffering = item;

            String title;
            String desc;
            boolean isActive;
            if ("subscription_lite".equals(item.getIdentifier())) {
                isActive = SubscriptionUtils.isLitePlanActive(mCustomerInfo);
                title = mView.getContext().getString(R.string.player_plan);
                desc = mView.getContext().getString(R.string.player_plan_functions_note);
            } else if ("subscription".equals(mOffering.getIdentifier())) {
                isActive = SubscriptionUtils.isProPlanActive(mCustomerInfo);
                title = mView.getContext().getString(R.string.organizer_plan);
                desc = mView.getContext().getString(R.string.organizer_plan_functions_note);
            } else {
                return;
            }

            List<com.revenuecat.purchases.Package> availablePackages = mOffering.getAvailablePackages();

            // Each package adds a line after the plan title. For example, two packages produce
            // three lines: the title, then one " period price" line for each package.
            StringBuilder sb = new StringBuilder(title);
            for (com.revenuecat.purchases.Package aPackage : availablePackages) {
                sb.append("\n ");
                sb.append(SubscriptionUtils.getSubscriptionPeriodString(aPackage.getPackageType()));
                sb.append(" ");
                sb.append(aPackage.getProduct().getPrice().getFormatted());
            }
            title = sb.toString();

            TextView titleText = mView.findViewById(R.id.paywall_item_title);
            TextView descText = mView.findViewById(R.id.paywall_item_price);
            TextView statusText = mView.findViewById(R.id.paywall_item_status);

            titleText.setText(title);
            descText.setText(desc);

            // The "current plan" label is shown only when the customer's plan of this type is
            // active.
            statusText.setText(mView.getContext().getString(R.string.current_plan));
            if (isActive) {
                statusText.setVisibility(View.VISIBLE);
            } else {
                statusText.setVisibility(View.GONE);
            }
        }
    }

    interface Listener {
        void didChoosePlan(Offering aPackage);
    }
}
