/*
 * Reads a profile from an NFC tag and applies it. resolveIntent checks that MivoRo is enabled and
 * passes the first NDEF message to parseMessage. parseMessage turns record 0's payload into
 * NfcData through AppUtils.parseProfile and hands the trimmed profile name to switchProfile.
 * switchProfile checks the name against the audio_profiles array and stores it. Volumes are
 * re-applied on a background thread in switchProfileAsync, and the screen update and notification
 * are then posted back to the UI thread. When NFC is off, the enable button calls the adapter's
 * enable method by reflection, and AdapterStateReceiver waits for STATE_ON to hide the button.
 */
package com.welviro.slnksoundstage.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import base.BaseActivity;
import app.soundprofile.AppUtils;
import app.soundprofile.StreamVolumes;

import com.cisco.soundstage.R;
import com.google.android.material.snackbar.Snackbar;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.mivoro.AppLog;
import app.mivoro.AppSettings;
import app.mivoro.NotificationHelper;

import model.nfc.NfcData;

/**
 * This activity is responsible for reading the profile data from the nfc tag and apply it to
 * the device. It gives a feedback when ever a correct or wrong configuration is scanned and
 * also shows a snack bar message for when NFC is not supported or when user try to apply the
 * profile when personal profile is set to disabled.
 */
public class NFCScannerActivity extends BaseActivity {
    /**
     * Null on devices without NFC, in which case onCreate finishes the activity before the adapter
     * is used.
     */
    private NfcAdapter nfcAdapter;
    private TextView messageView;
    private Button enableButton;
    private TextView infoView;
    /**
     * Non-null only while a receiver is registered; registerAdapterReceiver sets it and
     * unregisterAdapterReceiver always clears it.
     */
    private AdapterStateReceiver adapterStateReceiver;

    public static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Calls NfcAdapter's hidden enable method through reflection. On success, the real state
     * change arrives later as ACTION_ADAPTER_STATE_CHANGED. When the call fails, the user is sent
     * to the NFC settings as for a refused request.
     */
    private void enableNfc() {
        try {
            Class cl = Class.forName(nfcAdapter.getClass().getName());
            Method method = cl.getDeclaredMethod("enable");
            method.setAccessible(true);
            // The boxed result of the reflective call is unboxed into status.
            boolean status = (boolean) method.invoke(nfcAdapter);
            AppLog.debug("MivoRoApp", TAG, "enableNFC", "NFC enabled - " + status);
            if (status) {
                // NFC enabled successfully. Register broadcast event
                // listener to capture the ACTION_ADAPTER_STATE_CHANGE.
                // Events are posted asynchronously to BroadcastReceiver
                registerAdapterReceiver();
                // The wait text stays until AdapterStateReceiver sees STATE_ON and hides the
                // button.
                enableButton.setText(R.string.msg_please_wait);
            } else {
                // NFC not enabled, Send user to Settings.
                enableButton.setVisibility(View.GONE);
                openNfcSettings();
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
            enableButton.setVisibility(View.GONE);
            openNfcSettings();
        }
    }

    /**
     * Runs on the UI thread. profileId is the name as read from the tag and appears in the
     * message; newProfile is the matching audio_profiles entry that goes into the notification.
     */
    private void showProfileSwitched(String profileId, String newProfile) {
        AppLog.debug("MivoRoApp", TAG, "switchProfile", "Inform user");
        messageView.setText(getString(R.string.lbl_switch_to) + " " +
                profileId);
        infoView.setText(R.string.msg_profile_changed);
        infoView.setVisibility(View.VISIBLE);
        //notify user about profile switch
        NotificationHelper.notifyProfileChanges(getString(R.string.notify_msg_profile_changed), newProfile, false, new Pair<>
                (false, false));
    }

    /**
     * Runs on the AsyncTask executor. initDeviceStreams receives no profile, so switchProfile
     * stores the new profile before starting this task.
     */
    private void switchProfileAsync(String profileId, String newProfile) {
        StreamVolumes.initDeviceStreams();
        // View changes are posted back because views may only be touched on the UI thread.
        runOnUiThread(() -> showProfileSwitched(profileId, newProfile));
    }

    /**
     * Record 0 carries the profile data and record 1, when there is one, is only logged. Any
     * exception raised while parsing or switching is shown as an unrecognized tag.
     */
    private void parseMessage(NdefMessage nfcMsg) {
        NdefRecord[] records = nfcMsg.getRecords();
        // A message without records leaves the screen showing only the cleared info.
        if (records != null && records.length > 0) {
            try {
                byte[] payload = records[0].getPayload();
                NfcData nfcData = null;
                if (payload != null && payload.length > 0) {
                    // The payload bytes are decoded with the platform default charset. If
                    // parseProfile returns another type, the cast throws, and the catch below
                    // handles it.
                    nfcData = (NfcData) AppUtils.parseProfile(new String(payload));
                    AppLog.debug("MivoRoApp", TAG, "parseMessage", "NdefRecord 0 - " + nfcData);
                }

                // Record 1 is read only when the message has at least two records.
                byte[] payload2 = records.length > 1 ? records[1].getPayload() : null;
                if (payload2 != null && payload2.length > 0) {
                    AppLog.debug("MivoRoApp", TAG, "parseMessage", "NdefRecord 1 - " + new String(payload2));
                }
                // Trimming removes spaces around the name; for example, " Soft " becomes "Soft"
                // before it is shown and matched.
                String switchTo = nfcData.getProfile();
                if (!TextUtils.isEmpty(switchTo)) {
                    switchTo = switchTo.trim();
                }
                messageView.setText(getString(R.string.lbl_switch_to) + " " +
                        switchTo);
                switchProfile(switchTo);
            } catch (Exception e) {
                AppLog.error("MivoRoApp", TAG, "parseMessage", "Error occurred while parsing nfc data - \n " +
                        e.getLocalizedMessage());
                messageView.setText(getString(R.string.err_nfc_not_recognized));
            }

        }
    }

    private void registerAdapterReceiver() {
        // Any earlier receiver is dropped first, so repeated enable clicks never register two
        // receivers.
        if (adapterStateReceiver != null) {
            unregisterAdapterReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        adapterStateReceiver = new AdapterStateReceiver();
        registerReceiver(adapterStateReceiver, filter);
    }

    /**
     * Clears the previous info first, so each scan starts blank. Nothing is applied while
     * MivoRo is disabled.
     */
    private void resolveIntent(Intent intent) {
        String action = intent.getAction();
        AppLog.debug("MivoRoApp", TAG, "resolveIntent", "getAction - " + action);
        // Each scan starts with a blank info line.
        infoView.setText("");
        infoView.setVisibility(View.GONE);
        if (!AppSettings.getInstance().isMivoRoEnabled()) {
            messageView.setText(getString(R.string.msg_enable_sound_stage));
            return;
        }
        // Only tag-discovery intents are parsed; any other action just leaves the cleared info.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                // Only the first NDEF message is read; any further messages are ignored.
                parseMessage((NdefMessage) rawMsgs[0]);
            }
        }
    }

