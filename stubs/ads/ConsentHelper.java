// Stand-in for the app's ad-consent (UMP) and ad-slot wrapper: no consent form exists here, so
// nothing shows, and no ad network runs, so no banner or interstitial is ever filled.
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ConsentHelper {

    private static final ConsentHelper INSTANCE = new ConsentHelper();

    public static ConsentHelper get() {
        return INSTANCE;
    }

    public static ConsentHelper getInstance() {
        return INSTANCE;
    }

    public void load(Context context) {
    }

    public void init(Context context) {
    }

    public void requestConsent(Context context, int delayMs) {
    }

    public void showConsent(Context context, int delayMs) {
    }

    /** Which ad network serves the ads (1 or 2); none is set up here, so 0. */
    public int getAdMode(Context context) {
        return 0;
    }

    public void setup(Context context, View bannerView, View nativeView, String screen) {
    }

    public void loadBanner(Context context, Activity activity, boolean premium, ViewGroup container) {
    }

    public void setupBanner(Context context, Activity activity, boolean premium, ViewGroup container) {
        loadBanner(context, activity, premium, container);
    }

    public void loadBanner(Context context, View bannerView, View nativeView, String screen) {
        setup(context, bannerView, nativeView, screen);
    }

    public void showInterstitial(Context context, Activity activity, boolean premium, NativeAdRenderer renderer,
            InterstitialAdManager interstitials, AdLoader loader) {
    }

    public void releaseAds(Activity activity, InterstitialAdManager interstitials, AdLoader loader, ConsentHelper helper) {
    }

    public void release(Activity activity, InterstitialAdManager interstitials, AdLoader loader, ConsentHelper helper) {
        releaseAds(activity, interstitials, loader, helper);
    }

    public void destroy(Activity activity, InterstitialAdManager interstitials, AdLoader loader, ConsentHelper helper) {
        releaseAds(activity, interstitials, loader, helper);
    }

    public void pause() {
    }

    public void resume(Activity activity) {
    }

    public int getAdSource(Context context) {
        return getAdMode(context);
    }
}
