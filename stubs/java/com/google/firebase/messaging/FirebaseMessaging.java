// Stands in for Firebase Cloud Messaging: a token made once per install and kept; topic calls succeed.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * A random id stored locally, not a token from the messaging service as in the real class.
     */
    public synchronized Task<String> getToken() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return new Task<>(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return new Task<>(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return new Task<>(null);
    }
}
