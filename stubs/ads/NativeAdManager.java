// Stand-in for the app's native-ad loader: no ad is ever filled, so the container is left as it is.
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public class NativeAdManager {

    private static final NativeAdManager INSTANCE = new NativeAdManager();

    public static NativeAdManager getInstance() {
        return INSTANCE;
    }

    public void loadNativeAd(Context context, Activity activity, boolean reload, ViewGroup container,
            ConsentHelper helper, InterstitialAdManager interstitials, AdLoader loader) {
    }
}
