// Stand-in for the app's ad wrapper of the second screen set (banner, native slot, splash
// interstitial): no ad network runs here, so nothing is filled; the splash ad counts as finished at
// once and a waiting listener is told so, letting the splash go on.
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import managers.AdHelper;
import managers.AdSettings;
import managers.BannerLoader;

public class AdManager {

    private static final AdManager INSTANCE = new AdManager();
    private Listener listener;

    public interface Listener {
        void onFinished();
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    /** Which ad network serves the ads (1 or 2); none is set up here, so 0. */
    public int getAdMode(Context context) {
        return 0;
    }

    public void init(Context context, View bannerView, View nativeView, String screen) {
    }

    public void loadNative(Context context, View bannerView, View nativeView, String screen) {
        init(context, bannerView, nativeView, screen);
    }

    public void loadBanner(Context context, Activity activity, boolean premium, ViewGroup container) {
    }

    public void showInterstitial(Context context, Activity activity, boolean premium, BannerLoader loader,
            AdSettings settings, AdHelper helper) {
    }

    /** The middle two are the screen's other ad objects, of whichever screen's types. */
    public void release(Activity activity, Object interstitials, Object loader, AdManager manager) {
    }

    public void destroy(Activity activity, Object interstitials, Object loader, AdManager manager) {
        release(activity, interstitials, loader, manager);
    }

    public void pause() {
    }

    public void resume(Activity activity) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        finishWithoutAd();
    }

    public void show(Activity activity) {
        finishWithoutAd();
    }

    public void release() {
        listener = null;
    }

    private void finishWithoutAd() {
        Listener waiting = listener;
        listener = null;
        if (waiting != null) waiting.onFinished();
    }
}
