/*
 * Runs the launch splash screen. It counts sessions, reads stored flags and launch extras, then
 * either starts the app flow or opens ValleBraza when onboarding is not done. startApp posts a
 * config request and queues a polling check on the main handler. The config reply is parsed into
 * preferences. The check reschedules itself until its conditions hold, may wait for an ad, then
 * opens LiberSinago and finishes. After the config reply, a Play in-app update check can take over
 * the splash, and lifecycle callbacks remove and reschedule the pending check.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import biblia.de.estudio.reina.valera.LiberSinago;
import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.push.PushMessagingService;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import core.BaseActivity;
import core.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ads.AdManager;
import ads.SplashAdManager;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppUtils;
import util.BackgroundTask;
import util.DatabaseCopier;

public class AcostoCspwd extends BaseActivity implements InstallReferrerStateListener,InstallStateUpdatedListener{
    /**
     * Request code passed to startUpdateFlowForResult and matched in onActivityResult to recognise
     * the update flow's result.
     */
    private final int UPDATE_REQUEST_CODE=893440639;

    /**
     * Counts check passes that found the app not ready when splashMode is not 0. The third such
     * pass forces PrevalAltare.searchReady to true, and the count also shortens the next delay.
     */
    private int retryCount = 0;
    /**
     * Static, so one reference is shared by every instance; onDestroy cancels the requests tagged
     * with this class through it.
     */
    private static RequestQueue requestQueue;
    private InstallReferrerClient referrerClient;
    /**
     * Read by the splash keep-on condition; while true the system splash stays drawn.
     * openMainActivity and the immediate update flow set it false.
     */
    private final AtomicBoolean keepSplashOn = new AtomicBoolean(true);
    private AdManager.Listener adListener;
    private boolean extendMenus;
    private boolean secondaryFlag;
    private int splashMode;
    /**
     * Defaults to the empty string so the "Daily" comparison in startApp has a value when the
     * intent carries no extras.
     */
    private String launchAction = "";
    /**
     * Guards startApp so it runs once, although both onCreate and onResume can call it.
     */
    private boolean launchStarted;
    private boolean onboardingDone;
    private AppUpdateManager updateManager;
    /**
     * True once an immediate update flow has started; startApp and onResume then do not queue the
     * readiness check.
     */
    private boolean updateInProgress;
    private boolean updateRequested = false;
    private boolean referrerConnected;
    private Handler mainHandler;
    /**
     * The single runnable most recently posted by scheduleCheck; it is set to null when it runs,
     * so onPause, onStop and onDestroy remove it only while it is still pending.
     */
    private Runnable pendingCheck;
    /**
     * Set by onPause when a check was still pending and removed; onResume then queues a fresh one.
     */
    private boolean checkRemoved;
    /**
     * Set when showAdForActivity runs, which makes showInterstitialOrContinue wait for the ad
     * listener instead of moving on at once.
     */
    private boolean adShown;
    /**
     * Background task that opens DatabaseCopier.wderraMisera and runs copyDatabase off the main
     * thread. Any exception is recorded to Crashlytics instead of propagating, and onPostExecute
     * calls finish once the attempt ends.
     */
    private static class DatabaseCopyTask extends BackgroundTask {
        @Override protected void onPostExecute(Object result) {
            finish();
        }

        @Override protected Object doInBackground(Object input) {
            try {
                DatabaseCopier copier = DatabaseCopier.wderraMisera;
                copier.open();
                copier.copyDatabase();
            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                // Runs in finally, so the copier is closed whether the copy succeeded or threw.
                DatabaseCopier.wderraMisera.close();
            }
            return null;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The AndroidX splash screen has to be installed before super.onCreate, which is why it
        // comes first.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        boolean isDarkTheme = false;
        // With the flag false, content is laid out behind the system bars, the status bar icons
        // are not set to the light appearance, and the status bar is hidden.
        WindowCompat.setDecorFitsSystemWindows(getWindow(),isDarkTheme);
        final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(isDarkTheme);
        controller.hide(WindowInsetsCompat.Type.statusBars());
        // Feature 1 is Window.FEATURE_NO_TITLE; window features must be requested before
        // super.onCreate sets up the content.
        supportRequestWindowFeature(1);
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(Looper.getMainLooper());
        // The condition is checked repeatedly while the splash is up, so clearing keepSplashOn
        // from any later step dismisses it.
        splashScreen.setKeepOnScreenCondition(keepSplashOn::get);
        PrevalAltare.languageChanged = false;
        PrevalAltare.fontSize = 0;
        // Session counter stored under "timesApp": a stored 4 becomes 5 on this launch.
        int totalSessions = prefs.getInt("timesApp", 0);
        totalSessions++;
        prefs.edit().putInt("timesApp", totalSessions).apply();
        // The resource default is parsed with 1 passed as the second argument; a "splash" value
        // from the config reply later overwrites both this field and the stored preference.
        splashMode = prefs.getInt("splash", uiHelper.parseInt(getString(R.string.default_splash), 1));
        extendMenus = prefs.getBoolean("jextiendMenospr", false);
        secondaryFlag = prefs.getBoolean("bshfiuXwmg", false);
        onboardingDone = prefs.getBoolean("blenguajTodop", false);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            PrevalAltare.verseNumbers = extras.getBoolean("htenedUzziel", false);
            String action = extras.getString("Action", "");
            // Stored whenever extras exist, so an intent without "Action" overwrites the previous
            // value with the empty string.
            prefs.edit().putString("mterroreCaeran", action).apply();
            launchAction = extras.getString("uvalenJuvqf", "");
        }
        // redLetters is true only when onboarding is not done and GDPR applies. Either it or
        // verseNumbers marks searchReady, so the readiness check does not wait on an ad.
        PrevalAltare.redLetters = !onboardingDone && PrevalAltare.gdprApplies;
        if (PrevalAltare.redLetters || PrevalAltare.verseNumbers) PrevalAltare.searchReady = true;
        if (logger != null) logger.logScreen(this, "niniquiMalda");
        // loadConfig writes PrevalAltare.wordWrap on its own thread, so onCreate does not block on
        // dataHelper.
        new Thread(() -> loadConfig()).start();
        // readingMode lets the flow start before onboarding. Otherwise ValleBraza is opened, and
        // startApp is deferred until onResume sees readingMode set.
        if (onboardingDone || PrevalAltare.readingMode) {
            startApp();
        } else {
            uiHelper.openActivity(this,ValleBraza.class);
        }
    }
    private void loadConfig() {
        PrevalAltare.wordWrap = dataHelper.getWordWrap(appKey);
    }

    private void startApp() {
        if (launchStarted) return;
        launchStarted = true;
        PrevalAltare.fontSize = 0;
        // With extendMenus the check is queued first; the branch after the online block queues it
        // for the other case. Each startApp call therefore queues one check unless an update is in
        // progress.
        if (extendMenus && !updateInProgress) scheduleCheck(1000);
        if (dataHelper.isOnline(this)) {
            uiHelper.initSession(appKey);
            dataHelper.updateSession(appKey);
            // The config URL is the config_url resource followed by the package name and ".json".
            StringRequest request = buildConfigRequest(getResources().getString(R.string.config_url) + getPackageName() + ".json");
            requestQueue = PrevalAltare.getRequestQueue();
            if (requestQueue != null) requestQueue.add(request);
            try {
                // Only when online: 15 seconds later a one-shot executor requests the push token
                // and shuts itself down.
                final ScheduledExecutorService preloader_killer = Executors.newSingleThreadScheduledExecutor();
                preloader_killer.schedule(() -> {
                    shutdownPreloader(preloader_killer);
                }, 15, TimeUnit.SECONDS);
            } catch (Exception e) { com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e); }
        }
        if (!updateInProgress) {
            if (!extendMenus) scheduleCheck(1000);
        }
        // A splash ad is considered only without extendMenus or secondaryFlag, with ads allowed,
        // with consent settled when GDPR applies, with a non-zero splash mode, and when not
        // launched for "Daily".
        boolean conditions = !extendMenus && !secondaryFlag &&
                PrevalAltare.canShowAds &&
                (!PrevalAltare.gdprApplies || onboardingDone) &&
                splashMode != 0 &&
                !launchAction.equals("Daily");
        // When the ad path is not taken and neither flag is set, searchReady is set so the check
        // can proceed on its next pass. If either flag is already set, nothing changes.
        if (!PrevalAltare.searchReady && !PrevalAltare.fontLoaded && conditions) {
            if (PrevalAltare.backgroundTasksEnabled && !PrevalAltare.redLetters) {
                // After 500 ms, showAdForActivity marks adShown and shows the ad, which makes
                // showInterstitialOrContinue wait for it.
                new Handler(Looper.getMainLooper()).postDelayed(() -> showAdForActivity(this), 500);
            } else if (!PrevalAltare.backgroundTasksEnabled && !PrevalAltare.redLetters && PrevalAltare.wakeLockHeld && PrevalAltare.verseOfDayShown) {
                // SplashAdManager is used only when background tasks are disabled and both
                // wakeLockHeld and verseOfDayShown are set.
                SplashAdManager.getInstance().setActivity(this);
                SplashAdManager.getInstance().load(appKey);
            }
        } else if (!(PrevalAltare.searchReady || PrevalAltare.fontLoaded)) PrevalAltare.searchReady = true;
    }

    private StringRequest buildConfigRequest(String endPoint) {
        // Method 1 is POST
        StringRequest request = new StringRequest(Request.Method.POST, endPoint, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String message = (String) response;
                // The reply is handled 3 seconds later on a one-shot executor thread, which run
                // shuts down when parsing ends.
                final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.schedule(() -> {
                    run(message, scheduler);
                }, 3, TimeUnit.SECONDS);
            }
            public void run(String response, ScheduledExecutorService scheduler) {
                try {
                    // Re-encoding as ISO-8859-1 and decoding as UTF-8 reinterprets text whose
                    // UTF-8 bytes were read as Latin-1. For example, "Ã©" becomes "%C3%A9" and
                    // then "é".
                    String decodedResponse = URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8");
                    parseConfigJson(decodedResponse);
                } catch (UnsupportedEncodingException e) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                    logger.logEvent("Message", "Error", String.valueOf(e));
                }
                scheduler.shutdown();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the readiness check carries on without the config
                // values.
                logger.logEvent("Json", "Read", "Error: " + error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body, which carries one form field,
                // "request", holding the output of buildRequestData after uiHelper.encode.
                Map<String, String> params = new HashMap<>();
                String data = dataHelper.buildRequestData(appKey);
                String encoded = uiHelper.encode(data);
                params.put("request", encoded);
                return params;
            }
        };
        // Each attempt has a 20 s timeout, with 2 retries. Each retry adds the current timeout
        // times the multiplier 1, so the timeouts run 20 s, 40 s and 80 s.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1f));
        // The tag lets onDestroy cancel this request, and caching is off so each launch fetches a
        // fresh config.
        request.setTag(AcostoCspwd.class);
        request.setShouldCache(false);
        return request;
    }

    private void connectReferrerClient() {
        // dataHelper decides whether to query the referrer. A client left from an earlier onStart
        // is ended before it is replaced.
        if (!dataHelper.shouldCheckReferrer(getApplicationContext())) return;
        if (referrerClient != null) referrerClient.endConnection();
        referrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
        try {
            referrerClient.startConnection(this);
            // Set only when startConnection returns without throwing; the setup callback ignores
            // results unless it is set.
            referrerConnected = true;
        }catch (Exception e){
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            if(logger != null) logger.logEvent("Referer", "Error", e.getMessage());
        }
    }

    /**
     * No reconnect is attempted when the referrer service disconnects.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {

    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Returns without reading when the client is missing, not connected or not ready.
        if (referrerClient == null || !referrerConnected || !referrerClient.isReady()) return;
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // getInstallReferrer is an IPC call, so it runs on a worker thread.
                new Thread(() -> fetchInstallReferrer()).start();
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
            // Every response other than OK just ends the connection.
            default:
                try {
                    referrerClient.endConnection();
                } catch (Exception ignored) {}
                break;
        }
    }

    /**
     * Left empty; onStateUpdate forwards every install state here after startUpdateFlow registers
     * this activity.
     */
    public void onInstallStateUpdated(InstallState state) {

    }

    @Override
    public void onStateUpdate(InstallState state) {
        onInstallStateUpdated((InstallState) state);
    }

    private void fetchInstallReferrer() {
        try {
            ReferrerDetails response = referrerClient.getInstallReferrer();
            if (response != null) {
                String referrerUrl = response.getInstallReferrer();
                // The referrer string is stored under "installReferer"; the finally block ends the
                // connection after a read or a failure.
                if (prefs != null) prefs.edit().putString("installReferer", referrerUrl).apply();
            }
        } catch (RemoteException | IllegalStateException e) {
            if (logger != null) logger.logEvent("Install referer", "Error", String.valueOf(e));
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            try {
                referrerClient.endConnection();
            } catch (Exception ignored) {}
        }
    }

    private void shutdownPreloader(ScheduledExecutorService scheduler) {
        // Runs on the executor thread 15 seconds after startApp.
        PushMessagingService.requestToken(getApplicationContext());
        scheduler.shutdown();
    }

    private void scheduleCheck(int delayMs) {
        // Kept in pendingCheck so the lifecycle methods can remove the posted runnable.
        pendingCheck = this::checkReadyToProceed;
        mainHandler.postDelayed(pendingCheck, delayMs);
    }

    private void checkReadyToProceed() {
        // The check has run, so a pause has none to remove and a resume none to schedule again.
        pendingCheck = null;
        // extendMenus skips the wait, so the first pass proceeds when onboarding is done or
        // readingMode is set.
        if (extendMenus) PrevalAltare.searchReady = true;
        if ((PrevalAltare.readingMode || onboardingDone) && PrevalAltare.searchReady) {
            copyDatabaseIfNeeded();
            if (prefs != null) {
                boolean version = prefs.getString("ienvieLejos", "").isEmpty();
                boolean name = prefs.getString("santesParcia", "").isEmpty();
                // Runs migratePrefs when "ienvieLejos" is empty or "santesParcia" is not empty.
                if (version || !name) prefsHelper.migratePrefs(appKey, prefs);
            }
            // With extendMenus or secondaryFlag no ad was started, so the main screen opens
            // without waiting.
            if (extendMenus || secondaryFlag) {
                openMainActivity();
            } else {
                showInterstitialOrContinue();
            }
        } else {
            // Splash mode 0 needs no wait, so the next pass can proceed.
            if (splashMode == 0) {
                PrevalAltare.searchReady = true;
            } else {
                retryCount++;
                if (retryCount > 2) PrevalAltare.searchReady = true;
            }
            // Delay is max(1000, 3000 − 1000·retryCount): 2000 ms after the first miss, then 1000
            // ms. The third miss also forces searchReady. A finishing or destroyed activity stops
            // the loop.
            if (!isFinishing() && !isDestroyed()) scheduleCheck(Math.max(1000, 3000 - (retryCount * 1000)));
        }
    }

    private void showInterstitialOrContinue() {
        Application app = getApplication();
        // An interstitial is awaited only in splash mode 1 with preloading enabled, once this
        // splash showed one. Every other case goes straight on.
        if (splashMode != 1 || !PrevalAltare.preloadEnabled || !adShown) {
            openMainActivity();
            return;
        }
        // The listener is installed only when the application object is PrevalAltare. When the ad
        // finishes, onFinished opens the main screen, clears searchReady and drops the listener
        // reference.
        if (!(app instanceof PrevalAltare)) {
            openMainActivity();
            return;
        }
        adListener = new AdManager.Listener() {
            @Override
            public void onFinished() {
                openMainActivity();
                PrevalAltare.searchReady = false;
                adListener = null;
            }
        };
        AdManager.getInstance().setListener(adListener);
    }

    private void showAdForActivity(Activity activity) {
        // Flag is set before the finishing check, so it reflects that an ad was requested from
        // this splash.
        adShown = true;
        if (!isFinishing() && !isDestroyed()) AdManager.getInstance().show(activity);
    }

    private void openMainActivity() {
        // The splash is released before the finishing check, so it is not kept on screen when this
        // activity is already going away.
        keepSplashOn.set(false);
        if (!isFinishing() && !isDestroyed()) {
            // Both ad managers are released before leaving; the extra tells LiberSinago which
            // screen launched it, using the same key onCreate reads into launchAction.
            AdManager.getInstance().release();
            SplashAdManager.getInstance().release();
            Intent intent = new Intent(this, LiberSinago.class);
            intent.putExtra("uvalenJuvqf", "niniquiMalda");
            uiHelper.launchActivity(this,intent);
            uiHelper.finishActivity(this);
        }
    }

    private void copyDatabaseIfNeeded() {
        String folder = "data/data/" + PrevalAltare.getAppContext().getPackageName() + "/databases";
        // The folder path is relative. The copy task starts only when fileExists returns true for
        // that folder with "bible" and "db".
        boolean exists = AppUtils.wderraMisera.fileExists(folder, "bible", "db");
        if (!exists) return;
        new DatabaseCopyTask().execute();
    }

    private void parseConfigJson(String jsonString) {
        // The update check is posted to the UI thread before parsing, so it starts whether or not
        // the JSON is valid.
        runOnUiThread(() -> loadConfigInBackground());
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            // An empty object returns before the editor is applied, so nothing is written.
            if (jsonObject.length() == 0) return;
            // Slots are fixed per key rather than by read order: "toolbar" is read fourth but goes
            // to slot 8. "remember" uses optString with "1", so it is the only key that cannot
            // throw.
            String[] parsedValues = new String[18];
            // Keys are read in order; once one is missing, the remaining ones stay null
            try {
                parsedValues[1] = String.valueOf(jsonObject.get("natives"));
                parsedValues[2] = String.valueOf(jsonObject.get("inters"));
                parsedValues[3] = String.valueOf(jsonObject.get("exits"));
                parsedValues[8] = String.valueOf(jsonObject.get("toolbar"));
                parsedValues[4] = String.valueOf(jsonObject.get("nat"));
                parsedValues[5] = String.valueOf(jsonObject.get("store"));
                parsedValues[6] = String.valueOf(jsonObject.get("video"));
                parsedValues[7] = String.valueOf(jsonObject.get("shortcut"));
                parsedValues[9] = String.valueOf(jsonObject.get("call_prompt"));
                parsedValues[10] = String.valueOf(jsonObject.get("first_inter"));
                parsedValues[11] = String.valueOf(jsonObject.get("other_inter"));
                parsedValues[0] = String.valueOf(jsonObject.get("splash"));
                parsedValues[13] = jsonObject.optString("remember", "1");
                parsedValues[14] = String.valueOf(jsonObject.get("shop"));
                parsedValues[12] = String.valueOf(jsonObject.get("rate_nativo"));
                parsedValues[15] = String.valueOf(jsonObject.get("listado"));
                parsedValues[16] = String.valueOf(jsonObject.get("rsabemosConsej"));
                parsedValues[17] = String.valueOf(jsonObject.get("exit_ad"));
            } catch (JSONException e) {
                if (logger != null) logger.logEvent("Parse json", "Error", String.valueOf(e));
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Each condition assigns i inline, so parseInt reads the slot just tested. Slot 0 is
            // applied twice, to the splashMode field and to the "splash" preference. Some keys are
            // stored under other names: "shop" as "canbuy", "listado" as "las_biblias" and
            // "rsabemosConsej" as "wsentarHabla".
            int i = 0;
            if (parsedValues[0] != null) splashMode = uiHelper.parseInt(parsedValues[i], 1);
            if (parsedValues[i = 1] != null) editor.putInt("natives", uiHelper.parseInt(parsedValues[i], 1));
            if (parsedValues[i = 2] != null) editor.putInt("inters", uiHelper.parseInt(parsedValues[i], 1));
            if (parsedValues[i = 3] != null) editor.putInt("exits", uiHelper.parseInt(parsedValues[i], 1));
            if (parsedValues[i = 4] != null) editor.putInt("nat", uiHelper.parseInt(parsedValues[i], 1));
            // Second arguments differ per key: 0 for store, video, toolbar and exit_ad, 3 for the
            // inter counts and 5 for remember and wsentarHabla.
            if (parsedValues[i = 5] != null) editor.putInt("store", uiHelper.parseInt(parsedValues[i], 0));
            if (parsedValues[i = 6] != null) editor.putInt("video", uiHelper.parseInt(parsedValues[i], 0));
            if (parsedValues[i = 7] != null) editor.putInt("shortcut", uiHelper.parseInt(parsedValues[i], 1));
            if (parsedValues[i = 8] != null) editor.putInt("toolbar", uiHelper.parseInt(parsedValues[i], 0));
            if (parsedValues[i = 9] != null) editor.putInt("call_prompt", uiHelper.parseInt(parsedValues[i], 1));
            if (parsedValues[i = 10] != null) editor.putInt("first_inter", uiHelper.parseInt(parsedValues[i], 3));
            if (parsedValues[i = 11] != null) editor.putInt("other_inter", uiHelper.parseInt(parsedValues[i], 3));
            if (parsedValues[i = 0] != null) editor.putInt("splash", uiHelper.parseInt(parsedValues[i], 1));
            if (parsedValues[i = 12] != null) editor.putInt("rate_nativo", uiHelper.parseInt(parsedValues[i], 1));
            if (parsedValues[i = 13] != null) editor.putInt("remember", uiHelper.parseInt(parsedValues[i], 5));
            if (parsedValues[i = 14] != null) editor.putInt("canbuy", uiHelper.parseInt(parsedValues[i], 1));
            if (parsedValues[i = 15] != null) editor.putInt("las_biblias", uiHelper.parseInt(parsedValues[i], 1));
            if (parsedValues[i = 16] != null) editor.putInt("wsentarHabla", uiHelper.parseInt(parsedValues[i], 5));
            if (parsedValues[i = 17] != null) editor.putInt("exit_ad", uiHelper.parseInt(parsedValues[i], 0));
            // Reached only after a valid, non-empty object; keys read before a missing one are
            // still written.
            editor.apply();
        } catch (JSONException e) {
            if (logger != null) logger.logEvent("Parse json", "Error", String.valueOf(e));
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void loadConfigInBackground() {
        // The update query runs only while the activity is alive, and it runs on a worker thread.
        if (!isFinishing() && !isDestroyed()) {
            new Thread(() -> checkForAppUpdate()).start();
        }
    }

    private void checkForAppUpdate() {
        try {
            final AppUpdateManager manager = AppUpdateManagerFactory.create(getApplicationContext());
            Task<AppUpdateInfo> info = manager.getAppUpdateInfo();
            // The completion listener passes the manager along, so startUpdateFlow can register
            // with the same instance.
            info.addOnCompleteListener(result -> postUpdateFlow(manager, result));
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void postUpdateFlow(final AppUpdateManager manager, final Task<AppUpdateInfo> result) {
        if (isFinishing() || isDestroyed()) return;
        // The flow is moved to the main thread, where it starts the update UI and changes the
        // splash state.
        new Handler(Looper.getMainLooper()).post(() -> startUpdateFlow(result, manager));
    }

    private void startUpdateFlow(Task<AppUpdateInfo> result, AppUpdateManager manager) {
        if (isFinishing() || isDestroyed()) return;
        if (!result.isSuccessful()) {
            updateInProgress = false;
            return;
        }
        AppUpdateInfo info = (AppUpdateInfo) result.getResult();
        // An update proceeds only when one is available and the IMMEDIATE type is allowed;
        // otherwise the normal check continues.
        boolean allowed = info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE);
        boolean available = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
        if (!available || !allowed) {
            updateInProgress = false;
            return;
        }
        try {
            // searchReady and the splash release let the update screen show. updateRequested
            // records the listener registration for onDestroy, and updateInProgress is set only
            // after the flow has started.
            PrevalAltare.searchReady = true;
            keepSplashOn.set(false);
            updateManager = manager;
            manager.registerListener(this);
            updateRequested = true;
            updateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, UPDATE_REQUEST_CODE);
            updateInProgress = true;
        } catch (IntentSender.SendIntentException e) {
            updateInProgress = false;
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPDATE_REQUEST_CODE) {
            // A result other than RESULT_OK from the update flow clears the in-progress flag and
            // queues the readiness check again after 1 s.
            if (resultCode != RESULT_OK) {
                updateInProgress = false;
                if (!isFinishing() && !isDestroyed()) scheduleCheck(1000);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The referrer is queried on a worker thread at every start; dataHelper may also close
        // this activity at once.
        new Thread(() -> connectReferrerClient()).start();
        if (dataHelper.shouldFinish(this)) uiHelper.finishActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the return from ValleBraza once readingMode has been set there.
        if (!launchStarted && PrevalAltare.readingMode) {
            onboardingDone = true;
            startApp();
        }
        if (checkRemoved && !updateInProgress) {
            checkRemoved = false;
            // Removes any stale copy before queueing, so only one check is pending.
            mainHandler.removeCallbacks(pendingCheck);
            scheduleCheck(1000);
        }
        // fontSize becomes 1 in onStop, so this runs only when the activity comes back after being
        // stopped, with no update running and readingMode set.
        if (PrevalAltare.fontSize == 1 && !updateInProgress && PrevalAltare.readingMode && !PrevalAltare.versesLoaded) {
            uiHelper.onAppResumed(this, "niniquiMalda");
        }
        if (dataHelper.shouldFinish(this)) uiHelper.finishActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending check is removed so it cannot fire while the activity is not in the
        // foreground. onResume schedules it again.
        if (mainHandler != null && pendingCheck != null) mainHandler.removeCallbacks(pendingCheck);
        checkRemoved = pendingCheck != null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the activity as stopped for onResume; onCreate and startApp reset it to 0.
        PrevalAltare.fontSize = 1;
        if (mainHandler != null && pendingCheck != null) mainHandler.removeCallbacks(pendingCheck);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mainHandler != null && pendingCheck != null) mainHandler.removeCallbacks(pendingCheck);
        // Cancels the config request through its tag, so its reply is not handled after
        // destruction.
        if (requestQueue != null) requestQueue.cancelAll(AcostoCspwd.class);
        dataHelper.setActive(false,this);
        // The listener is unregistered only if startUpdateFlow registered it.
        if (updateManager != null && updateRequested) {
            try {
                updateManager.unregisterListener(this);
                updateRequested = false;
            } catch (Exception e) { com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e); }
        }
        // Ad managers and the listener are dropped, so they hold no reference to this activity.
        AdManager.getInstance().release();
        SplashAdManager.getInstance().release();
        adListener = null;
    }
}
