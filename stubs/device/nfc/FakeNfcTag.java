package device.nfc;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for an NFC tag held to the phone (a device): it plays the NFC service's INfcTag
 * binder for one tag, so that the framework's own Ndef, NdefFormatable, NfcA and NfcB classes
 * work on it under Robolectric, whose NfcAdapter shadow has no tags. It keeps the NDEF message
 * written or formatted onto it and reads it back (a formatted tag is rediscovered with NDEF);
 * a read-only tag refuses writes.
 */
public class FakeNfcTag implements INfcTag {
    private static final int HANDLE = 1;

    private final byte[] id;
    private final int[] techs;
    private final boolean writable;
    private boolean ndef;
    private NdefMessage message;

    private FakeNfcTag(byte[] id, int[] techs, boolean writable) {
        this.id = id;
        this.techs = techs;
        this.writable = writable;
        for (int tech : techs) {
            ndef |= tech == TagTechnology.NDEF;
        }
    }

    /** A tag with the given id and technologies (TagTechnology codes). */
    public static Tag tag(byte[] id, boolean writable, int... techs) {
        return new FakeNfcTag(id, techs, writable).discover();
    }

    /** The tag as the phone sees it now: once formatted, it offers NDEF instead of formatting. */
    private Tag discover() {
        int[] now = techs.clone();
        Bundle[] extras = new Bundle[now.length];
        for (int i = 0; i < now.length; i++) {
            if (ndef && now[i] == TagTechnology.NDEF_FORMATABLE) {
                now[i] = TagTechnology.NDEF;
            }
            extras[i] = new Bundle();
            if (now[i] == TagTechnology.NFC_A) {
                extras[i].putShort(NfcA.EXTRA_SAK, (short) 0);
                extras[i].putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
            } else if (now[i] == TagTechnology.NFC_B) {
                extras[i].putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
                extras[i].putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
            } else if (now[i] == TagTechnology.NDEF) {
                extras[i].putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
                extras[i].putInt(Ndef.EXTRA_NDEF_CARDSTATE,
                        writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
                extras[i].putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
            }
        }
        return new Tag(id, now, extras, HANDLE, 0, this);
    }

    @Override public int connect(int handle, int technology) { return 0; }
    @Override public int reconnect(int handle) { return 0; }
    @Override public int[] getTechList(int handle) { return null; }
    @Override public boolean isNdef(int handle) { return ndef; }
    @Override public boolean isPresent(int handle) { return true; }
    @Override public TransceiveResult transceive(int handle, byte[] data, boolean raw) { return null; }
    @Override public NdefMessage ndefRead(int handle) { return message; }

    @Override
    public int ndefWrite(int handle, NdefMessage msg) {
        if (!ndef || !writable) {
            return ErrorCodes.ERROR_IO;
        }
        message = msg;
        return 0;
    }

    @Override public int ndefMakeReadOnly(int handle) { return ErrorCodes.ERROR_IO; }
    @Override public boolean ndefIsWritable(int handle) { return writable; }

    @Override
    public int formatNdef(int handle, byte[] key) {
        ndef = writable;
        return writable ? 0 : ErrorCodes.ERROR_IO;
    }

    @Override public Tag rediscover(int handle) { return discover(); }
    @Override public int setTimeout(int technology, int timeout) { return 0; }
    @Override public int getTimeout(int technology) { return 0; }
    @Override public void resetTimeouts() { }
    @Override public boolean canMakeReadOnly(int ndefType) { return false; }
    @Override public int getMaxTransceiveLength(int technology) { return 0; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
    @Override public IBinder asBinder() { return null; }
}
