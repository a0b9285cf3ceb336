/*
 * Presents two buttons that each buy one package from the current offering, and logs the
 * customer's non-subscription transactions when created. Offerings are fetched again on every
 * resume, and showScreen wires the packages at positions 0 and 1 to the two buttons. Each button
 * keeps its label in its tag, so showLoading can swap between a loading text and that label and
 * disable the button while a purchase runs.
 */
package jp.co.renrirex.playground.purchase;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;
import com.revenuecat.purchases.models.Transaction;

import jp.co.renrirex.playground.R;

public class PurchaseActivity extends AppCompatActivity {

    /**
     * Looked up in onCreate; showScreen and the click handlers need them set before the offerings
     * callback arrives.
     */
    Button consumablePurchaseView100, consumablePurchaseView500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        consumablePurchaseView100 = (Button) findViewById(R.id.consumable_purchase100);
        consumablePurchaseView500 = (Button) findViewById(R.id.consumable_purchase500);

        // Only writes each past non-subscription purchase's product id, purchase date and
        // store-side id to the log; nothing on screen changes.
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                for (Transaction nonSubscriptionTransaction : customerInfo.getNonSubscriptionTransactions()) {
                    Log.d("Purchase",nonSubscriptionTransaction.getProductId());
                    Log.d("Purchase",String.valueOf(nonSubscriptionTransaction.getPurchaseDate()));
                    Log.d("Purchase",nonSubscriptionTransaction.getRevenuecatId());
                }
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                Log.e("Purchase Tester Java", error.getMessage());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Running on every resume means returning to the activity re-reads offerings and re-wires
        // both buttons with fresh labels and listeners.
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                showScreen(offerings);
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                Log.e("Purchase Tester Java", error.getMessage());
            }
        });
    }

    // region Private Methods

    private void showScreen(Offerings offerings) {
        // A null result leaves the buttons as inflated, with no listener and no label from the
        // tag.
        if (offerings == null) return;

        Offering currentOffering = offerings.getCurrent();
        if (currentOffering != null) {


            // Minimal UI to simulate purchases
            setupPackageButton((Package) currentOffering.getAvailablePackages().get(0), consumablePurchaseView100);
            // Packages are assigned by list position only: the first goes to the 100 button and
            // the second to the 500 button.
            setupPackageButton((Package) currentOffering.getAvailablePackages().get(1), consumablePurchaseView500);

        } else {
            Log.e("Purchase Tester Java", "Error loading current offering");
        }
    }

    private void setupPackageButton(Package aPackage, Button button) {
        if (aPackage != null) {
            StoreProduct product = aPackage.getProduct();

            // The tag holds the resting label, e.g. a product named "Coins" priced "¥120" gives
            // "Coins - ¥120". showLoading reads it back, so the tag must be set before the first
            // showLoading call.
            button.setTag(new StringBuilder().append(aPackage.getProduct().getName()).append(" - ").append(product.getPrice().getFormatted()).toString());
            showLoading(button, false);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makePurchase(aPackage, button);
                }
            });
        } else {
            Log.e("Purchase Tester Java","Error loading package");
        }
    }

    private void makePurchase(Package rcPackage, final Button button) {
        // The button is disabled while the purchase runs, and both callbacks re-enable it, so a
        // double tap cannot start a second purchase.
        showLoading(button, true);
        Purchases.getSharedInstance().purchasePackage(this, rcPackage, new PurchaseCallback() {
            @Override
            public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                showLoading(button, false);
                Toast.makeText(getApplicationContext(), "onCompleted", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                showLoading(button, false);
                // Three outcomes get different toasts: user cancel, a payment still pending, and
                // any other error with the library's message.
                if (!userCancelled) {
                    if (error.getCode() == PurchasesErrorCode.PaymentPendingError) {
                        Toast.makeText(getApplicationContext(), "購入保留中", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "キャンセル", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showLoading(Button button, boolean isLoading) {
        // Leaving the loading state restores the text from the tag, so a button whose tag was
        // never set would show no label.
        button.setText(isLoading ? "Loading..." : (String) button.getTag());
        button.setEnabled(!isLoading);
    }
    // endregion
}
