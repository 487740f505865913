// Stand-in for the app's splash (app-open) ad: no ad network runs here, so nothing loads or shows.
package ads;

import android.app.Activity;
import android.content.Context;

public class SplashAdManager {

    private static final SplashAdManager INSTANCE = new SplashAdManager();

    public static SplashAdManager getInstance() {
        return INSTANCE;
    }

    public void attach(Activity activity) {
    }

    public void load(Context context) {
    }

    public void destroy() {
    }

    public void setActivity(Activity activity) {
        attach(activity);
    }

    public void release() {
        destroy();
    }
}
