/*
 * Robolectric tests that launch NFCScannerActivity with NDEF tag intents built from JSON payloads,
 * and check the stored profile, the on-screen text, the stream volume and the notification that
 * result. Both scan helpers end by building the activity and calling VendorApp.settle(), so
 * assertions run only after that call. The AppSettings singleton carries state from one scan to
 * the next within a test, so the order of scans matters. For example, the last test step relies on
 * the profile still being the one set at its start. A separate test starts the activity with NFC
 * off and follows the enable button through the adapter-state broadcast.
 */
package com.welviro.slnksoundstage.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import app.mivoro.AppSettings;
import app.soundprofile.StreamVolumes;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class)
public class NFCScannerActivityTest {
    /**
     * Both fields are taken once per test instance; settings is a process-wide singleton, so
     * values written by one scan stay visible to later scans in the same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getInstance();

    @Before
    public void phoneHasNfc() {
        // Every test runs on a device that reports FEATURE_NFC, set before any activity is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /** Scans a tag as BeamActivity writes it: the JSON mime record, then the app record. */
    private NFCScannerActivity scan(String json) {
        // The mime type and US-ASCII bytes match what BeamActivityTest reads back from a written
        // tag, so the scanner sees the same record the writer produces.
        return scan(new NdefMessage(
                NdefRecord.createMime("application/com.welviro.slnksoundstage.beam",
                        json.getBytes(StandardCharsets.US_ASCII)),
                NdefRecord.createApplicationRecord(app.getPackageName())));
    }

    private NFCScannerActivity scan(NdefMessage message) {
        // The message goes in a Parcelable array under EXTRA_NDEF_MESSAGES, the shape the platform
        // uses for ACTION_NDEF_DISCOVERED.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message});
        // setup() drives the activity through create, start and resume with this intent, and
        // settle() then runs before the caller reads settings or views.
        NFCScannerActivity activity = Robolectric.buildActivity(NFCScannerActivity.class, intent).setup().get();
        VendorApp.settle();
        return activity;
    }

    private static String text(NFCScannerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void setFlag(int key, boolean value) {
        settings.putBoolean(app.getString(key), value);
    }

    @Test
    public void loudTagSwitchesProfile() {
        // The test starts from the normal profile so that a switch to Loud can be seen.
        settings.setCurrentProfile(app.getString(R.string.profile_normal));

        NFCScannerActivity activity = scan("{\"profile\":\"Loud\"}");

        assertEquals("Loud", settings.getCurrentProfile());
        // The main label is the lbl_switch_to string, one space, then the profile name as given in
        // the tag.
        assertEquals(app.getString(R.string.lbl_switch_to) + " Loud", text(activity, R.id.text));
        assertEquals(app.getString(R.string.msg_profile_changed), text(activity, R.id.lblInfo));
        // The phone's media volume is set to the level stored for the loud profile.
        assertEquals(settings.getInt("loud_stream_media"), StreamVolumes.getMediaVolumePercent());
        // A notification under id 10 must be posted after the switch.
        assertNotNull(VendorApp.posted(10));
        assertEquals("Loud", settings.getString(app.getString(R.string.pref_key_profile_in_notification)));

        // A tag with the JSON record alone switches too.
        scan(new NdefMessage(NdefRecord.createMime("application/com.welviro.slnksoundstage.beam",
                "{\"profile\":\"Soft\"}".getBytes(StandardCharsets.US_ASCII))));
        // The app record is optional: a message with only the mime record still switches the
        // profile.
        assertEquals("Soft", settings.getCurrentProfile());
    }

    @Test
    public void otherTagsAndStatesGiveTheirMessage() {
        settings.setCurrentProfile("Loud");
        // The tag names "loud" while the current profile is "Loud", and the same-profile message
        // still appears, so the name comparison ignores case.
        assertEquals(app.getString(R.string.msg_same_profile), text(scan("{\"profile\":\"loud\"}"), R.id.lblInfo));

        // With the personal profile disabled, a personal tag is refused with its own error in
        // lblInfo.
        setFlag(R.string.pref_key_profile_personal_enabled, false);
        assertEquals(app.getString(R.string.err_prof_personal_disabled),
                text(scan("{\"profile\":\"Personal\"}"), R.id.lblInfo));

        String unrecognised = app.getString(R.string.err_nfc_not_recognized);
        // "L0ud", with a zero, names no profile. Like a payload without a "profile" key on the
        // next line, it shows the not-recognised text in the main label.
        assertEquals(unrecognised, text(scan("{\"profile\":\"L0ud\"}"), R.id.text));
        assertEquals(unrecognised, text(scan("{\"name\":\"Soft\"}"), R.id.text));

        setFlag(R.string.pref_key_sound_stage_enabled, false);
        // With sound stage disabled, even a valid tag only asks the user to enable it.
        assertEquals(app.getString(R.string.msg_enable_sound_stage), text(scan("{\"profile\":\"Soft\"}"), R.id.text));
        // None of the refused scans changed the profile set at the start of the test.
        assertEquals("Loud", settings.getCurrentProfile());
    }

    @Test
    public void nfcOffOffersTheEnableButton() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        // The adapter is turned off before launch, and the activity is started with ACTION_MAIN,
        // so no tag is involved.
        shadowOf(adapter).setEnabled(false);
        NFCScannerActivity activity = Robolectric.buildActivity(NFCScannerActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Button enable = activity.findViewById(R.id.btnEnableNfc);
        assertEquals(View.VISIBLE, enable.getVisibility());
        assertEquals(app.getString(R.string.lbl_enable_nfc), enable.getText().toString());

        // The click turns the shadow adapter on at once, while the button shows the please-wait
        // text until the state broadcast arrives.
        enable.performClick();
        assertTrue(adapter.isEnabled());
        assertEquals(app.getString(R.string.msg_please_wait), enable.getText().toString());

        app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        // Idling the main looper delivers the STATE_ON broadcast, after which the button is hidden
        // and a snackbar confirms NFC is on.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, enable.getVisibility());
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.msg_nfc_enabled), snackbar.getText().toString());
    }
}
