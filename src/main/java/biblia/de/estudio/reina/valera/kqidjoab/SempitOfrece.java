/*
 * Runs the launch splash screen. onCreate counts launches, reads flags from preferences and intent
 * extras, and stores a verse from a deep link. It then either calls tools.launchActivity with
 * RecibirOfrecer and stops, or starts the main flow. The main flow posts a delayed
 * proceedAfterSplash on mainHandler, sends a config request whose reply later starts an in-app
 * update check, and may show an interstitial or a splash ad. proceedAfterSplash posts itself again
 * until reading mode and the highlight flag allow it, then prepares the database and opens
 * PosaroJerimot, either at once or from the interstitial's close callback. Lifecycle methods
 * remove and re-post the pending check and connect the install referrer client on worker threads.
 */
package biblia.de.estudio.reina.valera.kqidjoab;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import biblia.de.estudio.reina.valera.PosaroJerimot;
import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.R;
import biblia.de.estudio.reina.valera.push.PushMessagingService;

import ads.InterstitialManager;
import ads.SplashAdManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import core.BaseActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import model.BookInfo;

import util.AppUtils;
import util.BackgroundTask;
import util.DatabaseCopier;

/**
 * Listens to both the install referrer connection and the app update install state, so both
 * clients call back into this activity.
 */
public class SempitOfrece extends BaseActivity implements InstallReferrerStateListener, InstallStateUpdatedListener {
    /**
     * Static, so it outlives the instance; onDestroy cancels only the requests tagged with this
     * class.
     */
    private static RequestQueue requestQueue;
    /**
     * Passed to startUpdateFlowForResult and matched in onActivityResult to recognise the update
     * flow's result.
     */
    private final int updateRequestCode = 437649012;
    /**
     * Volatile because applyRemoteSplash writes it from the config executor's thread while the
     * main thread reads it. Mode 0 makes proceedAfterSplash set the highlight flag at once; mode 1
     * is the only mode in which showAdThenMain waits for the interstitial.
     */
    private volatile int splashMode = 1;
    /**
     * Read by the system splash's keep-on-screen condition; the splash stays up until
     * openMainActivity or startUpdateIfAvailable sets this false.
     */
    private final AtomicBoolean keepSplashVisible = new AtomicBoolean(true);
    /**
     * Counts rescheduled splash checks; once it passes two, proceedAfterSplash forces the
     * highlight flag.
     */
    private final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Loaded from preferences in onCreate. skipIntro and deferLaunch both make proceedAfterSplash
     * open the home screen without the ad step, and fromSettings lets the flow go on without
     * reading mode.
     */
    private boolean skipIntro;
    private boolean deferLaunch;
    private boolean fromSettings;
    private Handler mainHandler;
    /**
     * The latest proceedAfterSplash post. scheduleSplashCheck replaces it and proceedAfterSplash
     * clears it, so removals only target this one.
     */
    private Runnable delayedSplashCheck;
    /**
     * Set by onPause when it removed a pending check, so onResume knows to post one again.
     */
    private boolean splashCheckRemoved;
    /**
     * Set by showInterstitial; showAdThenMain waits for the ad's close only when this is true.
     */
    private boolean interstitialShown;
    /**
     * Guards startMainFlow, so onCreate and onResume together run it at most once.
     */
    private boolean mainFlowStarted;
    private InstallReferrerClient referrerClient;
    private InterstitialManager.Listener loadCallback;
    /**
     * Empty unless the intent extras carry a value; "Daily" turns off the ad in startMainFlow.
     */
    private String launchAction = "";
    /**
     * The stored reopen action, read after deep-link handling and written back in
     * openMainActivity.
     */
    private String reopenAction;
    private AppUpdateManager appUpdateManager;
    /**
     * True while an update flow runs; while it is true, no splash checks are posted.
     */
    private boolean updateStarted;
    /**
     * onDestroy unregisters the update listener only when this is set.
     */
    private boolean updateRegistered;
    /**
     * onInstallReferrerSetupFinished ignores callbacks until startConnection has returned without
     * throwing.
     */
    private boolean referrerConnecting;

    /**
     * Nothing is done on disconnect; the next onStart builds a new client.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {
    }


    /**
     * Receives each install state that onStateUpdate forwards; no state changes anything here.
     */
    public void onInstallStateChanged(@NonNull InstallState installState) {
    }

