package preferences;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.cisco.soundstage.R;

import base.PreferenceFragmentBase;

/**
 * Page of one profile, named by the "key_profile" argument ("profile_loud", or a preference key
 * ending in the profile's name): a level, min and max slider per stream, stored under the
 * profile's keys such as "loud_stream_ringer_min".
 */
public class ProfileSettingsFragment extends PreferenceFragmentBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        String name = getArguments().getString("key_profile").toLowerCase();
        String profile = null;
        for (String entry : getResources().getStringArray(R.array.audio_profiles)) {
            if (name.endsWith(entry.toLowerCase())) {
                profile = entry.toLowerCase();
            }
        }
        // Each settings flow has its own slider class, with its own clamp.
        addPreferencesFromResource(getActivity() instanceof com.cisco.soundstage.settings.SettingActivity
                ? R.xml.profile_settings : R.xml.profile_settings_app);
        prefixKeys(getPreferenceScreen(), profile);
    }

    /**
     * The screen names each slider by stream; the profile's name goes in front.
     */
    private static void prefixKeys(PreferenceGroup group, String profile) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                prefixKeys((PreferenceGroup) preference, profile);
            } else {
                preference.setKey(profile + "_" + preference.getKey());
            }
        }
    }
}
