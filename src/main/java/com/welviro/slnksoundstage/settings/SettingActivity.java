/*
 * Hosts the settings pages under a toolbar. The root settings fragment is added only when the
 * container is empty. Back presses pop nested pages first, and the main title is restored once the
 * stack is empty. The toolbar title is saved and restored when the activity is recreated.
 */
package com.welviro.slnksoundstage.settings;

import android.os.Bundle;

import app.mivoro.AppLog;
import com.cisco.soundstage.R;
import com.welviro.preferenceui.views.SlnkToolbar;

import java.lang.invoke.MethodHandles;

import base.BaseActivity;

public class SettingActivity extends BaseActivity {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private SlnkToolbar toolbar;

    private void addSettingsFragment() {
        // A recreated activity already holds the page it showed, with its back stack.
        if (getSupportFragmentManager().findFragmentById(R.id.settings_toolbar_fragment_content) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(
                            R.id.settings_toolbar_fragment_content, new MivoRoSettingsFragment()
                    ).commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private boolean canGoBack() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        AppLog.debug("MivoRoApp", TAG, "canGoBack", "backStackCount - " + backStackCount);
        // True while a nested settings page sits on the back stack.
        return backStackCount > 0;
    }

    @Override
    public boolean hasToolbar() {
        return true;
    }

    @Override
    public void onBackPressed() {
        if(canGoBack()) {
            // The immediate pop runs the transaction at once, so the following count check already
            // excludes the page just removed.
            getSupportFragmentManager().popBackStackImmediate();
            if(!canGoBack())
                setToolbarTitle(getString(R.string.app_settings));

        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        toolbar = findViewById(R.id.setting_activity_toolbar);
        // The default title is set first, and after recreation the saved title replaces it.
        setToolbarTitle(getString(R.string.app_settings));

        addSettingsFragment();
        if (savedInstanceState != null) {
            setToolbarTitle(savedInstanceState.getString("title"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putString("title", String.valueOf(toolbar.getTitle()));
    }

    @Override
    public int getRootLayoutId() {
        return R.id.settings_activity_root_layout;
    }

    /**
     * Update the toolbar title
     */
    protected void setToolbarTitle(String title) {
        // toolbar is assigned in onCreate, so calls before then would fail.
        toolbar.setTitle(title);
    }
}
