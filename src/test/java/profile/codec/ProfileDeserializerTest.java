/*
 * Registers ProfileDeserializer for NfcData in Gson and runs under Robolectric so that the app's
 * resources load. It checks that the profile value is read from JSON, and that a missing profile
 * key or the value "L0ud" ends in a JsonParseException.
 */
package profile.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;


import com.cisco.soundstage.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import model.nfc.NfcData;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProfileDeserializerTest {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(NfcData.class, new ProfileDeserializer()).create();

    @Test
    public void readsProfileOfTagWithAppResourcesLoaded() {
        assertEquals("Loud", gson.fromJson("{\"profile\":\"Loud\"}", NfcData.class).getProfile());
        assertEquals("SoundStage", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    @Test
    public void rejectsMissingOrInvalidProfile() {
        assertThrows(JsonParseException.class, () -> gson.fromJson("{\"name\":\"Loud\"}", NfcData.class));
        // The key is present here, but the value holds a zero where the letter o should be, and it
        // must still be rejected.
        assertThrows(JsonParseException.class, () -> gson.fromJson("{\"profile\":\"L0ud\"}", NfcData.class));
    }
}
