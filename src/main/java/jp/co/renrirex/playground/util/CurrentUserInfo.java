/*
 * Caches the signed-in user's Firestore profile from the users collection and answers questions
 * about it: display names, per-event entry numbers, the accepted terms version, user types and
 * entitlement expiries. refresh loads the document into mUserData and starts a background icon
 * download into mBitmap. Most getters check isLoggedIn, which needs both a Firebase Auth user and
 * that cached data, so they return null, false or -1 until a refresh has succeeded. Setters write
 * straight to Firestore and then either patch the cache or call refresh to reload it.
 */
package jp.co.renrirex.playground.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.RenriRexApplication;

public class CurrentUserInfo {

    private static CurrentUserInfo sInstance = null;
    /**
     * Copy of the user document's fields; null before the first successful refresh and after
     * clear. Nested values keep the types Firestore returns, such as Long for numbers and
     * Timestamp for dates.
     */
    private Map<String, Object> mUserData = null;
    /**
     * Set asynchronously after refresh, so it can stay null for a while even when the user is
     * logged in.
     */
    private Bitmap mBitmap = null;

    public static synchronized CurrentUserInfo getInstance() {
        if (sInstance == null) {
            sInstance = new CurrentUserInfo();
        }
        return sInstance;
    }

    private CurrentUserInfo() {

    }

    /**
     * Drops only the cached data; the Firebase Auth session is untouched.
     */
    public void clear() {
        mUserData = null;
        mBitmap = null;
    }

