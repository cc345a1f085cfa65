/*
 * Lets the user write the selected profile onto an NFC tag. While the activity is resumed with NFC
 * on, foreground dispatch routes ACTION_TAG_DISCOVERED intents back into this single-top activity.
 * There onNewIntent stores the tag in lastTag, swaps the scan panel for the tag info and write
 * panels, and shows the tag's serial and technologies. Pressing write builds a two-record NDEF
 * message from the spinner's selection, hands it to NfcWriter according to the tag technology, and
 * then offers to scan again or exit. If NFC is off, a button tries to switch it on by reflection
 * and listens for the adapter to report it on before starting dispatch.
 */
package com.welviro.slnksoundstage.nfc.writer;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import app.soundprofile.AppUtils;
import app.mivoro.AppLog;
import app.mivoro.NfcWriter;

import com.cisco.soundstage.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import model.nfc.NfcData;

import profile.codec.HexDumper;

import base.BaseActivity;

public class BeamActivity extends BaseActivity {

    public static final String TAG = BeamActivity.class.getSimpleName();
    private NfcAdapter nfcAdapter;
    private TextView tagContentsView;
    private LinearLayout writeLayout, tagInfoLayout, scanLayout;
    private Spinner profileSpinner;
    /**
     * Most recent tag from onNewIntent. Cancel and a successful write leave it set, and only a
     * newer tag replaces it.
     */
    private Tag lastTag;
    private Button writeButton, enableNfcButton, cancelButton;
    /**
     * Rebuilt on each startForegroundDispatch. It reopens this activity with
     * FLAG_ACTIVITY_SINGLE_TOP, so tags arrive through onNewIntent rather than in a new instance.
     */
    private PendingIntent pendingIntent;

    /**
     * Non-null only between registerAdapterReceiver and unregisterAdapterReceiver. The null checks
     * decide whether a new registration or onDestroy must unregister first.
     */
    private AdapterStateReceiver adapterStateReceiver;

    /**
     * Receives the tag delivered through foreground dispatch and shows its details.
     * @param newIntent intent delivered to this activity
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // From here on getIntent returns the tag intent instead of the one that started the
        // activity.
        setIntent(newIntent);

        // The filter built in startForegroundDispatch asks only for this action, and any other
        // intent leaves the screen unchanged.
        if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(newIntent.getAction())){
            lastTag = newIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            scanLayout.setVisibility(View.GONE);
            tagInfoLayout.setVisibility(View.VISIBLE);
            writeLayout.setVisibility(View.VISIBLE);

            updateTagInfo(lastTag);
        }
    }


    /**
     * Fills two included rows, each with icon, title and infoValue views. One row gets the tag ID
     * as text from HexDumper, the other gets the tag's technology class names.
     */
    private void updateTagInfo(Tag tag) {
        // update tag information
        String serial = HexDumper.dumpBytes(tag.getId());

        RelativeLayout serialInfo = findViewById(R.id.serialInfo);
        ImageView imageView = serialInfo.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.ic_serial);

        TextView titleView = serialInfo.findViewById(R.id.title);
        titleView.setText(R.string.lbl_serial);

        TextView infoValueView = serialInfo.findViewById(R.id.infoValue);
        infoValueView.setText(serial);

