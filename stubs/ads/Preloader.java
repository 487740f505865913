// Stand-in for the ad SDK's delayed ad request: no ad network runs here.
package ads;

import android.content.Context;

public enum Preloader {
    wderraMisera;

    public void start(Context context) {
    }
}
