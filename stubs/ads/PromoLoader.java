// Stand-in for the app's interstitial / promo-ad loader: no ad SDK starts here, so it is never ready
// and nothing loads.
package ads;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public class PromoLoader {

    public static final AtomicBoolean ready = new AtomicBoolean(false);
    private static final PromoLoader INSTANCE = new PromoLoader();

    public static PromoLoader getInstance() {
        return INSTANCE;
    }

    public void load(Context context, String adUnit, AdConfig config) {
    }
}
