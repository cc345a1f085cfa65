/*
 * Drives SettingActivity through Robolectric with NFC reported as available. Menu rows open each
 * settings page, back presses restore the toolbar titles, sliders are dragged and rule dialogs are
 * edited. Pages are PreferenceFragmentCompat lists, so row lays the list out at a fixed size
 * before it reads a bound view holder. The premium pages open only after openPremium writes the
 * gate setting and cycles the activity through pause and resume. Results are checked against the
 * app's settings or the shadow AlarmManager.
 */
package com.cisco.soundstage.settings;

import static com.welviro.slnksoundstage.common.VendorApp.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.VendorApp;
import com.welviro.slnksoundstage.nfc.writer.BeamActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.mivoro.AlarmScheduler;
import preferences.AdminSettingsFragment;
import preferences.ProfileSettingsFragment;
import settings.SettingsIntent;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity is reassigned from the controller after a recreate, because the controller then
     * holds a new instance.
     */
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    @Before
    public void start() {
        // NFC is reported before setup, so the activity sees the feature when it is built and can
        // show the NFC tag row.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // setup takes the activity from creation up to resumed and visible, starting from the
        // settings intent.
        controller = Robolectric.buildActivity(SettingActivity.class, new SettingsIntent(app)).setup();
        activity = controller.get();
    }

    private void idle() {
        // Runs every task posted to the paused main looper, so clicks and fragment transactions
        // have finished before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        // String.valueOf turns a null title into text instead of failing.
        return String.valueOf(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.setting_activity_toolbar)).getTitle());
    }

    private Fragment page() {
        // The page on screen is whichever fragment sits in the content container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings_toolbar_fragment_content);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The bound row of a preference on the page shown. */
    private View row(String key) {
        // Finds the key's adapter position and scrolls to it. It then measures and lays out the
        // list at 480 by 4000 pixels, so the row is bound and has a view holder to return.
        RecyclerView list = ((PreferenceFragmentCompat) page()).getListView();
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Drags a slider to a value and lets go. */
    private void drag(String key, int value) {
        // The progress is set first, then the listener gets the start and end of a touch, as a
        // drag would end. The tests expect the stored value to follow the release.
        SeekBar bar = row(key).findViewById(R.id.preference_seekbar);
        bar.setProgress(value);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    private void openPremium() {
        // The gate is written first, then the activity is paused and resumed. The tests expect the
        // premium rows to be clickable afterwards.
        settings().putBoolean("key_settings_enabled", true);
        controller.pause().resume();
    }

    @Test
    public void menuOpensEachPageAndBackRestoresTitles() {
        assertEquals(app.getString(R.string.settings), title());
        // The premium rows stay shut until the gate is set, the admin row does not.
        assertFalse(activity.findViewById(R.id.tv_audio_profiles).isClickable());
        assertTrue(activity.findViewById(R.id.tv_admin_settings).isClickable());
        openPremium();
        assertTrue(activity.findViewById(R.id.tv_audio_profiles).isClickable());

        // Each page sets its own toolbar title. Loud opens a ProfileSettingsFragment whose ringer
        // max row is the app's seek bar preference.
        tap(R.id.tv_audio_profiles);
        assertEquals(app.getString(R.string.settings_profile_list), title());
        tap(R.id.tv_profile_loud);
        assertTrue(page() instanceof ProfileSettingsFragment);
        assertEquals(app.getString(R.string.audio_profile_loud_title), title());
        assertTrue(((ProfileSettingsFragment) page()).findPreference("loud_stream_ringer_max") instanceof MivoRoSeekBarPreference);
        // A turned phone keeps the page, its title and the way back.
        controller.recreate();
        // After recreate, the controller holds a new activity, so the field is refreshed before
        // any lookup.
        activity = controller.get();
        assertTrue(page() instanceof ProfileSettingsFragment);
        assertEquals(app.getString(R.string.audio_profile_loud_title), title());
        // Two back presses walk back from Loud to the profile list, then to the main settings
        // title.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.settings_profile_list), title());
        activity.onBackPressed();
        assertEquals(app.getString(R.string.settings), title());

        tap(R.id.tv_profiles_switch_rules);
        assertEquals(app.getString(R.string.setting_rules_title), title());
        // Each rule row carries a Switch with the id applyRule.
        assertTrue(row("key_rule_2").findViewById(R.id.applyRule) instanceof Switch);
        activity.onBackPressed();

        tap(R.id.tv_admin_settings);
        assertTrue(page() instanceof AdminSettingsFragment);
        // Persist notification starts on, and one click on its row turns it off.
        assertTrue(settings().isPersistNotificationEnabled());
        row(app.getString(R.string.pref_key_persist_notification)).performClick();
        assertFalse(settings().isPersistNotificationEnabled());
        activity.onBackPressed();
        assertEquals(app.getString(R.string.settings), title());

        // The NFC row is visible because the feature was reported in start, and its click starts
        // BeamActivity.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_nfc_tag).getVisibility());
        tap(R.id.tv_nfc_tag);
        assertEquals(BeamActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileSliderIsClampedToItsLimits() {
        openPremium();
        tap(R.id.tv_audio_profiles);
        tap(R.id.tv_profile_loud);
        // The limits are written after the page is open, so they must be read when the slider is
        // let go.
        settings().putInt("loud_stream_ringer_min", 30);
        settings().putInt("loud_stream_ringer_max", 70);
        // A drag to 90, above the max of 70, is stored as 70. A drag to 10, below the min of 30,
        // is stored as 30.
        drag("loud_stream_ringer", 90);
        assertEquals(70, settings().getInt("loud_stream_ringer"));
        drag("loud_stream_ringer", 10);
        assertEquals(30, settings().getInt("loud_stream_ringer"));
        // A min above the level comes down to it; an alarm min keeps its floor of 14.
        drag("loud_stream_ringer_min", 50);
        // The ringer level is 30 at this point, so a min dragged to 50 comes back as 30.
        assertEquals(30, settings().getInt("loud_stream_ringer_min"));
        drag("loud_stream_alarm_min", 5);
        assertEquals(14, settings().getInt("loud_stream_alarm_min"));
        // A max below the level is raised to it.
        drag("loud_stream_ringer_max", 20);
        // A max dragged to 20 is lifted to the ringer level of 30.
        assertEquals(30, settings().getInt("loud_stream_ringer_max"));
        // Touched and let go without moving: the level stays.
        int media = settings().getInt("loud_stream_media");
        SeekBar bar = row("loud_stream_media").findViewById(R.id.preference_seekbar);
        // Only onStopTrackingTouch is called, without a start or a new progress.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(media, settings().getInt("loud_stream_media"));
    }

    /**
     * Clicking a rule row opens its editing dialog, which is read back as the latest shown
     * AlertDialog after the looper runs.
     */
    private AlertDialog openRule(String key) {
        row(key).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ruleSwitchedOnAndEditedArmsItsAlarm() {
        VendorApp.startService();
        openPremium();
        tap(R.id.tv_profiles_switch_rules);
        // With the UI editable, rule 3's switch is enabled. Clicking it must store the rule as
        // enabled and schedule an alarm under the rule's key.
        View ruleSwitch = row("key_rule_3").findViewById(R.id.applyRule);
        assertTrue(ruleSwitch.isEnabled());
        ruleSwitch.performClick();
        VendorApp.settle();
        assertTrue(settings().getBoolean("key_rule_3_enabled"));
        assertTrue(AlarmScheduler.getInstance().isAlarmScheduled("key_rule_3"));

        AlertDialog dialog = openRule("key_rule_3");
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        // The picker is set to 7:30 and confirmed. The stored rule value and the next alarm in the
        // shadow AlarmManager must both fall at 7:30 in the default time zone. Only hour and
        // minute are compared.
        picker.setHour(7);
        picker.setMinute(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VendorApp.settle();
        assertFalse(dialog.isShowing());
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(Long.parseLong(settings().getString("key_rule_3_value")));
        assertEquals(7, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(7, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, alarm.get(Calendar.MINUTE));

        // The row bound again for rule 2, which is off, leaves rule 3 on.
        RecyclerView list = ((PreferenceFragmentCompat) page()).getListView();
        ((AddRuleDialogPreference) ((PreferenceFragmentCompat) page()).findPreference("key_rule_2"))
                .onBindViewHolder((PreferenceViewHolder) list.getChildViewHolder(row("key_rule_3")));
        VendorApp.settle();
        // Rule 3 must still be stored as enabled after the other rule's bind.
        assertTrue(settings().getBoolean("key_rule_3_enabled"));
    }

    @Test
    public void ruleCannotPointAtPersonalProfileWhileItIsOff() {
        openPremium();
        tap(R.id.tv_profiles_switch_rules);
        AlertDialog dialog = openRule("key_rule_2");
        ((Spinner) dialog.findViewById(R.id.selectProfile)).setSelection(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.err_prof_personal_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.profile_normal), settings().getString("key_rule_2_profile"));
    }

    @Test
    public void rulesCannotBeSwitchedWhileTheUiIsLocked() {
        // With uiEditable set to false, rule switches are expected to be bound disabled even once
        // the premium gate is open.
        settings().putBoolean(app.getString(R.string.uiEditable), false);
        openPremium();
        tap(R.id.tv_profiles_switch_rules);
        assertFalse(row("key_rule_2").findViewById(R.id.applyRule).isEnabled());
    }
}
