/*
 * A ContentProvider registered under the contacts authority and backed by one in-memory SQLite
 * table of phone rows: install creates it through Robolectric and inserts the pairs, phone_lookup
 * queries match the last path segment exactly against number, and every other query runs on the
 * same table with the caller's selection and order. Insert, update and delete change nothing.
 */
package com.app.call_for_user;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The device's part in tests: a contacts provider holding phone rows, answering the phone list and
 * the phone-lookup queries the app makes.
 */
public class DeviceContacts extends ContentProvider {
    private SQLiteDatabase db;

    /** Installs the provider with these contacts, given as name, number pairs. */
    public static void install(String... namesAndNumbers) {
        // Each call builds a new provider, whose onCreate gives it its own empty table.
        DeviceContacts provider = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Arguments are read in pairs; an odd count throws on the last name's missing number.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            ContentValues row = new ContentValues();
            // Keys follow the pair's index, key0, key2 and so on, so a repeated name and number
            // still gets its own lookup key.
            row.put("lookup", "key" + i);
            row.put("display_name", namesAndNumbers[i]);
            row.put("data1", namesAndNumbers[i + 1]);
            row.put("number", namesAndNumbers[i + 1]);
            provider.db.insert("phones", null, row);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, data1 TEXT, number TEXT,"
                + " photo_thumb_uri TEXT, photo_uri TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Lookup ignores the caller's selection; the number must match exactly, with no
        // normalising.
        if ("phone_lookup".equals(uri.getPathSegments().get(0)))
            return db.query("phones", projection, "number = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
