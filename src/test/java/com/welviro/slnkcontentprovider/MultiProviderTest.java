/*
 * Exercises the preferences provider through the ContentResolver. A query returns the key's stored
 * value or, when nothing is stored, the default. That default can come as a defaultValue entry in
 * the query Bundle or inside a projection string. Update stores a value under the key's URI and
 * notifies observers. Delete removes the key. The helpers read only the first column of the first
 * row, so every value comes back as a string.
 */
package com.welviro.slnkcontentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiProviderTest {

    private static final String AUTHORITY = "com.cisco.soundstage";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private String query(Uri uri, String[] projection, Bundle queryArgs) {
        // Uses the overload that takes a Bundle of query arguments. The cursor is closed by
        // try-with-resources.
        try (Cursor cursor = resolver.query(uri, projection, queryArgs, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private String queryWithArgs(Uri uri, int defaultValue) {
        Bundle args = new Bundle();
        args.putInt("defaultValue", defaultValue);
        return query(uri, null, args);
    }

    private void update(Uri uri, String key, ContentValues values) {
        // Writes the key into the caller's ContentValues, so an object reused across calls carries
        // both the newest value and the newest key.
        values.put("key", key);
        resolver.update(uri, values, null, null);
    }

    @Test
    public void queryAnswersDefaultOrStoredValueInEitherForm() {
        Uri level = MultiProvider.buildUri(AUTHORITY, "loud_stream_media", 2);
        // Before any update the default comes back, whether it is an int in the Bundle or a quoted
        // value in the projection. After 42 is stored, both forms return 42 instead.
        assertEquals("7", queryWithArgs(level, 7));
        assertEquals("7", query(level, new String[]{"defaultValue='7'"}, null));

        ContentValues values = new ContentValues();
        values.put("value", 42);
        update(level, "loud_stream_media", values);
        assertEquals("42", queryWithArgs(level, 7));
        assertEquals("42", query(level, new String[]{"defaultValue=\"7\""}, null));
    }

    @Test
    public void updateStoresEachTypeAndNotifiesObservers() {
        List<Uri> changes = new ArrayList<>();
        // Watches the authority root with descendants included, so each update's URI is collected
        // in the order it arrives.
        resolver.registerContentObserver(Uri.parse("content://" + AUTHORITY), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        Uri string = MultiProvider.buildUri(AUTHORITY, "s", 1);
        Uri integer = MultiProvider.buildUri(AUTHORITY, "i", 2);
        Uri longUri = MultiProvider.buildUri(AUTHORITY, "l", 3);
        Uri bool = MultiProvider.buildUri(AUTHORITY, "b", 4);
        ContentValues values = new ContentValues();
        values.put("value", "Loud");
        update(string, "s", values);
        values.put("value", 5);
        update(integer, "i", values);
        // 1L << 40 is 1099511627776, which is beyond the int range, so the read below only matches
        // if the value was stored as a long.
        values.put("value", 1L << 40);
        update(longUri, "l", values);
        values.put("value", true);
        update(bool, "b", values);

        Bundle args = new Bundle();
        args.putString("defaultValue", "none");
        assertEquals("Loud", query(string, null, args));
        assertEquals("5", queryWithArgs(integer, 0));
        // The same Bundle is reused, and putLong replaces the string default under the same key.
        args.putLong("defaultValue", 0L);
        assertEquals(String.valueOf(1L << 40), query(longUri, null, args));
        // A stored true reads back as 1.
        assertEquals("1", query(bool, new String[]{"defaultValue=false"}, null));
        // Expects exactly one notification per update, in update order, each carrying the updated
        // URI itself, with no looper idling first.
        assertEquals(List.of(string, integer, longUri, bool), changes);
    }

    @Test
    public void deleteRemovesTheKeyAndRejectsOtherUris() {
        Uri integer = MultiProvider.buildUri(AUTHORITY, "i", 2);
        ContentValues values = new ContentValues();
        values.put("value", 5);
        update(integer, "i", values);
        resolver.delete(integer, null, null);
        assertEquals("9", queryWithArgs(integer, 9));
        assertEquals("9", query(integer, new String[]{"defaultValue=9"}, null));

        // A URI whose type segment is float is refused with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> resolver.delete(Uri.parse("content://" + AUTHORITY + "/float/preferences/i"), null, null));
    }
}
