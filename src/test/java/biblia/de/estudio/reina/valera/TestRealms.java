/*
 * Helpers shared by the Robolectric tests. reset uses reflection to clear static state in the
 * app's realm classes, in util.NoteCache, in AppCompatDelegate and in the material snackbar
 * manager. installSample calls reset before installing, so the sample lands in the current test's
 * files folder. touch sends a down, an optional move and an up event to a view, giving either a
 * swipe or a tap.
 */
package biblia.de.estudio.reina.valera;

import biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import helpers.DataDownloader;

import listeners.DownloadListener;

/**
 * Robolectric gives each test a new files folder but keeps static state, so the realm
 * configurations an earlier test built point into that test's folder. reset() drops them; the
 * next PrevalAltare.openRealm builds them again for this test's folder. util.NoteCache, which holds
 * the marks last stored in the user realm, is emptied with them. The day/night mode, the activities
 * AppCompat would recreate when it changes, and the snackbar queue also outlive a test and are
 * cleared too.
 */
public final class TestRealms {

    private TestRealms() {
    }

    public static void reset() throws ReflectiveOperationException {
        // realmCache is a private static map, so it is made accessible and read with a null
        // receiver.
        Field cache = TratanVerdade.class.getDeclaredField("realmCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Field initialized = PrevalAltare.class.getDeclaredField("realmInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        Field marks = util.NoteCache.class.getDeclaredField("changes");
        marks.setAccessible(true);
        ((Map<?, ?>) marks.get(util.NoteCache.wderraMisera)).clear();
        // The static set of AppCompat delegates it would recreate on a night-mode change is
        // emptied, so screens from an earlier test are not recreated.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        Field nightMode = AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
        nightMode.setAccessible(true);
        // MODE_NIGHT_UNSPECIFIED puts the default night mode back to its unset value before the
        // next test.
        nightMode.setInt(null, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        forgetSnackbars();
    }

    /** Empties the snackbar queue: the next snackbar shows at once, ahead of any an earlier screen left waiting. */
    public static void forgetSnackbars() throws ReflectiveOperationException {
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        // With the static field null, the material library builds a fresh manager the next time a
        // snackbar asks for one.
        snackbars.set(null, null);
    }

    /** A finger from one x to the other along a row at y: a swipe, or a tap where the two are the same. */
    public static void touch(View view, float fromX, float toX, float y) {
        // All three events share one down time; their event times are 0, 20 and 40 ms after it,
        // and the meta state is 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // The move lands halfway between the two x values and is only sent when they differ.
        if (fromX != toX) view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Starts from nothing and installs the sample Bible as the loader screens do; a failure fails the test. */
    public static void installSample() throws ReflectiveOperationException {
        reset();
        DataDownloader.pcompeRompie.start(new DownloadListener() {
            public void onProgress(int percentage, String currentFile) {
            }

            public void onComplete() {
            }

            public void onError(String error) {
                // A failed install throws AssertionError carrying the downloader's message.
                throw new AssertionError(error);
            }
        });
    }
}
