// Stand-in for the app's native-ad slot: no ad is ever filled, so the container is left as it is.
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public class AdPresenter {

    private static final AdPresenter INSTANCE = new AdPresenter();

    public static AdPresenter getInstance() {
        return INSTANCE;
    }

    /** The last three are the screen's other ad objects, of either set's types. */
    public void showAd(Context context, Activity activity, boolean reload, ViewGroup container,
            Object helper, Object interstitials, Object loader) {
    }
}
