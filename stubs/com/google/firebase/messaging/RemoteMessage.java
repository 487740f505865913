// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served here): a message built from the
// Bundle a messaging intent carries, with its notification part under the "gcm.notification.*" keys.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    private static final String PREFIX = "gcm.notification.";
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The notification part, or null when the message carries none. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(PREFIX)) {
                return new Notification();
            }
        }
        return null;
    }

    public class Notification {

        public String getTitle() {
            return bundle.getString(PREFIX + "title");
        }

        public String getBody() {
            return bundle.getString(PREFIX + "body");
        }

        public String getColor() {
            return bundle.getString(PREFIX + "color");
        }

        public String getIcon() {
            return bundle.getString(PREFIX + "icon");
        }

        public String getSound() {
            return bundle.getString(PREFIX + "sound");
        }
    }
}
