/*
 * Shows the app's lightweight settings screen from pref_lite, stored in the named shared
 * preferences file. Tapping the shake sensitivity row swaps in ShakeCalibrationFragment, with back
 * navigation returning here. Changing the camera UI type updates that row's summary to a short
 * label and enables the shake-to-capture-with-timer switch only for the "in_app" value.
 */
package jp.co.renrirex.playground.lightweight.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.settings.ShakeCalibrationFragment;

public class LiteSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    ListPreference mCameraTypePref = null;
    androidx.preference.SwitchPreferenceCompat mShakeToCaptureWithTimerPref = null;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set before setPreferencesFromResource so the inflated preferences read and write this
        // file.
        getPreferenceManager().setSharedPreferencesName("jp.co.renrirex.playground");
        setPreferencesFromResource(R.xml.pref_lite, rootKey);

        // These keys must exist in pref_lite; findPreference returns null otherwise and the
        // following calls would throw.
        Preference shakeCalPref = findPreference("shake_sensitivity");
        shakeCalPref.setOnPreferenceClickListener(this);

        mCameraTypePref = (ListPreference) findPreference("camera_ui_type");

        mShakeToCaptureWithTimerPref = (SwitchPreferenceCompat) findPreference("lite_shake_to_capture_with_timer");
        // The starting enabled state comes from the stored camera choice; the change listener
        // below keeps it in sync afterwards.
        mShakeToCaptureWithTimerPref.setEnabled(!RenriRexPreferences.getInstance().usesExternalCamera());

        mCameraTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is not stored yet when this runs, so the summary is built from it;
                // returning true lets it be saved.
                updateCameraUiTypeSummary((String) newValue);
                if ("in_app".equals(newValue)) {
                    mShakeToCaptureWithTimerPref.setEnabled(true);
                } else {
                    mShakeToCaptureWithTimerPref.setEnabled(false);
                }
                return true;
            }
        });

        // Sets the first summary from the value already stored.
        updateCameraUiTypeSummary(mCameraTypePref.getValue());
    }

    /**
     * The value and label arrays are matched by index, e.g. a value equal to keys[1] shows
     * vals[1]; no match leaves the summary unchanged.
     */
    private void updateCameraUiTypeSummary(String cameraUiType) {
        String[] keys = getResources().getStringArray(R.array.camera_ui_type_values);
        String[] vals = getResources().getStringArray(R.array.camera_ui_type_labels_short);

        for (int i=0; i<keys.length; i++) {
            if (keys[i].equals(cameraUiType)) {
                mCameraTypePref.setSummary(vals[i]);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("shake_sensitivity")) {
            Fragment fragment = new ShakeCalibrationFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // R.id.content_frame must exist in the hosting activity's layout; adding to the back
            // stack lets back return to this screen.
            ft.replace(R.id.content_frame, fragment);

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(null);

            ft.commit();
            return true;
        } else {
            // Other keys return false so the default click handling proceeds.
            return false;
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Returning false tells the framework not to save the new value for a preference using
        // this listener.
        return false;
    }

}
