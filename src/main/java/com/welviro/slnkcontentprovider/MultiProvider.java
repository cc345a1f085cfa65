package com.welviro.slnkcontentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import configstore.PrimaryStore;
import configstore.SecondaryStore;

public class MultiProvider extends ContentProvider {

    private static final String TAG=MethodHandles.lookup().lookupClass().getSimpleName();
    private final int cursorWindowSize = 32768;
    /**
     * Shared by all instances and filled by ensureUriMatcher, since the authority is only known
     * once a URI arrives.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final Map<String, PrimaryStore> primaryStores = new HashMap<>();
    private final Map<String, SecondaryStore> secondaryStores = new HashMap<>();
    private boolean uriMatcherReady = false;

    @Override
    public boolean onCreate() {
        return true;
    }

    // Match codes: 1 string, 2 integer, 3 long, 4 boolean
    // Synchronized, like the store lookups, since binder threads may call at once.
    private synchronized void ensureUriMatcher(Uri uri) {
        if (!uriMatcherReady) {
            final String authority = uri.getAuthority();
            uriMatcher.addURI(authority, "string/*/*", 1);
            uriMatcher.addURI(authority, "integer/*/*", 2);
            uriMatcher.addURI(authority, "long/*/*", 3);
            uriMatcher.addURI(authority, "boolean/*/*", 4);
            uriMatcherReady = true;
        }
    }

    public static Uri buildUri(String authority, String key, int type) {
        switch (type) {
            case 1:
                return Uri.parse("content://" + authority + "/string/preferences/" + key);
            case 2:
                return Uri.parse("content://" + authority + "/integer/preferences/" + key);
            case 3:
                return Uri.parse("content://" + authority + "/long/preferences/" + key);
            case 4:
                return Uri.parse("content://" + authority + "/boolean/preferences/" + key);
            default:
                throw new IllegalStateException("Not Supported Type : " + type);
        }
    }

    /**
     * Returns the cached SecondaryStore for the segment, or creates and caches one; being
     * synchronized, two concurrent first calls cannot build two stores for the same segment.
     */
    private synchronized SecondaryStore getSecondaryStore(String authority) {
        if (this.secondaryStores.containsKey(authority)) {
            return this.secondaryStores.get(authority);
        } else {
            SecondaryStore newSecondaryStore = new SecondaryStore(getContext());
            this.secondaryStores.put(authority, newSecondaryStore);
            return newSecondaryStore;
        }
    }

    /**
     * Same caching as getSecondaryStore, applied to the PrimaryStore map.
     */
    private synchronized PrimaryStore getPrimaryStore(String authority) {
        if (this.primaryStores.containsKey(authority)) {
            return this.primaryStores.get(authority);
        } else {
            PrimaryStore newPrimaryStore = new PrimaryStore(getContext());
            this.primaryStores.put(authority, newPrimaryStore);
            return newPrimaryStore;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Deprecated
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * Wraps a single value in a cursor with one column named value and exactly one row.
     */
    private <T> MatrixCursor toCursor(T value) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"}, 1);
        MatrixCursor.RowBuilder builder = cursor.newRow();
        builder.add(value);
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        ensureUriMatcher(uri);
        List<String> pathSegments = uri.getPathSegments();
        // Segments are type, store name and key; fewer than three cannot name a key, so null is
        // returned before any store is created.
        if (pathSegments.size() < 3) {
            Log.e("SlnkContentProvider", TAG+".query Invalid uri, size: " + pathSegments.size());
            return null;
        }
        String key_fromURI = pathSegments.get(2);
        PrimaryStore primaryPrefStore = getPrimaryStore(pathSegments.get(1));
        try {
            // The queryArgs form takes priority over the projection form; if neither carries a
            // default, or the URI matches no type, control falls through to return null.
            if ((queryArgs != null) && queryArgs.containsKey("defaultValue")) {
                // Default Values must be given using query Args
                switch (uriMatcher.match(uri)) {
                    case 1:
                        return toCursor(primaryPrefStore.getString(key_fromURI, queryArgs.getString("defaultValue")));

                    case 2:
                        return toCursor(primaryPrefStore.getInt(key_fromURI, queryArgs.getInt("defaultValue")));

                    case 3:
                        return toCursor(primaryPrefStore.getLong(key_fromURI, queryArgs.getLong("defaultValue")));

                    case 4:
                        // Booleans are returned in the cursor as 1 or 0, not as a Boolean.
                        return toCursor(primaryPrefStore.getBoolean(key_fromURI, queryArgs.getBoolean("defaultValue")) ? 1 : 0);
                }
            } else if ((projection != null) && projection[0].contains("defaultValue=")) {
                // Default value given in the projection as defaultValue=<value>
                String defaultValue = projection[0].replace("defaultValue=", "");
                // Only projection[0] is read and quotes are stripped after the prefix, so an entry
                // defaultValue='42' becomes 42 before parsing.
                defaultValue = defaultValue.replaceAll("\"", "");
                defaultValue = defaultValue.replaceAll("'", "");
                SecondaryStore secondaryStore = getSecondaryStore(pathSegments.get(1));
                switch (uriMatcher.match(uri)) {
                    case 1:
                        return toCursor(secondaryStore.getString(key_fromURI, defaultValue));

                    case 2:
                        // A default that is not a number makes parseInt throw, which the catch
                        // below turns into a null result.
                        return toCursor(secondaryStore.getInt(key_fromURI, Integer.parseInt(defaultValue)));

                    case 3:
                        return toCursor(secondaryStore.getLong(key_fromURI, Long.parseLong(defaultValue)));

                    case 4:
                        return toCursor(secondaryStore.getBoolean(key_fromURI, Boolean.parseBoolean(defaultValue)) ? 1 : 0);
                }
            }
        } catch (Exception e) {
            // Any store or parse failure is logged with the key and match code, and the query
            // returns null instead of throwing to the caller.
            e.printStackTrace();
            Log.e("SlnkContentProvider", TAG+".query key_fromURI: " + key_fromURI + ", type: " + uriMatcher.match(uri));
        }
        return null;
    }

    private int getNotificationFlags() {
        // On Android R and later a fixed flag value is passed; older releases get
        // NOTIFY_SYNC_TO_NETWORK.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 32768 : ContentResolver.NOTIFY_SYNC_TO_NETWORK;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        ensureUriMatcher(uri);
        // Null values are rejected with an exception, whereas query answers bad input with null.
        if (contentValues == null) {
            throw new IllegalArgumentException(" Content Values are null!");
        }
        // Both stores for the same path segment receive each write, so reads through either
        // default form target stores that got the value.
        PrimaryStore primaryPrefStore = getPrimaryStore(uri.getPathSegments().get(1));
        SecondaryStore secondaryPrefStore = getSecondaryStore(uri.getPathSegments().get(1));
        // The key comes from the key entry of the values, not from the URI path; a URI matching no
        // type skips every write but still notifies.
        String keyFromClient = contentValues.getAsString("key");
        switch (uriMatcher.match(uri)) {
            case 1:
                String string = contentValues.getAsString("value");
                primaryPrefStore.putString(keyFromClient, string);
                secondaryPrefStore.putString(keyFromClient, string);
                break;
            case 2:
                Integer intValue = contentValues.getAsInteger("value");
                // A missing or unconvertible value is stored as 0. The long and boolean cases
                // below fall back to 0L and false the same way, while a null string is passed on
                // unchanged.
                if (intValue == null) {
                    intValue = 0;
                }
                primaryPrefStore.putInt(keyFromClient, intValue);
                secondaryPrefStore.putInt(keyFromClient, intValue);
                break;
            case 3:
                Long longValue = contentValues.getAsLong("value");
                if (longValue == null) {
                    longValue = 0L;
                }
                primaryPrefStore.putLong(keyFromClient, longValue);
                secondaryPrefStore.putLong(keyFromClient, longValue);
                break;
            case 4:
                Boolean bValue = contentValues.getAsBoolean("value");
                if (bValue == null) {
                    bValue = false;
                }
                primaryPrefStore.putBoolean(keyFromClient, bValue);
                secondaryPrefStore.putBoolean(keyFromClient, bValue);
                break;
        }
        // Observers of this URI are told of the change, and the method returns 0 whatever was
        // written.
        getContext().getContentResolver().notifyChange(uri, null, getNotificationFlags());
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ensureUriMatcher(uri);
        PrimaryStore primaryPrefStore = getPrimaryStore(uri.getPathSegments().get(1));
        SecondaryStore secondaryPrefStore = getSecondaryStore(uri.getPathSegments().get(1));
        // Each typed URI removes the key taken from its path from both stores, while a URI that
        // matches no registered pattern reaches the default branch and throws.
        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
            case 3:
            case 4:
                String key = uri.getPathSegments().get(2);
                primaryPrefStore.remove(key);
                secondaryPrefStore.remove(key);
                break;

            // Clear all values
            case 5:
                primaryPrefStore.clear();
                secondaryPrefStore.clear();
                break;

            default:
                throw new IllegalStateException(" unsupported uri : " + uri);
        }
        return 0;
    }
}
