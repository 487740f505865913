package biblia.de.estudio.reina.valera.kqidjoab;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import biblia.de.estudio.reina.valera.PrevalAltare;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import common.AnalyticsTracker;
import common.AppUtils;
import common.DataLoader;

import core.BaseActivity;
import core.Ids;
import core.Layouts;
import core.Strings;

import loading.LoadListener;

public class RecibirOfrecer extends BaseActivity implements LoadListener
{
    private LinearProgressIndicator progressBar;
    private TextView statusText;
    private TextView percentText;
    public final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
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
            analytics.logScreen(this, "Search");
        // Start background loading
        new Thread(() -> startLoading()).start();
    }

    private void startLoading()
    {
        DataLoader.INSTANCE.load(this);
    }

    private void showStatus(String text)
    {
        if (isFinishing() || isDestroyed()) return;
        String loadingText = getResources().getString(Strings.loading) + " " + text;
        statusText.setText(loadingText);
    }

    private void showError()
    {
        PrevalAltare.secundariaReady = false;
        PrevalAltare.readingMode = true;
        if (isFinishing() || isDestroyed())
            // This handles cases where the error occurs asynchronously
            // while the Activity is actually being closed or the
            // component is no longer attached (isDestroyed).
            return;
        String errorMessage = getString(Strings.error) + "\n\n" + getString(Strings.restart);
        statusText.setText(errorMessage);
        AppUtils.INSTANCE.clearData(this);
    }

    @Override
    public void onLoadFailed()
    {
        mainHandler.post(() -> showError());
    }

    @Override
    public void onStatus(String status)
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
        String phaseText = progress + "%";
        percentText.setText(phaseText);
        statusText.setText(message);
    }
}
