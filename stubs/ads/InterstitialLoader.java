// Stand-in for the app's second ad-network loader: no ad network runs here.
package ads;

import android.content.Context;

public class InterstitialLoader {

    private static final InterstitialLoader INSTANCE = new InterstitialLoader();

    public static InterstitialLoader getInstance() {
        return INSTANCE;
    }

    public static void preload(Context context) {
    }
}
