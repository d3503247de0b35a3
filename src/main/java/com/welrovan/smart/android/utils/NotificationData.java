/*
 * Holds one package's notification keys as a list without duplicates, filled through the
 * constructors and addKey.
 */
package com.welrovan.smart.android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The keys of one package's active notifications.
 */
public class NotificationData {

    private final String mPackageName;
    private final List<String> mKeys = new ArrayList<>();

    public NotificationData(String packageName) {
        mPackageName = packageName;
    }

    public NotificationData(String packageName, String key) {
        this(packageName);
        addKey(key);
    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * This is the live list, not a copy, so changes made through it show in this object.
     */
    public List<String> getKeys() {
        return mKeys;
    }

    public void addKey(String key) {
        // Adding a key already present does nothing, e.g. adding "a" twice leaves one entry.
        if (!mKeys.contains(key)) mKeys.add(key);
    }

    public boolean isEmpty() {
        return mKeys.isEmpty();
    }
}
