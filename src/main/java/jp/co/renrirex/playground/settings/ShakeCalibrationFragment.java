/*
 * Lets the user pick a shake sensitivity from a list and try it live. A shake detector built at
 * creation takes its starting level from RenriRexPreferences, and each new list choice updates the
 * summary and the detector's level. The detector listens to sensors only between onResume and
 * onPause. Each accepted shake shows a toast and a short vibration, with a one-second cooldown
 * between accepted shakes.
 */
package jp.co.renrirex.playground.settings;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.squareup.seismic.ShakeDetector;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Fragment for calibrating shake gesture sensitivity.
 */
public class ShakeCalibrationFragment extends PreferenceFragmentCompat
		implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "ShakeCalibrationFragment";

	/**
	 * For example, after a shake accepted at 5000 ms, one at 5600 ms is ignored because 600 is
	 * under 1000, while one at 6000 ms is accepted.
	 */
	private static final long SHAKE_COOLDOWN_MS = 1000; // To prevent from multiple shake detection

	ListPreference mShakeSensitivityPref = null;

	private ShakeDetector mShakeDetector = null;

	/**
	 * Starts at 0, so the first shake is always accepted, since the current time is far past the
	 * cooldown.
	 */
	private long mLastShakeTimestamp = 0;

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
		// Ensures using the app's shared preferences file.
		getPreferenceManager().setSharedPreferencesName("jp.co.renrirex.playground");

		setPreferencesFromResource(R.xml.pref_shake, rootKey);

		mShakeSensitivityPref = (ListPreference)findPreference(PreferenceNames.SHAKE_SENSITIVITY);
		mShakeSensitivityPref.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String level = (String)newValue;
				updateSensitivityText(level);
				// newValue is used because the stored value has not been updated while this
				// listener runs; returning true saves it.
				updateShakeSensitivity(level);
				return true;
			}
		});
		updateSensitivityText(mShakeSensitivityPref.getValue());

		// Initialize shake detector
		initShakeDetector();
	}

	private void updateSensitivityText(String level) {
		String[] levels = getResources().getStringArray(R.array.shake_sensitivity_values);
		String[] levelLabels = getResources().getStringArray(R.array.shake_sensitivity_labels);
		for (int i = 0; i < levels.length; i++) {
			if (levels[i].equals(level)) {
				mShakeSensitivityPref.setSummary(levelLabels[i]);
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starting here and stopping in onPause keeps the sensor listener active only while the
		// screen is in the foreground.
		if (mShakeDetector != null && getContext() != null) {
			SensorManager sensorManager =
					(SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
			mShakeDetector.start(sensorManager, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mShakeDetector != null) {
			mShakeDetector.stop();
		}
	}

	private void initShakeDetector() {
		// The detector is created only once per fragment instance, but its sensitivity is reset
		// from the stored value on every call.
		if (mShakeDetector == null) {
			mShakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
				@Override
				public void hearShake() {
					long currentTimeMs = System.currentTimeMillis();
					if (currentTimeMs - mLastShakeTimestamp < SHAKE_COOLDOWN_MS) {
						return;
					}
					mLastShakeTimestamp = currentTimeMs;

					Log.d(TAG, "Shake detected");
					UiUtils.showToast(getContext(), R.string.shake_detected);

					vibrateShort();
				}
			});
		}

		// Requires RenriRexPreferences.initInstance to have run. The stored string and this list
		// share the same key, so the detector starts at the level shown in the list.
		RenriRexPreferences prefs = RenriRexPreferences.getInstance();
		int sensitivity = prefs.getShakeSensitivity();
		mShakeDetector.setSensitivity(sensitivity);
	}

	private void updateShakeSensitivity(String level) {
		if (mShakeDetector != null) {
			// Ignore levels below the lightest sensitivity
			int levelInt = Integer.parseInt(level);
			// Levels below the library's light constant are skipped, which leaves the detector at
			// its previous level while the list still saves the new value.
			if (levelInt >= ShakeDetector.SENSITIVITY_LIGHT) {
				mShakeDetector.setSensitivity(levelInt);
			}
		}
	}

	private void vibrateShort() {
		if (getContext() == null) {
			return;
		}
		Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates once for 100 ms at the device's default strength.
		vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
	}
}
