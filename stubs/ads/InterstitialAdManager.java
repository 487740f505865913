// Stand-in for the app's interstitial-ad wrapper: no ad SDK starts here, so it is never ready, no
// ad is ever filled or showing, and no ready listener is kept.
package ads;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public class InterstitialAdManager {

    public static final AtomicBoolean adsShowing = new AtomicBoolean(false);
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public static final AtomicBoolean sdkReady = initialized;
    public static final AtomicBoolean ready = initialized;
    private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();

    public interface ReadyListener {
        void onReady();
    }

    public static InterstitialAdManager get() {
        return INSTANCE;
    }

    public static InterstitialAdManager getInstance() {
        return INSTANCE;
    }

    public static void addReadyListener(ReadyListener listener) {
    }

    public static void removeReadyListener(ReadyListener listener) {
    }

    public void loadAd(Context context, String adUnit) {
    }

    public void show(Context context, String text) {
    }
}
