/*
 * Sets up process-wide state when the app starts: it applies the saved night mode, starts crash
 * monitoring, and gives each non-main process its own WebView data directory. It also records
 * consent, may start sync, initialises Realm and builds the encrypted configurations on a
 * background thread, creates a shared Volley queue, and listens for package install and removal
 * broadcasts. Most state sits in public static fields that other classes read and write directly.
 * openRealm maps a qualifier to one of the static configurations filled in by
 * RealmManager.initRealms, so it returns null until that background thread has assigned them.
 */
package biblia.de.estudio.reina.valera;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import biblia.de.estudio.reina.valera.database.RealmManager;

import com.android.billingclient.api.BillingClient;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmFileException;

import java.io.File;
import java.lang.ref.WeakReference;

import manager.SettingsManager;
import manager.SyncManager;

import res.StringIds;

import tracking.FbManager;

import util.CrashBootstrap;
import util.PrefsHelper;

public class MainApplication extends Application
{
    /**
     * These are volatile so that writes from the threads started in onCreate are seen by other
     * threads; an example is the realm availability flags that initRealms sets.
     */
    public static volatile boolean audioReady, historyOn, fullView, textChange, localizedRealmAvailable, extrasRealmAvailable,
            rating, offline, fullScreen, resourceConfigured, night, locked, wrap, menu, savedFlag, background, bounds, floating,
            blink, bitmap, update, audio, cacheLoaded, linksEnabled, chapter, sessionError, multiVerse, remoteAudio, cueLoaded,
            revealEnabled, firstRun;
    public static volatile boolean consentAccepted = true, listenPref = true, async = true;
    public static String languageCode, packageSuffix, userAgent;
    public static WeakReference activityRef;
    public static int versionIndex, themeIndex, bookIndex, chapterIndex, verseIndex, tabIndex, lineSpacing, internalTextSize;
    public static Integer[] consentFlags = { 0, 0, 0, 0 };
    /**
     * Each configuration stays null until RealmManager.initRealms assigns it on its background
     * thread, and openRealm returns null for any that is still unset.
     */
    public static volatile RealmConfiguration userRealm, bibleRealm, localizedRealm, dailyRealm, extrasRealm;
    private CrashBootstrap crashBootstrap;
    public static long lastBackupTime, installTime, launchTime, lastSyncTime;
    public static BillingClient billingClient;
    private final SettingsManager settings = SettingsManager.INSTANCE;
    private static final RealmManager realmManager = RealmManager.INSTANCE;
    private static RequestQueue requestQueue;
    /**
     * Both are assigned at the start of onCreate, and the static getters return null before then.
     */
    private static Application application;
    private static Context appContext;