    /**
     * Reads the current user's document once. With no signed-in user the cache is cleared and cb
     * is never called. On success cb gets the user and a null exception. Otherwise the previous
     * cache is kept and cb gets the task's exception, which is null when the read succeeded but
     * the document does not exist.
     */
    public void refresh(final ObjectCallback<FirebaseUser> cb) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            clear();
            return;
        }
        DocumentReference docRef = FirestoreUtils.getRootCollection("users")
                .document(user.getUid());
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null && task.getResult().getData() != null) {
                    mUserData = new HashMap<>(task.getResult().getData());
                    // Cleared so an icon from an earlier load is not returned while the new one
                    // downloads.
                    mBitmap = null;

                    // Called before the icon request starts, so getBitmap can still return null
                    // inside this callback.
                    if (cb != null) {
                        cb.done(user, null);
                    }

                    // Fetch user icon
                    String url = (String) mUserData.get("imageUrl");
                    if (!TextUtils.isEmpty(url)) {
                        // Bucket URLs go through a Storage reference so Glide can fetch them, and
                        // plain web URLs load directly; any other scheme leaves the icon null.
                        if (url.startsWith("gs://storage-bucket.example")) {
                            FirebaseStorage storage = FirebaseStorage.getInstance();
                            StorageReference storageRef = storage.getReferenceFromUrl(url);
                            try {
                                Glide.with(RenriRexApplication.getInstance()).asBitmap().load(storageRef)
                                        .centerCrop().into(new SimpleTarget<Bitmap>(100, 100) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        mBitmap = resource;
                                    }
                                });
                            } catch (Exception e) {
                                // Icon stays unset
                            }
                        } else if (url.startsWith("http://") || url.startsWith("https://")) {
                            try {
                                Glide.with(RenriRexApplication.getInstance()).asBitmap().load(url)
                                        .centerCrop().into(new SimpleTarget<Bitmap>(100, 100) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        mBitmap = resource;
                                    }
                                });
                            } catch (Exception e) {
                                // Icon stays unset
                            }
                        }
                    }
                } else {
                    if (cb != null) {
                        cb.done(user, task.getException());
                    }
                }
            }
        });
    }

    /**
     * Merge-writes client details and a server-side lastLogin timestamp, which creates the
     * document if needed without overwriting other fields; the cached data is not updated.
     */
    public void updateLastLogin() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        DocumentReference docRef = FirestoreUtils.getRootCollection("users")
                .document(user.getUid());
        Map<String, Object> data = new HashMap<>();
        data.put("email", user.getEmail());
        data.put("appVersion", Strings.getAppVersionString(RenriRexApplication.getInstance()));
        data.put("device", DeviceUtils.getDeviceInfo());
        data.put("anonymous", user.isAnonymous());
        data.put("lastLogin", FieldValue.serverTimestamp());
        docRef.set(data, SetOptions.merge());
    }

    /**
     * A user who is signed in but whose document has not been read yet counts as logged out.
     */
    public boolean isLoggedIn() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            return false;
        }
        if (mUserData != null) {
            return true;
        }
        return false;
    }

    public boolean isAnonymous() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return false;
        }
        return user.isAnonymous();
    }


    public boolean isIdentified() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return false;
        }
        return !user.isAnonymous();
    }

    public String getUid() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }
        return user.getUid();
    }

    /**
     * Returns -1 when not logged in, when there is no entryNumbersByEvent map, or when that map
     * has no entry for the event.
     */
    public int getEntryNumber(String eventId) {
        if (!isLoggedIn()) {
            return -1;
        }
        // Firestore returns integers as Long, so the map is read as Map<String, Long>.
        Map<String, Long> map = (Map<String, Long>) mUserData.get("entryNumbersByEvent");
        if (map == null) {
            return -1;
        }
        Long lv = map.get(eventId);
        if (lv == null) {
            return -1;
        }
        return lv.intValue();
    }

    public void setEntryNumber(int ipn, String eventId) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        // The dotted path updates one key inside the nested map and leaves its other entries
        // alone; a Firestore update needs the user document to exist already.
        String key = "entryNumbersByEvent."+eventId;
        Map<String, Object> map = new HashMap<>();
        map.put(key, ipn);
        FirestoreUtils.getRootCollection("users").document(user.getUid()).update(map);

        if (mUserData != null) {
            // A new map is built instead of changing the one taken from the snapshot, and the
            // value is stored as a long to match what a reload would produce. Example: with {e1=3}
            // cached, setEntryNumber(5, "e2") leaves {e1=3, e2=5}.
            Map<String, Long> all = (Map<String, Long>) mUserData.get("entryNumbersByEvent");
            HashMap<String, Long> newMap;
            if (all != null) {
                newMap = new HashMap<>(all);
            } else {
                newMap = new HashMap<>();
            }
            newMap.put(eventId, (long) ipn);
            mUserData.put("entryNumbersByEvent", newMap);
        } else {
            // No cached user data yet; reload it
            refresh(null);
        }

    }

    public String getDisplayName() {
        if (!isLoggedIn()) {
            return null;
        }
        String name = (String) mUserData.get("displayName");
        return name;
    }

    /**
     * A non-empty per-event name wins; otherwise this falls back to the global displayName, which
     * may itself be null.
     */
    public String getDisplayName(String eventId) {
        if (!isLoggedIn()) {
            return null;
        }
        if (!TextUtils.isEmpty(eventId)) {
            Map<String, String> nameMap = (Map<String, String>) mUserData.get("displayNamesByEvent");
            if (nameMap != null) {
                String name = nameMap.get(eventId);
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        }
        return getDisplayName();
    }

    public void setDisplayName(String name, String eventId) {
        if (!isLoggedIn()) {
            return;
        }
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            return;
        }
        final String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            return;
        }
        String key;
        Object value;
        String curName = getDisplayName();
        // With no global name yet, the given name becomes the global one; eventId then only serves
        // the guard above.
        if (TextUtils.isEmpty(curName)) {
            key = "displayName";
            value = name;
        } else {
            key = "displayNamesByEvent." + eventId;
            // Setting an event name equal to the global one deletes the override, so that event
            // falls back to the global name. Example: with global "Aki", setDisplayName("Aki",
            // "e1") removes displayNamesByEvent.e1.
            if (name.equals(curName)) {
                value = FieldValue.delete();
            } else {
                value = name;
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        FirestoreUtils.getRootCollection("users").document(uid).update(map);
        // Reloads the cache so that later getDisplayName calls see the new name once the read
        // completes.
        refresh(null);
    }



    public String getEmail() {
        if (!isLoggedIn()) {
            return null;
        }
        String email = (String) mUserData.get("email");
        return email;
    }

    public Bitmap getBitmap() {
        if (!isLoggedIn()) {
            return null;
        }
        return mBitmap;
    }

    public String getImageUrl() {
        if (!isLoggedIn()) {
            return null;
        }
        String url = (String) mUserData.get("imageUrl");
        return url;
    }

    /**
     * Records the accepted terms version with the device's current time and ignores versions of
     * zero or below. The cache is not patched, so needsAgreement still sees the old value until
     * the next refresh.
     */
    public void setAgreedVersion(int version) {
        if (!isLoggedIn()) {
            return;
        }
        if (version <= 0) {
            return;
        }
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("agreedVersion", version);
        map.put("agreedDate", new Date());
        FirestoreUtils.getRootCollection("users").document(uid).update(map);
    }

    /**
     * A terms version of zero or below from remote config means no agreement is needed. Otherwise
     * agreement is needed when agreedVersion is missing or lower than the terms version: with
     * terms 3, agreed 2 gives true and agreed 3 gives false.
     */
    public boolean needsAgreement() {
        if (!isLoggedIn()) {
            return false;
        }
        long terms = RemoteConfigUtils.getTermsVersion();
        if (terms <= 0) {
            return false;
        }
        Long agreedVersion = (Long) mUserData.get("agreedVersion");
        if (agreedVersion == null) {
            return true;
        }
        return agreedVersion < terms;
    }

    /**
     * Unlike the other getters, this checks only the cached data and not the Auth user. Only keys
     * whose value is true are returned. Null means no data or no types field; an empty set means
     * the field exists but has no true entries.
     */
    public Set<String> getTypes() {
        if (mUserData == null) {
            return null;
        }

        Map<String, Boolean> types = (Map<String, Boolean>) mUserData.get("types");
        if (types == null) {
            return null;
        }

        Set<String> set = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : types.entrySet()) {
                Boolean bv = entry.getValue();
                if (bv != null && bv == true) {
                    set.add(entry.getKey());
                }
        }
        return set;
    }

    public boolean hasType(String type) {
        Set<String> map = getTypes();
        if (map == null) {
            return false;
        }
        return map.contains(type);
    }

    /**
     * Entitlements map ids to expiry timestamps, and an entitlement is valid only while its expiry
     * lies strictly in the future.
     */
    public boolean hasValidEntitlement(String id) {
        if (!isLoggedIn()) {
            return false;
        }
        Map<String, Timestamp> map = (Map<String, Timestamp>) mUserData.get("entitlements");
        if (map == null) {
            return false;
        }
        Timestamp timestamp = map.get(id);
        if (timestamp == null) {
            return false;
        }
        if (timestamp.toDate().getTime() > System.currentTimeMillis()) {
            return true;
        }
        return false;
    }




}
