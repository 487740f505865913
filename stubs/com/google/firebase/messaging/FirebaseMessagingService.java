// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served here). No messaging
// service runs on this host: a test (or any caller) hands the service a message or a new token by
// calling onMessageReceived / onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
