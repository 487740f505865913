// Stand-in for Firebase Crashlytics (not served here): reports go to the Android log only.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    /**
     * Logged at once, not kept for a later report.
     */
    public void log(String message) {
        Log.i(TAG, message);
    }
}
