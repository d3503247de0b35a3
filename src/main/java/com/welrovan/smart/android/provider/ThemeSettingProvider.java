/*
 * Serves the current theme through a content URI. query builds a one-column cursor from
 * DatabaseHandler's current theme, and update passes the packageName value to DatabaseHandler.
 * Insert and delete change nothing, and getType returns null.
 */
package com.welrovan.smart.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Serves DatabaseHandler's current theme row; an update with a packageName makes it current.
 */
public class ThemeSettingProvider extends ContentProvider {

    public static final Uri URI_THEMES = Uri.parse("content://com.welrovan.smart.android.themes/themes");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor has ThemeModel's columns and stays empty when there is no current theme.
        MatrixCursor cursor = new MatrixCursor(ThemeModel.FIELDS);
        ThemeModel current = DatabaseHandler.getInstance(getContext()).getCurrentTheme();
        if (current != null) {
            cursor.addRow(new Object[]{current.packageName});
        }
        // Readers holding this cursor are told of changes notified on URI_THEMES.
        cursor.setNotificationUri(getContext().getContentResolver(), URI_THEMES);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The uri and selection are ignored. setCurrentPackage's result is returned as the row
        // count.
        return DatabaseHandler.getInstance(getContext()).setCurrentPackage(values.getAsString("packageName"));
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
}
