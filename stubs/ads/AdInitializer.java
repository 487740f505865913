// Stand-in for the app-open ad's start-up: no app-open ad exists here.
package ads;

import android.app.Activity;

public class AdInitializer {

    private static final AdInitializer INSTANCE = new AdInitializer();

    public static AdInitializer getInstance() {
        return INSTANCE;
    }

    public void start(Activity activity) {
    }
}
