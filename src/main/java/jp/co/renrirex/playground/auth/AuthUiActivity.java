/*
 * One screen switches between two states that updateViews() picks from the current Firebase user:
 * the e-mail form for nobody or an anonymous user, and the account line with log-out for an e-mail
 * user. Both submit() and signOut() show a progress dialog, wait for the Firebase task and end in
 * finishWithAuthChange(), the single exit for any change. A failed sign-in or account creation
 * keeps the screen open and shows the message in the error text.
 */
package jp.co.renrirex.playground.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.CurrentUserInfo;

/**
 * Account screen. A user without an e-mail account (none or anonymous) signs in with e-mail and
 * password or creates an account; a signed-in user sees the address and can log out, after which
 * a fresh anonymous user is signed in, as at app start. Every change refreshes CurrentUserInfo,
 * sends broadcast_auth_state_changed and finishes with RESULT_OK; Back leaves with
 * RESULT_CANCELED.
 */
public class AuthUiActivity extends BaseActivity {

    private TextView mAccountText;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private TextView mErrorText;
    private Button mSignInButton;
    private Button mCreateAccountButton;
    private Button mSignOutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_ui);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.account);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mAccountText = findViewById(R.id.account_text);
        mEmailEditText = findViewById(R.id.email_edit_text);
        mPasswordEditText = findViewById(R.id.password_edit_text);
        mErrorText = findViewById(R.id.error_text);
        mSignInButton = findViewById(R.id.sign_in_button);
        mCreateAccountButton = findViewById(R.id.create_account_button);
        mSignOutButton = findViewById(R.id.sign_out_button);

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit(false);
            }
        });
        mCreateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit(true);
            }
        });
        mSignOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

        // Run once here; every successful change finishes the screen, so the views are not
        // refreshed after a change.
        updateViews();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // No result is set here, so the caller gets RESULT_CANCELED, as with Back.
        finish();
        return true;
    }

    /** Shows the sign-in form, or the account and the log-out button for an e-mail user. */
    private void updateViews() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // An anonymous user counts as not signed in, so the form stays visible for them.
        boolean signedIn = user != null && !user.isAnonymous();
        int formVisibility = signedIn ? View.GONE : View.VISIBLE;
        mEmailEditText.setVisibility(formVisibility);
        mPasswordEditText.setVisibility(formVisibility);
        mSignInButton.setVisibility(formVisibility);
        mCreateAccountButton.setVisibility(formVisibility);
        mSignOutButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        if (signedIn) {
            mAccountText.setText(getString(R.string.logged_in_as_format, user.getEmail()));
            mAccountText.setVisibility(View.VISIBLE);
        } else {
            mAccountText.setVisibility(View.GONE);
        }
        // Any earlier error is hidden whenever the views are refreshed.
        mErrorText.setVisibility(View.GONE);
    }

    private void showError(String message) {
        mErrorText.setText(message);
        mErrorText.setVisibility(View.VISIBLE);
    }

    private void submit(boolean createAccount) {
        // Only the e-mail is trimmed; the password is used exactly as typed. An e-mail that is
        // empty after trimming, or an empty password, stops here before any request.
        String email = mEmailEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showError(getString(R.string.enter_email_and_password));
            return;
        }
        mErrorText.setVisibility(View.GONE);
        showProgressDialog();

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // On success Firebase makes the new or signed-in account the current user in place of any
        // anonymous one.
        Task<AuthResult> task = createAccount
                ? auth.createUserWithEmailAndPassword(email, password)
                : auth.signInWithEmailAndPassword(email, password);
        task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                dismissProgressDialog();
                if (task.isSuccessful()) {
                    finishWithAuthChange();
                } else {
                    Exception e = task.getException();
                    // The exception's localized message is shown when there is one; the fixed text
                    // is used only without an exception.
                    showError(e != null ? e.getLocalizedMessage() : "Failed to log in.");
                }
            }
        });
    }

    /** Logs out, then signs in a new anonymous user so the app keeps a current user. */
    private void signOut() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        // The cached user is cleared right after the log-out, before the anonymous sign-in starts,
        // so the cache does not keep the logged-out account.
        CurrentUserInfo.getInstance().clear();
        showProgressDialog();
        auth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // The outcome of the anonymous sign-in is not checked; the screen finishes with
                // the change either way.
                dismissProgressDialog();
                finishWithAuthChange();
            }
        });
    }

    /** Records the login on the user's document, reloads the cached user and tells the screens. */
    private void finishWithAuthChange() {
        CurrentUserInfo.getInstance().updateLastLogin();
        CurrentUserInfo.getInstance().refresh(null);
        // Sent through LocalBroadcastManager, so only receivers registered in this process for
        // that action get it.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(Consts.BROADCAST_AUTH_STATE_CHANGED));
        // RESULT_OK tells the caller that the user changed, as against RESULT_CANCELED when the
        // screen is left with Back or Up.
        setResult(RESULT_OK);
        finish();
    }
}