        RelativeLayout tagTechnologyInfo = findViewById(R.id.tagTechnologyInfo);
        imageView = tagTechnologyInfo.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.ic_type);

        titleView = tagTechnologyInfo.findViewById(R.id.title);
        titleView.setText(R.string.lbl_techno);

        StringBuilder sb = new StringBuilder();

        for(String technology : tag.getTechList()) {
            // Strips the package prefix, so android.nfc.tech.NfcA becomes NfcA.
            sb.append(technology.substring("android.nfc.tech.".length()))
            .append(", ");
        }

        // Drops the separator after the last name, so "NfcA, MifareUltralight, " ends as "NfcA,
        // MifareUltralight".
        sb.delete(sb.length() - 2, sb.length());

        infoValueView = tagTechnologyInfo.findViewById(R.id.infoValue);
        infoValueView.setText(sb.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beam);

        tagContentsView = findViewById(R.id.nfc_tag_contents);

        // Null when the device has no NFC; that case is handled once the views are bound.
        nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());

        writeLayout = findViewById(R.id.nfcWriteLyt);
        tagInfoLayout = findViewById(R.id.lytTagInfo);
        writeButton = findViewById(R.id.btnWrite);
        enableNfcButton = findViewById(R.id.btnEnableNfc);
        profileSpinner = findViewById(R.id.selectProfile);
        enableNfcButton.setOnClickListener(this::onEnableNfcClick);

        scanLayout = findViewById(R.id.lytScanInfo);
        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this::onCancelClicked);

        writeButton.setOnClickListener(this::onWriteClicked);

        // Without an adapter there is nothing to write with, so the activity shows a message and
        // closes.
        if (nfcAdapter == null) {
            showSnackbar(R.string.msg_no_nfc);
            finish();
        }
    }

    /**
     * Returns to the scan panel with the same visibility changes as onScanDialogClick. lastTag is
     * kept.
     */
    private void onCancelClicked(View view) {
        tagInfoLayout.setVisibility(View.GONE);
        writeLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The success dialog appears only when writeTag returns normally. IOException maps to beaming
     * failed, UnsupportedOperationException (such as the one writeTag throws) maps to unsupported
     * tag, and anything else, FormatException included, maps to the generic error.
     */
    private void onWriteClicked(View view) {
        try {

            if (lastTag == null) {
                showSnackbar(R.string.msg_no_nfc_tag_detected);
            } else {
                writeTag();
                showResultDialog(R.string.msg_beaming_successful);
            }
        } catch (IOException e) {
            AppLog.fixMeError(TAG, e.getLocalizedMessage());
            showSnackbar(R.string.msg_beaming_failed);
        } catch (UnsupportedOperationException e) {
            AppLog.fixMeError(TAG, e.getLocalizedMessage());
            showSnackbar(R.string.msg_unsupported_tag);
        } catch (Exception e) {
            AppLog.fixMeError(TAG, e.getLocalizedMessage());
            showSnackbar(R.string.err_beam_write);
        }
    }

    /**
     * The NfcWriter technology constants are compared against the tag's tech list. NFC-A is
     * checked first, so a tag listing both NFC-A and NFC-B goes through writeNfcA.
     */
    private void writeTag() throws FormatException, IOException {
        NdefRecord[] ndefRecords = createNdefRecords();
        NdefMessage message = new NdefMessage(ndefRecords);

        List<String> techListStr = Arrays.asList(lastTag.getTechList());

        if (techListStr.contains(NfcWriter.NfcTechnology.NFC_A)) {
            NfcWriter.writeNfcA(lastTag, message);
        } else if (techListStr.contains(NfcWriter.NfcTechnology.NFC_B)) {
            NfcWriter.writeNfcB(lastTag, message);
        } else {
            // Unknown tag type
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The dialog is not cancelable, so back or an outside tap can't dismiss it. The user must
     * choose scan, which returns to the scan panel, or exit, which finishes the activity.
     */
    private void showResultDialog(int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BeamActivity.this);
        builder.setMessage(resId);
        builder.setTitle(R.string.success);
        builder.setPositiveButton(R.string.lbl_scan, this::onScanDialogClick);
        builder.setNegativeButton(R.string.lbl_exit, this::onExitDialogClick);
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
     protected void onResume() {
        super.onResume();

        // When NFC is off, no dispatch is started here and the enable button is shown instead.
        // AdapterStateReceiver starts dispatch later if NFC turns on while the activity is
        // resumed.
        if (!nfcAdapter.isEnabled()) {
            enableNfcButton.setText(R.string.lbl_enable_nfc);
            enableNfcButton.setVisibility(View.VISIBLE);
        } else {
            startForegroundDispatch();

            enableNfcButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dispatch started in onResume must be stopped before the activity leaves the foreground.
        // It is stopped only when NFC reads as on at this moment.
        if (nfcAdapter.isEnabled()) {
            stopForegroundDispatch();
        }
    }

    private void startForegroundDispatch() {
        // The null tech lists passed below leave this filter alone to decide, so any tag
        // discovered while this activity is in front comes here.
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flag;
        // From Android 12 (S) a PendingIntent must declare its mutability. FLAG_MUTABLE lets the
        // system add the tag extras to the intent, and older versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        pendingIntent = PendingIntent.getActivity(this, 0, intent, flag);

        nfcAdapter.enableForegroundDispatch(this, pendingIntent,
                new IntentFilter[] {filter}, null);

    }

    private void stopForegroundDispatch() {
        // The IllegalStateException that disableForegroundDispatch throws when the activity is not
        // resumed is only logged.
        try {
            nfcAdapter.disableForegroundDispatch(this);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the profile as UTF-8 JSON in a MIME record first, followed by an Android Application
     * Record for this package.
     */
    private NdefRecord[] createNdefRecords() {

        NdefRecord[] records = new NdefRecord[2];

        // The cast assumes the spinner holds Strings. The JSON goes on the tag as UTF-8.
        String payload = AppUtils.toJson(new NfcData((String)profileSpinner.getSelectedItem()));
        AppLog.debug("MivoRoApp", TAG, "createRecord", "payload - " + payload);

        // We are adding an application record. Thus if our application is installed on the device
        // and trying to boot up. It will take priority over any other application
        // that can handle the custom mime type.
        records[0] = NdefRecord.createMime("application/com.welviro.slnksoundstage.beam", payload.getBytes(Charset.forName("UTF-8")));

        // An Android Application Record makes a reading phone open this package, or its store
        // listing if the package is not installed.
        records[1] = NdefRecord.createApplicationRecord(getPackageName());

        return records;
    }

    @Override
    protected boolean isNfcRequired() {
        return true;
    }

    /**
     * The boolean returned by enable picks the path. True means the request was accepted, so the
     * receiver waits for STATE_ON while the button reads please wait. False hides the button and
     * sends the user to NFC settings.
     */
    private void enableNfc() {
        // NfcAdapter.enable() is not public, so it is invoked through reflection
        Class nfcAdapterClass;
        Method enable;
        try {
            nfcAdapterClass = Class.forName(nfcAdapter.getClass().getName());
            enable = nfcAdapterClass.getDeclaredMethod("enable");
            enable.setAccessible(true);
            boolean isNfcEnabled = (Boolean) enable.invoke(nfcAdapter);

            AppLog.debug("MivoRoApp", TAG, "enableNFC", "NFC enabled - " + isNfcEnabled);
            if(isNfcEnabled) {
                registerAdapterReceiver();
                enableNfcButton.setText(R.string.msg_please_wait);
            } else {
                enableNfcButton.setVisibility(View.GONE);
                openNfcSettings();
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException |
                 IllegalAccessException | InvocationTargetException e) {
            // On any failure the user is sent to the NFC settings, as for a refused request.
            e.printStackTrace();
            enableNfcButton.setVisibility(View.GONE);
            openNfcSettings();
        }
    }

    private void onEnableNfcClick(View view) {
        enableNfc();
    }

    private void onScanDialogClick(DialogInterface dialogInterface, int i) {
        tagInfoLayout.setVisibility(View.GONE);
        writeLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.VISIBLE);
    }

    private void onExitDialogClick(DialogInterface dialogInterface, int i) {
            finish();
    }

    /**
     * Any previous receiver is removed first, so repeated clicks on enable leave a single
     * registration.
     */
    private void registerAdapterReceiver() {
        if (adapterStateReceiver != null) {
            unregisterAdapterReceiver();
        }
        // Add the adapter's state to the filter
        IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        adapterStateReceiver = new AdapterStateReceiver();
        registerReceiver(adapterStateReceiver, intentFilter);
    }

    /**
     * Unregistering a receiver that is not registered throws; any such error is only logged, and
     * the field is cleared either way.
     */
    private void unregisterAdapterReceiver() {
        try {
            unregisterReceiver(adapterStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapterStateReceiver = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers a receiver still waiting for STATE_ON when the activity is destroyed.
        if (adapterStateReceiver != null) {
            unregisterAdapterReceiver();
        }
    }

    private void openNfcSettings() {
        startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
    }

    private class AdapterStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as STATE_OFF. Any state other than STATE_ON, such as turning
            // on, is ignored and the receiver stays registered.
            int extraState = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            AppLog.debug("MivoRoApp", TAG, "onReceive", "extraState - " + extraState);

            if(extraState == NfcAdapter.STATE_ON) {
                // onResume found NFC off and started no dispatch; onPause stops this one. A
                // screen that is not resumed starts it in onResume.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    startForegroundDispatch();
                }
                // Once NFC is on, the receiver unregisters itself, so it serves one enable
                // attempt.
                enableNfcButton.setVisibility(View.GONE);
                showSnackbar(R.string.msg_nfc_enabled);
                unregisterAdapterReceiver();
            }
        }
    }

    /**
     * Anchored to mainLayout. onCreate calls it just before finish when there is no adapter.
     */
    private void showSnackbar(int resId) {
        Snackbar.make(findViewById(R.id.mainLayout), resId, Snackbar.LENGTH_LONG).show();
    }

}