    @Override
    public void onInstallReferrerSetupFinished(int i) {

        // Callbacks with no client, or before startConnection returned, are dropped.
        if (referrerClient == null || !referrerConnecting) return;
        if (referrerClient.isReady()) {
            // 0 is OK, which starts a blocking read off the main thread. On any other code only the
            // connection is closed.
            if (i == 0) {
                // The current client is captured, so the worker reads and closes that one even if
                // onStart replaces the field meanwhile.
                final InstallReferrerClient client = referrerClient;
                new Thread(() -> fetchInstallReferrer(client)).start();
            } else {
                try {
                    referrerClient.endConnection();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onStateUpdate(@NonNull InstallState state) {
        onInstallStateChanged(state);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a non-OK result of the update flow matters here: updateStarted is cleared and a
        // check is posted after one second, since the update had held checks back. An OK result
        // changes nothing.
        if (requestCode == updateRequestCode && resultCode != RESULT_OK) {
            updateStarted = false;
            if (!isFinishing() && !isDestroyed()) {
                scheduleSplashCheck(1000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The androidx SplashScreen API needs this call before super.onCreate.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // Draws edge to edge with light-on-dark status bar icons and hides the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat statusBarHelper = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        statusBarHelper.setAppearanceLightStatusBars(false);
        statusBarHelper.hide(WindowInsetsCompat.Type.systemBars());
        setupTheme(1);
        super.onCreate(savedInstanceState);

        mainHandler = new Handler(Looper.getMainLooper());

        // The system splash stays on screen each frame until keepSplashVisible becomes false.
        splashScreen.setKeepOnScreenCondition(keepSplashVisible::get);

        // Shared state is reset for a new launch. stopCounter 0 means not stopped since the flow
        // began; onStop sets it to 1 and onResume acts on that.
        PrevalAltare.pendingSync = false;
        PrevalAltare.stopCounter.set(0);

        // Launch counter, starting at 1 on the first create.
        int times = preferences.getInt("timesApp", 0) + 1;
        preferences.edit().putInt("timesApp", times).apply();
        // The stored mode wins; otherwise the resource value is parsed, with 1 as the default.
        splashMode = preferences.getInt("splash", tools.parseInt(getString(R.string.splashMode), 1));

        skipIntro = preferences.getBoolean("yaquiPensaba", false);
        deferLaunch = preferences.getBoolean("padentrElnath", false);
        fromSettings = preferences.getBoolean("fsatisfVeras", false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            PrevalAltare.reloading = extras.getBoolean("fezechPredico", false);
            // Extras overwrite the stored reopen action, so a launch with extras but no "Action"
            // clears it to empty.
            preferences.edit().putString("nzimSnakg", extras.getString("Action", "")).apply();
            launchAction = extras.getString("cndgTrasp", "");
        }

        // handleDeepLink may overwrite the reopen action with "Remember", so reopenAction is read
        // only after it.
        handleDeepLink(getIntent());
        reopenAction = preferences.getString("nzimSnakg", "");

        // True only when not coming from settings and gdprApplies. It also forces verseHighlight,
        // so startMainFlow takes its branch without ads.
        PrevalAltare.dataLoaded = !fromSettings && PrevalAltare.gdprApplies;
        if (PrevalAltare.dataLoaded) PrevalAltare.verseHighlight = true;
        if (analytics != null) analytics.logScreen(this, "nizquierSunit");

        // Runs on its own thread, not the main thread.
        new Thread(this::loadSettings).start();

        // Without settings or reading mode the main flow waits; onResume starts it once
        // readingMode has been set.
        boolean continueFlow = fromSettings || PrevalAltare.readingMode;
        if (!continueFlow) {
            tools.launchActivity(this, RecibirOfrecer.class);
            return;
        }

        startMainFlow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the pending check, so proceedAfterSplash no longer fires after destruction.
        if (mainHandler != null && delayedSplashCheck != null) {
            mainHandler.removeCallbacks(delayedSplashCheck);
        }

        if (requestQueue != null) {
            // Cancels the config request by its tag; Volley then delivers no response for it.
            requestQueue.cancelAll(SempitOfrece.class);
        }

        appHelper.setActive(false, this);

        // The flag is cleared first so this runs once; the captured manager is unregistered on a
        // worker thread.
        if (appUpdateManager != null && updateRegistered) {
            updateRegistered = false;
            final AppUpdateManager manager = appUpdateManager;
            new Thread(() -> unregisterUpdateListener(manager)).start();
        }

        InterstitialManager.getInstance().destroy();
        SplashAdManager.getInstance().destroy();

        loadCallback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mainHandler != null && delayedSplashCheck != null) {
            mainHandler.removeCallbacks(delayedSplashCheck);
            splashCheckRemoved = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A main flow held back in onCreate starts here once reading mode is set. fromSettings is
        // forced true, so proceedAfterSplash and the ad check treat the launch as ready.
        if (!mainFlowStarted && PrevalAltare.readingMode) {
            fromSettings = true;
            startMainFlow();
        }

        // The splash check that onPause removed is scheduled again, unless an update is running.
        if (splashCheckRemoved && !updateStarted) {
            splashCheckRemoved = false;
            // Any earlier post is removed, so only one check is pending.
            mainHandler.removeCallbacks(delayedSplashCheck);
            scheduleSplashCheck(1000);
        }

        // tools.handleResume runs only after a stop (counter 1), with no interstitial listener
        // set, no update running, reading mode on and secundariaReady false.
        if (loadCallback == null && PrevalAltare.stopCounter.get() == 1 && !updateStarted && PrevalAltare.readingMode && !PrevalAltare.secundariaReady) {
            tools.handleResume(this, "nizquierSunit");
        }

        if (appHelper.shouldClose(this)) {
            tools.closeActivity(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The referrer connection is started again on a worker thread at each start.
        new Thread(this::startReferrerConnection).start();
        if (appHelper.shouldClose(this)) {
            tools.closeActivity(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the stop for onResume; startMainFlow and onCreate reset it to 0.
        PrevalAltare.stopCounter.set(1);
        if (mainHandler != null && delayedSplashCheck != null) {
            mainHandler.removeCallbacks(delayedSplashCheck);
        }
    }

    private void loadSettings() {
        PrevalAltare.setupPending = appHelper.checkSetupPending(context);
    }

    private void unregisterUpdateListener(AppUpdateManager manager) {
        try {
            manager.unregisterListener(this);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void fetchInstallReferrer(@NonNull InstallReferrerClient client) {
        try {
            // A remote call to the referrer service, run on the worker thread started in
            // onInstallReferrerSetupFinished.
            ReferrerDetails response = client.getInstallReferrer();
            if (response != null) {
                final String referrerUrl = response.getInstallReferrer();
                if (preferences != null) {
                    preferences.edit().putString("installReferer", referrerUrl).apply();

                }
            }
        } catch (RemoteException | IllegalStateException e) {
            if (analytics != null) analytics.logEvent("Install referer", "Error", String.valueOf(e));
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            try {
                client.endConnection();
            } catch (Exception ignored) {
            }
        }
    }

    private void startReferrerConnection() {
        // Referrer tracking is skipped entirely unless appHelper allows it.
        if (!appHelper.shouldTrackReferrer(getApplicationContext())) {
            return;
        }
        // A new client is built on every onStart, on a worker thread, once the previous one is
        // closed.
        if (referrerClient != null) referrerClient.endConnection();
        referrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
        try {
            referrerClient.startConnection(this);
            referrerConnecting = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (analytics != null) analytics.logEvent("Referer", "Error", e.getMessage());
        }
    }

    private void scheduleSplashCheck(int delayMs) {
        // Each call replaces the field, so onPause, onStop and onDestroy remove only the latest
        // post.
        delayedSplashCheck = this::proceedAfterSplash;
        mainHandler.postDelayed(delayedSplashCheck, delayMs);
    }

    private void startMainFlow() {
        if (mainFlowStarted) return;
        mainFlowStarted = true;

        PrevalAltare.stopCounter.set(0);

        // With no update running, exactly one check is posted here or below: after 1 s with
        // skipIntro, after 2 s without it.
        if (skipIntro && !updateStarted) {
            scheduleSplashCheck(1000);
        }

        // The URL is the server resource followed by the package name and ".json"; package a.b
        // gives the server string plus "a.b.json".
        if (appHelper.canFetchConfig(this)) {
            tools.initNetwork(context);
            appHelper.initConfig(context);
            StringRequest request = createConfigRequest(getResources().getString(R.string.server) + getPackageName() + ".json");
            requestQueue = PrevalAltare.getRequestQueue();
            if (requestQueue != null) {
                requestQueue.add(request);
            }

            try {
                // After 15 s the push token is requested, whether or not the config arrived; the
                // one-shot executor then shuts itself down.
                ScheduledExecutorService configTimeout = Executors.newSingleThreadScheduledExecutor();
                configTimeout.schedule(() -> finishBackgroundTask(configTimeout), 15, TimeUnit.SECONDS);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if (!updateStarted && !skipIntro) {
            scheduleSplashCheck(2000);
        }

        // Ads are allowed only when enabled, when GDPR does not apply or the launch came from
        // settings, and when the launch action is not "Daily".
        boolean canShowAd = PrevalAltare.canShowAds
                && (!PrevalAltare.gdprApplies || fromSettings)
                && !launchAction.equals("Daily");

        // Any of these conditions skips ads. The highlight flag is then set unless audio is on.
        // Example: splashMode 0 with both flags false sets verseHighlight, so the first check can
        // open main.
        if (PrevalAltare.verseHighlight || PrevalAltare.audioEnabled || splashMode == 0 || skipIntro || deferLaunch || !canShowAd) {
            if (!PrevalAltare.verseHighlight && !PrevalAltare.audioEnabled) {
                PrevalAltare.verseHighlight = true;
            }
        } else if (PrevalAltare.backgroundTasksEnabled && !PrevalAltare.dataLoaded) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> showInterstitial(SempitOfrece.this), 500);
        } else if (!PrevalAltare.backgroundTasksEnabled && !PrevalAltare.dataLoaded && PrevalAltare.startupBlocked && PrevalAltare.splashAdReady) {
            SplashAdManager.getInstance().attach(this);
            SplashAdManager.getInstance().load(context);
        }
    }

    private void applyRemoteSplash(String rawResponse) {
        // The update check is queued on the UI thread and then runs on a worker thread; splashMode
        // takes the value tools.applyRemoteConfig returns for the response.
        this.runOnUiThread(this::checkForUpdateAsync);
        splashMode = tools.applyRemoteConfig(context, rawResponse, preferences, analytics);
    }

    private void openMainActivity() {
        // The splash is released before the finishing check, so it never stays up while the
        // activity closes.
        keepSplashVisible.set(false);
        if (isFinishing() || isDestroyed()) return;

        InterstitialManager.getInstance().destroy();
        SplashAdManager.getInstance().destroy();

        // The screen to reopen is handed on again: the task this splash replaced clears it when its
        // home screen is destroyed, which may come after onCreate.
        preferences.edit().putString("nzimSnakg", reopenAction).apply();
        Intent intent = new Intent(this, PosaroJerimot.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing PosaroJerimot in the task and drops the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("cndgTrasp", "nizquierSunit");
        tools.launchIntent(this, intent);
        tools.closeActivity(this);
    }

    private void showInterstitial(Activity activity) {
        if (isFinishing() || isDestroyed()) return;
        // Recorded before showing, so showAdThenMain knows an interstitial was requested.
        interstitialShown = true;
        InterstitialManager.getInstance().show(activity);
    }

    private void showAdThenMain() {
        Application application = getApplication();
        // With an ad that this splash showed, main is opened only from onClosed. This method returns
        // without navigating.
        boolean showAd = (splashMode == 1) && PrevalAltare.interstitialEnabled && interstitialShown;
        if (showAd && application instanceof PrevalAltare) {
            loadCallback = new InterstitialManager.Listener() {
                private void continueToMain() {
                    onInterstitialClosed(SempitOfrece.this);
                }

                @Override
                public void onClosed() {
                    // On close the highlight flag and the stored listener are cleared, then main
                    // is opened in a post to the main looper.
                    PrevalAltare.verseHighlight = false;
                    setLoadCallback(SempitOfrece.this, null);
                    new Handler(Looper.getMainLooper()).post(this::continueToMain);
                }
            };
            InterstitialManager.getInstance().setListener(loadCallback);
            return;
        }

        openMainActivity();
    }

    private void storeRememberedVerse(@NonNull Uri data) {
        // Reads the B and C query parameters; both must be present and parse to positive numbers.
        String bookId = data.getQueryParameter("B");
        String chapterStr = data.getQueryParameter("C");
        if (bookId == null || chapterStr == null) return;

        int book = tools.parseInt(bookId, 0);
        int chapter = tools.parseInt(chapterStr, 0);
        if (book <= 0 || chapter <= 0) return;

        BookInfo bookInfo = bibleData.getBook(context, book);
        if (bookInfo == null) return;

        int targetBook = book;
        int targetChapter = chapter;
        String bookShort = bookInfo.getName();
        int chapters = bookInfo.getPosition();
        int verses = bookInfo.getChapterCount();
        // A chapter past the book's count falls back to 1: count 21 with C=30 stores chapter 1. A
        // count of 0 skips this check.
        if (verses > 0 && targetChapter > verses) {
            targetChapter = 1;
        }
        int verse = 1;

        String shortName = " ";
        String longName = " ";
        // Eight pipe-separated fields, with the verse fixed at 1 and both names a single space.
        // Book 43, chapter 3, count 21 gives "43|<position>|3|1| |21|<name>| ".
        String remember = targetBook + "|" + chapters + "|" + targetChapter + "|" + verse + "|" + shortName + "|" + verses + "|" + bookShort + "|" + longName;

        // Also sets the reopen action to "Remember", which onCreate reads into reopenAction right
        // after handleDeepLink.
        preferences.edit()
                .putString("rememberVerse", remember)
                .putString("nzimSnakg", "Remember")
                .apply();
    }

    private void checkForUpdateAsync() {
        if (isFinishing() || isDestroyed()) return;
        new Thread(this::checkForUpdate).start();
    }

    private void ensureDatabaseCopied() {
        // If the bible.db file is absent, the done flag is set and nothing is copied; if it
        // exists, DatabaseSetupTask runs.
        boolean exists = AppUtils.wderraMisera.fileExists("data/data/" + PrevalAltare.getAppContext().getPackageName() + "/databases", "bible", "db");
        if (!exists) {
            if (preferences != null) preferences.edit().putBoolean("eresuenaJeric", true).apply();
            return;
        }

        new DatabaseSetupTask().start();
    }

    private void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;

        String scheme = data.getScheme();
        // Only URIs whose scheme equals the package name and whose host is "R" store a verse.
        if (scheme != null && scheme.equals(getPackageName())) {
            String action = data.getHost();
            if (action != null && action.equals("R")) {
                storeRememberedVerse(data);
            }
        }
    }

    private void proceedAfterSplash() {
        // The check has run, so a pause has none to remove and a resume none to schedule again.
        delayedSplashCheck = null;
        // With skipIntro the flag is forced, so the first check opens main once the launch is
        // ready.
        if (skipIntro) PrevalAltare.verseHighlight = true;

        boolean readyToOpen = fromSettings || PrevalAltare.readingMode;
        // Not ready: mode 0 forces the flag at once, while other modes force it after the third
        // retry. The delay is max(1000, 2000 - n*1000): n=0 gives 2000 ms, and n of 1 or more
        // gives 1000 ms. Polling goes on each second until settings or reading mode make the
        // launch ready.
        if (!readyToOpen || !PrevalAltare.verseHighlight) {
            if (splashMode != 0) {
                retryCount.incrementAndGet();
                if (retryCount.get() > 2) PrevalAltare.verseHighlight = true;
            } else {
                PrevalAltare.verseHighlight = true;
            }
            // Liveness is checked before posting again.
            if (isFinishing() || isDestroyed()) return;
            int delay = Math.max(1000, 2000 - retryCount.get() * 1000);
            scheduleSplashCheck(delay);
            return;
        }

        if (preferences != null) {
            // Runs the database step only until its done flag is set.
            if (!preferences.getBoolean("eresuenaJeric", false)) {
                ensureDatabaseCopied();
            }
            // Settings are migrated when "kvuzkxRxkm" is empty or "mjechoniTreinta" is not.
            if (preferences.getString("kvuzkxRxkm", "").isEmpty() || !preferences.getString("mjechoniTreinta", "").isEmpty()) {
                bibleData.migrateSettings(context, preferences);
            }
        }

        if (skipIntro || deferLaunch) {
            openMainActivity();
            return;
        }

        showAdThenMain();
    }

    private void checkForUpdate() {
        try {
            AppUpdateManager manager = AppUpdateManagerFactory.create(getApplicationContext());
            // Runs on a worker thread; the completion listener receives the same manager to start
            // the flow.
            manager.getAppUpdateInfo().addOnCompleteListener(task -> onUpdateCheckComplete(manager, task));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private StringRequest createConfigRequest(String url) {
        StringRequest req = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        scheduleDelivery(response);
                    }

                    public void scheduleDelivery(String response) {
                        ScheduledExecutorService timeout = Executors.newSingleThreadScheduledExecutor();
                        // Delivery waits 3 s on a one-shot executor that deliverRemoteSplash shuts
                        // down.
                        timeout.schedule(() -> deliverRemoteSplash(response, timeout), 3, TimeUnit.SECONDS);
                    }

                    private void deliverRemoteSplash(String response, ScheduledExecutorService executor) {
                        try {
                            // The response is percent-encoded as ISO-8859-1 bytes, then decoded
                            // reading those bytes as UTF-8; characters outside ISO-8859-1 become
                            // '?'.
                            String query = URLEncoder.encode(response, "iso8859-1");
                            handleRemoteSplashResponse(SempitOfrece.this, URLDecoder.decode(query, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            analytics.logEvent("Message", "Error", String.valueOf(e));
                        }
                        executor.shutdown();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        analytics.logEvent("Json", "Read", "Error: " + error);
                    }
                }) {
            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                // The POST body carries a single "request" parameter built from appHelper's data
                // and encoded by tools.
                params.put("request", SempitOfrece.this.tools.encodeRequest(SempitOfrece.this.appHelper.buildRequestData(SempitOfrece.this.context)));
                return params;
            }
        };
        // 20 s timeout and 2 retries; with multiplier 1.0, each retry keeps the 20 s timeout.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
        // The tag lets onDestroy cancel the request; without caching, each launch asks the server
        // again.
        req.setTag(SempitOfrece.class);
        req.setShouldCache(false);
        return req;
    }

    private void finishBackgroundTask(ScheduledExecutorService executor) {
        PushMessagingService.requestToken(getApplicationContext());
        executor.shutdown();
    }

    private void onUpdateCheckComplete(AppUpdateManager manager, @NonNull Task<AppUpdateInfo> task) {
        if (isFinishing() || isDestroyed()) return;
        // The result is handled in a post to the main looper, so update state changes there.
        new Handler(Looper.getMainLooper()).post(() -> startUpdateIfAvailable(task, manager));
    }

    private void startUpdateIfAvailable(@NonNull Task<AppUpdateInfo> task, AppUpdateManager manager) {
        if (isFinishing() || isDestroyed()) return;
        if (!task.isSuccessful()) {
            updateStarted = false;
            return;
        }
        AppUpdateInfo result = task.getResult();
        int available = result.updateAvailability();
        // 2 and 1 are Play Core's UPDATE_AVAILABLE and IMMEDIATE. Any other result, or a failed
        // task, leaves updateStarted false.
        if (available == 2 && result.isUpdateTypeAllowed(1)) {
            try {
                // The splash is released so the update UI can show, and the listener is recorded
                // for onDestroy. updateStarted becomes true only after the flow starts.
                PrevalAltare.verseHighlight = true;
                keepSplashVisible.set(false);
                appUpdateManager = manager;
                manager.registerListener(this);
                updateRegistered = true;
                appUpdateManager.startUpdateFlowForResult(result, 1, this, updateRequestCode);
                updateStarted = true;
            } catch (IntentSender.SendIntentException e) {
                updateStarted = false;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            updateStarted = false;
        }
    }

    /**
     * Used by the interstitial listener to clear itself, which onResume checks before calling
     * handleResume.
     */
    static void setLoadCallback(SempitOfrece instance, InterstitialManager.Listener callback) {
        instance.loadCallback = callback;
    }

    /**
     * Static, so it holds no reference to the activity; it reaches preferences through the
     * application context.
     */
    private static class DatabaseSetupTask extends BackgroundTask {

        @Override
        protected void onFinished(Object result) {
            onSetupDone((Void) result);
        }

        @Override
        protected Object runInBackground(Object param) {
            return runDatabaseSetup((Void) param);
        }

        protected Void runDatabaseSetup(Void unused) {
            // Prepares a Looper when the worker thread has none.
            if (Looper.myLooper() == null) Looper.prepare();
            try {
                DatabaseCopier.wderraMisera.open();
                DatabaseCopier.wderraMisera.copy();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                DatabaseCopier.wderraMisera.close();
                SharedPreferences prefs = AppUtils.wderraMisera.getPreferences(PrevalAltare.getAppContext());
                if (prefs != null) prefs.edit().putBoolean("eresuenaJeric", true).apply();
            }
            return null;
        }

        protected void onSetupDone(Void unused) {
            release();
        }
    }

    /**
     * Entry point for the config listener; updates the splash mode and starts the update check.
     */
    static void handleRemoteSplashResponse(SempitOfrece instance, String data) {
        instance.applyRemoteSplash(data);
    }

    /**
     * Entry point for the interstitial close; opens main, which returns early if the activity is
     * finishing.
     */
    static void onInterstitialClosed(SempitOfrece instance) {
        instance.openMainActivity();
    }


}
