/*
 * Runs one job per instance on its own single-thread executor and hands the result to the main
 * looper. Subclasses override either pair of steps, because runInBackground and onFinished
 * delegate to doInBackground and onPostExecute by default. The cancelled flag is volatile because
 * cancel may run on one thread while delivery checks it on the main thread.
 */
package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work on a worker thread, then its result on the main thread (the AsyncTask shape). Both names
 * of the steps are served: runInBackground/onFinished with start, and onPreExecute (on the caller's
 * thread)/doInBackground/onPostExecute with execute. release (also finish) ends the task's thread;
 * cancel also drops a result not yet delivered.
 */
public abstract class BackgroundTask {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    protected void onPreExecute() {
    }

    protected Object runInBackground(Object param) {
        return doInBackground(param);
    }

    protected void onFinished(Object result) {
        onPostExecute(result);
    }

    protected Object doInBackground(Object param) {
        return null;
    }

    protected void onPostExecute(Object result) {
    }

    public void start() {
        worker.execute(() -> {
            Object result = runInBackground(null);
            main.post(() -> {
                // The flag is checked at delivery, so a cancel that comes after the work ends but
                // before this runs still drops the result.
                if (!cancelled) onFinished(result);
            });
        });
    }

    public void execute() {
        // onPreExecute runs synchronously on the caller's thread, before the work is queued.
        onPreExecute();
        start();
    }

    public void cancel() {
        cancelled = true;
        release();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void release() {
        // shutdown lets already queued work finish, but any later start on this instance throws
        // RejectedExecutionException.
        worker.shutdown();
    }

    public void finish() {
        release();
    }
}
