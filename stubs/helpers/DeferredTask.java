// Stand-in for the delayed load of the ad-consent (UMP) form: no consent form exists here.
package helpers;

import android.content.Context;

public class DeferredTask {

    public DeferredTask(Context context, boolean loadForm) {
    }

    public void start() {
    }
}