    private void showSnackbar(int msgId) {
        Snackbar.make(findViewById(R.id.mainLayout), msgId, Snackbar.LENGTH_LONG).show();
    }

    private void openNfcSettings() {
        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        startActivity(intent);
    }

    /**
     * There are three outcomes. If the name equals the active profile, an info message is shown.
     * If it is the personal profile while that profile is disabled, an error is shown. Otherwise
     * the name is looked up in audio_profiles, ignoring case. For example, a tag naming "soft"
     * against an entry "Soft" stores "soft" and notifies with "Soft". A name not in the array
     * changes nothing.
     */
    private void switchProfile(String switchTo) {
        String[] profiles = getResources().getStringArray(
                R.array.audio_profiles);
        AppSettings settings = AppSettings.getInstance();

        String activeProfile = settings.getCurrentProfile();

        if (switchTo.equalsIgnoreCase(activeProfile)) {
            AppLog.debug("MivoRoApp", TAG, "switchProfile", getString(R.string.msg_same_profile));
            infoView.setText(R.string.msg_same_profile);
            infoView.setVisibility(View.VISIBLE);
        } else if (switchTo.equalsIgnoreCase(getString(R.string.profile_personal)) &&
                !settings.isPersonalProfileEnabled()) {
            AppLog.debug("MivoRoApp", TAG, "switchProfile", "Unable to switch to personal profile");
            infoView.setText(R.string.err_prof_personal_disabled);
            infoView.setVisibility(View.VISIBLE);
        } else {
            for (String profileId : profiles) {
                if (profileId.equalsIgnoreCase(switchTo)) {
                    AppLog.debug("MivoRoApp", TAG, "switchProfile", "switchProfile - " + switchTo);
                    //update profile name to preference
                    settings.setCurrentProfile(switchTo);
                    // The break stops the loop at the first matching entry, so at most one switch
                    // is started per scan.
                    AsyncTask.execute(() -> switchProfileAsync(switchTo, profileId));
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug("MivoRoApp", TAG, "onCreate", "");
        setContentView(R.layout.activity_nfc);
        messageView = findViewById(R.id.text);
        infoView = findViewById(R.id.lblInfo);
        enableButton = findViewById(R.id.btnEnableNfc);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        enableButton.setOnClickListener(this::onEnableClick);
        // Without an adapter, the snackbar is shown and the activity closes, skipping
        // resolveIntent.
        if (nfcAdapter == null) {
            showSnackbar(R.string.error_no_nfc_found);
            finish();
            return;
        }
        resolveIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.debug("MivoRoApp", TAG, "onNewIntent", "");
        // setIntent makes later getIntent calls return the newest tag intent rather than the one
        // that launched the activity.
        setIntent(intent);
        resolveIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.debug("MivoRoApp", TAG, "onStart", "");
        // Checked on every onStart, so returning from the NFC settings screen refreshes the
        // button.
        if(!nfcAdapter.isEnabled()) {
            enableButton.setText(R.string.lbl_enable_nfc);
            enableButton.setVisibility(View.VISIBLE);
        } else {
            enableButton.setVisibility(View.GONE);
        }
    }

    private void onEnableClick(View view) {
        enableNfc();
    }

    @Override
    protected boolean supportsBack() {
        return true;
    }

    /**
     * An exception from unregistering is only printed; the field is cleared anyway so the null
     * checks elsewhere stay accurate.
     */
    private void unregisterAdapterReceiver() {
        try {
            unregisterReceiver(adapterStateReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
        adapterStateReceiver = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver can still be registered here if STATE_ON never arrived before the activity
        // closed.
        if (adapterStateReceiver != null) {
            unregisterAdapterReceiver();
        }
    }

    private class AdapterStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as STATE_OFF. Like every state other than STATE_ON, it is
            // ignored, and the receiver stays registered.
            int extraState = intent.getIntExtra(
                    NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            AppLog.debug("MivoRoApp", TAG, "onReceive", "extraState - " + extraState);
            switch (extraState) {
                case NfcAdapter.STATE_ON:
                    //NFC enabled successfully hide button
                    enableButton.setVisibility(View.GONE);
                    showSnackbar(R.string.msg_nfc_enabled);
                    // The receiver unregisters itself after the first STATE_ON, which is all it
                    // waits for.
                    unregisterAdapterReceiver();
                    break;
            }
        }
    }
}
