/*
 * Entry activity for lightweight mode. It gives the action bar a black background and an up arrow,
 * then places the first fragment in fragment_container. On a fresh launch, extras carrying a true
 * restore flag and an activity id resume LitePlayFragment for that activity; otherwise
 * LiteTopFragment is shown. Except on the restore path, it then requests coarse and fine location
 * if they aren't granted and shows a denial dialog when the first result is refused.
 */
package jp.co.renrirex.playground.lightweight;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.PermissionUtils;

public class LiteTopActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to ignore other permission replies.
     */
    private static final int PERMISSION_REQUEST_ACCESS_BASE_LOCATION = 20;

    /**
     * Intent extra keys. The restore path needs the flag true and the id non-null; otherwise the
     * top screen is shown.
     */
    public static final String KEY_IS_RESTORE = "key_is_restore";
    public static final String KEY_ACTIVITY_ID = "key_activity_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lite_top);

        // Assumes the theme supplies an action bar; without one this is null and the next line
        // throws.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.rogaining_camera);
        actionBar.setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.black)));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A non-null saved state means the activity is being recreated and the fragment manager
        // restores its own fragments, so adding one again would duplicate it.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                boolean isRestore = bundle.getBoolean(KEY_IS_RESTORE, false);
                String activityId = bundle.getString(KEY_ACTIVITY_ID);
                if (isRestore && activityId != null) {
                    Fragment fragment = LitePlayFragment.newInstanceWithActivity(activityId);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, fragment);
                    transaction.commit();
                    // Restoring a running activity skips the permission request
                    return;
                }
            }
            Fragment fragment = new LiteTopFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        }

        // Runs on every creation, including recreation, unless the restore path returned early.
        if (!PermissionUtils.hasBaseLocationPermissions(this)) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_ACCESS_BASE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_ACCESS_BASE_LOCATION) {
            return;
        }
        // Only the first result is checked. An empty array, as when the request is interrupted, is
        // treated as a denial.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.PermissionDeniedDialog.newInstance(true).show(getSupportFragmentManager(), "dialog");
        }
    }
}
