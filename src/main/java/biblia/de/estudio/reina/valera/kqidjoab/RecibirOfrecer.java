/*
 * Shows a loading screen while DataDownloader.pcompeRompie runs on a background thread and reports
 * through DownloadListener callbacks. Each callback posts to a main-looper Handler, so the
 * progress bar and texts are changed only on the UI thread, and each posted step returns early
 * once the activity is finishing or destroyed. On completion it clears
 * PrevalAltare.secundariaReady, sets readingMode, shows a completion-and-restart message and hands
 * off to AppUtils.wderraMisera.continueStartup. An error only appends the reported status to the
 * load-error text.
 */
package biblia.de.estudio.reina.valera.kqidjoab;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import biblia.de.estudio.reina.valera.PrevalAltare;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import core.BaseActivity;
import core.Ids;
import core.Layouts;
import core.Strings;

import helpers.DataDownloader;

import listeners.DownloadListener;

import util.Analytics;
import util.AppUtils;

public class RecibirOfrecer extends BaseActivity implements DownloadListener
{
    private LinearProgressIndicator progressBar;
    private TextView statusText;
    private TextView percentText;
    public final Analytics analytics = Analytics.wderraMisera;
    /**
     * Bound to the main looper, so the listener callbacks can be called from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_loading);
        progressBar = findViewById(Ids.progressBar);
        statusText = findViewById(Ids.statusText);
        percentText = findViewById(Ids.percentText);
        // Screen view
        if (analytics != null)
            analytics.logScreen(this, "Loading");
        // Start background loading
        new Thread(() -> startLoading()).start();
    }

    /**
     * Runs on the thread started in onCreate and passes this activity as the listener.
     */
    private void startLoading()
    {
        DataDownloader.pcompeRompie.start(this);
    }

    private void showStatus(String text)
    {
        if (isFinishing() || isDestroyed()) return;
        // The reported status is added after the load_error string, separated by a space.
        String loadingText = getResources().getString(Strings.load_error) + " " + text;
        statusText.setText(loadingText);
    }

    private void showComplete()
    {
        // These flags change before the finishing check, so they are set even when the screen is
        // already closing.
        PrevalAltare.secundariaReady = false;
        PrevalAltare.readingMode = true;
        if (isFinishing() || isDestroyed())
            // This handles cases where the load ends asynchronously
            // while the Activity is actually being closed or the
            // component is no longer attached (isDestroyed).
            return;
        String errorMessage = getString(Strings.load_complete) + "\n\n" + getString(Strings.restart);
        statusText.setText(errorMessage);
        AppUtils.wderraMisera.continueStartup(this);
    }

    @Override
    public void onComplete()
    {
        // Posted rather than run directly; onDestroy drops any posts still queued.
        mainHandler.post(() -> showComplete());
    }

    @Override
    public void onError(String status)
    {
        mainHandler.post(() -> showStatus(status));
    }

    @Override
    protected void onDestroy()
    {
        // Prevent leaks and UI updates after destroy
        if (mainHandler != null)
            mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onProgress(int progress, String message)
    {
        mainHandler.post(() -> updateProgress(progress, message));
    }

    private void updateProgress(int progress, String message)
    {
        if (isFinishing() || isDestroyed()) return;
        progressBar.setProgress(progress);
        // For example progress 45 shows "45%"; the bar gets the same number, so values are
        // expected in its default 0 to 100 range.
        String phaseText = progress + "%";
        percentText.setText(phaseText);
        statusText.setText(message);
    }
}
