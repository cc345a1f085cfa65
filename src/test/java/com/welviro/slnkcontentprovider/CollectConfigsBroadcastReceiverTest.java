/*
 * Checks that the configs receiver writes stored user settings to the config session file as typed
 * JSON entries, and that it leaves both hidden and unset keys out. Settings are stored first. The
 * main looper is then idled so the receiver's onReceive runs. Because the receiver writes the file
 * on its own thread, the test then polls the file.
 */
package com.welviro.slnkcontentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.mivoro.AppSettings;
import configstore.ConfigSession;

@RunWith(RobolectricTestRunner.class)
public class CollectConfigsBroadcastReceiverTest {

    @Test
    public void writesStoredUserKeysAndLeavesHiddenKeysOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance();
        settings.putBoolean("sound_stage_enabled", false);
        settings.setCurrentProfile("Loud");
        settings.putInt("normal_stream_alarm", 30);
        // Listed as a user key too, but hidden.
        settings.putBoolean("charging_notification", true);

        app.sendBroadcast(new Intent().setClass(app, CollectConfigsBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, JSONObject> written = new HashMap<>();
        File file = new File(app.getFilesDir(), ConfigSession.FILE_NAME);
        // Polls at most 100 times with a 50 ms sleep each, about five seconds in all. It stops as
        // soon as one full read parses into at least one entry. A missing or half-written file
        // throws and is retried. If nothing parses in time, written stays empty, the first get
        // below returns null, and the test ends with a NullPointerException.
        for (int i = 0; i < 100 && written.isEmpty(); i++) {
            Thread.sleep(50);
            try {
                JSONArray entries = new JSONArray(new String(Files.readAllBytes(file.toPath())));
                for (int j = 0; j < entries.length(); j++) {
                    // Entries are indexed by their key field, so a later entry with the same key
                    // would replace an earlier one.
                    written.put(entries.getJSONObject(j).getString("key"), entries.getJSONObject(j));
                }
            } catch (Exception notYetWritten) {
                // the receiver works on its own thread
            }
        }
        // JSONObject keeps the parsed Java types, so the value compares equal to the Boolean false
        // here and to the boxed Integer 30 below.
        assertEquals(false, written.get("sound_stage_enabled").get("value"));
        assertEquals("boolean", written.get("sound_stage_enabled").get("type"));
        assertEquals("Loud", written.get("current_profile").get("value"));
        assertEquals(30, written.get("normal_stream_alarm").get("value"));
        assertEquals("integer", written.get("normal_stream_alarm").get("type"));
        assertFalse(written.containsKey("charging_notification"));
        assertFalse(written.containsKey("key_rule_2_value"));
    }
}
