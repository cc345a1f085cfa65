/*
 * Fills an EditorInfo with the text around the cursor and with the content mime types it accepts.
 * On API 30 and later the surrounding text goes straight to the platform setter. On older versions
 * it is stored in the extras Bundle under three fixed keys: the text, the selection head and the
 * selection end, both relative to the stored text. The older path stores no text when the
 * selection lies outside the text or the field is a password, keeps text of up to 2048 chars
 * whole, and cuts longer text to a 2048-char window around the selection.
 */
package core.inputmethod;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import androidx.core.util.Preconditions;

/**
 * Helper method for interacting safely with {@link EditorInfo}
 * objects across different versions of the platform.
 */
@SuppressLint("PrivateConstructorForUtilityClass")
public final class EditorInfoCompat {
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Direction 0 tests for a low surrogate (the second half of a pair) and direction 1 for a high
     * surrogate (the first half); any other value returns false.
     */
    private static boolean isSurrogateAt(CharSequence seq, int index, int direction) {
        switch(direction) {
            case 0:
                return Character.isLowSurrogate(seq.charAt(index));
            case 1:
                return Character.isHighSurrogate(seq.charAt(index));
            default:
                return false;
        }
    }

    /**
     * Sets surrounding text around the current cursor in the target
     * {@link EditorInfo}.
     *
     * @param editorInfo the target editor info
     * @param surroundingText the surrounding text
     * @param subTextStart offset of the start of the surrounding text
     * within the editor's text.
     */
    public static void setSurroundingText(
            EditorInfo editorInfo, CharSequence surroundingText,
            int subTextStart) {
        Preconditions.checkNotNull(surroundingText);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30Impl.setSurroundingSubText(editorInfo, surroundingText,
                    subTextStart);
            return;
        }

        final int initialSelStart = editorInfo.initialSelStart;
        final int initialSelEnd = editorInfo.initialSelEnd;
        // Start and end are ordered even for a backward selection, then shifted into
        // surroundingText coordinates. Example: initialSelStart 10, initialSelEnd 5,
        // subTextStart 3 gives start 2, end 7.
        final int selectionStart = initialSelStart > initialSelEnd ?
                initialSelEnd - subTextStart :
                initialSelStart - subTextStart;
        final int selectionEnd = initialSelStart > initialSelEnd ?
                initialSelStart - subTextStart :
                initialSelEnd - subTextStart;

        final int textLength = surroundingText.length();
        // Any of these means the selection does not fit inside surroundingText, so null text with
        // head and end 0 is stored instead.
        if (subTextStart < 0 || selectionStart < 0 ||
                selectionEnd > textLength) {
            putSurroundingText(editorInfo, null, 0, 0);
            return;
        }

        // On this path a password field gets the same cleared values, so none of its text is
        // stored.
        if (isPasswordInputType(editorInfo.inputType)) {
            putSurroundingText(editorInfo, null, 0, 0);
            return;
        }

        if (textLength <= 2048) {
            putSurroundingText(editorInfo, surroundingText, selectionStart,
                    selectionEnd);
            return;
        }

