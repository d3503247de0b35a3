/*
 * The test registers an observer on the themes URI, writes a package name through
 * ContentResolver.update and checks that the update counts one row. It then checks that a query
 * returns the new package in the first column of the first row and that the observer was notified.
 */
package com.welrovan.smart.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeSettingProviderTest {

    @Test
    public void updateMakesThePackageCurrentAndNotifies() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // An AtomicBoolean is a final holder that the anonymous observer can set.
        AtomicBoolean notified = new AtomicBoolean();
        resolver.registerContentObserver(ThemeSettingProvider.URI_THEMES, false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        notified.set(true);
                    }
                });

        ContentValues values = new ContentValues();
        values.put("packageName", "com.example.theme");
        assertEquals(1, resolver.update(ThemeSettingProvider.URI_THEMES, values, null, null));
        // The observer's onChange is posted to the main looper's handler, so idle() runs it before
        // notified is checked.
        shadowOf(Looper.getMainLooper()).idle();

        try (Cursor cursor = resolver.query(ThemeSettingProvider.URI_THEMES, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("com.example.theme", cursor.getString(0));
        }
        assertTrue(notified.get());
    }
}
