// Stand-in for the ad SDK's delayed ad request: no ad network runs here.
package ads;

import android.content.Context;

public class AdRequester {

    public static final AdRequester instance = new AdRequester();

    public void request(Context context) {
    }
}
