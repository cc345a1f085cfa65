/*
 * Robolectric tests for BeamActivity, which writes the chosen profile to an NFC tag as a JSON mime
 * record followed by an app record. Each test starts with NFC present and enabled, and the
 * controller kept in start() lets discover() hand tags to the running activity as new intents.
 * Tags come from FakeNfcTag with an id, a boolean and a list of technologies; with false the write
 * fails. Written tags are read back through Ndef, and failures are checked through the newest
 * snackbar.
 */
package com.welviro.slnksoundstage.nfc.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.VendorApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;

import device.nfc.FakeNfcTag;
import device.nfc.RealTagConnection;

@RunWith(RobolectricTestRunner.class)
@Config(application = VendorApp.class, shadows = RealTagConnection.class)
public class BeamActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so that tags can be delivered later through newIntent on the same
     * activity.
     */
    private ActivityController<BeamActivity> controller;
    private BeamActivity activity;

    @Before
    public void start() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        controller = Robolectric.buildActivity(BeamActivity.class).setup();
        activity = controller.get();
    }

    private void discover(Tag tag) {
        // newIntent delivers the tag to the already resumed activity, the path a tag takes while
        // the screen is open.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    private String infoValue(int row) {
        // Each info row is a layout holding its own infoValue view, so the row id is looked up
        // first, then the value inside it.
        return ((TextView) activity.findViewById(row).findViewById(R.id.infoValue)).getText().toString();
    }

    /** Presses Write and returns the text of the snackbar it shows (the newest one on screen). */
    private String writeForSnackbar() {
        activity.findViewById(R.id.btnWrite).performClick();
        // Idling lets the snackbar be attached before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Snackbars are added at the end of the content view, so the last child is the one this
        // write just showed, even if earlier ones are still attached.
        View bar = content.getChildAt(content.getChildCount() - 1);
        return ((TextView) bar.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void writesChosenProfileOnNfcATag() throws Exception {
        Tag tag = FakeNfcTag.tag(new byte[] {0x04, (byte) 0xA1, 0x0F}, true, TagTechnology.NFC_A, TagTechnology.NDEF);
        discover(tag);
        // The id bytes 04 A1 0F are shown in reverse order as lowercase hex separated by spaces:
        // "0f a1 04".
        assertEquals("0f a1 04", infoValue(R.id.serialInfo));
        // Technologies are listed by short class name in the order the tag declares them.
        assertEquals("NfcA, Ndef", infoValue(R.id.tagTechnologyInfo));

        ((Spinner) activity.findViewById(R.id.selectProfile)).setSelection(1);
        // Spinner position 1 is the Loud profile, as the payload check below confirms.
        activity.findViewById(R.id.btnWrite).performClick();

        // The tag is opened afresh through Ndef to read what the write left on it.
        Ndef ndef = Ndef.get(tag);
        ndef.connect();
        NdefRecord[] records = ndef.getNdefMessage().getRecords();
        ndef.close();
        assertEquals("application/com.welviro.slnksoundstage.beam", records[0].toMimeType());
        assertEquals("{\"profile\":\"Loud\"}", new String(records[0].getPayload(), StandardCharsets.US_ASCII));
        // The second record is the app record for this package, the same one
        // NFCScannerActivityTest puts on its tags.
        assertEquals(NdefRecord.createApplicationRecord(app.getPackageName()), records[1]);
        // A successful write leaves a dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void blankNfcBTagIsFormattedWithTheProfile() throws Exception {
        // The NFC-B tag offers only NDEF_FORMATABLE, so the write has to format it with the
        // message.
        Tag tag = FakeNfcTag.tag(new byte[] {1}, true, TagTechnology.NFC_B, TagTechnology.NDEF_FORMATABLE);
        discover(tag);
        activity.findViewById(R.id.btnWrite).performClick();
        // The tag is read through rediscover(), and the default selection gives the Normal
        // profile.
        Ndef ndef = Ndef.get(tag.rediscover());
        ndef.connect();
        NdefMessage written = ndef.getNdefMessage();
        assertEquals("{\"profile\":\"Normal\"}", new String(written.getRecords()[0].getPayload(), StandardCharsets.US_ASCII));
    }

    @Test
    public void nfcTurnedOnFromTheScreenWaitsForTags() {
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
        nfc.setEnabled(false);
        // A second activity is built while NFC is off, so it starts without tag dispatch.
        BeamActivity off = Robolectric.buildActivity(BeamActivity.class).setup().get();
        off.findViewById(R.id.btnEnableNfc).performClick();
        app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // After the STATE_ON broadcast, the activity that turned NFC on is the one the adapter has
        // enabled for tags.
        assertSame(off, nfc.getEnabledActivity());
    }

    @Test
    public void failuresGiveTheirSnackbar() {
        // Write with no tag discovered yet.
        assertEquals(app.getString(R.string.msg_no_nfc_tag_detected), writeForSnackbar());

        // A tag with only NFC-F is refused as unsupported.
        discover(FakeNfcTag.tag(new byte[] {1}, true, TagTechnology.NFC_F));
        assertEquals(app.getString(R.string.msg_unsupported_tag), writeForSnackbar());

        // An NFC-A tag with NDEF but the false flag makes the write itself fail.
        discover(FakeNfcTag.tag(new byte[] {1}, false, TagTechnology.NFC_A, TagTechnology.NDEF));
        assertEquals(app.getString(R.string.msg_beaming_failed), writeForSnackbar());
    }
}
