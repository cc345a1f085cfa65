/*
 * Runs the launcher screen. It shows a content fragment when the feature is enabled and supported,
 * or a message otherwise. It also drives the options menu, the profile picker and the notification
 * permission prompt. While started with the feature on, it watches the current-profile preference
 * through a content URI and rebuilds the fragment when the profile really changes. onStart also
 * queues a one-time migration job when migration is not done and a specific package is installed.
 */
package com.welviro.slnksoundstage.activity;

import android.Manifest;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cisco.soundstage.R;
import com.welviro.preferenceui.views.SlnkTextView;
import com.welviro.preferenceui.views.SlnkToolbar;
import com.welviro.slnksoundstage.common.MivoRoApp;
import com.welviro.slnksoundstage.worker.MigrationWorker;

import java.lang.invoke.MethodHandles;
import java.util.Map;

import base.BaseActivity;
import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.NotificationHelper;
import model.PermissionDialogInfo;
import permission.PermissionHelper;
import settings.SettingsIntent;
import app.sheet.ProfileSheet;
import app.sheet.MivoRoFragment;
import app.soundprofile.AppUtils;
import app.soundprofile.DoNotDisturbHelper;
import app.soundprofile.StreamVolumes;

/**
 * The launcher activity class, presenting the UI
 * that allows the users to interact with the application.
 */

public class MainActivity extends BaseActivity implements ProfileSheet.OnProfileSelectedListener {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private ProfileObserver profileObserver;
    private MivoRoFragment contentFragment;
    private SlnkToolbar toolbar;
    /**
     * Created without a looper argument, so it binds to the thread that constructs the activity,
     * and observer callbacks are delivered through that thread's queue.
     */
    private Handler handler = new Handler();

    /**
     * Removes the content fragment and shows the message label. When both checks fail, the
     * halted-functionality text wins because it is set last; the menu is then rebuilt for the new
     * state.
     */
    private void showUnsupportedMessage() {
        onToolbarTitleChanging();

        findViewById(R.id.lblMsg).setVisibility(View.VISIBLE);
        if (!AppUtils.isVendorDevice()) {
            ((SlnkTextView) findViewById(R.id.lblMsg)).setText(getResources().getString(R.string.msg_not_supported));
        }
        if (!AppUtils.isSupported()) {
            ((SlnkTextView) findViewById(R.id.lblMsg)).setText(getString(R.string.msg_functionality_halted));
        }
        invalidateOptionsMenu();
    }

    private void registerProfileObserver() {
        AppLog.debug("MivoRoApp", TAG, "registerProfileChangeListener", "");
        // The URI follows the string/preferences/<key> layout with the package name as authority,
        // and descendant URIs are observed as well.
        Uri uriProfile = Uri.parse("content://" + getPackageName() + "/string/preferences/" + getString(R.string.pref_key_current_profile));
        getContentResolver().registerContentObserver(uriProfile, true, profileObserver);
    }

    private void onToolbarTitleChanging() {
        toolbar.setSummary("");
        // commitNow applies the removal synchronously, so the fragment is gone before this method
        // returns.
        getSupportFragmentManager().beginTransaction().remove(contentFragment).commitNow();
    }

