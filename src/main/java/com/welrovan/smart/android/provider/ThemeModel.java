package com.welrovan.smart.android.provider;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of DatabaseHandler's Theme table: the package of the current theme.
 */
public class ThemeModel {

    /**
     * The column names. They must match the names used by the Cursor constructor and by
     * getContent.
     */
    public static final String[] FIELDS = {"packageName"};

    public String packageName;

    public ThemeModel() {
    }

    public ThemeModel(Cursor cursor) {
        // Throws when the cursor has no packageName column.
        packageName = cursor.getString(cursor.getColumnIndexOrThrow("packageName"));
    }

    public ContentValues getContent() {
        ContentValues values = new ContentValues();
        values.put("packageName", packageName);
        return values;
    }
}
