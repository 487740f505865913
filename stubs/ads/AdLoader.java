// Stand-in for the app's second ad-network loader: no ad network runs here.
package ads;

import android.content.Context;

public class AdLoader {

    private static final AdLoader INSTANCE = new AdLoader();

    public static AdLoader getInstance() {
        return INSTANCE;
    }

    public static void initialize(Context context) {
    }
}
