/*
 * Abstract base for drawer screens that builds the drawer's profile entry, routes incoming intents
 * and resumes an activity left running. An intent either restores a locally saved map activity or
 * goes to checkIntent, which opens a named activity or a deep link. checkRunningActivity first
 * looks up the user's latest playing or paused lite activity in Firestore. Failing that, it looks
 * for a running activity on this device, then relaunches the matching screen. Location permission
 * is requested in two steps, base then background, and a denial is kept in mPermissionDenied and
 * shown as a dialog on the next onResume. Subclasses must assign mDrawer and mAccountHeader, which
 * onSaveInstanceState uses.
 */
package jp.co.renrirex.playground;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.lightweight.LiteTopActivity;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.ActivityListener;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.PermissionUtils;
import jp.co.renrirex.playground.util.UiUtils;

abstract public class BaseDrawerActivity extends AppCompatActivity {

    protected static final String TAG = "DrawerActivity";
    /**
     * Request codes that let onRequestPermissionsResult tell the base-location request apart from
     * the follow-up background-location request.
     */
    protected static final int BASE_LOCATION_PERMISSION_REQUEST_CODE = 1;
    protected static final int BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE = 2;
    /**
     * Set when a permission result comes back denied; read and cleared in onResume so the error
     * dialog appears once the activity is visible again.
     */
    protected boolean mPermissionDenied = false;

    /**
     * Drawer item identifiers: menu entries use 1 to 8, while the profile, test and version
     * entries start at 1001, outside that range.
     */
    protected static final long IDENTIFIER_EVENTS = 1;
    protected static final long IDENTIFIER_HISTORY = 2;
    protected static final long IDENTIFIER_GROUPS = 3;
    protected static final long IDENTIFIER_STATS = 4;
    protected static final long IDENTIFIER_MANAGE = 5;
    protected static final long IDENTIFIER_APP_NOTICES = 6;
    protected static final long IDENTIFIER_EVENT_NOTICES = 7;
    protected static final long IDENTIFIER_SETTINGS = 8;
    protected static final long IDENTIFIER_PROFILE = 1001;
    protected static final long IDENTIFIER_TEST = 1002;
    protected static final long IDENTIFIER_VERSION = 1003;

    protected AccountHeader mAccountHeader = null;
    protected Drawer mDrawer = null;

