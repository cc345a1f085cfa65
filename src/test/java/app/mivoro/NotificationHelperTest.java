/*
 * Robolectric tests of the notification helper. They cover the ongoing profile notification under
 * id 10, with its expanded tray and the path from a tray tap through
 * ProfileNotificationActionService to a new profile. They also cover the configuration notices
 * under ids 11 and 12 and a remove call that cancels only 12.
 */
package app.mivoro;

import static com.welviro.slnksoundstage.common.VendorApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.ProfileNotificationActionService;
import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.soundprofile.ProfileManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class NotificationHelperTest {

    @Test
    public void profileNotificationShowsTheTrayAndATrayTapSwitchesProfile() throws Exception {
        // The title joins the first two strings with ": ", and the small icon matches the Normal
        // profile.
        NotificationHelper.notifyProfileChanges("Profile", "Normal", false, new Pair<>(false, false));
        Notification n = posted(10);
        assertEquals("Profile: Normal", title(10));
        assertEquals(R.drawable.lbl_profile_normal, n.getSmallIcon().getResId());
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE, n.flags);
        // Applying the expanded RemoteViews into a throwaway FrameLayout inflates real views whose
        // visibility can be checked.
        View tray = n.bigContentView.apply(app(), new FrameLayout(app()));
        assertEquals(View.GONE, tray.findViewById(R.id.notification_personal_button).getVisibility());

        // Clearing the list makes getNextStartedService return the tap's intent. FLAG_NO_CREATE
        // fetches the PendingIntent the notification already registered and does not make a new
        // one.
        shadowOf(app()).clearStartedServices();
        // The tray's loud button holds this PendingIntent; the tap sends it.
        PendingIntent.getService(app(), 0, new Intent(app(), ProfileNotificationActionService.class)
                .setAction("com.welviro.intent.SET_PROFILE_LOUD"), PendingIntent.FLAG_NO_CREATE
                | PendingIntent.FLAG_IMMUTABLE).send();
        // Robolectric only records the started service, so the test runs the intent by building
        // the service and calling startCommand.
        Intent tap = shadowOf(app()).getNextStartedService();
        assertEquals("com.welviro.intent.SET_PROFILE_LOUD", tap.getAction());
        Robolectric.buildService(ProfileNotificationActionService.class, tap).create().startCommand(0, 1);

        assertEquals("Loud", settings().getCurrentProfile());
        assertEquals("Profile: Loud", title(10));
        assertEquals(R.drawable.lbl_profile_loud, posted(10).getSmallIcon().getResId());
        // Switching to Loud also set the music stream to 12.
        assertEquals(12, app().getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void configurationNoticesPostUnderTheirIdsAndOnlyTwelveIsRemoved() {
        // The plain call posts under 12 and the Alt call under 11, as the asserts below show.
        NotificationHelper.notifyConfigurationUpdates("Unable", "Charging", false);
        NotificationHelper.notifyConfigurationUpdatesAlt("Unable", "DND", true);
        // The small icons are drawables.
        assertEquals("drawable", app().getResources().getResourceTypeName(posted(12).getSmallIcon().getResId()));
        assertEquals("drawable", app().getResources().getResourceTypeName(ProfileManager.getProfileIconRes()));
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE, posted(11).flags);

        NotificationHelper.removeConfigNotification();
        assertNull(posted(12));
        assertNotNull(posted(11));
    }
}
