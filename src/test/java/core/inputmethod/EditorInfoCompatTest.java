package core.inputmethod;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EditorInfoCompatTest {
    private static final String KEY = "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_";
    private final int sdk = Build.VERSION.SDK_INT;

    // From API 30 the platform keeps the text itself; the compat rules run below it.
    @Before
    public void preApi30() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
    }

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** The stored text, selection head and end, as "text|head|end". */
    private static String set(int selStart, int selEnd, int inputType, String text, int head) {
        EditorInfo info = new EditorInfo();
        info.initialSelStart = selStart;
        info.initialSelEnd = selEnd;
        info.inputType = inputType;
        EditorInfoCompat.setSurroundingText(info, text, head);
        return info.extras.getCharSequence(KEY + "SURROUNDING_TEXT") + "|"
                + info.extras.getInt(KEY + "SELECTION_HEAD") + "|" + info.extras.getInt(KEY + "SELECTION_END");
    }

    @Test
    public void shortTextIsStoredWholeAndBadRangesOrPasswordsClearIt() {
        assertEquals("0123456789|2|7", set(10, 5, InputType.TYPE_CLASS_TEXT, "0123456789", 3));
        assertEquals("null|0|0", set(10, 5, InputType.TYPE_CLASS_TEXT, "0123", 3));
        assertEquals("null|0|0", set(0, 1,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "secret", 0));
    }

    @Test
    public void longTextIsTrimmedAroundTheSelection() {
        char[] chars = new char[5000];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ('a' + i % 26);
        }
        String full = new String(chars);
        int text = InputType.TYPE_CLASS_TEXT;
        // 80% of the 2038 chars left go before the selection, the rest after.
        assertEquals(full.substring(1370, 3418) + "|1630|1640", set(3000, 3010, text, full, 0));
        // A selection over 1024 chars is left out, the text around it joined.
        assertEquals(full.substring(0, 1000) + full.substring(3000, 4048) + "|1000|1000",
                set(1000, 3000, text, full, 0));

        // Surrogate pairs cut by either window edge are dropped whole.
        chars[1369] = chars[3417] = '\uD83D';
        chars[1370] = chars[3418] = '\uDE00';
        String pairs = new String(chars);
        assertEquals(pairs.substring(1371, 3417) + "|1629|1639", set(3000, 3010, text, pairs, 0));
    }
}
