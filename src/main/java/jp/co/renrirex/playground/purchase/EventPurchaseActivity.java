/*
 * Lets a signed-in user buy, extend or enlarge a paid play-limit term for one event, whose id
 * arrives as an intent extra. On every resume, reloadData runs one promise chain: it loads the
 * event document, checks the "pro" subscription, fetches the matching package offering, then
 * queries the event's valid invoices. The chain fills shared fields that refreshView, the dialogs
 * and the three purchase methods read, so purchases assume a finished load. Each purchase runs in
 * a fixed order: create a pending invoice, run the store purchase, mark the invoice valid, write
 * the term into the event document, then reload and broadcast.
 */
package jp.co.renrirex.playground.purchase;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.StoreTransaction;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.PurchaseUtils;
import jp.co.renrirex.playground.util.SubscriptionUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * The fields below are filled asynchronously by reloadData. Button handlers and purchase callbacks
 * read them later, so they can still be null before the first load succeeds.
 */
public class EventPurchaseActivity extends AppCompatActivity {
    private static final String TAG = "EventPurchaseActivity";

    /**
     * onCreate reads this extra without a guard, so every caller must put the event document id
     * under this key.
     */
    public static final String KEY_EVENT_ID = "key_event_id";

    /**
     * ButterKnife assigns these views inside ButterKnife.bind in onCreate, so any use before that
     * call sees null.
     */
    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.subscription_button)
    Button mSubscriptionButton;
    @BindView(R.id.purchase_button)
    Button mPurchaseButton;

    /**
     * Used three ways: as the document id under the root "events" collection, as the invoice query
     * filter, and as the event value of every new invoice.
     */
    private String mEventId;
    /**
     * Holds the snapshot from the most recent load. The purchase methods read its "name" field and
     * its reference, so a purchase can only succeed after reloadData has resolved the first step.
     */
    private DocumentSnapshot mEventSnap;
    /**
     * Created with a null list; refreshView replaces its data after every reload.
     */
    private EventPurchaseAdapter mAdapter;

    /**
     * Set to true only when checkActivePromise("pro") resolves to a non-null true. It is reset at
     * the start of each reload, so a failed check leaves the undiscounted state.
     */
    private boolean mHasSubscription;
    /**
     * Keeps the offering's order. createAction maps dialog positions straight onto this list, and
     * getPackage looks up invoice package ids in it.
     */
    private List<com.revenuecat.purchases.Package> mBasePackages;
    /**
     * The zero-limit package whose id equals getAdditionalPlayerPurchasePackageId for the current
     * subscription state. extendAction refuses to open its dialog while this is null.
     */
    private com.revenuecat.purchases.Package mAdditionalPackage;
    /**
     * Holds the valid invoices of type event and event_ext, sorted newest expiration first.
     * Element 0 alone drives getLastExpirationDate and hasExpired.
     */
    private List<DocumentSnapshot> mInvoiceSnaps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_purchase);
        ButterKnife.bind(this);

        // The id is read once here. onResume runs after onCreate, so it is set before the first
        // reloadData.
        mEventId = getIntent().getExtras().getString(KEY_EVENT_ID);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Stays disabled until refreshView knows the subscription state, so the paywall cannot be
        // opened before the check finishes.
        mSubscriptionButton.setEnabled(false);
        mSubscriptionButton.setOnClickListener(v -> {
            Intent intent = new Intent(EventPurchaseActivity.this, PaywallActivity.class);
            startActivity(intent);
        });

        // refreshView shows this button only when no term is active. createAction checks that
        // condition again when the button is tapped.
        mPurchaseButton.setOnClickListener(v -> {
            createAction();
        });

        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(decoration);

        // Row tap handler. An invoice with no expiration date, or one not strictly after now, gets
        // the expired alert; an expiration exactly equal to now counts as expired. Only "event"
        // rows open the extend dialog, so tapping an "event_ext" row does nothing after the expiry
        // check.
        mAdapter = new EventPurchaseAdapter(null, invoiceSnap -> {
            Invoice invoice = Invoice.toObject(invoiceSnap);
            if (invoice.getExpirationDate() == null || !invoice.getExpirationDate().after(new Date())) {
                UiUtils.showAlertDialog(EventPurchaseActivity.this, R.string.term_in_effect_expired);
                return;
            }

            String type = invoice.getType();
            if ("event".equals(type)) {
                extendAction(invoice);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Reloading on every resume lets a subscription bought in PaywallActivity switch this screen
     * to the discount offering when the user comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reloadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes this screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each step pipes its result into the next, so a rejection at any step skips the later steps
     * and goes to always and fail. The HUD cannot be cancelled, which blocks taps while shared
     * fields are half updated.
     */
    private void reloadData() {
        final KProgressHUD hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false).setDimAmount(0.5f).show();

        // Reset first so a stale true cannot survive a reload whose subscription check fails.
        mHasSubscription = false;

        DocumentReference eventRef = FirestoreUtils.getRootCollection("events").document(mEventId);
        FirestoreUtils.getDocumentPromise(eventRef)
                .then(new DonePipe<DocumentSnapshot, Boolean, Exception, Void>() {
                    @Override
                    public Promise<Boolean, Exception, Void> pipeDone(DocumentSnapshot result) {
                        mEventSnap = result;
                        // The "pro" check runs only after the event snapshot is stored, so the
                        // purchase methods can rely on mEventSnap once packages exist.
                        return SubscriptionUtils.checkActivePromise("pro");
                    }
                })
                .then(new DonePipe<Boolean, List<com.revenuecat.purchases.Package>, Exception, Void>() {
                    @Override
                    public Promise<List<com.revenuecat.purchases.Package>, Exception, Void> pipeDone(Boolean result) {
                        // A null result is treated the same as false, which selects the normal
                        // offering.
                        if (result != null && result) {
                            mHasSubscription = true;
                        }

                        // Offering: 通常=normal_event, 割引=discount_event
                        String offeringKey = mHasSubscription ? "discount_event" : "normal_event";
                        return PurchaseUtils.getPackagesPromise(offeringKey);
                    }
                })
                .then(new DonePipe<List<com.revenuecat.purchases.Package>, QuerySnapshot, Exception, Void>() {
                    @Override
                    public Promise<QuerySnapshot, Exception, Void> pipeDone(List<com.revenuecat.purchases.Package> result) {
                        // Packages are sorted by player limit. A package with a positive limit is
                        // a base choice. A zero or lower limit qualifies only if its id equals the
                        // add-player id; for example, a zero-limit package with any other id is
                        // dropped.
                        List<com.revenuecat.purchases.Package> basePackages = new ArrayList<>();
                        for (com.revenuecat.purchases.Package p : result) {
                            int limit = PurchaseUtils.getPlayerLimitForPackageId(p.getIdentifier());
                            if (limit > 0) {
                                basePackages.add(p);
                            } else {
                                // The add-player package id depends on the subscription state, so
                                // subscribers are offered the discounted variant of that package
                                // too.
                                String additionalPackageId = PurchaseUtils.getAdditionalPlayerPurchasePackageId(mHasSubscription);
                                if (p.getIdentifier().equals(additionalPackageId)) {
                                    mAdditionalPackage = p;
                                }
                            }
                        }
                        mBasePackages = basePackages;

                        // Only invoices marked valid true are listed, and the purchase callbacks
                        // set that flag after a completed store purchase. Both term invoices and
                        // add-player invoices of this event are included.
                        Query baseQuery = FirestoreUtils.getRootCollection("invoices")
                                .whereIn("type", Arrays.asList("event", "event_ext"))
                                .whereEqualTo("event", mEventId)
                                .whereEqualTo("valid", true);
                        return FirestoreUtils.getDocumentsPromise(baseQuery);
                    }
                }).then(new DoneCallback<QuerySnapshot>() {
            @Override
            public void onDone(QuerySnapshot querySnapshot) {
                // The documents are copied into a new list so that it can be sorted in place.
                List<DocumentSnapshot> invoiceSnaps = new ArrayList<>(querySnapshot.getDocuments());
                // Sorts by expirationDate descending, then by createdDate descending on ties. For
                // example, expirations on the 10th and 12th give the 12th first. Two invoices
                // expiring at the same moment put the later-created one first.
                Collections.sort(invoiceSnaps, new Comparator<DocumentSnapshot>() {
                    @Override
                    public int compare(DocumentSnapshot o1, DocumentSnapshot o2) {
                        Date expirationDate1 = o1.getDate("expirationDate");
                        Date expirationDate2 = o2.getDate("expirationDate");
                        int result = expirationDate2.compareTo(expirationDate1);
                        if (result == 0) {
                            Date createdDate1 = o1.getDate("createdDate");
                            Date createdDate2 = o2.getDate("createdDate");
                            return createdDate2.compareTo(createdDate1);
                        }
                        return result;
                    }
                });
                mInvoiceSnaps = invoiceSnaps;
            }
        }).always(new AlwaysCallback<QuerySnapshot, Exception>() {
            @Override
            public void onAlways(Promise.State state, QuerySnapshot resolved, Exception rejected) {
                hud.dismiss();
                refreshView();
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception error) {
                // The error from whichever step rejected is shown as its localized message.
                UiUtils.showAlertDialog(EventPurchaseActivity.this, error.getLocalizedMessage());
            }
        });
    }

    /**
     * Shows the discount-applied label, disabled, for subscribers. Other users get an enabled
     * button that opens the paywall.
     */
    private void refreshView() {
        if (mHasSubscription) {
            mSubscriptionButton.setText(R.string.discounted_prices_for_organizer_plan_applicable);
            mSubscriptionButton.setEnabled(false);
        } else {
            mSubscriptionButton.setText(R.string.discount_by_registering_organizer_plan);
            mSubscriptionButton.setEnabled(true);
        }

        // hasExpired is also true when there are no invoices, so a first purchase is offered
        // through the same button.
        if (hasExpired()) {
            mPurchaseButton.setVisibility(View.VISIBLE);
        } else {
            mPurchaseButton.setVisibility(View.GONE);
        }

        // The list may still be null if no load has succeeded yet.
        mAdapter.setInvoiceSnaps(mInvoiceSnaps);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one choice per base package and adds a trailing cancel item. It returns silently when
     * a term is still active or no packages are loaded.
     */
    private void createAction() {
        if (!hasExpired()) {
            return;
        }

        if (mBasePackages == null || mBasePackages.isEmpty()) {
            return;
        }

        List<String> items = new ArrayList<>();
        for (com.revenuecat.purchases.Package p : mBasePackages) {
            // Each item reads as title, seven-days label, original price, in the order of
            // mBasePackages.
            items.add(String.format("%s, %s, %s", p.getProduct().getTitle(), getString(R.string.seven_days), p.getProduct().getOriginalPrice()));
        }
        // The cancel item sits at index mBasePackages.size(), so the position check below ignores
        // it.
        items.add(getString(R.string.cancel));

        LovelyChoiceDialog dialog = new LovelyChoiceDialog(this)
                .setTopColorRes(R.color.flat_color_peter_river)
                .setTitle(R.string.expand_play_limit_paid_functions)
                .setMessage(R.string.expand_play_limit_paid_functions_message)
                .setItems(items.toArray(new String[]{}), new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int position, String item) {
                        // For example, with two base packages, positions 0 and 1 select a package
                        // and position 2 is cancel.
                        if (position < mBasePackages.size()) {
                            com.revenuecat.purchases.Package pkg = mBasePackages.get(position);
                            new AlertDialog.Builder(EventPurchaseActivity.this)
                                    .setTitle(R.string.confirmation)
                                    .setPositiveButton(R.string.proceed_to_purchase, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A package purchase starts only after this second
                                            // confirmation.
                                            purchaseNew(pkg);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Offers a seven-day extension at the price of the invoice's own package, or ten more players
     * through mAdditionalPackage; the neutral button cancels.
     */
    private void extendAction(Invoice invoice) {
        // A date exactly equal to now passes this guard, although the row handler already filters
        // such invoices.
        if (invoice.getExpirationDate() == null || invoice.getExpirationDate().before(new Date())) {
            return;
        }

        // If the invoice's package id is not among the packages of the currently loaded offering,
        // the user is told to buy a new term after this one ends.
        com.revenuecat.purchases.Package pkg = getPackage(invoice.getPackageId());
        if (pkg == null) {
            UiUtils.showAlertDialog(this, R.string.purchase_new_limit_after_current_term);
            return;
        }
        // Both dialog buttons are built right away with their prices, so both packages must exist
        // before the dialog is created.
        if (mAdditionalPackage == null) {
            UiUtils.showAlertDialog(this, "package not found");
            return;
        }

        // Captured because inside the listener classes below, "this" refers to the listener rather
        // than the activity.
        EventPurchaseActivity ctx = this;
        new AlertDialog.Builder(this)
                .setTitle(R.string.expand_play_limit_paid_functions)
                .setMessage(R.string.expand_play_limit_paid_functions_alert)
                .setPositiveButton(String.format("%s %s", getString(R.string.extend_7_days), pkg.getProduct().getOriginalPrice()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmation spans from the latest expiration among all listed
                        // invoices to seven days later, which is 604,800,000 ms. For example, 6/1
                        // 10:00 becomes 6/8 10:00. The dates come from the latest invoice, not
                        // necessarily the one tapped.
                        String message = String.format("%s\n%s\n\n%s\n%s - %s\n\n%s",
                                pkg.getProduct().getOriginalPrice(),
                                pkg.getProduct().getTitle(),
                                getString(R.string.extend_7_days),
                                DateFormat.format("M/d H:mm", getLastExpirationDate()),
                                DateFormat.format("M/d H:mm", new Date(getLastExpirationDate().getTime() + 604_800_000L)),
                                getString(R.string.expand_play_limit_paid_functions_alert));
                        new AlertDialog.Builder(ctx)
                                .setTitle(R.string.confirmation)
                                .setMessage(message)
                                .setPositiveButton(R.string.proceed_to_purchase, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        purchaseExtensionPeriod(invoice);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                })
                .setNegativeButton(String.format("%s %s", getString(R.string.expand_limit_by_10), mAdditionalPackage.getProduct().getOriginalPrice()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dates fall back to empty text when the invoice has no custom data
                        // or lacks either date.
                        String startDateString = "";
                        String endDateString = "";
                        Map<String, Object> customData = invoice.getCustomData();
                        if (customData != null) {
                            Date startDate = invoice.getCustomDateData("startDate");
                            Date endDate = invoice.getCustomDateData("endDate");
                            if (startDate != null) {
                                startDateString = (String) DateFormat.format("M/d H:mm", startDate);
                            }
                            if (endDate != null) {
                                endDateString = (String) DateFormat.format("M/d H:mm", endDate);
                            }
                        }
                        // The price is followed by the resource format filled with the start and
                        // end strings of the tapped invoice.
                        String message = String.format("%s\n\n%s",
                                mAdditionalPackage.getProduct().getOriginalPrice(),
                                String.format(getString(R.string.expand_limit_by_10_message_format), startDateString, endDateString));
                        new AlertDialog.Builder(ctx)
                                .setTitle(R.string.confirmation)
                                .setMessage(message)
                                .setPositiveButton(R.string.proceed_to_purchase, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        purchaseAdditionalPlayers(invoice);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    /**
     * Buys a new term for the chosen base package. It returns silently unless the current user is
     * identified.
     */
    private void purchaseNew(com.revenuecat.purchases.Package pkg) {
        CurrentUserInfo currentUserInfo = CurrentUserInfo.getInstance();
        if (!currentUserInfo.isIdentified()) {
            return;
        }

        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.do_not_close_app))
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        // The new term starts now. Its end is the end of the day, as computed by CalendarUtils,
        // seven days from now; for example, 6/1 15:30 gives the end of 6/8.
        Date startDate = new Date();
        Date endDate = CalendarUtils.getEndOfDay(new Date(System.currentTimeMillis() + 604_800_000L));

        // The player limit comes from the package id, so it matches what createAction listed.
        final int playLimit = PurchaseUtils.getPlayerLimitForPackageId(pkg.getIdentifier());

        // This same map is stored with the pending invoice and, after payment, under the event's
        // paymentInfo entry for that invoice.
        final Map<String, Object> info = new HashMap<>();
        info.put("startDate", startDate);
        info.put("endDate", endDate);
        info.put("playLimit", playLimit);

        EventPurchaseActivity ctx = this;
        // The store purchase starts only after this pending invoice exists, because its id becomes
        // the paymentInfo key afterwards.
        PurchaseUtils.createPendingInvoice("event", FirebaseAuth.getInstance().getUid(), mEventId, mEventSnap.getString("name"), null, null, endDate, info, pkg, new ObjectCallback<DocumentReference>() {
            @Override
            public void done(DocumentReference resultDocumentReference, Exception e) {
                if (e != null || resultDocumentReference == null) {
                    hud.dismiss();
                    UiUtils.showAlertDialog(ctx, e.getLocalizedMessage());
                    return;
                }

                final DocumentReference invoiceRef = resultDocumentReference;
                Purchases.getSharedInstance().purchasePackage(EventPurchaseActivity.this, pkg, new PurchaseCallback() {
                    @Override
                    public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {
                        // Setting valid true makes the invoice appear in reloadData's query. The
                        // status field records the outcome.
                        Map<String, Object> data = new HashMap<>();
                        data.put("valid", true);
                        data.put("status", "ok");
                        FirestoreUtils.updateDocumentPromise(invoiceRef, data)
                                .then(new DonePipe<Boolean, Boolean, Exception, Void>() {
                                    @Override
                                    public Promise<Boolean, Exception, Void> pipeDone(Boolean result) {
                                        // Each purchase gets its own paymentInfo entry, keyed by
                                        // the invoice document id.
                                        String key = String.format("paymentInfo.%s", invoiceRef.getId());
                                        Map<String, Object> updateData = Collections.singletonMap(key, info);
                                        return FirestoreUtils.updateDocumentPromise(mEventSnap.getReference(), updateData);
                                    }
                                })
                                .then(new DoneCallback<Boolean>() {
                                    @Override
                                    public void onDone(Boolean result) {
                                        // The reload picks up the new invoice and hides the
                                        // purchase button. The local broadcast lets screens
                                        // registered for "broadcast_update_event" refresh.
                                        reloadData();
                                        LocalBroadcastManager.getInstance(EventPurchaseActivity.this)
                                                .sendBroadcast(new Intent("broadcast_update_event"));
                                    }
                                })
                                .always(new AlwaysCallback<Boolean, Exception>() {
                                    @Override
                                    public void onAlways(Promise.State state, Boolean resolved, Exception rejected) {
                                        hud.dismiss();
                                    }
                                })
                                .fail(new FailCallback<Exception>() {
                                    @Override
                                    public void onFail(Exception error) {
                                        UiUtils.showAlertDialog(ctx, error.getLocalizedMessage());
                                        String status = String.format("error %s", error.getMessage());
                                        invoiceRef.update("status", status);
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                        hud.dismiss();
                        if (userCancelled) {
                            UiUtils.showAlertDialog(ctx, getString(R.string.cancelled_sentence));
                            invoiceRef.delete();
                        } else if (error != null) {
                            UiUtils.showAlertDialog(ctx, error.getMessage());
                            String status = String.format("error %d %s", error.getCode().getCode(), error.getMessage());
                            invoiceRef.update("status", status);
                        }
                    }
                });
            }
        });
    }

    /**
     * Extends the active term by seven days. The new term starts at the latest listed expiration
     * and ends exactly 604,800,000 ms later, with no end-of-day rounding as in purchaseNew.
     */
    private void purchaseExtensionPeriod(Invoice invoice) {
        CurrentUserInfo currentUserInfo = CurrentUserInfo.getInstance();
        if (!currentUserInfo.isIdentified()) {
            return;
        }

        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.do_not_close_app))
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        // This runs only after a row tap, so the invoice list is non-empty and a date exists. The
        // start is the latest expiration overall, not necessarily the tapped invoice's.
        Date startDate = getLastExpirationDate();
        Date endDate = new Date(startDate.getTime() + 604_800_000L);

        final int playLimit;
        // The play limit carries over from the tapped invoice. It becomes 0 when that invoice's
        // custom data has no playLimit.
        Number playLimitOriginal = invoice.getCustomNumberData("playLimit");
        if (playLimitOriginal != null) {
            playLimit = playLimitOriginal.intValue();
        } else {
            playLimit = 0;
        }

        // The package is looked up again because the offering may have been reloaded while the
        // dialogs were open. The HUD is closed before the alert.
        final com.revenuecat.purchases.Package pkg = getPackage(invoice.getPackageId());
        if (pkg == null) {
            hud.dismiss();
            UiUtils.showAlertDialog(this, "package not found");
            return;
        }

        final Map<String, Object> info = new HashMap<>();
        info.put("startDate", startDate);
        info.put("endDate", endDate);
        info.put("playLimit", playLimit);

        EventPurchaseActivity ctx = this;
        // Stored as another "event" invoice with the later expiration, so after reload it sorts
        // first and becomes the new latest expiration.
        PurchaseUtils.createPendingInvoice("event", FirebaseAuth.getInstance().getUid(), mEventId, mEventSnap.getString("name"), null, null, endDate, info, pkg, new ObjectCallback<DocumentReference>() {
            @Override
            public void done(DocumentReference resultDocumentReference, Exception e) {
                if (e != null || resultDocumentReference == null) {
                    hud.dismiss();
                    UiUtils.showAlertDialog(ctx, e.getLocalizedMessage());
                    return;
                }

                final DocumentReference invoiceRef = resultDocumentReference;
                // The payment, paymentInfo and reload sequence matches purchaseNew, including
                // delete on cancel and an error status on failure.
                Purchases.getSharedInstance().purchasePackage(EventPurchaseActivity.this, pkg, new PurchaseCallback() {
                    @Override
                    public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("valid", true);
                        data.put("status", "ok");
                        FirestoreUtils.updateDocumentPromise(invoiceRef, data)
                                .then(new DonePipe<Boolean, Boolean, Exception, Void>() {
                                    @Override
                                    public Promise<Boolean, Exception, Void> pipeDone(Boolean result) {
                                        String key = String.format("paymentInfo.%s", invoiceRef.getId());
                                        Map<String, Object> updateData = Collections.singletonMap(key, info);
                                        return FirestoreUtils.updateDocumentPromise(mEventSnap.getReference(), updateData);
                                    }
                                })
                                .then(new DoneCallback<Boolean>() {
                                    @Override
                                    public void onDone(Boolean result) {
                                        reloadData();
                                        LocalBroadcastManager.getInstance(EventPurchaseActivity.this)
                                                .sendBroadcast(new Intent("broadcast_update_event"));
                                    }
                                })
                                .always(new AlwaysCallback<Boolean, Exception>() {
                                    @Override
                                    public void onAlways(Promise.State state, Boolean resolved, Exception rejected) {
                                        hud.dismiss();
                                    }
                                })
                                .fail(new FailCallback<Exception>() {
                                    @Override
                                    public void onFail(Exception error) {
                                        UiUtils.showAlertDialog(ctx, error.getLocalizedMessage());
                                        String status = String.format("error %s", error.getMessage());
                                        invoiceRef.update("status", status);
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                        hud.dismiss();
                        if (userCancelled) {
                            UiUtils.showAlertDialog(ctx, getString(R.string.cancelled_sentence));
                            invoiceRef.delete();
                        } else if (error != null) {
                            UiUtils.showAlertDialog(ctx, error.getMessage());
                            String status = String.format("error %d %s", error.getCode().getCode(), error.getMessage());
                            invoiceRef.update("status", status);
                        }
                    }
                });
            }
        });
    }

    /**
     * Buys ten extra players for the tapped invoice's window as an "event_ext" invoice. Those rows
     * are listed but never open the extend dialog.
     */
    private void purchaseAdditionalPlayers(Invoice invoice) {
        CurrentUserInfo currentUserInfo = CurrentUserInfo.getInstance();
        if (!currentUserInfo.isIdentified()) {
            return;
        }

        final KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.do_not_close_app))
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        // The window copies the tapped invoice's created and expiration dates, so the extra
        // players cover exactly that term.
        Date startDate = invoice.getCreatedDate();
        Date endDate = invoice.getExpirationDate();

        final com.revenuecat.purchases.Package pkg = mAdditionalPackage;
        if (pkg == null) {
            hud.dismiss();
            UiUtils.showAlertDialog(this, "package not found");
            return;
        }

        final Map<String, Object> info = new HashMap<>();
        info.put("startDate", startDate);
        info.put("endDate", endDate);
        // The fixed 10 matches the expand-by-10 option shown in extendAction.
        info.put("playLimit", 10);

        EventPurchaseActivity ctx = this;
        // The expiration equals the tapped invoice's, so this does not push the latest expiration
        // forward. On a tie, the sort puts this newer invoice first.
        PurchaseUtils.createPendingInvoice("event_ext", FirebaseAuth.getInstance().getUid(), mEventId, mEventSnap.getString("name"), null, null, endDate, info, pkg, new ObjectCallback<DocumentReference>() {
            @Override
            public void done(DocumentReference resultDocumentReference, Exception e) {
                if (e != null || resultDocumentReference == null) {
                    hud.dismiss();
                    UiUtils.showAlertDialog(ctx, e.getLocalizedMessage());
                    return;
                }

                final DocumentReference invoiceRef = resultDocumentReference;
                // The payment and write sequence matches purchaseNew, including delete on cancel
                // and an error status on failure.
                Purchases.getSharedInstance().purchasePackage(EventPurchaseActivity.this, pkg, new PurchaseCallback() {
                    @Override
                    public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("valid", true);
                        data.put("status", "ok");
                        FirestoreUtils.updateDocumentPromise(invoiceRef, data)
                                .then(new DonePipe<Boolean, Boolean, Exception, Void>() {
                                    @Override
                                    public Promise<Boolean, Exception, Void> pipeDone(Boolean result) {
                                        String key = String.format("paymentInfo.%s", invoiceRef.getId());
                                        Map<String, Object> updateData = Collections.singletonMap(key, info);
                                        return FirestoreUtils.updateDocumentPromise(mEventSnap.getReference(), updateData);
                                    }
                                })
                                .then(new DoneCallback<Boolean>() {
                                    @Override
                                    public void onDone(Boolean result) {
                                        reloadData();
                                        LocalBroadcastManager.getInstance(EventPurchaseActivity.this)
                                                .sendBroadcast(new Intent("broadcast_update_event"));
                                    }
                                })
                                .always(new AlwaysCallback<Boolean, Exception>() {
                                    @Override
                                    public void onAlways(Promise.State state, Boolean resolved, Exception rejected) {
                                        hud.dismiss();
                                    }
                                })
                                .fail(new FailCallback<Exception>() {
                                    @Override
                                    public void onFail(Exception error) {
                                        UiUtils.showAlertDialog(ctx, error.getLocalizedMessage());
                                        String status = String.format("error %s", error.getMessage());
                                        invoiceRef.update("status", status);
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                        hud.dismiss();
                        if (userCancelled) {
                            UiUtils.showAlertDialog(ctx, getString(R.string.cancelled_sentence));
                            invoiceRef.delete();
                        } else if (error != null) {
                            UiUtils.showAlertDialog(ctx, error.getMessage());
                            String status = String.format("error %d %s", error.getCode().getCode(), error.getMessage());
                            invoiceRef.update("status", status);
                        }
                    }
                });
            }
        });
    }

    /**
     * Searches only the base packages, so the add-player package id is never matched. Returns null
     * before packages load or when no id matches.
     */
    private com.revenuecat.purchases.Package getPackage(String packageId) {
        if (mBasePackages == null) {
            return null;
        }
        for (com.revenuecat.purchases.Package p : mBasePackages) {
            if (p.getIdentifier().equals(packageId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Relies on the descending sort in reloadData, so element 0 has the latest expiration. Returns
     * null when no invoices are loaded.
     */
    private Date getLastExpirationDate() {
        if (mInvoiceSnaps == null || mInvoiceSnaps.isEmpty()) {
            return null;
        }
        return mInvoiceSnaps.get(0).getDate("expirationDate");
    }

    /**
     * Treats a missing invoice list or date as expired. Otherwise a term is over only when the
     * latest expiration is strictly before now.
     */
    private boolean hasExpired() {
        Date validDate = getLastExpirationDate();
        if (validDate == null) {
            return true;
        }
        return validDate.before(new Date());
    }
}
