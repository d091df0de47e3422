/*
 * Stands in for the phone's contacts provider (authority ContactsContract.AUTHORITY), which the
 * host lacks. Rows put in through insert on Contacts.CONTENT_URI (display_name, optional
 * photo_thumb_uri and in_visible_group) and Data.CONTENT_URI (contact_id, mimetype, data1..data3)
 * live in an in-memory SQLite database. Queries on contacts, contacts/filter/<term>,
 * contacts/lookup/<key>/<id> and its data directory run the caller's projection, selection, args
 * and sort order on them; the lookup key is the contact id as text, has_phone_number and sort_key
 * are derived from the rows.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The real contacts provider also supports update and delete, returns MIME types from getType and
 * uses its own lookup keys. This stub throws on update and delete, returns null from getType and
 * uses the contact id as the lookup key.
 */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1, FILTER = 2, LOOKUP = 3, LOOKUP_DATA = 4, DATA = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/filter/*", FILTER);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#/data", LOOKUP_DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, display_name TEXT, photo_thumb_uri TEXT,"
                + " in_visible_group INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 INTEGER, data3 TEXT)");
        // In this stub sort_key is simply display_name, whereas the real provider derives sort
        // keys from locale-aware name collation.
        db.execSQL("CREATE VIEW contacts AS SELECT p.*, CAST(p._id AS TEXT) AS lookup, display_name AS sort_key,"
                + " EXISTS (SELECT 1 FROM data d WHERE d.contact_id = p._id AND d.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM people p");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = "contacts";
        String where;
        String[] args;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                where = null;
                args = new String[0];
                break;
            case FILTER:
                // a contact matches when a word of its name starts with the term
                String term = uri.getLastPathSegment();
                where = "display_name LIKE ? OR display_name LIKE ?";
                args = new String[]{term + "%", "% " + term + "%"};
                break;
            case LOOKUP:
                where = "lookup = ?";
                args = new String[]{uri.getPathSegments().get(2)};
                break;
            case LOOKUP_DATA:
                table = "data";
                where = "contact_id IN (SELECT _id FROM contacts WHERE lookup = ?)";
                args = new String[]{uri.getPathSegments().get(2)};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection != null) {
            where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
        }
        if (selectionArgs != null) {
            String[] all = new String[args.length + selectionArgs.length];
            System.arraycopy(args, 0, all, 0, args.length);
            System.arraycopy(selectionArgs, 0, all, args.length, selectionArgs.length);
            args = all;
        }
        Cursor cursor = db.query(table, projection, where, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != CONTACTS && match != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insertOrThrow(match == CONTACTS ? "people" : "data", null, values);
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
