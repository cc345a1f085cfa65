/*
 * Robolectric tests for the SoundStreamView sliders on MainActivity, which keep a stream level
 * inside the current profile's minimum and maximum. drag() calls the slider's listener as a finger
 * would: touch, move, release. The released level is clamped, shown as a percentage, stored under
 * the profile's key and passed to the phone's stream volume. MainActivityTest supplies launch()
 * and slider(). Limits are written under the StreamKeys min and max keys. A stored maximum of 0
 * leaves the personal profile with the full range.
 */
package com.welviro.slnksoundstage.widgets;

import static com.welviro.slnksoundstage.activity.MainActivityTest.launch;
import static com.welviro.slnksoundstage.activity.MainActivityTest.slider;
import static com.welviro.slnksoundstage.common.VendorApp.settings;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.activity.MainActivity;
import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.mivoro.StreamKeys;
import app.mivoro.VolumeChangeQueue;
import app.soundprofile.StreamVolumes;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class SoundStreamViewTest {

    /** Touch, move to the value, release: what a finger does on the slider. */
    private static SoundStreamView drag(MainActivity activity, int id, int value) {
        // The listener is called directly: start of tracking, a progress change, then the release.
        SoundStreamView view = slider(activity, id);
        SeekBar bar = view.findViewById(R.id.preference_seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onStopTrackingTouch(bar);
        return view;
    }

    private static String value(SoundStreamView view) {
        return ((TextView) view.findViewById(R.id.lblStreamVal)).getText().toString();
    }

    @Test
    public void dragStaysInTheProfileLimitsIsStoredAndFollowedByThePhone() {
        // Media limits of 20 to 70 apply to the current profile, Normal, whose level is stored
        // under normal_stream_media.
        settings().putInt(StreamKeys.levelKeyWithMin(AudioManager.STREAM_MUSIC), 20);
        settings().putInt(StreamKeys.levelKeyWithMax(AudioManager.STREAM_MUSIC), 70);
        // The service is started before the activity is launched.
        VendorApp.startService();
        MainActivity activity = launch().get();

        SoundStreamView media = drag(activity, R.id.system_media, 90);
        // A drag to 90 is clamped to 70, and the max label shows "Max - 70%".
        assertEquals("70%", value(media));
        assertEquals("Max - 70%", ((TextView) media.findViewById(R.id.lblMax)).getText().toString());
        assertEquals(70, settings().getInt("normal_stream_media"));
        // The phone's media volume follows asynchronously, so the test waits for it.
        VendorApp.await(() -> StreamVolumes.getMediaVolume() == 70);

        // Restarted, the queue takes the first change that comes right away.
        VolumeChangeQueue.getInstance().quitLooper();
        drag(activity, R.id.system_media, 40);
        VendorApp.await(() -> StreamVolumes.getMediaVolume() == 40);
    }

    /** A bar left at full range by the personal profile still keeps the new profile's limits on release. */
    @Test
    public void releaseOutsideTheLimitsIsClampedWithTheNotice() {
        // The screen is launched under Personal with no limits, then the profile becomes Normal
        // with alarm limits of 20 to 70, and refreshRange() makes the slider pick up the new
        // range.
        settings().setCurrentProfile("Personal");
        settings().putInt(StreamKeys.levelKeyWithMin(AudioManager.STREAM_ALARM), 0);
        settings().putInt(StreamKeys.levelKeyWithMax(AudioManager.STREAM_ALARM), 0);
        ActivityController<MainActivity> controller = launch();
        settings().setCurrentProfile("Normal");
        settings().putInt(StreamKeys.levelKeyWithMin(AudioManager.STREAM_ALARM), 20);
        settings().putInt(StreamKeys.levelKeyWithMax(AudioManager.STREAM_ALARM), 70);
        SoundStreamView alarm = slider(controller.get(), R.id.system_alarm);
        alarm.refreshRange();

        // A release at 90 shows 70% with the restriction notice visible, and stores 70 under the
        // normal profile.
        drag(controller.get(), R.id.system_alarm, 90);
        assertEquals("70%", value(alarm));
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.lytRestr).getVisibility());
        assertEquals(70, settings().getInt("normal_stream_alarm"));
        // A release at 5 is raised to the minimum, so 20 is stored.
        drag(controller.get(), R.id.system_alarm, 5);
        assertEquals(20, settings().getInt("normal_stream_alarm"));
    }

    @Test
    public void personalProfileWithoutLimitsUsesTheFullRange() {
        // Personal with a maximum of 0 has no limit, so 95 is kept, the notice stays invisible and
        // 95 is stored under personal_stream_alarm.
        settings().setCurrentProfile("Personal");
        settings().putInt(StreamKeys.levelKeyWithMin(AudioManager.STREAM_ALARM), 0);
        settings().putInt(StreamKeys.levelKeyWithMax(AudioManager.STREAM_ALARM), 0);
        MainActivity activity = launch().get();
        SoundStreamView alarm = drag(activity, R.id.system_alarm, 95);
        assertEquals("95%", value(alarm));
        assertEquals(View.INVISIBLE, alarm.findViewById(R.id.lytRestr).getVisibility());
        assertEquals(95, settings().getInt("personal_stream_alarm"));
    }
}
