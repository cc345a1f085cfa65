/*
 * Reads boolean settings from the app's own content provider through one shared instance that
 * holds the application context, and falls back to the caller's default when the provider gives no
 * answer.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.welviro.slnkcontentprovider.MultiProvider;

/**
 * Reads the app's settings from its provider, with the caller's default for a value that was never
 * stored.
 */
public class PreferenceStore {

    private static PreferenceStore instance;

    private final Context context;

    private PreferenceStore(Context context) {
        this.context = context;
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context.getApplicationContext());
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Bundle args = new Bundle();
        args.putBoolean("defaultValue", defaultValue);
        try (Cursor cursor = context.getContentResolver().query(
                MultiProvider.buildUri(context.getPackageName(), key, 4), null, args, null)) {
            // Type 4 marks a boolean in the provider's URI form; the first column is read as an
            // integer, so any nonzero value counts as true.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) != 0 : defaultValue;
        }
    }
}
