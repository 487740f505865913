// Stand-in for the app's second ad-network loader: no ad network runs here.
package ads;

import android.content.Context;

public class AdConfig {

    private static final AdConfig INSTANCE = new AdConfig();

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    public static void preload(Context context) {
    }
}