    private void openAbout() {
        Intent intent = new Intent(this, About.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openSettings() {
        Intent settingsIntent = new SettingsIntent(this);
        startActivity(settingsIntent);
    }

    private void showContentPanel() {
        // replace puts the same fragment instance back into the panel; the commit runs
        // asynchronously while the label is hidden at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentPanel, contentFragment).commit();
        findViewById(R.id.lblMsg).setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    private void unregisterProfileObserver() {
        AppLog.debug("MivoRoApp", TAG, "unregisterProfileChangeListener", "");
        try {
            // Reached from onStop and the unsupported path even when no registration happened; any
            // exception is printed and swallowed so the lifecycle call continues.
            getContentResolver().unregisterContentObserver(profileObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }

    public void showProfileSwitchDialog() {
        ProfileSheet profileSheet = new ProfileSheet(this, AppSettings.getInstance().getCurrentProfile());
        profileSheet.show(getSupportFragmentManager(), "create_post_dialog");
    }

    @Override
    public void onProfileSelected(String item) {
        AppLog.debug("MivoRoApp", TAG, "onItemSelected", "selectedItem - " + item);
        // Only stores the chosen profile name; no view is changed here.
        AppSettings.getInstance().setCurrentProfile(item);
    }

    private PermissionDialogInfo<String, String, String> permissionDialogInfo;
    /**
     * Non-null only on Android 13 and later, where posting notifications needs a runtime grant;
     * each permission step below is skipped when it is null.
     */
    private final String[] permissions = Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU? new String[]{
            Manifest.permission.POST_NOTIFICATIONS} : null;
    /**
     * Registered as a field initializer, which meets the rule that result launchers be registered
     * before the activity is started.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new
                    ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    if(permissions!=null) {
                        PermissionHelper.handlePermissionResult(MainActivity.this,permissions,
                                permissionLauncher,permissionDialogInfo, new PermissionHelper.PermissionCallback() {
                                    @Override
                                    public void onPermissionsGranted() {
                                        AppLog.info("MivoRoApp",TAG,"onPermissionsGranted",
                                                "permission granted for notification");
                                    }
                                });
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        toolbar = findViewById(R.id.sound_stage_toolbar);
        TextView tvToolbarSummary=findViewById(R.id.toolbar_summary_textview);
        tvToolbarSummary.setAllCaps(true);
        contentFragment = new MivoRoFragment();
        profileObserver = new ProfileObserver(handler);
        if(permissions!=null) {
            // The dialog texts are built first and passed to the helper together with the
            // permission list and the launcher.
            permissionDialogInfo = new PermissionDialogInfo<String, String, String>(getString(R.string.notification_permission_title),
                    getString(R.string.notification_permission_msg), getString(R.string.notification_action_text));
            PermissionHelper.requestPermissions(this, permissions, permissionLauncher,permissionDialogInfo);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_switch_profile:
                showProfileSwitchDialog();
                break;
            case R.id.menu_about:
                openAbout();
                break;
            case R.id.menu_settings:
                openSettings();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tab_menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        AppSettings settings = AppSettings.getInstance();

        // The switch-profile item is enabled only when profile control and the feature are on and
        // Do Not Disturb is off, but the next step hides it in every case.
        if (settings.isProfileControlEnabled() && settings.isMivoRoEnabled() && !DoNotDisturbHelper.isDndEnabled(this)) {
            menu.findItem(R.id.menu_switch_profile).setEnabled(true);
        } else {
            menu.findItem(R.id.menu_switch_profile).setEnabled(false);
        }
        menu.findItem(R.id.menu_switch_profile).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(permissions!=null) {
            // If the permission was granted elsewhere while the helper's dialog stayed open, the
            // dialog is dismissed when the activity comes back.
            if(PermissionHelper.permissionDialog!=null && PermissionHelper.permissionDialog.isShowing()) {
                if (PermissionHelper.hasPermissions(this,permissions)) {
                    PermissionHelper.permissionDialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (AppSettings.getInstance().isMivoRoEnabled()) {
            if (AppUtils.isSupported()) {
                showContentPanel();
                registerProfileObserver();
            } else {
                // On an unsupported device the enabled preference is switched off and the observer
                // dropped before the message is shown.
                AppSettings.getInstance().putBoolean(getString(R.string.pref_key_sound_stage_enabled), false);
                unregisterProfileObserver();
                showUnsupportedMessage();
            }
        } else {
            showUnsupportedMessage();
        }
        if(!AppSettings.getInstance().isMigrationDone() && AppUtils.isPackageInstalled("com.welviro.mivoro")) {
            AppLog.debug("MivoRoApp",TAG,"onStart","Initiating the migration worker");
            Data.Builder builder = new Data.Builder();
            builder.putBoolean("launchNewApp",true);
            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(MigrationWorker.class);
            requestBuilder.setInputData(builder.build());
            requestBuilder.addTag("MigrationCheckWork");
            WorkManager workManager = WorkManager.getInstance(MivoRoApp.getAppContext());
            // Cancelling work with the same tag first means repeated starts leave at most one
            // migration request pending.
            workManager.cancelAllWorkByTag("MigrationCheckWork");
            workManager.enqueue(requestBuilder.build());
        }else {
            AppLog.debug("MivoRoApp",TAG,"onStart", "Ignoring 22r2 migration process, isMigrationDone = "+AppSettings.getInstance().isMigrationDone()
                    + " isNewMivoRoAppInstalled = "+AppUtils.isPackageInstalled("com.welviro.mivoro"));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so profile changes are not observed while the
        // activity is stopped.
        unregisterProfileObserver();
    }

    private class ProfileObserver extends ContentObserver {
        public ProfileObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            AppLog.debug("MivoRoApp", TAG, "onChange", "Uri - " + uri);
            // A change that leaves the current profile equal to the previous one, ignoring case,
            // does nothing.
            if (AppSettings.getInstance().getCurrentProfile().equalsIgnoreCase(AppSettings.getInstance().getPreviousProfile())) {
                return;
            }
            // The fragment is removed, stream volumes are reloaded, and then the fragment is added
            // again so it shows the new profile.
            onToolbarTitleChanging();
            StreamVolumes.initDeviceStreams();
            showContentPanel();

            // No notification is posted when the stored notification preference already contains
            // the current profile name.
            if(AppSettings.getInstance().getString(getString(R.string.pref_key_profile_in_notification)).contains(AppSettings.getInstance().getCurrentProfile()))
                return;
            NotificationHelper.notifyProfileChanges(getString(R.string.notify_msg_profile_changed), AppSettings.getInstance().getCurrentProfile(), false, new Pair<>(true,
                    false));
        }
    }

}
