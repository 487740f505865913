/*
 * Installs one Bible version at a time on a background thread behind a progress dialog, and
 * reports each step as broadcasts under both settings hosts' names. request must come first: it
 * leaves the version in PrevalAltare.pendingVersion, which InitialDownloader reads. cancel makes
 * the running install's later callbacks silent.
 */
package download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.R;

import helpers.DataDownloader;

import java.lang.ref.WeakReference;

import listeners.DownloadListener;

import util.AppUtils;

/**
 * Installs the Bible version the settings list asks for, through the first-run installer (the app
 * ships its versions), and tells the settings host by broadcasts under both sets' names
 * (controllers.PlaybackController is the same): progress while it runs, the archive step once the
 * files are in place, the stop flag when the version can't be installed or the user cancels.
 */
public enum Downloader {
    wderraMisera;

    /**
     * These flags are written on the main thread and read in the installer's callbacks; running
     * blocks a second start, and cancelled silences a stopped install.
     */
    private volatile boolean running;
    private volatile boolean cancelled;

    /** Asks the settings host to download version (progress 0 with the running flag). */
    public void request(Context context, String version) {
        PrevalAltare.pendingVersion = version;
        // The name the hosts' archive receivers read (SantifiJeremi, GentiAtemori).
        AppUtils.wderraMisera.getPreferences(context).edit()
                .putString("mcantabaSacame", version).putString("wfuhcnVencier", version).apply();
        // Percent 0 with running set to true is the start signal, and the clamp below never sends
        // it again.
        progress(context, 0, true, false);
    }

    /** Installs PrevalAltare.pendingVersion on a thread, under a progress dialog. */
    public void InitialDownloader(Context context) {
        // One install at a time: a repeated start broadcast is ignored.
        if (running) return;
        running = true;
        cancelled = false;
        String version = PrevalAltare.pendingVersion;
        Context app = context.getApplicationContext();
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // The dialog can't be closed by back or outside taps. Its Cancel button only broadcasts
        // the stop flag, with PrevalAltare.sessionCount as the percent, and does not set cancelled
        // itself.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.download_progress)
                .setView(bar)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (d, which) -> progress(app, PrevalAltare.sessionCount, false, true))
                .create();
        // Held weakly so cancel can close the dialog without keeping it alive.
        PrevalAltare.activityRef = new WeakReference<>(dialog);
        dialog.show();
        new Thread(() -> DataDownloader.pcompeRompie.install(version, new DownloadListener() {
            @Override
            public void onProgress(int percentage, String currentFile) {
                if (cancelled) return;
                bar.setProgress(percentage);
                // Clamped to 1..99 so 0 stays the start signal and the end is reported by the
                // archive broadcasts: 0 is sent as 1 and 100 as 99.
                progress(app, Math.max(1, Math.min(99, percentage)), true, false);
            }

            @Override
            public void onComplete() {
                // Cleared before the cancelled check so a new install can start even after a
                // cancel.
                running = false;
                if (cancelled) return;
                // Dismissed through the main looper, because this callback may run on the
                // installer's thread.
                new Handler(Looper.getMainLooper()).post(dialog::dismiss);
                app.sendBroadcast(new Intent("qpierdMardo").setPackage(app.getPackageName()));
                app.sendBroadcast(new Intent("xtirsaMiemb").setPackage(app.getPackageName()));
            }

            @Override
            public void onError(String error) {
                running = false;
                if (!cancelled) progress(app, 0, false, true);
            }
        })).start();
    }

    /** Stops listening to the running install and closes its dialog, then runs then (if any). */
    public void cancel(Context context, Runnable then) {
        // Later callbacks of the running thread return early, and running is cleared so a new
        // install is accepted at once.
        cancelled = true;
        running = false;
        if (PrevalAltare.activityRef != null && PrevalAltare.activityRef.get() != null) {
            ((Dialog) PrevalAltare.activityRef.get()).dismiss();
        }
        if (then != null) then.run();
    }

    /** The progress broadcast of both settings hosts. */
    public static void progress(Context context, int percent, boolean running, boolean stop) {
        // setPackage keeps both broadcasts inside this app. Each carries the same running flag,
        // percent and stop flag under its own extra names, for example percent 42, running true,
        // stop false.
        context.sendBroadcast(new Intent("egalaaSalari").setPackage(context.getPackageName())
                .putExtra("pinjustiQuerei", running).putExtra("qcaeranDigo", percent).putExtra("lpacificParti", stop));
        context.sendBroadcast(new Intent("zhomicBarrab").setPackage(context.getPackageName())
                .putExtra("jjevkrOciosos", running).putExtra("vdisfrazEspar", percent).putExtra("paltisDerriba", stop));
    }
}
