/*
 * Lets an admin buy passcode user counts for the current event through an in-app purchase and
 * record them on the event's ticket. setupForm builds the form, and only when no passcode exists
 * yet does it include a passcode field. It then calls setupProducts, which loads the store
 * packages asynchronously into mPackages and fills the count spinner from them. The spinner keys
 * are indexes into mPackages. The done button validates the form and calls purchase, which checks
 * the input and shows a confirmation dialog. On confirmation it runs one of two flows: refetch the
 * event from the server, buy the package, then create a ticket or add the passcode to the existing
 * one, and finally pop this screen.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Source;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSpinner;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpinnerObject;
import it.starksoftware.ssform.model.FormSubtitle;
import it.starksoftware.ssform.model.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.PurchaseUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Form screen that receives its own button taps through ButtonCallBack; the TAG_ constants
 * identify the form elements so the callback can tell them apart.
 */
public class PurchasePasscodeFragment extends BaseFormFragment implements ButtonCallBack {
    public static final String TAG = "PurchasePasscodeFragment";

    private static final int TAG_TEXT_PASSCODE = 10;
    private static final int TAG_SPINNER_COUNT = 20;
    private static final int TAG_BUTTON_DONE = 30;

    /**
     * The event, ticket and passcode fields are read from the hosting admin activity in onCreate.
     * A null mTicketSnap later selects the create-ticket flow instead of the add-passcode flow.
     */
    private DocumentSnapshot mEventSnap;
    private DocumentSnapshot mTicketSnap;
    /**
     * When this is non-empty, the screen adds users to that passcode and hides the passcode input,
     * so mFormInputLayout stays null.
     */
    private String mExistingPasscode;
    public FormElementInputLayout mFormInputLayout;
    public FormElementSpinner mFormSpinnerCount;
    public FormElementButton mFormDoneButton;

