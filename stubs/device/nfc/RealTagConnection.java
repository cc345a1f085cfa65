package device.nfc;

import org.robolectric.annotation.Implements;

/**
 * Part of the NFC tag stand-in: Robolectric's own shadow of BasicTagTechnology only flips a flag
 * on connect() and close(), so the tag never learns it is connected and every NDEF read or write
 * fails. This shadow implements nothing, which lets the framework's real connect() and close()
 * run against FakeNfcTag. Tests that write tags name it in @Config(shadows = ...).
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealTagConnection {
}