        trimSurroundingText(editorInfo, surroundingText, selectionStart,
                selectionEnd);
    }

    /**
     * Sets surrounding text around the current cursor in the target
     * {@link EditorInfo}.
     *
     * @param editorInfo the target editor info
     * @param surroundingText the surrounding text
     */
    public static void setSurroundingText(
            EditorInfo editorInfo, CharSequence surroundingText) {
        // Both branches pass subTextStart 0, so the text is taken to begin at the start of the
        // editor's content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30Impl.setSurroundingSubText(editorInfo, surroundingText, 0);
        } else {
            setSurroundingText(editorInfo, surroundingText, 0);
        }
    }

    /**
     * Stores a SpannableStringBuilder copy of the text, or null, with the two selection offsets,
     * and creates the extras Bundle if the editor has none yet.
     */
    private static void putSurroundingText(
            EditorInfo editorInfo, CharSequence text, int selectionHead,
            int selectionEnd) {
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        editorInfo.extras.putCharSequence(
                "androidx.core.view.inputmethod.EditorInfoCompat" +
                        ".CONTENT_SURROUNDING_TEXT",
                text != null ? new SpannableStringBuilder(text) : null);
        editorInfo.extras.putInt(
                "androidx.core.view.inputmethod.EditorInfoCompat" +
                        ".CONTENT_SELECTION_HEAD", selectionHead);
        editorInfo.extras.putInt(
                "androidx.core.view.inputmethod.EditorInfoCompat" +
                        ".CONTENT_SELECTION_END", selectionEnd);
    }

    /**
     * Before text may take up to 80% of the quota, after text takes what remains, and before text
     * then takes whatever after text left unused. A selection over 1024 chars is left out, and the
     * cursor collapses to where it started.
     */
    private static void trimSurroundingText(
            EditorInfo editorInfo, CharSequence text, int selectionStart,
            int selectionEnd) {
        int originalSelectionLength = selectionEnd - selectionStart;
        int selectionLength = originalSelectionLength > 1024 ? 0 :
                originalSelectionLength;
        int textLengthAfter = text.length() - selectionEnd;
        int remainingTextQuota = 2048 - selectionLength;
        // Example: length 5000 with selection 3000..3010 gives quota 2038 and a before cap of
        // (int)(2038*0.8) = 1630. That leaves after 408, before 1630 and offset 1370, so the
        // stored text is 1370..3418 with selection 1630..1640.
        int afterLengthMax = Math.min(textLengthAfter,
                remainingTextQuota - Math.min(selectionStart,
                        (int) (remainingTextQuota * 0.8)));
        int beforeLengthMax = Math.min(selectionStart,
                remainingTextQuota - afterLengthMax);
        int offset = selectionStart - beforeLengthMax;

        // A low surrogate at offset would start the window mid-pair, so the window starts one char
        // later.
        if (isSurrogateAt(text, offset, 0)) {
            beforeLengthMax--;
            offset++;
        }

        int subTextLength;
        // A high surrogate as the last kept char would lose its second half, so the after part
        // drops it.
        if (isSurrogateAt(text, selectionEnd + afterLengthMax - 1, 1)) {
            afterLengthMax--;
        }

        subTextLength = beforeLengthMax + selectionLength + afterLengthMax;

        // When the selection was left out, the before and after parts are joined around it;
        // otherwise one contiguous slice is taken.
        CharSequence subText = selectionLength != originalSelectionLength ?
                TextUtils.concat(text.subSequence(offset, offset + beforeLengthMax),
                        text.subSequence(selectionEnd, selectionEnd + afterLengthMax)) :
                text.subSequence(offset, offset + subTextLength);
        putSurroundingText(editorInfo, subText, beforeLengthMax,
                beforeLengthMax + selectionLength);
    }

    /**
     * Only the class and variation bits are kept, so flags such as multi-line do not affect the
     * match against the three password variations.
     */
    private static boolean isPasswordInputType(int inputType) {
        final int variation = inputType
                & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * Sets the content mime types accepted by the target {@link EditorInfo}.
     *
     * @param editorInfo the target editor info
     * @param mimeTypes the accepted mime types, may be null
     */
    public static void setContentMimeTypes(
            EditorInfo editorInfo, String[] mimeTypes) {
        editorInfo.contentMimeTypes = mimeTypes;
    }

    /**
     * Holds the API 30 call in its own class, which is reached only after an SDK_INT check against
     * R.
     */
    static private class Api30Impl {
        static void setSurroundingSubText(
                EditorInfo editorInfo, CharSequence surroundingText,
                int subTextStart) {
            editorInfo.setInitialSurroundingSubText(surroundingText,
                    subTextStart);
        }
    }
}
