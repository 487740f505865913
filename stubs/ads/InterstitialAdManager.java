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

    /** The reader's name for a ready listener. */
    public interface Listener {
        void onAdReady();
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

    public static void release(Listener listener) {
    }

    /** The action waits for the SDK, which never starts here, so it is not kept. */
    public static void runWhenInitialized(Runnable action) {
    }

    public void loadAd(Context context, String adUnit) {
    }

    public void show(Context context, String text) {
    }
}
