// Stand-in for the ad SDK's delayed start-up work: no ad network runs here.
package ads;

import android.content.Context;

public enum StartupTasks {
    wderraMisera;

    public void init(Context context) {
    }
}
