// Stand-in for Firebase Authentication (a sign-in service): a plain in-memory account store with
// anonymous and e-mail/password users, one current user and auth-state listeners. Every call
// answers through a play-services Task completed on the main looper. Nothing is sent anywhere.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseAuth {

    /** Called on the main looper once when added and after every sign-in or sign-out. */
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static FirebaseAuth sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** E-mail accounts by lower-cased address. */
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final List<AuthStateListener> mListeners = new ArrayList<>();
    /**
     * This user is held in memory only, so it is lost when the process ends, whereas Firebase
     * keeps the signed-in user on disk across restarts.
     */
    private FirebaseUser mCurrentUser;

    private static final class Account {
        final FirebaseUser user;
        final String password;

        Account(FirebaseUser user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    private FirebaseAuth() {
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        // This never fails in the stub, whereas Firebase's getInstance throws
        // IllegalStateException when no default FirebaseApp has been initialized.
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    /** For tests: signs out and forgets every account; listeners stay registered. */
    public static synchronized void clearForTests() {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            auth.mAccounts.clear();
            auth.mCurrentUser = null;
        }
        auth.notifyListeners();
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    @Nullable
    public synchronized String getUid() {
        return mCurrentUser == null ? null : mCurrentUser.getUid();
    }

    /** Keeps the signed-in anonymous user if there is one, else makes a new one. */
    @NonNull
    public Task<AuthResult> signInAnonymously() {
        return complete(() -> {
            FirebaseUser user;
            synchronized (this) {
                if (mCurrentUser != null && mCurrentUser.isAnonymous()) {
                    return new AuthResultImpl(mCurrentUser);
                }
                user = new FirebaseUser(newUid(), true, null);
                mCurrentUser = user;
            }
            notifyListeners();
            return new AuthResultImpl(user);
        });
    }

    @NonNull
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        return complete(() -> {
            FirebaseUser user;
            synchronized (this) {
                checkEmail(email);
                Account account = mAccounts.get(key(email));
                if (account == null) {
                    throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                            "There is no user record corresponding to this identifier.");
                }
                if (!account.password.equals(password)) {
                    throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                            "The password is invalid.");
                }
                user = account.user;
                mCurrentUser = user;
            }
            notifyListeners();
            return new AuthResultImpl(user);
        });
    }

    @NonNull
    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        return complete(() -> {
            FirebaseUser user;
            synchronized (this) {
                checkEmail(email);
                if (mAccounts.containsKey(key(email))) {
                    throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                            "The email address is already in use by another account.");
                }
                if (password == null || password.length() < 6) {
                    throw new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                            "The password must be 6 characters long or more.");
                }
                user = new FirebaseUser(newUid(), false, email.trim());
                mAccounts.put(key(email), new Account(user, password));
                mCurrentUser = user;
            }
            notifyListeners();
            return new AuthResultImpl(user);
        });
    }

    /** No mail leaves this machine: succeeds for a known address, fails for an unknown one. */
    @NonNull
    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        return complete(() -> {
            synchronized (this) {
                checkEmail(email);
                if (!mAccounts.containsKey(key(email))) {
                    throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                            "There is no user record corresponding to this identifier.");
                }
            }
            return null;
        });
    }

    /** Only the language of the e-mails the service would send; nothing to keep here. */
    public void useAppLanguage() {
    }

    public void signOut() {
        synchronized (this) {
            mCurrentUser = null;
        }
        notifyListeners();
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        synchronized (this) {
            mListeners.add(listener);
        }
        mMainHandler.post(() -> {
            synchronized (this) {
                if (!mListeners.contains(listener)) {
                    return;
                }
            }
            listener.onAuthStateChanged(this);
        });
    }

    public synchronized void removeAuthStateListener(@NonNull AuthStateListener listener) {
        mListeners.remove(listener);
    }

    /** Tells the listeners registered now; a listener removed before the call is skipped. */
    private void notifyListeners() {
        List<AuthStateListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(mListeners);
        }
        mMainHandler.post(() -> {
            for (AuthStateListener listener : listeners) {
                synchronized (this) {
                    if (!mListeners.contains(listener)) {
                        continue;
                    }
                }
                listener.onAuthStateChanged(this);
            }
        });
    }

    private interface Work<T> {
        T run() throws Exception;
    }

    /** Runs the work on the main looper and completes the task with its outcome. */
    private <T> Task<T> complete(Work<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        // The work itself runs on the main thread here, whereas Firebase does the request off the
        // main thread and only runs the task's default listeners there.
        mMainHandler.post(() -> {
            try {
                source.setResult(work.run());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private static void checkEmail(String email) throws FirebaseAuthInvalidCredentialsException {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted.");
        }
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        StringBuilder sb = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            sb.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return sb.toString();
    }

    private static final class AuthResultImpl implements AuthResult {
        private final FirebaseUser mUser;

        AuthResultImpl(FirebaseUser user) {
            mUser = user;
        }

        @Nullable
        @Override
        public FirebaseUser getUser() {
            return mUser;
        }
    }
}
