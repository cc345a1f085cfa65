/*
 * Settings screen. It puts the settings fragment into its content area, keeps the toolbar title in
 * step with back presses and recreation, and answers isUiEditable, which the rows in this package
 * use to enable their controls. onCreate sets the layout and finds the toolbar before any title is
 * set or the fragment is shown, because both depend on them.
 */
package com.cisco.soundstage.settings;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Bundle;

import base.BaseActivity;
import com.cisco.soundstage.R;
import com.welviro.preferenceui.PreferenceStore;
import com.welviro.preferenceui.views.SlnkToolbar;
import app.mivoro.AppLog;

import java.lang.invoke.MethodHandles;

/**
 * Activity that displays the setting options to the user.
 */
public class SettingActivity extends BaseActivity {

    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    public static final int NO_FLAGS = 0;
    private SlnkToolbar toolbar;

    @Override
    public boolean hasToolbar() {
        return true;
    }

    @Override
    public int getRootLayoutId() {
        return R.id.settings_activity_root_layout;
    }

    private void showSettingsFragment() {

        // A recreated activity already holds the page it showed, with its back stack.
        if (getSupportFragmentManager().findFragmentById(R.id.settings_toolbar_fragment_content) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_toolbar_fragment_content,
                    new SettingsFragment())
                    .commit();
        }
        // The up arrow is shown on every call, including when a recreated activity keeps its
        // existing page.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean isUiEditable() {
        // Settings are read-only while the device-owner controller manages the device.
        final DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.isDeviceOwnerApp("com.cisco.devicepolicycontroller"))
            return false;
        // When no device owner matches, the stored uiEditable preference decides, and it defaults
        // to true when it was never written.
        return PreferenceStore.getInstance(SettingActivity.this).getBoolean(getString(R.string.uiEditable), true);
    }

    private boolean canGoBack() {
        final int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        AppLog.debug("MivoRoApp", logTag, "canGoBack", "backStackCount - " + backStackCount);
        return backStackCount > 0;
    }

    @Override
    public void onBackPressed() {

        // Pops one page. While pages remain on the back stack the title shows the profile list; at
        // the root it returns to the main settings title.
        if (canGoBack()) {
            getSupportFragmentManager().popBackStackImmediate();
            if (canGoBack()){
                setToolbarTitle(getString(R.string.settings_profile_list));
            }else{
                setToolbarTitle(getString(R.string.settings));
            }
        } else {
            // With an empty back stack, the activity's default back handling runs.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppLog.debug("MivoRoApp", logTag, "onCreate", "");

        this.setContentView(R.layout.settings_activity);
        toolbar = findViewById(R.id.setting_activity_toolbar);
        setToolbarTitle(getString(R.string.settings));

        showSettingsFragment();
        // A restored title overrides the default set above, using the text saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            setToolbarTitle(savedInstanceState.getString("title"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", String.valueOf(toolbar.getTitle()));
    }

    protected void setToolbarTitle(String toolbarTitle) {
        toolbar.setTitle(toolbarTitle);
    }
}
