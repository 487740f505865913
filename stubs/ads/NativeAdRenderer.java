// Stand-in for the app's native-ad renderer: no ad is ever filled, so the container is left as it is.
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public class NativeAdRenderer {

    private static final NativeAdRenderer INSTANCE = new NativeAdRenderer();

    public static NativeAdRenderer getInstance() {
        return INSTANCE;
    }

    public void render(Context context, Activity activity, boolean reload, ViewGroup container,
            ConsentHelper helper, InterstitialAdManager interstitials, AdLoader loader) {
    }
}