    protected int tapCount = 0;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A locally saved activity takes precedence, and in that case the new intent itself is not
        // inspected.
        if (RenriRexPreferences.getInstance().loadActivity() != null) {
            restoreMapActivityLocal();
        } else {
            checkIntent(intent);
        }
    }

    protected IProfile createProfile() {
        ProfileDrawerItem item = new ProfileDrawerItem()
                .withIdentifier(IDENTIFIER_PROFILE);
        CurrentUserInfo userInfo = CurrentUserInfo.getInstance();
        Bitmap bitmap = null;
        // Anonymous users see the login string in the email slot instead of an address, and a
        // logged-out user gets no name or email. Either a missing login or a null bitmap falls
        // back to the default light profile icon.
        if (userInfo.isLoggedIn()) {
            item.withName(userInfo.getDisplayName());
            if (userInfo.isAnonymous()) {
                item.withEmail(R.string.login);
            } else {
                item.withEmail(userInfo.getEmail());
            }
            bitmap = userInfo.getBitmap();
        }

        if (bitmap != null) {
            item.withIcon(bitmap);
        } else {
            item.withIcon(R.drawable.profile_default_light);
        }

        return item;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both the drawer and the header are dereferenced without null checks, so they must be
        // built before the first state save. The header writes into the bundle the drawer
        // returned, and that combined bundle goes to super.
        Bundle state = mDrawer.saveInstanceState(outState);
        state = mAccountHeader.saveInstanceState(state);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (mPermissionDenied) {
            // Permission was not granted, display error dialog.
            showMissingPermissionError();
            // Clearing the flag after showing keeps the dialog from reappearing on every later
            // resume.
            mPermissionDenied = false;
        }
    }

    @Override
    public void onUserLeaveHint() {
        Log.d(TAG, "onUserLeaveHint");
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed is ActivityListener
        // reset and the default back handling run.
        if (mDrawer != null && mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
        } else {
            ActivityListener.reset();
            super.onBackPressed();
        }
    }

    protected void signInAnonymously() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isComplete()) {
                            FirebaseUser user = auth.getCurrentUser();
                            if (user != null) {
                                // After sign-in, the user's document in the users collection is
                                // merged with anonymous=true and a server-side lastLogin
                                // timestamp, so any fields already there are kept.
                                DocumentReference reference = FirestoreUtils.getRootCollection("users").document(user.getUid());
                                Map<String, Object> data = new HashMap<>();
                                data.put("anonymous", true);
                                data.put("lastLogin", FieldValue.serverTimestamp());
                                reference.set(data, SetOptions.merge())
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // Runs whether the write succeeded or failed, since
                                                // a complete listener fires in both cases; the
                                                // cached user info is refreshed with a null
                                                // argument.
                                                CurrentUserInfo.getInstance().refresh(null);
                                            }
                                        });
                            }
                        }
                    }
                });
    }

    protected void checkIntent(Intent intent) {
        // An intent carrying start_activity launches that named class through StartActivityHelper
        // with all of the intent's extras. Any other intent hands its data URI to the deep-link
        // handler.
        if (intent.hasExtra("start_activity")) {
            String className = intent.getStringExtra("start_activity");
            Bundle extras = intent.getExtras();

            StartActivityHelper.startActivity(className, extras, BaseDrawerActivity.this);
        } else {
            Uri uri = intent.getData();
            UiUtils.handleDeeplink(BaseDrawerActivity.this, uri);
        }
    }


    // Handle results of location permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE) {
            // Check if the only required permission has been granted
            if (PermissionUtils.hasBackgroundLocationPermissions(this)) {
                mPermissionDenied = false;
            } else {
                // Permission was denied.
                // Display the missing permission error dialog when the activity resumes.
                mPermissionDenied = true;
            }
        } else if (requestCode == BASE_LOCATION_PERMISSION_REQUEST_CODE) {
            // The base result drives the second step. If base is granted but background is not,
            // the flag is set provisionally and background is then requested; that result arrives
            // under code 2 and overwrites the flag. A base denial stops here with the flag set.
            if (PermissionUtils.hasBaseLocationPermissions(this)) {
                if (PermissionUtils.hasBackgroundLocationPermissions(this)) {
                    mPermissionDenied = false;
                } else {
                    mPermissionDenied = true;
                    PermissionUtils.requestBackgroundLocationPermissions(this, BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE, PermissionUtils.hasPostNotificationPermission(this), false);
                }
            } else {
                mPermissionDenied = true;
            }
        }
    }

    protected void showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog.newInstance(false)
                .show(getSupportFragmentManager(), "dialog");
    }

    protected void checkRunningActivity() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) return;

        // Stage one looks for this user's newest lite activity, by startDate, that is still
        // playing or paused, fetching at most one document.
        FirestoreUtils.getRootCollection("liteActivities")
                .whereEqualTo("userId", currentUser.getUid())
                .whereIn("status", Arrays.asList("playing", "paused"))
                .orderBy("startDate", Query.Direction.DESCENDING)
                .limit(1)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        String documentId = null;
                        // A failed query is treated like an empty one and falls through to the
                        // device lookup below.
                        if (task.isSuccessful()) {
                            QuerySnapshot snapshots = task.getResult();
                            if (snapshots != null && snapshots.size() > 0) {
                                List<DocumentSnapshot> list = snapshots.getDocuments();
                                DocumentSnapshot snapshot = list.get(0);
                                documentId = snapshot.getId();

                                // A hit opens LiteTopActivity with the restore flag and document
                                // id, then returns so the second lookup is skipped. SINGLE_TOP
                                // reuses that screen if it is already on top.
                                Intent intent = new Intent(BaseDrawerActivity.this, LiteTopActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("key_is_restore", true);
                                intent.putExtra("key_activity_id", documentId);
                                startActivity(intent);
                                return;
                            }
                        }

                        // No lite activity to restore; look for a running activity on this device.
                        FirestoreUtils.getRootCollection("activities")
                                .whereEqualTo("user", currentUser.getUid())
                                .whereEqualTo("status", "running")
                                .whereEqualTo("deviceId", RenriRexPreferences.getInstance().getOrCreateDeviceId())
                                .limit(1)
                                .get(Source.SERVER)
                                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                    @Override
                                    public void onSuccess(QuerySnapshot snapshots) {
                                        // The device lookup reads from the server rather than the
                                        // local cache. An empty result means there is nothing to
                                        // restore, and a failed read is only logged.
                                        if (snapshots == null || snapshots.size() == 0) return;

                                        DocumentSnapshot snapshot = snapshots.getDocuments().get(0);
                                        restoreMapActivityRemote(snapshot);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Log.e(TAG, e.getLocalizedMessage());
                                    }
                                });
                    }
                });

    }

    protected void restoreMapActivityLocal() {
        // Without a locally saved activity there is nothing to restore, so no intent is sent.
        if (RenriRexPreferences.getInstance().loadActivity() == null) return;

        Intent intent = new Intent();
        // The map screen is addressed by the class-name string in BuildConfig.MAP_ACTIVITY_CLASS
        // rather than a class literal. SINGLE_TOP delivers to an existing top instance instead of
        // stacking a new one.
        intent.setClassName(this, BuildConfig.MAP_ACTIVITY_CLASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("key_restore_local", true);
        startActivity(intent);
    }

    protected void restoreMapActivityRemote(DocumentSnapshot snapshot) {
        // A null or nonexistent snapshot is ignored. Event and category come from the document's
        // string fields and are null when those fields are absent.
        if (snapshot == null || !snapshot.exists()) return;

        String activityId = snapshot.getId();
        String eventId = snapshot.getString("event");
        String categoryId = snapshot.getString("category");

        Intent intent = new Intent();
        intent.setClassName(this, BuildConfig.MAP_ACTIVITY_CLASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("key_activity_id", activityId);
        intent.putExtra("key_event_id", eventId);
        intent.putExtra("key_category_id", categoryId);
        intent.putExtra("key_restore_remote", true);
        startActivity(intent);
    }

    protected void subscribeToTopic(String topic) {
        // The outcome is only logged; nothing is retried.
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener((task) -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "Subscribed to topic: " + topic);
            } else {
                Log.d(TAG, "Failed to subscribe to topic: " + topic);
            }
        });
    }

    protected void doTestCode() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Queries every subcollection named categories across the database, ordered by
        // durationMinutes descending, and maps each document through Category.toObject; a failure
        // is ignored.
        firestore.collectionGroup("categories")
                .orderBy("durationMinutes", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshots) {
                        for (DocumentSnapshot snapshot : snapshots.getDocuments()) {
                            Category category = Category.toObject(snapshot);
                            category.getDurationMinutes();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
    }
}
