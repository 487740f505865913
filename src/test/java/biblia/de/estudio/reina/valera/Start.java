/*
 * Runs the app roughly the way a device would. launch drives each activity through its lifecycle,
 * idle alternates real sleeps with the same span of looper time, and a deque stands in for the
 * back stack over 80 rounds of 100 ms. inBuild drops manifest entries whose class cannot be
 * loaded, and find turns a simple activity name into the full name from the manifest. Whatever
 * activity is on top at the end provides the texts printed and the window drawn into the PNG.
 */
package biblia.de.estudio.reina.valera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app the way Android would, here under Robolectric: `mvn -q test -Dtest=Start
 * [-Dactivity=<class>]`. It starts the named activity (default: the manifest's launcher), lets the
 * main looper run for a few seconds, starts each activity the app asks for, then prints the
 * activity that is showing with its visible texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Frames come at their pace, as on a device, instead of all at once: a splash screen that
        // holds its frames back would otherwise keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true);
        // An empty or missing activity property means the manifest's launcher is started.
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
            // The manifest may list activities whose classes cannot be loaded; only loadable ones
            // are kept.
            launchers.removeIf(info -> !inBuild(info.activityInfo.name));
            // With no loadable launcher, the Application is given three seconds to run its
            // start-up work and the test returns without failing.
            if (launchers.isEmpty()) {
                idle(Duration.ofSeconds(3));
                System.out.println("No activity in the build yet: started the Application "
                    + app.getClass().getName() + " alone.");
                return;
            }
            // The first loadable launcher is taken; setClassName keeps the MAIN action and
            // LAUNCHER category on the intent.
            intent = main.setClassName(app, launchers.get(0).activityInfo.name);
        } else {
            // A name with a dot is used as a full class name; otherwise find looks it up by its
            // simple name in the manifest.
            intent = new Intent().setClassName(app, name.contains(".") ? name : find(app, name));
        }
        // The back stack: a started activity goes on top, a finished one leaves it and the one
        // below comes back.
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(launch(intent));
        // 80 steps of 100 ms give about eight seconds of looper time, and at most one new activity
        // is started per step.
        for (int step = 0; step < 80; step++) {
            idle(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            // Only intents naming a component can be launched; any other intent taken from the
            // queue is dropped.
            if (next != null && next.getComponent() != null) {
                // An activity that is already finishing is not paused or stopped here; the loop
                // below destroys it.
                if (!stack.peek().get().isFinishing()) {
                    stack.peek().pause().stop();
                }
                stack.push(launch(next));
            }
            // The bottom activity is never popped, so one is always left to show. Each activity
            // uncovered is restarted and resumed unless it is finishing too, in which case the
            // loop pops it as well.
            while (stack.size() > 1 && stack.peek().get().isFinishing()) {
                stack.pop().destroy();
                if (!stack.peek().get().isFinishing()) {
                    stack.peek().restart().resume();
                }
            }
        }
        Activity shown = stack.peek().get();
        System.out.println("Showing: " + shown.getClass().getName());
        printTexts(shown.getWindow().getDecorView());
        View root = shown.getWindow().getDecorView();
        // A window not yet laid out has zero size, and createBitmap rejects zero, so each side is
        // at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
            Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // Creates the target folder when it does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
    }

    /**
     * Class.forName loads the class; a ClassNotFoundException means it is not on the test
     * classpath.
     */
    private static boolean inBuild(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Matching on a leading dot plus the simple name keeps a shorter name from matching the end of
     * a longer one. The first match in manifest order wins, and no match throws
     * IllegalArgumentException.
     */
    private static String find(Application app, String simpleName) throws Exception {
        for (android.content.pm.ActivityInfo info : app.getPackageManager()
            .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.endsWith("." + simpleName)) {
                return info.name;
            }
        }
        throw new IllegalArgumentException("No activity " + simpleName + " in the manifest");
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Class<? extends Activity> type =
            (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Starting " + type.getName());
        // Only create runs first, so a finish called in onCreate can be seen before the later
        // lifecycle steps.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // As on a device, an activity that finishes in onCreate goes no further.
        if (!controller.get().isFinishing()) {
            // postCreate gets null because there is no saved state.
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    /** Runs the main looper's due tasks while background threads get real time to work. */
    private static void idle(Duration time) throws InterruptedException {
        // Steps of 50 ms, rounded up: 100 ms gives two steps, and 120 ms gives three (at 0, 50 and
        // 100).
        for (long ms = 0; ms < time.toMillis(); ms += 50) {
            Thread.sleep(50);
            // idleFor moves the looper's clock ahead by the same 50 ms and runs the tasks that
            // fall due in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with everything under it.
        if (!view.isShown()) {
            return;
        }
        // Only non-empty texts are printed, indented by two spaces, in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
