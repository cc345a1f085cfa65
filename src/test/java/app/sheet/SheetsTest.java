/*
 * Exercises two bottom sheets through real clicks under Robolectric: the profile sheet opened from
 * the main screen's menu button, and the volume sheet that VolumeActivity shows on launch. Each
 * step clicks, runs the main looper with idle, and reads the dialog back through ShadowDialog's
 * latest dialog, so a read made before idling would see a stale sheet. The profile test waits on
 * the ringer stream to know a switch has been applied. It then recreates the activity with the
 * sheet open to check that the sheet does not come back.
 */
package app.sheet;

import static com.welviro.slnksoundstage.activity.MainActivityTest.idle;
import static com.welviro.slnksoundstage.activity.MainActivityTest.launch;
import static com.welviro.slnksoundstage.common.VendorApp.app;
import static com.welviro.slnksoundstage.common.VendorApp.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.activity.MainActivity;
import com.welviro.slnksoundstage.activity.VolumeActivity;
import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.soundprofile.StreamVolumes;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class SheetsTest {

    /**
     * Collects the title view of each row the RecyclerView has attached. getChildCount counts only
     * attached children, so the list holds only the rows that were laid out.
     */
    private static List<TextView> rows(Dialog sheet) {
        RecyclerView list = sheet.findViewById(R.id.rv_profile);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i).findViewById(R.id.tv_profile));
        }
        return rows;
    }

    @Test
    public void profileSheetListsEnabledProfilesAndSwitches() {
        // Soft is turned off and Personal on, so the list below must leave out Soft and include
        // Personal.
        settings().putBoolean(app().getString(R.string.pref_key_profile_soft_enabled), false);
        settings().putBoolean(app().getString(R.string.pref_key_profile_personal_enabled), true);
        VendorApp.startService();
        // The service is started first, so a profile picked in the sheet can be applied to the
        // streams.
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.menu_button).performClick();
        // Idling lets the click's work run, so the sheet is shown and its list bound before the
        // rows are read.
        idle();

        List<TextView> rows = rows(ShadowDialog.getLatestDialog());
        List<String> titles = new ArrayList<>();
        for (TextView row : rows) {
            titles.add(row.getText().toString());
        }
        assertEquals(List.of("Normal", "Loud", "Silent", "Personal"), titles);
        // Index 2 of getCompoundDrawables is the right-hand drawable. The current profile's row
        // carries it along with the blue text color, and the next row has no such drawable.
        assertNotNull(rows.get(0).getCompoundDrawables()[2]);
        assertEquals(app().getColor(R.color.welviro_blue), rows.get(0).getCurrentTextColor());
        assertNull(rows.get(1).getCompoundDrawables()[2]);

        ((View) rows.get(1).getParent()).performClick();
        // The test waits until the ringer stream equals the stored Loud ringer level, which shows
        // that the switch has been applied. Only then does it check the stored profile, the closed
        // sheet and the label text.
        VendorApp.await(() -> StreamVolumes.getRingerVolume() == settings().getInt("loud_stream_ringer"));
        assertEquals("Loud", settings().getCurrentProfile());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Loud " + activity.getString(R.string.active_profile_suffix),
                ((TextView) activity.findViewById(R.id.active_profile_text)).getText().toString());

        // Turned while the sheet is open: the screen comes back, and the sheet closes.
        activity.findViewById(R.id.menu_button).performClick();
        idle();
        // recreate runs the full destroy-and-rebuild that a rotation causes. Afterwards, the
        // fragment with that tag must be absent from the new activity.
        controller.recreate();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("create_post_dialog"));
    }

    @Test
    public void volumeSheetShowsFourSlidersDoneClosesSeeMoreOpensMain() {
        // setup brings the activity up to resumed and visible, and the sheet is expected to be
        // showing as soon as the looper is idle.
        VolumeActivity activity = Robolectric.buildActivity(VolumeActivity.class).setup().get();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // isShown also requires every ancestor to be visible, so each of the four stream sliders
        // must really be on screen.
        for (int id : new int[]{R.id.system_alarm, R.id.system_media, R.id.system_ringer, R.id.system_incall}) {
            assertTrue(sheet.findViewById(id).isShown());
        }
        // The media row's label shows the current media volume followed by a percent sign.
        assertEquals(StreamVolumes.getMediaVolume() + "%",
                ((TextView) sheet.findViewById(R.id.system_media).findViewById(R.id.lblStreamVal)).getText().toString());

        sheet.findViewById(R.id.btnSeeMore).performClick();
        idle();
        // See More must start MainActivity, close the sheet and finish the host activity.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(sheet.isShowing());
        assertTrue(activity.isFinishing());

        // A new activity is built because the first one is already finishing. Done must close the
        // sheet and finish, without starting anything.
        activity = Robolectric.buildActivity(VolumeActivity.class).setup().get();
        idle();
        sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btnDone).performClick();
        idle();
        assertFalse(sheet.isShowing());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
