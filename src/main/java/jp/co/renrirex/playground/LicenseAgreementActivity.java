/*
 * Builds the agreement text, then waits for the agree button, which writes the agreement to the
 * user's Firestore document and closes the screen once the write succeeds. The disabled button and
 * the progress dialog cover the one write in flight, and the button comes back only when that
 * write fails. Back never reaches agree() and closes the whole task instead.
 */
package jp.co.renrirex.playground;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.SetOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;

/**
 * Shown by DrawerActivity when CurrentUserInfo.needsAgreement() says the signed-in user has not
 * agreed to the current terms version (remote config "terms_version"). Only a tap on the agree
 * button records the agreement: users/{uid} gets agreedVersion (the current terms version) and
 * agreedDate, the fields CurrentUserInfo reads. Leaving with back closes the app without agreeing,
 * so the screen comes again on the next start.
 */
public class LicenseAgreementActivity extends BaseActivity {

    private static final String TAG = "LicenseAgreement";

    private Button mAgreeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_agreement);
        setTitle(R.string.pref_terms_of_service);

        TextView textView = findViewById(R.id.license_text);
        // A link line is added only for a URL that remote config supplies; with neither URL the
        // text is the bare agreement.
        StringBuilder text = new StringBuilder(getString(R.string.license_agreement_text));
        String termsUrl = RemoteConfigUtils.getTermsUrl();
        if (!TextUtils.isEmpty(termsUrl)) {
            text.append("\n\n").append(getString(R.string.license_agreement_terms_link, termsUrl));
        }
        String privacyUrl = RemoteConfigUtils.getPrivacyUrl();
        if (!TextUtils.isEmpty(privacyUrl)) {
            text.append("\n").append(getString(R.string.license_agreement_privacy_link, privacyUrl));
        }
        textView.setText(text.toString());

        mAgreeButton = findViewById(R.id.agree_button);
        mAgreeButton.setOnClickListener(v -> agree());
    }

    private void agree() {
        String uid = FirebaseAuth.getInstance().getUid();
        int termsVersion = RemoteConfigUtils.getTermsVersion();
        if (uid == null || termsVersion <= 0) {
            // Nobody to record it for, or no terms in force: nothing to agree to.
            finish();
            return;
        }

        // Disabled before the write so a second tap cannot start another one.
        mAgreeButton.setEnabled(false);
        showProgressDialog();

        Map<String, Object> data = new HashMap<>();
        data.put("agreedVersion", termsVersion);
        data.put("agreedDate", new Date());
        // merge() writes only these two fields and keeps the rest of users/{uid}; the date comes
        // from the device clock.
        FirestoreUtils.getRootCollection("users").document(uid)
                .set(data, SetOptions.merge())
                .addOnCompleteListener(task -> {
                    // The write can finish after the screen has gone (Back calls finishAffinity),
                    // and then the views are left alone.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    dismissProgressDialog();
                    if (task.isSuccessful()) {
                        // Reload the cached user document so needsAgreement() sees the agreement.
                        CurrentUserInfo.getInstance().refresh(null);
                        finish();
                    } else {
                        Log.w(TAG, "Saving the agreement failed", task.getException());
                        // Re-enabled so the user can try again; the screen stays open and the
                        // agreement is still not recorded.
                        mAgreeButton.setEnabled(true);
                        showToast(R.string.license_agreement_failed);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // No way around the agreement: leaving closes the app, and it is asked again next time.
        finishAffinity();
    }
}
