package preferences;

import android.os.Bundle;

import com.cisco.soundstage.R;

import base.PreferenceFragmentBase;

/**
 * Admin toggles: each is stored in the app's settings, where the observers and readers act on it.
 */
public class AdminSettingsFragment extends PreferenceFragmentBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        addPreferencesFromResource(R.xml.admin_settings);
    }
}
