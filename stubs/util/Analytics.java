// Stand-in for the app's analytics tracker (analytics, tracker, logger, AnalyticsTracker,
// AnalyticsHelper): no analytics service runs here, so events are only written to the device log.
package util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public enum Analytics {
    wderraMisera;

    public void logScreen(Activity activity, String screen) {
        Log.d("Analytics", "screen " + screen);
    }

    public void logEvent(String category, String action, String label) {
        Log.d("Analytics", category + " / " + action + " / " + label);
    }

    /** Sends what is queued; nothing is queued here. */
    public void flush(Context context) {
    }

    // The same members under the names other screens call them by.

    public void trackScreen(Activity activity, String screen) {
        logScreen(activity, screen);
    }

    public void screen(Activity activity, String screen) {
        logScreen(activity, screen);
    }

    public void trackEvent(String category, String action, String label) {
        logEvent(category, action, label);
    }

    public void event(String category, String action, String label) {
        logEvent(category, action, label);
    }

    public void initialize(Context context) {
        flush(context);
    }
}
