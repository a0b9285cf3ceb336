/*
 * Shows the current offering's packages in a list with a plan header and a restore footer, and
 * runs a purchase or a restore through the shared Purchases instance. The offering and customer
 * info come from the hosting SubscriptionActivity when the view is built. purchasePackage then
 * uses that customer info to decide between a new purchase and replacing the active subscription.
 * Both flows show a blocking progress HUD, hide it in their callbacks, and finish the activity
 * once any entitlement is active.
 */
package jp.co.renrirex.playground.purchase;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.models.GoogleReplacementMode;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.Set;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import jp.co.renrirex.playground.util.recyclerview.RecyclerViewUtils;

public class PaywallFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private PaywallAdapter mAdapter;
    private HeaderAndFooterRecyclerViewAdapter mHeaderAndFooterRecyclerViewAdapter;
    private KProgressHUD mHud;
    /**
     * Read once in onCreateView and not refreshed in this class, so purchasePackage decides
     * upgrade or downgrade from the state at view creation.
     */
    private CustomerInfo mCustomerInfo;

    public PaywallFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_paywall, parent, false);

        // The cast requires the host to be a SubscriptionActivity; any other host throws
        // ClassCastException here.
        Offering currentOffering = ((SubscriptionActivity)getActivity()).getCurrentOffering();
        mCustomerInfo = ((SubscriptionActivity)getActivity()).getCustomerInfo();

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.paywall_list);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter starts with no offering and gets it from setOffering below; a tapped package
        // is forwarded to purchasePackage.
        mAdapter = new PaywallAdapter(null, new PaywallAdapter.Listener() {
            @Override
            public void didChoosePackage(Package rcPackage) {
                purchasePackage(rcPackage);
            }
        });
        // The list holds the wrapping adapter rather than PaywallAdapter, which is what lets the
        // header and footer views sit around the package rows.
        mHeaderAndFooterRecyclerViewAdapter = new HeaderAndFooterRecyclerViewAdapter(mAdapter);
        mRecyclerView.setAdapter(mHeaderAndFooterRecyclerViewAdapter);
        mAdapter.setOffering(currentOffering);
        mAdapter.notifyDataSetChanged();

        PaywallHeaderView headerView = new PaywallHeaderView(getContext());
        RecyclerViewUtils.setHeaderView(mRecyclerView, headerView);
        // Only these two offering identifiers set the header text and background; any other
        // identifier leaves the header empty and the inflated background unchanged.
        if("subscription_lite".equals(currentOffering.getIdentifier())) {
            headerView.setTitle(getString(R.string.player_plan));
            headerView.setDescription(getString(R.string.player_plan_functions_note));
            rootView.setBackgroundColor(Color.rgb(33, 140, 116));
        } else if("subscription".equals(currentOffering.getIdentifier())) {
            headerView.setTitle(getString(R.string.organizer_plan));
            headerView.setDescription(getString(R.string.organizer_plan_functions_note));
            rootView.setBackgroundColor(getResources().getColor(R.color.flat_color_belize_hole));
        }

        PaywallFooterView footerView = new PaywallFooterView(getContext());
        RecyclerViewUtils.setFooterView(mRecyclerView, footerView);
        footerView.setDescription(getString(R.string.recurring_billing_note_google));
        // The footer button is the only way into restorePurchase.
        footerView.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePurchase();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter when the view goes away means the list no longer holds the
        // adapters after the view is gone.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    // region Private Methods
    private void purchasePackage(Package rcPackage) {

        // Only the first element of the active-subscription set is used; with several active
        // subscriptions, which one counts depends on the set's iteration order.
        String currentProductId = null;
        Set<String> activeSubscriptions = mCustomerInfo.getActiveSubscriptions();
        if (activeSubscriptions.size() > 0) {
            currentProductId = activeSubscriptions.iterator().next();
        }

        PurchaseParams params;
        // With no active subscription, the package is bought as a plain purchase with no replaced
        // product.
        if (currentProductId == null) {
            params = new PurchaseParams.Builder(requireActivity(), rcPackage).build();
        } else {
            String newProductId = rcPackage.getProduct().getId();

            // Choosing the product already owned shows a dialog and returns before the HUD is
            // shown, so nothing is left spinning.
            if(newProductId.equals(currentProductId)) {
                UiUtils.showInfoDialog(getContext(), "You're currently subscribed to this.");
                return;
            }
            else if(currentProductId.contains("lite") && newProductId.contains("pro")) {
                // Ids are matched by substring, e.g. current "plan_lite_monthly" and new
                // "plan_pro_monthly" land here and are charged a prorated price for the switch.
                params = new PurchaseParams.Builder(requireActivity(), rcPackage)
                        .oldProductId(currentProductId)
                        .googleReplacementMode(GoogleReplacementMode.CHARGE_PRORATED_PRICE)
                        .build();
            } else if(currentProductId.contains("pro") && newProductId.contains("lite")){
                // The reverse case, e.g. "plan_pro_monthly" to "plan_lite_monthly", replaces the
                // old product without proration.
                params = new PurchaseParams.Builder(requireActivity(), rcPackage)
                        .oldProductId(currentProductId)
                        .googleReplacementMode(GoogleReplacementMode.WITHOUT_PRORATION)
                        .build();
            } else {
                // Every other change, such as between two lite ids or ids containing neither word,
                // replaces the old product and charges full price.
                params = new PurchaseParams.Builder(requireActivity(), rcPackage)
                        .oldProductId(currentProductId)
                        .googleReplacementMode(GoogleReplacementMode.CHARGE_FULL_PRICE)
                        .build();
            }

        }

        // The HUD appears only after params are built, so the early return above never leaves one
        // showing.
        showProgressHud();

        Purchases.getSharedInstance().purchase(params, new PurchaseCallback() {
            @Override
            public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                hideProgressHud();
                // The activity finishes only if at least one entitlement is active; otherwise the
                // paywall stays open with the HUD hidden. getActivity is checked because the
                // callback can arrive after the fragment is detached.
                if (customerInfo.getEntitlements().getActive().size() > 0) {
                    if (getActivity() != null) getActivity().finish();
                }
            }

            @Override
            public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                hideProgressHud();

                // A user cancel gets a fixed message; any other error shows the library's message
                // text.
                if(userCancelled) {
                    UiUtils.showToast(getContext(), getString(R.string.cancelled_sentence));
                } else {
                    UiUtils.showToast(getContext(), error.getMessage());
                }
            }
        });
    }

    private void restorePurchase() {
        showProgressHud();

        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                hideProgressHud();

                // A restore that finds no active entitlement keeps the paywall open and tells the
                // user with a dialog instead of a toast.
                if (customerInfo.getEntitlements().getActive().size() > 0) {
                    if (getActivity() != null) getActivity().finish();
                } else {
                    UiUtils.showInfoDialog(getContext(), R.string.valid_subscription_not_found_google);
                }
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                hideProgressHud();
                UiUtils.showToast(getContext(), error.getMessage());
            }
        });
    }

    private void showProgressHud() {
        // Without a live, non-finishing activity there is no valid context for a HUD, so nothing
        // is created.
        if (getActivity() == null || getActivity().isFinishing()) return;

        // Any HUD still showing is dismissed first, so mHud only ever refers to the one on screen.
        if (mHud != null && mHud.isShowing()) {
            mHud.dismiss();
        }
        mHud = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();
    }

    private void hideProgressHud() {
        // The same guard as showProgressHud means a finishing activity's HUD is not dismissed
        // through this method.
        if (getActivity() == null || getActivity().isFinishing()) return;
        if (mHud != null && mHud.isShowing()) {
            mHud.dismiss();
        }
    }
    // endregion
}
