// Stand-in for the app's native-ad slot of the reader: no ad is ever filled, so the container is left
// as it is.
package managers;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import ads.AdManager;

public class BannerLoader {

    private static final BannerLoader INSTANCE = new BannerLoader();

    public static BannerLoader getInstance() {
        return INSTANCE;
    }

    public void load(Context context, Activity activity, boolean reload, ViewGroup container,
            AdManager manager, AdSettings settings, AdHelper helper) {
    }
}
