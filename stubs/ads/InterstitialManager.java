// Stand-in for the app's splash interstitial: no ad ever loads here, so the ad counts as closed at
// once and a waiting listener is told so, letting the splash go on.
package ads;

import android.app.Activity;

public class InterstitialManager {

    private static final InterstitialManager INSTANCE = new InterstitialManager();
    private Listener listener;

    public interface Listener {
        void onClosed();
    }

    public static InterstitialManager getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        closeWithoutAd();
    }

    public void show(Activity activity) {
        closeWithoutAd();
    }

    public void destroy() {
        listener = null;
    }

    private void closeWithoutAd() {
        Listener waiting = listener;
        listener = null;
        if (waiting != null) waiting.onClosed();
    }
}
