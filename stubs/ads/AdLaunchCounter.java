// Stand-in for the app's ad-network selection: no ad network is set up here.
package ads;

import android.app.Activity;

public class AdLaunchCounter {

    private static final AdLaunchCounter INSTANCE = new AdLaunchCounter();

    public static AdLaunchCounter getInstance() {
        return INSTANCE;
    }

    public void initialize(Activity activity) {
    }

    /** Which ad network serves the ads (1 or 2); none is set up here, so 0. */
    public int getLaunchCount(Activity activity) {
        return 0;
    }
}
