/*
 * Checks that onCreate applies the stored night mode, builds the user and daily realm
 * configurations and registers a package-added receiver, pumping the main looper until the posted
 * start-up work finishes.
 */
package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void onCreateSetsUpNightModeRealmsAndThePackageReceiver() throws Exception {
        PrevalAltare app = (PrevalAltare) RuntimeEnvironment.getApplication();
        // Static state outlives a test: start this process's set-up from nothing.
        TestRealms.reset();
        // Clears the private static flag so onCreate runs its set-up again in this process.
        java.lang.reflect.Field done = PrevalAltare.class.getDeclaredField("initialized");
        done.setAccessible(true);
        done.setBoolean(null, false);
        // Nulling both fields lets the loop below see when the worker has rebuilt them.
        PrevalAltare.userDb = null;
        PrevalAltare.dailyDb = null;
        // commit writes synchronously, so the stored mode is in place before onCreate reads it.
        app.getSharedPreferences("oqueriaEnsenar", 0).edit().putInt("modType", 2).commit();
        app.onCreate();
        assertEquals(2, AppCompatDelegate.getDefaultNightMode());

        // The start-up work is posted to the main thread once the process is in the foreground;
        // the realm configurations are then built on a worker.
        boolean registered = false;
        // Runs at most 100 rounds of 50 ms, about five seconds, and leaves failures to the
        // assertions.
        for (int i = 0; i < 100 && (!registered || PrevalAltare.dailyDb == null); i++) {
            Thread.sleep(50);
            // Runs the tasks queued on the main looper, including the posted start-up work.
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                registered |= wrapper.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED);
            }
        }
        assertTrue(PrevalAltare.userDb.getPath()
            .endsWith(app.getPackageName() + ".user.realm"));
        assertTrue(PrevalAltare.dailyDb.getPath()
            .endsWith(app.getPackageName() + ".daily.realm"));
        assertTrue(registered);
    }
}
