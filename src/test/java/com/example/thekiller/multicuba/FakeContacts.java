/*
 * Answers contact queries in tests with one fixed person, whose columns are filled from whatever
 * projection is asked for. Only query returns data; insert, update, delete and getType return null
 * or zero. RechargeTest registers it under the contacts authority.
 */
package com.example.thekiller.multicuba;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** The phone's contacts for the tests: one person with a mobile number and an e-mail. */
public class FakeContacts extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returning true reports a successful start, so the provider is ready to serve queries.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Builds exactly one row that follows the requested columns. The display_name column gets
        // the name. Every other column gets the e-mail when the URI path contains "email", and
        // "+53 5123-4567" otherwise. For example, display_name plus one other column on a phones
        // path gives the name and that number.
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
            row[i] = projection[i].equals("display_name") ? "Ana Pérez"
                    : uri.getPath().contains("email") ? "ana@nauta.cu" : "+53 5123-4567";
        cursor.addRow(row);
        return cursor;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
