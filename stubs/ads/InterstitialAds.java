// Stand-in for the app's native-ad slot of the verse image screen: no ad is ever filled, so the
// container is left as it is.
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public class InterstitialAds {

    private static final InterstitialAds INSTANCE = new InterstitialAds();

    public static InterstitialAds getInstance() {
        return INSTANCE;
    }

    public void show(Context context, Activity activity, boolean reload, ViewGroup container,
            AdManager manager, BannerAds banners, NativeAds natives) {
    }
}
