package app.mivoro;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;

import java.io.IOException;

/**
 * Writes an NDEF message to an NfcA or NfcB tag. A tag that already holds NDEF takes the message
 * as it is; a blank one is formatted with it.
 */
public class NfcWriter {

    /** Technology names as Tag.getTechList() reports them. */
    public static final class NfcTechnology {
        public static final String NFC_A = NfcA.class.getName();
        public static final String NFC_B = NfcB.class.getName();
    }

    public static void writeNfcA(Tag tag, NdefMessage message) throws IOException, FormatException {
        writeNdef(tag, message);
    }

    public static void writeNfcB(Tag tag, NdefMessage message) throws IOException, FormatException {
        writeNdef(tag, message);
    }

    /**
     * A tag that offers neither NDEF nor NDEF formatting can't hold the message, which the caller
     * reports as an unsupported tag.
     */
    private static void writeNdef(Tag tag, NdefMessage message) throws IOException, FormatException {
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            ndef.connect();
            try {
                ndef.writeNdefMessage(message);
            } finally {
                ndef.close();
            }
            return;
        }
        NdefFormatable formatable = NdefFormatable.get(tag);
        if (formatable == null) {
            throw new UnsupportedOperationException("Tag offers no NDEF");
        }
        formatable.connect();
        try {
            formatable.format(message);
        } finally {
            formatable.close();
        }
    }
}
