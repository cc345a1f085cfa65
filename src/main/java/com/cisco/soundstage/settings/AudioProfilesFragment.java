/*
 * Shows a list of four audio profiles and, when one is tapped, swaps in a ProfileSettingsFragment
 * for that profile inside the host's settings content container. onCreateView inflates the layout
 * and onActivityCreated wires the four rows to this fragment as click listener. onClick then maps
 * the tapped row id to a profile key and a title, which openProfileSettings passes on. The host
 * activity must be a SettingActivity, since the toolbar is updated through that type.
 */
package com.cisco.soundstage.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cisco.soundstage.R;

import preferences.ProfileSettingsFragment;

import java.lang.invoke.MethodHandles;

import app.mivoro.AppLog;

public class AudioProfilesFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    public AudioProfilesFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.debug("MivoRoApp", TAG, "onCreateView", "");

        return inflater.inflate(R.layout.fragment_audio_profiles, container,
                false);
    }

    @Override
    public void onClick(View v) {

        // Only the four profile rows are registered with this listener in onActivityCreated, so
        // any other id falls through with no action.
        switch (v.getId()) {

            case R.id.tv_profile_normal:
                // Each case pairs a fixed key, which becomes the profile argument of the settings
                // screen, with the localized title shown in the toolbar; e.g. tapping the loud row
                // passes "profile_loud" and the loud title string.
                openProfileSettings("profile_normal", getString(R.string.audio_profile_normal_title));
                break;

            case R.id.tv_profile_loud:
                openProfileSettings("profile_loud", getString(R.string.audio_profile_loud_title));
                break;

            case R.id.tv_profile_silent:
                openProfileSettings("profile_silent", getString(R.string.audio_profile_silent_title));
                break;

            case R.id.tv_profile_soft:
                openProfileSettings("profile_soft", getString(R.string.audio_profile_soft_title));
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug("MivoRoApp", TAG, "onActivityCreated", "");

        // All four ids must exist in the view returned by getView(). Otherwise findViewById yields
        // null and setOnClickListener throws.
        getView().findViewById(R.id.tv_profile_normal).setOnClickListener(this);
        getView().findViewById(R.id.tv_profile_loud).setOnClickListener(this);
        getView().findViewById(R.id.tv_profile_silent).setOnClickListener(this);
        getView().findViewById(R.id.tv_profile_soft).setOnClickListener(this);
    }

    private void openProfileSettings(String profileName, String title) {

        AppLog.debug("MivoRoApp", TAG, "showProfileSettings", "");
        Fragment fragment = new ProfileSettingsFragment();
        Bundle bundle = new Bundle();
        // The chosen profile reaches ProfileSettingsFragment only as this "key_profile" argument,
        // attached before the fragment is handed to the transaction.
        bundle.putString("key_profile", profileName);
        fragment.setArguments(bundle);
        // Replacing rather than adding removes this list from the content container, and the
        // back-stack entry lets Back restore it.
        getActivity().getSupportFragmentManager().beginTransaction()
            .replace(R.id.settings_toolbar_fragment_content, fragment)
            .addToBackStack(null)
            .commit();

        // Toolbar changes go through SettingActivity, so a host of any other type makes this cast
        // throw ClassCastException.
        SettingActivity activity = (SettingActivity) getActivity();
        activity.showBackButton(true);
        activity.setToolbarTitle(title);
    }
}
