/*
 * UI tests for the main screen, launched under the vendor app the way the launcher starts it. They
 * check which sliders, messages and menu items appear depending on the installed packages, the
 * enabled flag, the maker, the notification permission and the do-not-disturb state. Each test
 * sets its state before launch. The static helpers launch, idle and slider are public, so other
 * test classes can call them.
 */
package com.welviro.slnksoundstage.activity;

import static com.welviro.slnksoundstage.common.VendorApp.app;
import static com.welviro.slnksoundstage.common.VendorApp.install;
import static com.welviro.slnksoundstage.common.VendorApp.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.VendorApp;
import com.welviro.slnksoundstage.widgets.SoundStreamView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import app.sheet.MivoRoFragment;
import permission.PermissionHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class MainActivityTest {

    public static void idle() {
        // Runs the tasks currently due on the main looper, such as work the activity posted during
        // setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen as the launcher starts it. */
    public static ActivityController<MainActivity> launch() {
        // Resolving the launcher intent first proves that the package exposes exactly one launcher
        // activity and that it is MainActivity. The same intent is then handed to the activity
        // being built.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Idling after setup lets work posted during create and resume finish before the caller
        // inspects any views.
        idle();
        return controller;
    }

    public static SoundStreamView slider(MainActivity activity, int id) {
        // The return type is inferred as SoundStreamView, so an id bound to another view type
        // throws ClassCastException at the caller.
        return activity.findViewById(id);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsTheSlidersOfTheActiveProfile() {
        // Installing the ptt package makes the ptt slider row part of the layout; the next test
        // checks the case without it.
        install("com.cisco.ptt");
        MainActivity activity = launch().get();

        assertEquals("SoundStage", String.valueOf(((Toolbar) activity.findViewById(R.id.sound_stage_toolbar)).getTitle()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentPanel) instanceof MivoRoFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.lblMsg).getVisibility());
        // With no profile set, the active profile is Normal, shown with the active-profile suffix
        // and with a drawable at the start of the text.
        assertEquals("Normal " + activity.getString(R.string.active_profile_suffix), text(activity, R.id.active_profile_text));
        assertNotNull(((TextView) activity.findViewById(R.id.active_profile_text)).getCompoundDrawables()[0]);
        for (int id : new int[]{R.id.system_alarm, R.id.system_media, R.id.system_ringer, R.id.system_incall,
                R.id.apps_webapi, R.id.apps_ptt, R.id.apps_batt_life}) {
            assertTrue(slider(activity, id).isShown());
        }
        assertEquals(activity.getString(R.string.media), ((TextView) slider(activity, R.id.system_media).findViewById(R.id.lblStream)).getText().toString());
        // The webapi slider shows the volume stored for the Normal profile, followed by a percent
        // sign.
        assertEquals(settings().getWebApiVolume("Normal") + "%", ((TextView) slider(activity, R.id.apps_webapi).findViewById(R.id.lblStreamVal)).getText().toString());

        Menu menu = ((Toolbar) activity.findViewById(R.id.sound_stage_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_about).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());
        assertFalse(menu.findItem(R.id.menu_switch_profile).isVisible());
    }

    @Test
    public void pttRowOnlyWithThePttApp() {
        MainActivity activity = launch().get();
        // Without the ptt package its row is gone, while the battery-life slider still shows.
        assertEquals(View.GONE, activity.findViewById(R.id.ptt_layout).getVisibility());
        assertTrue(slider(activity, R.id.apps_batt_life).isShown());
    }

    @Test
    public void menuOpensAboutAndSettings() {
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // getNextStartedActivity takes the intent off the shadow's queue, so the second check sees
        // only the settings start.
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(com.cisco.soundstage.settings.SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disabledAppShowsTheMessageInsteadOfTheSliders() {
        // Turned off before launch, the enabled flag makes the screen show lblMsg and add no
        // fragment to contentPanel.
        settings().putBoolean(app().getString(R.string.pref_key_sound_stage_enabled), false);
        MainActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblMsg).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.contentPanel));
    }

    @Test
    @Config(application = VendorApp.OtherMakerApp.class)
    public void anotherMakersPhoneIsNotSupported() {
        // OtherMakerApp reports another manufacturer, and the screen answers with the unsupported
        // message and no slider fragment.
        MainActivity activity = launch().get();
        assertEquals("This device is not supported.", text(activity, R.id.lblMsg));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.contentPanel));
    }

    @Test
    public void notificationPermissionIsAskedAndExplainedWhenRefused() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Launching alone must request the notification permission, and it must be the only
        // permission requested.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] notifications = {Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(notifications, request.requestedPermissions);

        // The refusal is delivered straight to the activity's callback. Idling then lets the
        // explanation dialog held in PermissionHelper.permissionDialog appear.
        activity.onRequestPermissionsResult(request.requestCode, notifications, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(PermissionHelper.permissionDialog.isShowing());
        assertEquals(activity.getString(R.string.notification_permission_msg),
                ((TextView) PermissionHelper.permissionDialog.findViewById(android.R.id.message)).getText().toString());

        // Granted in the system settings: back on the screen, the explanation goes away.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Pausing and resuming makes the activity check the permission again; now that it is
        // granted, the dialog is dismissed.
        controller.pause().resume();
        assertFalse(PermissionHelper.permissionDialog.isShowing());
    }

    @Test
    public void dndDisablesTheBlockedSlidersAndShowsTheirStoredValue() {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // Policy access is granted first so the notification policy below can be set.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // The priority policy lets only calls through. Under it the ringer slider stays usable,
        // while the alarm and media sliders are disabled.
        nm.setNotificationPolicy(new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_CALLS, 0, 0));
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        // The stored alarm level of 35 is what the disabled slider is expected to show.
        settings().putInt(app.mivoro.StreamKeys.alarmStreamKey(), 35);

        MainActivity activity = launch().get();
        View alarm = slider(activity, R.id.system_alarm).findViewById(R.id.preference_seekbar);
        assertFalse(alarm.isEnabled());
        assertEquals("35%", ((TextView) slider(activity, R.id.system_alarm).findViewById(R.id.lblStreamVal)).getText().toString());
        assertTrue(slider(activity, R.id.system_ringer).findViewById(R.id.preference_seekbar).isEnabled());
        assertFalse(slider(activity, R.id.system_media).findViewById(R.id.preference_seekbar).isEnabled());

        // DND off again: every slider is back.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // The filter change is broadcast so the screen reacts to it. The same alarm view object
        // becomes enabled again without a relaunch.
        app().sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        idle();
        assertTrue(alarm.isEnabled());
    }
}
