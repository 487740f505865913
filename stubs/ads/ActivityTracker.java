// Stand-in for the app-open ad's activity tracking: no app-open ad exists here.
package ads;

import android.app.Activity;

public class ActivityTracker {

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void register(Activity activity) {
    }
}
