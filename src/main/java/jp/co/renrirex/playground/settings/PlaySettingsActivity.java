package jp.co.renrirex.playground.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;

/**
 * Play settings opened from a map screen. It hosts PlaySettingsFragment in content_frame (shake
 * calibration is pushed into the same frame). The result is RESULT_OK once any value in the app's
 * preferences file has changed, so the map applies the new settings; otherwise RESULT_CANCELED.
 */
public class PlaySettingsActivity extends BaseActivity {

    private static final String STATE_CHANGED = "changed";

    private SharedPreferences mPreferences;

    private boolean mChanged;

    private final SharedPreferences.OnSharedPreferenceChangeListener mChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    mChanged = true;
                    setResult(RESULT_OK);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_settings);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            // Added at once, so the default values the preferences store when they are first
            // shown are written before the listener below starts counting changes.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new PlaySettingsFragment())
                    .commitNow();
        } else if (savedInstanceState.getBoolean(STATE_CHANGED)) {
            mChanged = true;
            setResult(RESULT_OK);
        }

        // The same file the settings fragments and RenriRexPreferences use.
        mPreferences = getSharedPreferences("jp.co.renrirex.playground", MODE_PRIVATE);
        mPreferences.registerOnSharedPreferenceChangeListener(mChangeListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_CHANGED, mChanged);
    }

    @Override
    protected void onDestroy() {
        mPreferences.unregisterOnSharedPreferenceChangeListener(mChangeListener);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