    /**
     * Stays null until setupProducts succeeds. Until then countValues returns an empty list, so
     * the spinner has no choices.
     */
    private List<Package> mPackages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        mEventSnap = mAdminActivity.getCurrentEvent();
        mTicketSnap = mAdminActivity.getCurrentTicket();
        // These are read once here, so the screen works from the values the activity held when it
        // was created.
        mExistingPasscode = mAdminActivity.getCurrentPasscode();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mAdminActivity.getSupportActionBar().setTitle(R.string.passcode_setting);
        return view;
    }

    @Override
    public void setupForm() {
        // パスコード未設定なら入力欄
        if (TextUtils.isEmpty(mExistingPasscode)) {
            mFormInputLayout = FormElementInputLayout.createInstance()
                    .setmHint(getString(R.string.passcode_digits))
                    .setType(11)
                    .setRequired(true)
                    .setRequiredResponseMessage(getString(R.string.enter_passcode))
                    .setTag(TAG_TEXT_PASSCODE);
        }

        // 人数スピナー
        String title = TextUtils.isEmpty(mExistingPasscode) ? getString(R.string.passcode_user_count_new) : getString(R.string.passcode_user_count_add);
        mFormSpinnerCount = FormElementSpinner.createInstance()
                .setTitle(title)
                .setSpinnerObject(countValues())
                .setActivity(mAdminActivity)
                .setContext(mAdminActivity)
                .setTag(TAG_SPINNER_COUNT);
        mFormDoneButton = FormElementButton.createInstance()
                .setTitle(getString(R.string.proceed_to_purchase))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_DONE);

        List<FormObject> formObjects = new ArrayList<>();
        if (TextUtils.isEmpty(mExistingPasscode)) {
            formObjects.add(FormSubtitle.createInstance().setTitle(getString(R.string.set_passcode_for_event)));
            formObjects.add(mFormInputLayout);
        } else {
            // The add_passcode_format string receives the existing passcode as its only argument.
            String message = String.format(getString(R.string.add_passcode_format), mExistingPasscode);
            formObjects.add(FormSubtitle.createInstance().setTitle(message));
        }
        formObjects.add(mFormSpinnerCount);
        formObjects.add(mFormDoneButton);
        // Order matters: subtitle, then input (new passcode only), then spinner, then button.
        mFormBuilder.addFormElements(formObjects);
        mFormBuilder.refreshView();

        // This starts after the form is shown, so the spinner is briefly empty and is refilled in
        // onDone.
        setupProducts();
    }

    private void setupProducts() {
        showProgressHud();
        // The package list is looked up under the "tickets" key. The progress HUD is hidden in
        // always, so it closes on both success and failure.
        PurchaseUtils.getPackagesPromise("tickets").then(new DoneCallback<List<Package>>() {
            @Override
            public void onDone(List<Package> result) {
                mPackages = result;
                // The spinner is rebuilt from the new mPackages and the view refreshed, because
                // the list built in setupForm was empty.
                mFormSpinnerCount.setSpinnerObject(countValues());
                mFormBuilder.refreshView();
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                UiUtils.showToast(getContext(), result.getLocalizedMessage());
            }
        }).always(new AlwaysCallback<List<Package>, Exception>() {
            @Override
            public void onAlways(Promise.State state, List<Package> resolved, Exception rejected) {
                hideProgressHud();
            }
        });
    }

    @Override
    public void callbackButtonReturn(FormElementButton formElement, Object tag) {
        UiUtils.hideKeyboard(mAdminActivity);
        // Each validator message goes on its own line in one alert. For example, two failures give
        // "msgA\nmsgB\n". purchase is reached only when the list is empty.
        List<Validator> result = mFormBuilder.validateForm();
        StringBuffer error = new StringBuffer();
        if (result.size() > 0) {
            for (int i = 0; i < result.size(); i++) {
                error.append(result.get(i).getValidatorMessage());
                error.append("\n");
            }
            // エラーメッセージ
            UiUtils.showAlertDialog(mAdminActivity, error.toString());
        } else {
            // The tag arrives as Object and is unboxed to int. Only the done button triggers a
            // purchase.
            if ((int) tag == TAG_BUTTON_DONE) {
                purchase();
            }
        }
    }

    /**
     * Builds one spinner entry per package. The key is the list index as a string and the label is
     * "description [price]". For example, the first package gets key "0", which purchase parses
     * back with Integer.parseInt to reach mPackages.get(0).
     */
    public List<FormSpinnerObject> countValues() {
        List<FormSpinnerObject> countObjects = new ArrayList<>();

        if (mPackages == null) return countObjects;

        for (int i = 0; i < mPackages.size(); i++) {
            Package p = mPackages.get(i);
            StoreProduct product = p.getProduct();
            String value = String.format(Locale.US, "%s [%s]", product.getDescription(), product.getPrice());
            countObjects.add(new FormSpinnerObject(i + "", value));
        }

        return countObjects;
    }

    // 購入
    private void purchase() {
        // ident.
        if (!CurrentUserInfo.getInstance().isIdentified()) return;

        // 文字数チェック
        final String passcode;
        if (TextUtils.isEmpty(mExistingPasscode)) {
            passcode = mFormInputLayout.getValue().trim();
            // Accepts only trimmed lengths from 4 to 8. For example, "123" (3) is rejected, while
            // "1234" and "12345678" pass. Only the length is checked here.
            if (4 > passcode.length() || 8 < passcode.length()) {
                UiUtils.showAlertDialog(mAdminActivity, "パスコードは半角数字4〜8文字で入力してください。");
                return;
            }
            // 重複チェック
            if (mTicketSnap != null) {
                Map<String, Number> limitMap = (Map<String, Number>) mTicketSnap.get("codeLimits");
                if (limitMap.keySet().contains(passcode)) {
                    UiUtils.showAlertDialog(mAdminActivity, R.string.passcode_already_exists);
                    return;
                }
            }
        } else {
            passcode = mExistingPasscode;
        }

        // 選んだパッケージ
        int index = Integer.parseInt(mFormSpinnerCount.getValue().getKey());
        final Package pkg = mPackages.get(index);
        if (pkg == null) return;
        // The number of users a package grants comes from its identifier. A count of 0 stops the
        // purchase without a message.
        int purchaseCount = PurchaseUtils.getPurchaseCount(pkg.getIdentifier());
        if (purchaseCount == 0) return;

        // 購入確認ダイアログ
        String message;
        // The additional-purchase message shows the current, added and resulting totals. For
        // example, a current limit of 10 plus a package of 5 is shown as 10, 5 and 15. A passcode
        // missing from codeLimits counts as 0.
        if (mTicketSnap != null && !TextUtils.isEmpty(mExistingPasscode)) {
            Map<String, Number> limitMap = (Map<String, Number>) mTicketSnap.get("codeLimits");
            Number currentCountNumber = limitMap.get(passcode);
            int currentCount = currentCountNumber != null ? currentCountNumber.intValue() : 0;
            // 既存Passcodeに追加
            message = String.format(Locale.US, getString(R.string.purchase_additional_passcode_message_format),
                    passcode, currentCount, purchaseCount, currentCount + purchaseCount);
        } else {
            message = String.format(Locale.US, getString(R.string.purchase_new_passcode_message_format),
                    passcode, purchaseCount);
        }

        new AlertDialog.Builder(mAdminActivity)
                .setTitle(R.string.confirmation)
                .setMessage(message)
                .setPositiveButton(R.string.proceed_to_purchase, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flow is chosen by whether a ticket document exists, not by whether a
                        // passcode already existed. A new passcode on an existing ticket therefore
                        // also goes through purchaseAdditionalPasscode.
                        if (mTicketSnap != null) {
                            purchaseAdditionalPasscode(passcode, pkg);
                        } else {
                            purchaseFirstPasscode(passcode, pkg);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();

    }

    // パスコード初回購入
    private void purchaseFirstPasscode(final String passcode, final Package pkg) {
        // The back button and HUD stay locked for the whole chain of server fetch, store purchase
        // and ticket creation. Every terminal callback restores them.
        mAdminActivity.setBackButtonEnabled(false);
        showProgressHud();
        // fetch event document from server
        mAdminActivity.getCurrentEvent().getReference().get(Source.SERVER).addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // 購入開始
                Purchases.getSharedInstance().purchasePackage(mAdminActivity, pkg, new PurchaseCallback() {
                    @Override
                    public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
                        // InAppPurchase完了、Ticket作成
                        PurchaseUtils.createTicket(mEventSnap.getId(), mEventSnap.getString("name"), passcode, pkg, new DoneCallback<Exception>() {
                            @Override
                            public void onDone(Exception e) {
                                hideProgressHud();
                                mAdminActivity.setBackButtonEnabled(true);
                                if (e != null) {
                                    // Ticket作成エラー
                                    UiUtils.showAlertDialog(mAdminActivity, "Error", e.getLocalizedMessage());
                                    return;
                                }

                                // 全画面リフレッシュ
                                mAdminActivity.getSupportFragmentManager().popBackStack();
                                AdminTicketFragment fragment = getAdminTicketFragment();
                                if (fragment != null) fragment.refresh();
                                EditEventFragment eventFragment = getEditEventFragment();
                                if (eventFragment != null) eventFragment.refresh();
                            }
                        });
                    }

                    @Override
                    public void onError(PurchasesError error, boolean userCancelled) {
                        hideProgressHud();
                        mAdminActivity.setBackButtonEnabled(true);
                        // A user cancellation gets its own message; any other store error shows
                        // the store's message text.
                        if (userCancelled) {
                            UiUtils.showAlertDialog(mAdminActivity, R.string.cancelled_sentence);
                        } else {
                            UiUtils.showAlertDialog(mAdminActivity, getString(R.string.error), error.getMessage());
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                hideProgressHud();
                UiUtils.showAlertDialog(mAdminActivity, getString(R.string.error), e.getLocalizedMessage());
                mAdminActivity.setBackButtonEnabled(true);
            }
        });
    }

    // パスコード追加購入
    private void purchaseAdditionalPasscode(final String passcode, final Package pkg) {
        mAdminActivity.setBackButtonEnabled(false);
        showProgressHud();
        // fetch event document from server
        mAdminActivity.getCurrentEvent().getReference().get(Source.SERVER).addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // 購入開始
                Purchases.getSharedInstance().purchasePackage(mAdminActivity, pkg, new PurchaseCallback() {
                    @Override
                    public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
                        // InAppPurchase完了、パスコード追加
                        boolean isAdditional = !TextUtils.isEmpty(mExistingPasscode);
                        PurchaseUtils.addPasscode(passcode, isAdditional, mEventSnap.getId(), mEventSnap.getString("name"),
                                mTicketSnap.getId(), pkg, new DoneCallback<Exception>() {
                                    @Override
                                    public void onDone(Exception e) {
                                        hideProgressHud();
                                        mAdminActivity.setBackButtonEnabled(true);
                                        if (e != null) {
                                            // パスコード追加エラー
                                            UiUtils.showAlertDialog(mAdminActivity, "Error", e.getLocalizedMessage());
                                            return;
                                        }

                                        // 全画面リフレッシュ
                                        mAdminActivity.getSupportFragmentManager().popBackStack();
                                        AdminTicketFragment fragment = getAdminTicketFragment();
                                        if (fragment != null) fragment.refresh();
                                    }
                                });
                    }

                    @Override
                    public void onError(PurchasesError error, boolean userCancelled) {
                        hideProgressHud();
                        mAdminActivity.setBackButtonEnabled(true);
                        if (userCancelled) {
                            UiUtils.showAlertDialog(mAdminActivity, R.string.cancelled_sentence);
                        } else {
                            UiUtils.showAlertDialog(mAdminActivity, getString(R.string.error), error.getMessage());
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                hideProgressHud();
                UiUtils.showAlertDialog(mAdminActivity, getString(R.string.error), e.getLocalizedMessage());
                mAdminActivity.setBackButtonEnabled(true);
            }
        });
    }

}
