// Stand-in for the app's interstitial-ad wrapper of the chapter grid: no ad SDK starts here, so it is
// never initialized and nothing shows.
package ads;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdsManager {

    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final AdsManager INSTANCE = new AdsManager();

    public static AdsManager getInstance() {
        return INSTANCE;
    }

    public void showInterstitial(Context context, String adUnit, InterstitialLoader loader) {
    }
}
