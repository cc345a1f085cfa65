package profile.codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexDumperTest {

    @Test
    public void dumpsBytesBackwardsAsTwoDigitHex() {
        // A tag serial as NFC hands it: least significant byte first.
        assertEquals("ff 80 0a 04", HexDumper.dumpBytes(new byte[] {4, 10, (byte) 0x80, -1}));
        assertEquals("", HexDumper.dumpBytes(new byte[0]));
    }
}
