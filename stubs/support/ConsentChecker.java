// Stand-in for the check of the consent the ad-consent (UMP) form stored: no form runs here, so no
// consent is ever stored and the caller's default stands.
package support;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentChecker {

    public static final ConsentChecker instance = new ConsentChecker();

    public boolean isConsentGiven(Context context, SharedPreferences prefs, boolean defaultValue) {
        return defaultValue;
    }
}
