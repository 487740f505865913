/*
 * Relaunches the app in a fresh process so every screen reads its stored settings again. It builds
 * a relaunch intent, starts it as a cleared new task, then kills its own process.
 */
package restart;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.List;

/**
 * Restarts the app, so that every screen and the Application read the stored settings again (after
 * a purchase: the premium flag). The task is started anew from the screen it was entered by (each
 * set of screens has its own splash), then this process ends.
 */
public final class AppRestarter {

    private AppRestarter() {
    }

    public static void restart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        List<ActivityManager.AppTask> tasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getAppTasks();
        // The base intent of the app's first task reopens the screen that task began with; the
        // launcher intent is used only when no task is listed.
        if (!tasks.isEmpty())
            intent = new Intent(tasks.get(0).getTaskInfo().baseIntent);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK removes the old
        // screens so none survive into the new process.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
}