    /**
     * The result ends with a separator so callers can append a file name directly. It dereferences
     * appContext, so it fails if called before onCreate.
     */
    public static String getFilesDirPath() {
        return appContext.getFilesDir().getAbsolutePath() + File.separator;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static RequestQueue getRequestQueue() { return requestQueue; }

    /**
     * Returns null for a null qualifier, an unset or unavailable configuration, a path that
     * canOpenRealm rejects, or any of the caught Realm and null-pointer failures, which are
     * reported to Crashlytics. A non-null Realm belongs to the caller, who must close it, as
     * hasRealmData does.
     */
    public static Realm openRealm(String qualifier) {
        if (qualifier == null) {
            return null;
        }

        try {
            RealmConfiguration config;
            boolean allowCreate;

            // With allowCreate false, canOpenRealm accepts a missing user file, so
            // Realm.getInstance creates it. A rejected user realm (a lock with no file, or a file
            // under 512 bytes) has its files deleted, so a later call can recreate it.
            if (qualifier.equals("user")) {
                config = userRealm;
                if (config == null) { return null; }
                allowCreate = false;
            } else {
                Context context = getAppContext();
                if (qualifier.equals("extras")) {
                    if (!extrasRealmAvailable) { return null; }
                    config = extrasRealm;
                    if (config == null) { return null; }
                } else if (qualifier.equals("daily")) {
                    config = dailyRealm;
                    if (config == null) { return null; }
                } else if (qualifier.equals(context.getResources().getString(StringIds.localizedVersion))) {
                    if (!localizedRealmAvailable) { return null; }
                    config = localizedRealm;
                    if (config == null) { return null; }
                } else {
                    config = bibleRealm;
                    if (config == null) { return null; }
                }
                // With allowCreate true, canOpenRealm rejects a missing file, so content realms
                // open only when already on disk and are never deleted here.
                allowCreate = true;
            }

            RealmManager manager = realmManager;
            if (!manager.canOpenRealm(config, allowCreate)) {
                if (!allowCreate) { manager.deleteRealmFiles(config); }
                return null;
            }

            return Realm.getInstance(config);
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (RealmFileException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (RealmError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * Builds and at once destroys a WebView on the application context. prewarmWebView posts this
     * to the main looper because WebView must be created on the main thread.
     */
    private void destroyWebView() {
        try {
            Context ctx = getApplicationContext();
            WebView warmup = new WebView(ctx);
            warmup.destroy();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs on a background thread started by onCreate. The user agent it returns is discarded, and
     * only afterwards is the WebView construction handed to the main thread.
     */
    private void prewarmWebView() {
        try {
            Context ctx = getApplicationContext();
            WebSettings.getDefaultUserAgent(ctx);
            new Handler(Looper.getMainLooper()).post(this::destroyWebView);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Used below API P: it scans the running processes for the one whose pid matches this process.
     * It returns null if the context, the service or the list is missing, or if nothing matches.
     */
    public static String getCurrentProcessName(Context ctx) {
        if (ctx == null) { return null; }
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) { return null; }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info != null && info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }

    public static Application getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        appContext = getApplicationContext();
        application = MainApplication.this;

        // This is read before FbManager is set up, because it later decides whether FbManager gets
        // enabled.
        firstRun = settings.isFirstRun(this);

        FbManager.initialize(this);

        SharedPreferences mPrefs = appContext.getSharedPreferences("mtempestMauzi", MODE_PRIVATE);
        boolean vibrate = false;
        if (mPrefs != null) {
            // An unset value falls back to MODE_NIGHT_NO.
            int ml = mPrefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
            AppCompatDelegate.setDefaultNightMode(ml);
            vibrate = mPrefs.getBoolean("jextiendMenospr", false);
        }
        if (!appContext.getResources().getString(StringIds.optionalConfig).isEmpty()) { resourceConfigured = true; }

        // Started with an empty callback; it is stopped in onTerminate, or dropped under heavy
        // memory trimming.
        crashBootstrap = new CrashBootstrap(getApplicationContext(), () -> {
        });
        crashBootstrap.start();

        // pn can be null below API P when the process scan finds no match.
        String pn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pn = Application.getProcessName();
        } else {
            pn = getCurrentProcessName(this);
        }

        // From API P, processes of one app may not share a WebView data directory, and the suffix
        // must be set before that process creates any WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (pn != null && !getPackageName().equals(pn)) {
                WebView.setDataDirectorySuffix(pn);
            }
        }

        // Prewarming happens only in the main process; a null pn fails this check.
        if (getPackageName().equals(pn)) {
            new Thread(this::prewarmWebView).start();
        }

        // When consent is not required, status 1 is stored. Otherwise the stored status is read,
        // with 0 by default. Only statuses 1 and 3 reach the block below, and other values leave
        // consentAccepted at its current value.
        boolean consentRequired = PrefsHelper.isConsentRequired(appContext);
        int consentSaved = 0;
        if (mPrefs != null) {
            if (!consentRequired) {
                mPrefs.edit().putInt("consentStatus", 1).apply();
                consentSaved = 1;
            } else {
                consentSaved = mPrefs.getInt("consentStatus", 0);
            }
        }
        if (consentSaved == 3 || consentSaved == 1) {
            consentAccepted = true;
            // Sync starts only in the main process, and only when the "jextiendMenospr" preference
            // is false.
            if (pn != null && pn.equals(appContext.getPackageName())) {
                if (!vibrate) {
                    new Thread(() -> SyncManager.getInstance().start(appContext)).start();
                }
            }
        }

        // Realm.init has to run before any configuration is built; if it fails, the process exits
        // instead of running without a database.
        try { Realm.init(appContext); } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            System.exit(0);
            return;
        }
        // Until this thread finishes, the configuration fields are null and openRealm returns
        // null.
        new Thread(() -> realmManager.initRealms(appContext)).start();

        if (mPrefs != null && mPrefs.getBoolean("bshfiuXwmg", false)) {
            savedFlag = true;
        }

        requestQueue = Volley.newRequestQueue(appContext);

        if (!firstRun) {
            // Enabling is posted to the main looper and is skipped on the first run.
            new Handler(Looper.getMainLooper()).post(() -> FbManager.getInstance().setEnabled(true));
        }

        BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getData() == null) { return; }
                // For a package: URI, the scheme-specific part is the package name, which is
                // passed on to SettingsManager.
                String ps = intent.getData().getSchemeSpecificPart();
                if (ps != null) {
                    settings.onPackageChanged(ps);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        if (crashBootstrap != null) {
            crashBootstrap.stop();
        }
        super.onTerminate();
    }

    /**
     * Exceptions from the superclass are swallowed. Level 80 is TRIM_MEMORY_COMPLETE; at that
     * level crash monitoring is stopped and nulled, so onTerminate will not stop it again and
     * nothing here restarts it.
     */
    @Override
    public void onTrimMemory(int level) {
        try { super.onTrimMemory(level); } catch (Exception ignored) { /* ignore */ }

        if (level >= 80) {
            if (crashBootstrap != null) {
                crashBootstrap.stop();
                crashBootstrap = null;
            }
        }
    }

}
