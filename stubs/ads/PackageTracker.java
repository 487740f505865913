// Stand-in for the ad SDK's consent-region and install tracking: no ad network runs here, so no
// region asks for consent and package changes are not reported anywhere.
package ads;

import android.content.Context;

public enum PackageTracker {
    wderraMisera;

    public boolean isGdprRegion(Context context) {
        return false;
    }

    public void trackPackage(String packageName) {
    }
}
