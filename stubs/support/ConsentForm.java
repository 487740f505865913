// Stand-in for the delayed load of the ad-consent (UMP) form: no consent form exists here.
package support;

import android.content.Context;

public class ConsentForm {

    public ConsentForm(Context context, boolean loadForm) {
    }

    public void load() {
    }
}
