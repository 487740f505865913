// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served here). With no messaging
// service on this host there is no token to fetch: getToken fails as it does on a device without
// the service. Tokens reach the app only through FirebaseMessagingService.onNewToken.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * Works without an initialized FirebaseApp, which the real getInstance requires.
     */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** No token is generated on this host, so there is nothing to start. */
    public void setAutoInitEnabled(boolean enabled) {
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
