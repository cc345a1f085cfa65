/*
 * Holds the one profile string from an NFC tag's JSON; the field maps to the "profile" key, and
 * the object can be Java-serialized.
 */
package model.nfc;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * NFC data container.
 *
 * JSON structure:
 *
 * {
 *      "profile": ""
 * }
 *
 */
public class NfcData implements Serializable {
    @SerializedName("profile")
    private String profile;

    public NfcData(String profile) {
        this.profile = profile;
    }

    public String getProfile() {
        return profile;
    }

    @Override
    public String toString() {
        return "SlnkNfcData{" +
                "profile='" + profile + '\'' +
                '}';
    }
}
