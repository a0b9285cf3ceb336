package jp.co.renrirex.playground.settings;

import android.os.Bundle;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;

/**
 * Settings screen opened from the drawer. It starts on GeneralSettingsFragment in content_frame;
 * the fragments push the play settings, shake calibration and purchase history screens into the
 * same frame on the back stack, so Back and Up step back through them before closing.
 */
public class MainPreferenceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.settings);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new GeneralSettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
