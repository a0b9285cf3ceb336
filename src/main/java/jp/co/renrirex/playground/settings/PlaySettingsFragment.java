/*
 * Builds the play settings screen from a preference XML and binds every row to the app's shared
 * preferences file, so RenriRexPreferences reads what the user picks. Each list preference has a
 * change listener that rewrites its summary to the label for the new value, and the same helper
 * runs once at creation with the stored value. Four rows send their taps to onPreferenceClick.
 * Depending on the key, it opens the shake calibration screen, confirms and clears the image
 * loader's disk cache, plays the punch sound, or posts a numbered test notification. In the
 * Itadaki build, two rows are removed after the screen is built.
 */
package jp.co.renrirex.playground.settings;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.NotificationUtils;
import jp.co.renrirex.playground.util.SoundManager;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Play settings screen built from R.xml.pref_play. It writes straight into the file
 * RenriRexPreferences reads.
 */
public class PlaySettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	ListPreference mCameraTypePref = null;
	ListPreference mBarPositionPref = null;
	ListPreference mPunchSoundPref = null;
	SwitchPreferenceCompat mDisplayNewEventsPref = null;
	/**
	 * Counter for test notification titles. It starts at 1 for each fragment instance and goes up
	 * by one per tap, so three taps post "Test 1", "Test 2" and "Test 3".
	 */
	int mTestNotificationCount = 1;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	    // Ensures using the app's shared preferences file.
		getPreferenceManager().setSharedPreferencesName("jp.co.renrirex.playground");

		// Must come after the file-name call above, because inflating binds each row to whichever
		// file the manager names at that moment.
		setPreferencesFromResource(R.xml.pref_play, rootKey);
		// Taps on rows with these four keys go to onPreferenceClick below, which dispatches on the
		// key.
		findPreference(PreferenceNames.SHAKE_SENSITIVITY).setOnPreferenceClickListener(this);
		findPreference("clear_cache").setOnPreferenceClickListener(this);
		findPreference("sound_test").setOnPreferenceClickListener(this);
		findPreference("notification_test").setOnPreferenceClickListener(this);

		mCameraTypePref = (ListPreference)findPreference(PreferenceNames.CAMERA_UI_TYPE);
		mCameraTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The stored value has not been updated yet when this listener runs, so the
				// summary is built from newValue; returning true lets the new value be saved.
				updateCameraUiTypeSummary((String)newValue);
				return true;
			}
		});
		// Sets the first summary from the saved value; if that value matches no entry in the value
		// array, the summary from the XML stays as it is.
		updateCameraUiTypeSummary(mCameraTypePref.getValue());

		mBarPositionPref = (ListPreference)findPreference(PreferenceNames.ROTATION_BAR_POSITION);
		mBarPositionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updateBarPositionSummary((String)newValue);
				return true;
			}
		});
		updateBarPositionSummary(mBarPositionPref.getValue());

		// Sound type preference
		mPunchSoundPref = (ListPreference)findPreference(PreferenceNames.PUNCH_SOUND);
		mPunchSoundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updatePunchSoundSummary((String)newValue);
				return true;
			}
		});
		updatePunchSoundSummary(mPunchSoundPref.getValue());

		// Display new events preference
		mDisplayNewEventsPref =
				(SwitchPreferenceCompat)findPreference(PreferenceNames.DISPLAY_NEW_EVENTS);
		mDisplayNewEventsPref.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The switch value is still saved because the listener returns true; the toast
				// only reminds the user that the change takes effect after a restart.
				UiUtils.showToast(getActivity(), R.string.restart_app_to_apply);
				return true;
			}
		});

		// Removing the rows only hides them; their stored values stay, and RenriRexPreferences
		// falls back to true for both when nothing was saved.
		if (CommonUtils.isItadakiApp()) {
			// Hide preferences
			PreferenceCategory category = (PreferenceCategory)findPreference("category_play");
			category.removePreference(findPreference(PreferenceNames.ERROR_SOUND));

			category = (PreferenceCategory)findPreference("category_general");
			category.removePreference(mDisplayNewEventsPref);
		}
	}

	/**
	 * Pairs the value and label arrays by index: if value equals typeValues[2], the summary
	 * becomes typeLabels[2]. The loop has no break, so with duplicate values the last match wins,
	 * and a null or unknown value changes nothing. The label array must be at least as long as the
	 * value array, or a match past its end throws.
	 */
	private void updateCameraUiTypeSummary(String value) {
		String[] typeValues = getResources().getStringArray(R.array.camera_ui_type_values);
		String[] typeLabels = getResources().getStringArray(R.array.camera_ui_type_labels_short);
		for (int i = 0; i < typeValues.length; i++) {
			if (typeValues[i].equals(value)) {
				mCameraTypePref.setSummary(typeLabels[i]);
			}
		}
	}

	/**
	 * Uses the same index pairing as updateCameraUiTypeSummary, with the bar position arrays.
	 */
	private void updateBarPositionSummary(String value) {
		String[] positionValues = getResources().getStringArray(R.array.bar_position_values);
		String[] positionLabels = getResources().getStringArray(R.array.bar_position_labels);
		for (int i = 0; i < positionValues.length; i++) {
			if (positionValues[i].equals(value)) {
				mBarPositionPref.setSummary(positionLabels[i]);
			}
		}
	}

	/**
	 * Uses the same index pairing as updateCameraUiTypeSummary, with the punch sound arrays.
	 */
	private void updatePunchSoundSummary(String value) {
		String[] typeValues = getResources().getStringArray(R.array.punch_sound_values);
		String[] typeLabels = getResources().getStringArray(R.array.punch_sound_labels);
		for (int i = 0; i < typeValues.length; i++) {
			if (typeValues[i].equals(value)) {
				mPunchSoundPref.setSummary(typeLabels[i]);
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(PreferenceNames.SHAKE_SENSITIVITY)) {
			// Navigate to the settings fragment for calibrating shake sensitivity.
			ShakeCalibrationFragment fragment = new ShakeCalibrationFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, fragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// Adding to the back stack makes the back button return to this screen instead of
			// leaving the activity.
			transaction.addToBackStack(null);
			transaction.commit();
			return true;
		} else if (preference.getKey().equals("clear_cache")) {
			// The dialog lists Delete at index 0 and Cancel at index 1, so only choice 0 clears
			// anything; dismissing the dialog does nothing.
			List<String> choiceList = new ArrayList<>();
			choiceList.add(getString(R.string.delete));
			choiceList.add(getString(R.string.cancel));
			final String[] choices = choiceList.toArray(new String[0]);
			UiUtils.createAlertDialogBuilder(getActivity())
					.setTitle(R.string.clear_map_tile_cache)
					.setItems(choices, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int choice) {
							if (choice == 0) {
								ImageLoader loader = ImageLoader.getInstance();
								// The image loader needs a configuration before its disk cache can
								// be reached, so a default one is built from the activity if it
								// has not been initialized yet.
								if (!loader.isInited()) {
									ImageLoaderConfiguration config =
											new ImageLoaderConfiguration.Builder(getActivity()).build();
									loader.init(config);
								}
								loader.clearDiskCache();
							}
						}
					}).show();

			return true;
		} else if (preference.getKey().equals("sound_test")) {
			// This branch and the notification branch both fall through to return false.
			SoundManager.getInstance(getActivity()).playPunchSound();
		} else if (preference.getKey().equals("notification_test")) {
			String title = "Test " + mTestNotificationCount;
			String message = "Test message " + mTestNotificationCount;

			// The hosting activity's own class is passed as the notification's target.
			NotificationUtils.showPlayActionNotification(getActivity(),
					getActivity().getClass(), title, message);

			mTestNotificationCount++;
		}
		return false;
	}
}
