/*
 * Robolectric tests for SettingActivity, which shows the settings root and swaps in a
 * ProfileSettingsFragment per profile, with the toolbar title following the page. Setup stores
 * rule 2 as an enabled Loud rule before the activity is built, so the rule rows have data to show.
 * page() idles the main looper before reading the current fragment, so pending fragment
 * transactions are committed first. tap() finds a preference row by key in the current page's
 * list, lays the list out by hand, clicks the row and idles again. The tests cover page navigation
 * and recreation, the NFC entries, the rule time dialog, and rule rows refreshing when a profile
 * is switched off.
 */
package com.welviro.slnksoundstage.settings;

import static com.welviro.slnksoundstage.common.VendorApp.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.VendorApp;
import com.welviro.slnksoundstage.nfc.NFCScannerActivity;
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

import java.util.Calendar;

import preferences.ProfileSettingsFragment;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    @Before
    public void start() {
        // Rule 2 switches to Loud and is on.
        settings().putString("key_rule_2_profile", app.getString(R.string.profile_loud));
        settings().putBoolean("key_rule_2_enabled", true);
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
    }

    private String title() {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.setting_activity_toolbar)).getTitle());
    }

    private Fragment page() {
        // Fragment transactions started by clicks or back presses are committed during this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings_toolbar_fragment_content);
    }

    /** Taps the row of a preference on the page shown and returns it. */
    private View tap(String key) {
        RecyclerView list = ((PreferenceFragmentCompat) page()).getListView();
        // The adapter position of a preference is looked up by key, so the test does not depend on
        // the order of rows.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        // The list is measured and laid out at 480 by 4000 pixels, so the row at that position has
        // a bound view holder; the tall height keeps most rows on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        // The click may replace the page or open a dialog, and idling lets that happen before the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    @Test
    public void profilePagesAndNfcOpenFromTheSettings() {
        assertEquals(app.getString(R.string.app_settings), title());
        assertTrue(page() instanceof MivoRoSettingsFragment);

        tap(app.getString(R.string.pref_key_profile_soft));
        // Tapping the soft profile entry opens its own page and retitles the toolbar.
        assertTrue(page() instanceof ProfileSettingsFragment);
        assertEquals(app.getString(R.string.audio_profile_soft_title), title());
        // The level slider of this flow clamps to the profile's stored limits.
        settings().putInt("soft_stream_media_max", 60);
        // The soft media maximum is 60, so a slider moved to 80 and released stores 60.
        SeekBar bar = tap("soft_stream_media").findViewById(R.id.preference_seekbar);
        bar.setProgress(80);
        // The release is simulated by calling the listener's onStopTrackingTouch directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(60, settings().getInt("soft_stream_media"));
        // Touched and let go without moving: the level stays.
        int ringer = settings().getInt("soft_stream_ringer");
        bar = tap("soft_stream_ringer").findViewById(R.id.preference_seekbar);
        // Release without any setProgress: the stored ringer level is unchanged.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(ringer, settings().getInt("soft_stream_ringer"));
        // Back returns from the profile page to the settings root.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.app_settings), title());

        // The personal profile has its page too, which a turned phone keeps.
        tap(app.getString(R.string.pref_key_profile_personal));
        // Recreating the activity keeps the personal page and its title.
        controller.recreate();
        activity = controller.get();
        assertTrue(page() instanceof ProfileSettingsFragment);
        assertEquals(app.getString(R.string.audio_profile_personal_title), title());
        activity.onBackPressed();
        assertEquals(app.getString(R.string.app_settings), title());

        tap(app.getString(R.string.pref_key_scan_nfc));
        // The scan entry starts NFCScannerActivity.
        assertEquals(NFCScannerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(app.getString(R.string.pref_key_beam_nfc));
        assertEquals(BeamActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With the beam preference stored as false, tapping the entry starts no activity.
        settings().putBoolean(app.getString(R.string.pref_key_beam_nfc), false);
        tap(app.getString(R.string.pref_key_beam_nfc));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ruleDialogKeepsItsTypeAndSavesTheTime() {
        // Tapping a rule row opens its dialog, in which the rule type spinner is disabled.
        tap("key_rule_4");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner type = dialog.findViewById(R.id.selectRule);
        assertFalse(type.isEnabled());
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        picker.setHour(7);
        picker.setMinute(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Calendar time = Calendar.getInstance();
        // The time is stored as epoch milliseconds in a string, so only hour and minute are
        // compared: 7 * 60 + 30 = 450.
        time.setTimeInMillis(Long.parseLong(settings().getString("key_rule_4_value")));
        assertEquals(7 * 60 + 30, time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE));
        // Saving also stores the type "Time" for rule 4.
        assertEquals("Time", settings().getString("key_rule_4_type"));
    }

    @Test
    public void profileSwitchedOffRefreshesItsRules() {
        // Rule 2 switches to Loud and is enabled, so its selection icon is shown; tapping opened
        // its dialog, which is closed again.
        assertEquals(View.VISIBLE, tap("key_rule_2").findViewById(R.id.iconSelection).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();

        // Tapping the loud-enabled row turns the profile off, and rule 2's row then hides its
        // icon.
        tap(app.getString(R.string.pref_key_profile_loud_enabled));
        assertFalse(settings().getBoolean(app.getString(R.string.pref_key_profile_loud_enabled)));
        assertEquals(View.GONE, tap("key_rule_2").findViewById(R.id.iconSelection).getVisibility());
    }
}
