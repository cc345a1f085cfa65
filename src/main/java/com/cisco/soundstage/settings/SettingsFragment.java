/*
 * Top-level settings menu that routes taps to sub-screens: audio profiles, switch rules and admin
 * settings each replace the host's settings content container with a back-stack entry, while the
 * NFC tag row launches BeamActivity. onActivityCreated looks up the three gated rows and registers
 * this fragment as listener for all four rows. onResume then decides, from app-wide AppSettings
 * and device checks, whether the gated rows respond and whether the NFC row shows. Each fragment
 * switch also turns on the host's back button and sets a toolbar title, so the host must be a
 * SettingActivity.
 */
package com.cisco.soundstage.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cisco.soundstage.R;
import com.google.android.material.snackbar.Snackbar;
import com.welviro.preferenceui.views.SlnkTextView;
import com.welviro.slnksoundstage.nfc.writer.BeamActivity;

import java.lang.invoke.MethodHandles;

import base.BaseActivity;
import preferences.AdminSettingsFragment;
import app.soundprofile.AppUtils;
import app.mivoro.AppLog;
import app.mivoro.AppSettings;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private SlnkTextView audioProfilesView;
    private SlnkTextView switchRulesView;
    private SlnkTextView nfcTagView;

    public SettingsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.debug("MivoRoApp", TAG, "onCreateView", "");
        return inflater.inflate(R.layout.fragment_settings, container,
                false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onActivityCreated's setOnClickListener calls, which themselves make views
        // clickable, so this flag has the last word: with settings disabled the three rows stop
        // responding, while the admin row keeps its listener and stays clickable.
        boolean premium = AppSettings.getInstance().isSettingsEnabled();
        audioProfilesView.setClickable(premium);
        switchRulesView.setClickable(premium);
        nfcTagView.setClickable(premium);


        BaseActivity act = (BaseActivity) getActivity();
        // The NFC row shows only when all three device checks pass; e.g. a vendor device with NFC
        // available that fails isSupported gets GONE.
        nfcTagView.setVisibility(AppUtils.isVendorDevice() && act.isNfcAvailable() && AppUtils.isSupported() ? View.VISIBLE : View.GONE);

        // Beaming disabled overrides the line above, hiding the row even when every device check
        // passed.
        if (!AppSettings.getInstance().isBeamingEnabled()) {
            nfcTagView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        // Cast once before the switch, so any click throws if the host is not a SettingActivity,
        // including the NFC row, whose case does not use it.
        SettingActivity activity = (SettingActivity) getActivity();

        switch (v.getId()) {

            case R.id.tv_audio_profiles:
                AudioProfilesFragment audioFragment = new AudioProfilesFragment();

                // Each sub-screen replaces the menu in the same container and is pushed on the
                // back stack, so Back returns to this menu.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.settings_toolbar_fragment_content, audioFragment)
                        .addToBackStack(null)
                        .commit();
                activity.showBackButton(true);
                activity.setToolbarTitle(getString(R.string.settings_profile_list));
                break;

            case R.id.tv_profiles_switch_rules:
                SwitchRulesFragment fragment = new SwitchRulesFragment();

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.settings_toolbar_fragment_content, fragment)
                        .addToBackStack(null)
                        .commit();

                activity.showBackButton(true);
                activity.setToolbarTitle(getString(R.string.setting_rules_title));
                break;

            case R.id.tv_nfc_tag:
                // Checked again at click time rather than relying on onResume's visibility; when
                // beaming is disabled the tap shows only a snackbar and skips the launch.
                if (!AppSettings.getInstance().isBeamingEnabled()) {
                    showSnackbar(v, getString(R.string.info_beaming_disabled));
                    return;
                }
                startActivityClearTop(BeamActivity.class);
                break;

            case R.id.tv_admin_settings:
                AdminSettingsFragment adminFragment = new AdminSettingsFragment();

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.settings_toolbar_fragment_content, adminFragment)
                        .addToBackStack(null)
                        .commit();
                activity.showBackButton(true);
                activity.setToolbarTitle(getString(R.string.admin_settings));
                break;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug("MivoRoApp", TAG, "onActivityCreated", "");

        getView().findViewById(R.id.tv_admin_settings).setOnClickListener(this);

        // onResume dereferences these three fields, so it must not run before they are assigned here.
        audioProfilesView = getView().findViewById(R.id.tv_audio_profiles);
        audioProfilesView.setOnClickListener(this);

        switchRulesView = getView().findViewById(R.id.tv_profiles_switch_rules);
        switchRulesView.setOnClickListener(this);

        nfcTagView = getView().findViewById(R.id.tv_nfc_tag);
        nfcTagView.setOnClickListener(this);
    }


    private void showSnackbar(View v, String message) {
        Snackbar.make(v, message, Snackbar.LENGTH_LONG).show();
    }

    private void startActivityClearTop(Class<?> activityClass) {
        // Clear any activities above an existing instance of the target
        Intent intent = new Intent(getContext(), activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_auto_finish", false);
        startActivity(intent);
    }
}
