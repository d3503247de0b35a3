// Stand-in for Firebase Cloud Messaging: there is no Firebase project or Play services here, so no
// token is issued and topic (un)subscriptions fail.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Task.forException(new IllegalStateException("Firebase is not available"));
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Task.forException(new IllegalStateException("Firebase is not available"));
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return Task.forException(new IllegalStateException("Firebase is not available"));
    }
}
