/*
 * Builds and drives the app's main settings screen from a preference XML, registering this
 * fragment as the click listener for each tappable item. Each time it resumes, it rebuilds the
 * account section from the Firebase sign-in state and the subscription state fetched from the
 * RevenueCat customer info. updateAccountTitle shows or hides account items, the subscription item
 * and some support items according to that state and to app-wide flags. Taps open other activities
 * or fragments, dialogs for the display name and password reset, browser pages with remotely
 * configured URLs, or a prefilled support email whose return triggers a reminder dialog.
 */
package jp.co.renrirex.playground.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.SetOptions;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.auth.AuthUiActivity;
import jp.co.renrirex.playground.purchase.PurchaseActivity;
import jp.co.renrirex.playground.purchase.PurchaseHistoryFragment;
import jp.co.renrirex.playground.purchase.SubscriptionActivity;
import jp.co.renrirex.playground.user.UserActivity;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.SubscriptionUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.json.JSONObject;

public class GeneralSettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    /**
     * Request code passed to the email chooser; onActivityResult matches on it to show the
     * follow-up reminder.
     */
    public static final int EMAIL_ACTIVITY = 1;

    private final int aboutClickCounter = 0;
    /**
     * Last customer info received from RevenueCat, null until the first successful fetch;
     * updateAccountTitle and the subscription tap both read it to pick the plan state.
     */
    private CustomerInfo mCustomerInfo = null;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set before the XML is inflated so that preference values are read from and saved to this
        // named shared preferences file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("jp.co.renrirex.playground");

        // Every findPreference call below assumes these keys exist in the inflated XML; a missing
        // key would give null and the chained setOnPreferenceClickListener would throw.
        setPreferencesFromResource(R.xml.pref_general, rootKey);

        Preference accountPreference;
        accountPreference = findPreference("auth");
        accountPreference.setOnPreferenceClickListener(this);
        accountPreference = findPreference("profile");
        accountPreference.setOnPreferenceClickListener(this);
        accountPreference = findPreference("change_display_name");
        accountPreference.setOnPreferenceClickListener(this);
        accountPreference = findPreference("subscription");
        accountPreference.setOnPreferenceClickListener(this);
        accountPreference = findPreference("reset_password");
        accountPreference.setOnPreferenceClickListener(this);
        accountPreference = findPreference("purchase_history");
        accountPreference.setOnPreferenceClickListener(this);
        Preference generalPreference;
        generalPreference = findPreference("app_settings");
        generalPreference.setOnPreferenceClickListener(this);
        Preference aboutPreference;
        aboutPreference = findPreference("support_site");
        aboutPreference.setOnPreferenceClickListener(this);
        aboutPreference = findPreference("pricing");
        aboutPreference.setOnPreferenceClickListener(this);
        aboutPreference = findPreference("terms_of_service");
        aboutPreference.setOnPreferenceClickListener(this);
        aboutPreference = findPreference("privacy_policy");
        aboutPreference.setOnPreferenceClickListener(this);
        aboutPreference = findPreference("email");
        aboutPreference.setOnPreferenceClickListener(this);
        aboutPreference = findPreference("report");
        aboutPreference.setOnPreferenceClickListener(this);
        aboutPreference = findPreference("report_mistranslation");
        aboutPreference.setOnPreferenceClickListener(this);

        PreferenceCategory develCategory;
        // The developer category is always detached first and only re-attached for users whose
        // CurrentUserInfo has the "admin" type, so non-admins never see it.
        develCategory = (PreferenceCategory) findPreference("category_devel");
        getPreferenceScreen().removePreference(develCategory);
        if (!CurrentUserInfo.getInstance().hasType("admin")) {
            return;
        }
        getPreferenceScreen().addPreference(develCategory);
        // This lookup must come after the category is re-added, because findPreference only
        // searches the attached hierarchy and would return null while the category is detached.
        accountPreference = findPreference("test_purchase");
        accountPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity())
                .getSupportActionBar().setTitle(R.string.settings);

        // Runs once at once using whatever customer info is cached, which is null on the first
        // resume, and runs again when the RevenueCat callback below delivers fresh data.
        updateAccountTitle();

        // RevenueCat: Check latest purchase/subscription status
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                // Cached so that a later tap on the subscription item can use the same plan state
                // the screen was drawn with.
                mCustomerInfo = customerInfo;
                updateAccountTitle();
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                // On error the cached customer info is kept, so the screen keeps whatever plan
                // state it showed before.
                UiUtils.showToast(getContext(), error.getMessage());
            }
        });
    }

    // Update title of account
    private void updateAccountTitle() {
        PreferenceCategory accountCategory;
        // Lookups for items already removed from their category return null, which is why most
        // adds and removes below are guarded by null checks.
        accountCategory = (PreferenceCategory) findPreference("category_account");

        Preference authPreference;
        authPreference = findPreference("auth");
        Preference profilePreference;
        profilePreference = findPreference("profile");
        Preference displayNamePreference;
        displayNamePreference = findPreference("change_display_name");
        Preference resetPasswordPreference;
        resetPasswordPreference = findPreference("reset_password");
        Preference subscriptionPreference;
        subscriptionPreference = findPreference("subscription");
        Preference purchaseHistoryPreference;
        purchaseHistoryPreference = findPreference("purchase_history");

        PreferenceCategory supportCategory;
        supportCategory = (PreferenceCategory) findPreference("category_support");
        Preference pricingPreference;
        pricingPreference = findPreference("pricing");
        Preference facebookPreference;
        facebookPreference = findPreference("facebook");
        Preference twitterPreference;
        twitterPreference = findPreference("twitter");

        final FirebaseUser user;
        user = FirebaseAuth.getInstance().getCurrentUser();
        // Three cases follow: a signed-in non-anonymous user, an anonymous user, and no user at
        // all; each case decides which account items are shown.
        if (user != null && user.isAnonymous() == false) {
            // Show display name, or the email address if none, as title
            if (TextUtils.isEmpty(CurrentUserInfo.getInstance().getDisplayName()) == false)
                authPreference.setTitle(CurrentUserInfo.getInstance().getDisplayName());
            else
                authPreference.setTitle(user.getEmail());

            if (displayNamePreference != null)
                accountCategory.removePreference(displayNamePreference);
            if (resetPasswordPreference != null)
                accountCategory.removePreference(resetPasswordPreference);
            if (purchaseHistoryPreference != null)
                accountCategory.addPreference(purchaseHistoryPreference);
            if (subscriptionPreference != null) {
                accountCategory.addPreference(subscriptionPreference);
                // The pro check comes first, so a customer for whom both checks pass is shown as
                // the organizer plan; with no customer info yet, the item invites the user to
                // subscribe.
                if (mCustomerInfo != null && SubscriptionUtils.isProPlanActive(mCustomerInfo)) {
                    subscriptionPreference.setTitle(R.string.subscription);
                    subscriptionPreference.setSummary(R.string.organizer_plan);
                }
                else if (mCustomerInfo != null && SubscriptionUtils.isLitePlanActive(mCustomerInfo)) {
                    subscriptionPreference.setTitle(R.string.subscription);
                    subscriptionPreference.setSummary(R.string.player_plan);
                }
                else {
                    subscriptionPreference.setTitle(R.string.subscribe_to_paid_plan);
                    // Clears any plan summary set by an earlier call when no plan is active any
                    // longer.
                    subscriptionPreference.setSummary(null);
                }
            }
        } else if (user != null && user.isAnonymous() == true) {
            // Anonymous users keep the login title and get the display-name item, whose summary is
            // the current name or a "not set" text.
            authPreference.setTitle(R.string.login);

            if (profilePreference != null)
                accountCategory.removePreference(profilePreference);
            if (displayNamePreference != null) {
                accountCategory.addPreference(displayNamePreference);
                displayNamePreference.setTitle(R.string.display_name);
                if (TextUtils.isEmpty(CurrentUserInfo.getInstance().getDisplayName()) == false)
                    displayNamePreference.setSummary(CurrentUserInfo.getInstance().getDisplayName());
                else
                    displayNamePreference.setSummary(R.string.not_set);
            }
            if (resetPasswordPreference != null)
                accountCategory.addPreference(resetPasswordPreference);
            if (purchaseHistoryPreference != null)
                accountCategory.removePreference(purchaseHistoryPreference);
            if (subscriptionPreference != null)
                accountCategory.removePreference(subscriptionPreference);
        } else {
            // With no Firebase user at all, the same items as for an anonymous user are hidden
            // except the display-name item, and password reset stays available.
            authPreference.setTitle(R.string.login);

            if (profilePreference != null)
                accountCategory.removePreference(profilePreference);
            if (displayNamePreference != null)
                accountCategory.removePreference(displayNamePreference);
            if (resetPasswordPreference != null)
                accountCategory.addPreference(resetPasswordPreference);
            if (purchaseHistoryPreference != null)
                accountCategory.removePreference(purchaseHistoryPreference);
            if (subscriptionPreference != null)
                accountCategory.removePreference(subscriptionPreference);
        }

        // if in-app purchase is not enabled, hide subscription/ purchase history
        if (CommonUtils.isInAppPurchaseEnabled() == false) {
            if (subscriptionPreference != null)
                accountCategory.removePreference(subscriptionPreference);
            if (purchaseHistoryPreference != null)
                accountCategory.removePreference(purchaseHistoryPreference);
        }

        // In the app variant reported by isItadakiApp, the pricing, Facebook and Twitter items are
        // removed from the support category no matter the user state.
        if (CommonUtils.isItadakiApp()) {
            if (pricingPreference != null)
                supportCategory.removePreference(pricingPreference);
            if (facebookPreference != null)
                supportCategory.removePreference(facebookPreference);
            if (twitterPreference != null)
                supportCategory.removePreference(twitterPreference);
        }
    }

    /* Handle taps on the settings items */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Branches compare the tapped item's key; branches that handle the tap fully return true,
        // while the others fall through to return false.
        if (preference.getKey().equals("auth")) {
            Intent intent;
            intent = new Intent(getActivity(), AuthUiActivity.class);
            startActivity(intent);
        } else if (preference.getKey().equals("profile")) {
            final FirebaseUser user;
            user = FirebaseAuth.getInstance().getCurrentUser();
            // Does nothing when no user is signed in; otherwise opens the user screen for the
            // current uid under the "key_user_id" extra.
            if (user != null) {
                Intent intent;
                intent = new Intent(getActivity(), UserActivity.class);
                intent.putExtra("key_user_id", user.getUid());
                startActivity(intent);
            }
        } else if (preference.getKey().equals("change_display_name")) {
            changeDisplayName();
        } else if (preference.getKey().equals("reset_password")) {
            sendResetEmail();
        } else if (preference.getKey().equals("subscription")) {
            final FirebaseUser user;
            user = FirebaseAuth.getInstance().getCurrentUser();
            // Only signed-in, non-anonymous users reach the subscription screen; every plan state
            // opens the same activity.
            if (user != null && user.isAnonymous() == false) {
                Intent intent = null;
                if (mCustomerInfo != null && SubscriptionUtils.isProPlanActive(mCustomerInfo)) { // Pro plan
                    intent = new Intent(getActivity(), SubscriptionActivity.class);
                } else if (mCustomerInfo != null && SubscriptionUtils.isLitePlanActive(mCustomerInfo)) {
                    intent = new Intent(getActivity(), SubscriptionActivity.class);
                } else { // No active entitlement
                    intent = new Intent(getActivity(), SubscriptionActivity.class);
                }
                startActivity(intent);
            }
        } else if (preference.getKey().equals("purchase_history")) {
            PurchaseHistoryFragment historyFragment = new PurchaseHistoryFragment();
            FragmentTransaction transaction;
            transaction = this.getFragmentManager().beginTransaction();
            // Replaces the settings fragment in the host's content frame and adds the transaction
            // to the back stack, so Back returns to this screen.
            transaction.replace(R.id.content_frame, historyFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        } else if (preference.getKey().equals("app_settings")) {
            PlaySettingsFragment playFragment;
            playFragment = new PlaySettingsFragment();
            FragmentTransaction transaction;
            transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, playFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        } else if (preference.getKey().equals("support_site")) {
            // URLs come from RemoteConfigUtils, so the opened page can change without an app
            // update.
            UiUtils.openBrowser(getActivity(), RemoteConfigUtils.getSupportUrl());
        } else if (preference.getKey().equals("pricing")) {
            UiUtils.openBrowser(getActivity(), RemoteConfigUtils.getPricingUrl());
        } else if (preference.getKey().equals("terms_of_service")) {
            UiUtils.openBrowser(getActivity(), RemoteConfigUtils.getTermsUrl());
        } else if (preference.getKey().equals("privacy_policy")) {
            UiUtils.openBrowser(getActivity(), RemoteConfigUtils.getPrivacyUrl());
        } else if (preference.getKey().equals("email")) {
            // Subject and body template are built from localized strings; composeEmail appends the
            // notice, uid, version and device details.
            composeEmail("[Playground] " +
                            getString(R.string.inquiry),
                            "1) " + getString(R.string.requests_problems_etc) + ":\n\n\n" +
                            "2) " + getString(R.string.your_name) + ":\n\n");
            return true;
        } else if (preference.getKey().equals("report")) {
            composeEmail("[Playground] " +
                            getString(R.string.inappropriate_content),
                            getString(R.string.report_inappropriate_content) + "\n\n" +
                            "1) " + getString(R.string.target_content) + ":\n\n\n" +
                            "2) " + getString(R.string.reason_for_reporting) + ":\n\n\n" +
                            "3) " + getString(R.string.your_name) + ":\n\n\n");
            return true;
        } else if (preference.getKey().equals("report_mistranslation")) {
            String userId = FirebaseAuth.getInstance().getUid();

            // Without a Firebase uid or an attached context, the tap is reported as unhandled and
            // nothing is shown.
            if (userId == null ||
                    getContext() == null)
                return false;

            String feedbackUrl = null;
            String appInfo = null;

            feedbackUrl = RemoteConfigUtils.getTranslationFeedbackFormUrl();
            JSONObject parameters = RemoteConfigUtils.getTranslationFeedbackParameters();
            // The form URL and its query parameter name both come from remote config; if either is
            // empty, or if the JSON lacks "app_info", the alert branch is taken.
            if (TextUtils.isEmpty(feedbackUrl) == false &&
                    parameters != null) {
                try {
                    appInfo = parameters.getString("app_info");
                } catch (Exception e) {
                    // appInfo stays unset; the alert below is shown
                }
            }
            if (TextUtils.isEmpty(feedbackUrl) == false &&
                    TextUtils.isEmpty(appInfo) == false) {
                String appVersion = String.format(Locale.US, "%s %s",
                        Strings.getAppVersionString(getContext()), userId);  // 9.9.9 uid
                // For example, with the parameter name "entry" the result is the form URL followed
                // by "?entry=" and then the version string, a space and the uid, which prefills
                // that form field.
                feedbackUrl = String.format(Locale.US, "%s?%s=%s", feedbackUrl, appInfo, appVersion);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedbackUrl));
                startActivity(intent);
            } else {  // Show alert dialog
                UiUtils.showAlertDialog(getContext(), R.string.info, R.string.translation_feedback_is_not_available);
            }
            return true;
        } else if (preference.getKey().equals("test_purchase")) {
            Intent intent = new Intent(getActivity(), PurchaseActivity.class);
            startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * Changing the display name needs a signed-in Firebase user, anonymous or not; without one,
     * only a generic error alert is shown.
     */
    private void changeDisplayName() {
        final FirebaseUser user;
        user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            UiUtils.showAlertDialog(getActivity(), "An error occurred.");
            return;
        }

        AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.change_display_name);
        builder.setMessage(R.string.enter_new_display_name);
        final EditText input;
        input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Padding is in pixels and gives the bare EditText some room inside the dialog.
        input.setPadding(40, 20, 40, 20);
        builder.setView(input);
        builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newDisplayName = input.getText().toString();
                if (newDisplayName == null)
                    return;
                newDisplayName = newDisplayName.trim();
                // The name is trimmed first, so "  Bob  " is saved as "Bob"; empty or
                // longer-than-40 results close the dialog without saving or any message.
                if (newDisplayName.length() == 0 || newDisplayName.length() > 40)
                    return;

                /* Update displayName of the user document in the root "users" collection */
                Map<String, Object> content = new HashMap<String, Object>();
                content.put("displayName", newDisplayName);

                // A merge write only touches the displayName field and creates the user document
                // if it does not exist yet.
                FirestoreUtils.getRootCollection("users")
                        .document(user.getUid())
                        .set(content, SetOptions.merge())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Only on success is CurrentUserInfo reloaded; updateAccountTitle
                                // then redraws from the refreshed name whether or not the refresh
                                // reported an error.
                                if ((task.isSuccessful())) {
                                    CurrentUserInfo.getInstance().refresh(new ObjectCallback<FirebaseUser>() {
                                        @Override
                                        public void done(FirebaseUser obj, Exception e) {
                                            updateAccountTitle();
                                        }
                                    });
                                }
                            }
                        });
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Asks for an address and sends a Firebase password reset email; it does not need a signed-in
     * user and does not prefill the current email.
     */
    private void sendResetEmail() {
        AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.reset_password);
        builder.setMessage(R.string.enter_email_to_reset_password);
        final EditText input;
        input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setPadding(40, 20, 40, 20);
        builder.setView(input);
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputText = input.getText().toString();
                if (inputText == null)
                    return;
                final String email = inputText.trim();
                // Blank input closes the dialog silently, while a non-blank but invalid address
                // gets a toast.
                if (email.length() == 0)
                    return;
                if (Strings.isValidEmailAddress(email) == false) {
                    Toast.makeText(getActivity(), "Not a valid email address", Toast.LENGTH_LONG).show();
                    return;
                }

                // Makes Firebase send the reset email in the app's current language.
                FirebaseAuth.getInstance().useAppLanguage();

                FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // The email is captured as a final local so the asynchronous
                                // success callback can show it in the toast.
                                Toast.makeText(getActivity(), "Email sent to " + email,
                                        Toast.LENGTH_LONG).show();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(getActivity(), "Error:" + e.getLocalizedMessage(),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Builds the support email body by appending a notice line, the uid or "-" when signed out,
     * the app version and device info after the given body.
     */
    private void composeEmail(String subject, String body) {
        final FragmentActivity activity = getActivity();
        StringBuffer bodyString = new StringBuffer();
        bodyString.append(body);
        bodyString.append("\n\n\n" + "\u203b" + getString(R.string.inquiry_notice) + "\n");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null)
            bodyString.append("uid: " + user.getUid() + "\n");
        else
            bodyString.append("uid: " + "-" + "\n");
        bodyString.append(Strings.getAppVersionString(activity) + "\n");
        bodyString.append(DeviceUtils.getDeviceInfo() + "\n");

        // The SENDTO selector with a bare mailto URI limits the chooser to email apps, while the
        // SEND intent carries the recipients, subject and body.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        // Only email apps handle this.
        selectorIntent.setData(Uri.parse("mailto:"));
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Recipients depend on isItadakiApp: two addresses in that variant, one otherwise.
        if (CommonUtils.isItadakiApp()) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"sports@partner.example", "support@app.example"});
        } else {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyString.toString());
        emailIntent.setSelector(selectorIntent);

        // Started for a result only so that onActivityResult can follow up once the user returns
        // from the chooser.
        startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.send)), EMAIL_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The resultCode is not checked, so the reminder appears whether the email was sent or the
        // chooser was cancelled.
        if (requestCode == EMAIL_ACTIVITY) {
            // Remind the user to accept replies from the support domain
            String domain = "app.example";
            // The domain in the reminder follows the same isItadakiApp split as the recipients in
            // composeEmail.
            if (CommonUtils.isItadakiApp())
                domain = "partner.example";

            // The format string is expected to hold a single placeholder for the domain.
            String message = String.format(getString(R.string.make_sure_you_can_receive_emails_format), domain);
            UiUtils.showAlertDialog(getActivity(), message);

        }
    }

    /**
     * Returning false tells the preference framework not to store the new value for any preference
     * that routes changes here.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        return false;
    }


}
