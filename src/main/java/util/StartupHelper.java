/*
 * Runs a callback once, the first time the main thread's message queue goes idle after start, by
 * registering an IdleHandler on that queue. The handler returns false, so the queue drops it after
 * its one run. stop unregisters it if it has not run yet.
 */
package util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

/**
 * Tells the Application when start-up is done: the callback runs once, the first time the main
 * thread has nothing left to do after start().
 */
public class StartupHelper {

    private final Runnable onReady;
    private final MessageQueue.IdleHandler idleHandler;

    public StartupHelper(Context context, Runnable onReady) {
        this.onReady = onReady;
        this.idleHandler = () -> {
            this.onReady.run();
            return false;
        };
    }

    public void start() {
        // Posting to the main looper makes Looper.myQueue() inside the lambda the main thread's
        // queue, whichever thread called start.
        new Handler(Looper.getMainLooper()).post(() -> Looper.myQueue().addIdleHandler(idleHandler));
    }

    public void stop() {
        new Handler(Looper.getMainLooper()).post(() -> Looper.myQueue().removeIdleHandler(idleHandler));
    }
}
