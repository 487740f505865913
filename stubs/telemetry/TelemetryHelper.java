// Stand-in for the Facebook app-events telemetry the app turns on: nothing is sent anywhere.
package telemetry;

import android.app.Application;

public class TelemetryHelper {

    private static final TelemetryHelper INSTANCE = new TelemetryHelper();

    public static void attach(Application application) {
    }

    public static TelemetryHelper get() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
    }
}
