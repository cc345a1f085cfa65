package profile.codec;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.regex.Pattern;

import model.nfc.NfcData;

/**
 * A json deserializer for the profile node of the NFC data object.
 */
public class ProfileDeserializer implements JsonDeserializer<NfcData> {

    /** Expression to test the value of an NFC tag profile for valid characters */
    private final Pattern profilePattern = Pattern.compile("[a-zA-Z]+$");

    @Override
    public NfcData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // getAsJsonObject throws if the root element is not a JSON object.
        JsonElement profileElement = json.getAsJsonObject().get("profile");

        if (profileElement == null) {
            throw new JsonParseException("No profile data is available");
        }

        String profile = profileElement.getAsString();

        // matches() requires the whole value to be ASCII letters, so an empty string, digits or
        // spaces are rejected.
        if (!profilePattern.matcher(profile).matches()) {
            throw new JsonParseException("Invalid profile data");
        }

        return new NfcData(profile);
    }

}
