/*
 * Runs a data download on a background thread when the screen is created and shows its progress.
 * The activity is the DownloadListener passed to DataDownloader. Each callback posts its work to a
 * main-looper Handler, because callbacks may arrive on the download thread and views may only be
 * touched on the main thread. Progress updates the bar, the percentage and the current file name;
 * completion sets PrevalAltare flags and continues startup; errors show a message. UI updates are
 * skipped once the activity is finishing or destroyed.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import biblia.de.estudio.reina.valera.PrevalAltare;

import core.BaseActivity;
import common.Ids;
import common.Layouts;
import common.Strings;

import java.text.MessageFormat;

import listeners.DownloadListener;

import helpers.DataDownloader;

import util.Analytics;
import util.AppUtils;

public class ValleBraza extends BaseActivity implements DownloadListener {
    private ProgressBar progressBar;
    private TextView messageView;
    private TextView percentView;

    /**
     * Used only to log this screen as "Loading".
     */
    public final Analytics loader = Analytics.wderraMisera;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_download);
        progressBar = findViewById(Ids.progress_bar);
        messageView = findViewById(Ids.message_text);
        percentView = findViewById(Ids.percent_text);

        if (loader != null) loader.logScreen(this, "Loading");

        // Each onCreate starts a download thread; a rotation does not recreate this screen (manifest).
        new Thread(this::startDownload).start();
    }

    private void startDownload() {

        // Runs on the worker thread started in onCreate and passes this activity, which implements
        // DownloadListener, as the receiver of the callbacks.
        DataDownloader.pcompeRompie.start(this);
    }

    @Override
    public void onProgress(int percentage, String currentFile) {
        handler.post(() -> showProgress(percentage, currentFile));
    }

    @Override
    public void onComplete() {
        handler.post(this::finishLoading);
    }

    @Override
    public void onError(String error) {
        handler.post(() -> showMessage(error));
    }

    private void showProgress(int percentage, String currentFile) {

        if (!isFinishing() && !isDestroyed()) {
            progressBar.setProgress(percentage);
            // A percentage of 42 shows as "42%".
            percentView.setText(MessageFormat.format("{0}%", percentage));
            messageView.setText(currentFile);
        }
    }

    private void finishLoading() {
        // These flags are set even when the activity is already finishing; only the message and
        // continueStartup are skipped then.
        PrevalAltare.versesLoaded = false;
        PrevalAltare.readingMode = true;
        if(!isFinishing() && !isDestroyed()) {
            // The completion title and its detail are separated by a blank line.
            messageView.setText(MessageFormat.format("{0}\n\n{1}", getString(Strings.download_complete), getString(Strings.download_complete_detail)));
            AppUtils.wderraMisera.continueStartup(this);
        }
    }

    private void showMessage(String text) {
        if(!isFinishing() && !isDestroyed()) {
            messageView.setText(MessageFormat.format("{0} {1}", getResources().getString(Strings.download_error), text));
        }
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Clears the posts queued so far; any post that arrives later still meets the
            // isFinishing/isDestroyed checks.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
