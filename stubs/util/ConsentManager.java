// Stand-in for the ad-consent (UMP) information update: no consent service runs here, so consent is
// reported as not required (status 1, as the consent SDK numbers it) and the listener hears at once
// that it is ready.
package util;

import android.app.Activity;

public class ConsentManager {

    private static final ConsentManager INSTANCE = new ConsentManager();

    public interface ConsentListener {
        void onConsentReady();

        void onConsentError(String error);
    }

    public static ConsentManager getInstance() {
        return INSTANCE;
    }

    public void requestConsent(Activity activity, ConsentListener listener) {
        listener.onConsentReady();
    }

    public int getConsentStatus() {
        return 1;
    }

    public boolean canRequestAds() {
        return true;
    }

    public boolean isConsentGranted() {
        return canRequestAds();
    }
}
