/*
 * Keeps the chosen theme package in a one-row SQLite table and tells content observers when it
 * changes. getInstance hands out one shared helper. onCreate seeds the row with the app's own
 * package. getCurrentTheme reads the first row. setCurrentPackage rewrites that row's key and then
 * calls notifyChange on ThemeSettingProvider.URI_THEMES when at least one row changed.
 */
package com.welrovan.smart.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "theme_provider";
    private static final int DATABASE_VERSION = 1;

    /**
     * Created on the first getInstance call and then reused, so a context passed to any later call
     * is ignored.
     */
    private static DatabaseHandler singleton;
    private final Context context;

    public static DatabaseHandler getInstance(Context context) {
        if (singleton == null) {
            singleton = new DatabaseHandler(context);
        }
        return singleton;
    }

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The application context lives as long as the process, so the shared instance can hold it
        // for notifyChange.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
        // The table starts with one row, so getCurrentTheme returns that row until the row is deleted
        // elsewhere.
        db.execSQL("CREATE TABLE Theme(packageName TEXT PRIMARY KEY)");
        ThemeModel thModel = new ThemeModel();
        thModel.packageName = "com.welrovan.smart.android";
        db.insert("Theme", null, thModel.getContent());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public synchronized ThemeModel getCurrentTheme() {
        Cursor cursor = getReadableDatabase().query("Theme", ThemeModel.FIELDS, null, null, null, null, null, null);
        // A query with no rows leaves isAfterLast true before any move, so an empty table gives
        // null rather than a model.
        if (cursor == null || cursor.isAfterLast()) {
            return null;
        }

        ThemeModel thm = null;
        if (cursor.moveToFirst()) {
            thm = new ThemeModel(cursor);
        }
        cursor.close();

        return thm;
    }

    public int setCurrentPackage(String packageName) {
        // The current row must be read first because the update finds it by its old packageName,
        // the table's primary key.
        ThemeModel thm = getCurrentTheme();
        String oldPackageName = thm.packageName;
        thm.packageName = packageName;

        // With old key "com.welrovan.smart.android" and new key "x", the single row's key becomes
        // "x" and rowCount is 1, which fires the notification.
        int rowCount = getReadableDatabase().update("Theme", thm.getContent(), "packageName IS ?",new String[]{oldPackageName});
        if (rowCount > 0) {
            notifyProviderOnThemeChange();
        }
        return rowCount;
    }

    private void notifyProviderOnThemeChange() {
        context.getContentResolver().notifyChange(ThemeSettingProvider.URI_THEMES, null, false);
    }
}
