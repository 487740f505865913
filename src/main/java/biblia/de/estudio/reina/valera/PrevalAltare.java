/*
 * Sets up process-wide state for the Android application. onCreate records the application context
 * and reads a SharedPreferences file, then hands the heavier setup to initFromPreferences: Realm
 * init, consent status, the Volley queue, WebView warm-up, the package-change receiver and delayed
 * startup tasks. initFromPreferences runs once on the main thread, either through a foreground
 * check started from the executor or from the first resumed activity. Static volatile fields carry
 * flags and settings that screens read and write, and openRealm maps a database name to one of the
 * RealmConfiguration fields. Background work goes to one shared cached thread pool, and UI-bound
 * work is posted to the main looper.
 */
package biblia.de.estudio.reina.valera;

import android.os.Handler;
import android.os.Looper;

public class PrevalAltare extends base.BaseApplication {

    public static volatile long sessionEnd;
    public static volatile long sessionStart;
    public static volatile long lastPauseTime;
    public static volatile long lastResumeTime;
    public static volatile long lastCheckTime;
    public static volatile long lastSyncTime;
    public static volatile boolean ttsInitialized;
    public static volatile boolean configCached;
    public static volatile boolean elnathMode;
    public static volatile boolean canSync;
    public static volatile boolean canDownload;
    public static volatile boolean canShowAds;
    public static volatile boolean consentChecked;
    public static volatile boolean cacheWarmed;
    public static volatile boolean webViewWarmed;
    public static volatile boolean fontsLoaded;
    /**
     * Loaded in onCreate from the "yaquiPensaba" preference, default false. Through isOptedOut it
     * gates consent requests, consent loading, notices and consent display.
     */
    private static volatile boolean optedOut;
    public static volatile boolean dataLoaded;
    public static volatile boolean reloading;
    public static volatile boolean setupPending;
    public static volatile boolean appStarted;
    public static volatile boolean pendingSync;
    public static volatile boolean syncRunning;
    public static volatile boolean noticeEnabled;
    public static volatile boolean noticeBlocked;
    public static volatile boolean startupBlocked;
    public static volatile boolean notificationsEnabled;
    public static volatile boolean pushEnabled;
    public static volatile boolean nightMode;
    public static volatile boolean fontLarge;
    public static volatile boolean zoomEnabled;
    public static volatile boolean vibrateEnabled;
    public static volatile boolean shareEnabled;
    public static volatile boolean audioEnabled;
    public static volatile boolean readingMode;
    public static volatile boolean searchEnabled;
    public static volatile boolean indexBuilt;
    public static volatile boolean verseHighlight;
    /**
     * Set only after Realm.init succeeds, in either initFromPreferences or openRealm, so each of
     * them calls Realm.init only while this is false.
     */
    private static volatile boolean realmInitialized;
    public static volatile boolean resourceDbEnabled;
    public static volatile boolean secundariaEnabled;
    public static volatile boolean extrasEnabled;
    public static volatile boolean adsEnabled;
    public static volatile boolean darkMode;
    public static volatile boolean offlineMode;
    public static volatile boolean backgroundTasksEnabled;
    public static volatile boolean gdprApplies;
    public static volatile int lastState;
    public static volatile int maxRetries;
    public static volatile int retryCount;
    public static volatile int ttsMode;
    public static volatile int sessionCount;
    /**
     * Reset to 0 in onCreate and replaced in initFromPreferences from preferences. There, 1 and 3
     * are the values that enable ads and start consent loading.
     */
    public static volatile int consentStatus;
    /**
     * Set to 5000 in onCreate and passed to ConsentHelper.showConsent from onAppReady.
     */
    public static volatile int startupDelayMs;
    /**
     * Set near the end of initFromPreferences and read through isInitialized and initIfNeeded to
     * keep that setup from running twice.
     */
    private static volatile boolean initialized;
    private static android.app.Application application;
    /**
     * These six configurations are filled by realmHelper.initRealms. Until it has run they stay
     * null, and openRealm then returns null for the matching name.
     */
    public static volatile io.realm.RealmConfiguration defaultDb;
    public static volatile io.realm.RealmConfiguration extrasDb;
    public static volatile io.realm.RealmConfiguration secundariaDb;
    public static volatile io.realm.RealmConfiguration resourceDb;
    public static volatile io.realm.RealmConfiguration dailyDb;
    public static volatile io.realm.RealmConfiguration userDb;
    /**
     * Cached pool: idle threads are reused and new threads are created as needed, so tasks queued
     * here may run in parallel and in any order relative to each other.
     */
    private static final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newCachedThreadPool();

    /**
     * Set to four zero entries in the static block.
     */
    public static java.lang.Integer[] tokenCounts;
    public static java.util.concurrent.atomic.AtomicInteger activeCounter;
    public static java.util.concurrent.atomic.AtomicInteger startCounter;
    public static java.util.concurrent.atomic.AtomicInteger stopCounter;
    public static java.lang.ref.WeakReference activityRef;
    public static java.lang.String pendingVersion;
    public static java.lang.String selectedVersion;
    public static java.lang.String selectedLanguage;
    public static int[] themeColors;
    /**
     * Shared TratanVerdade instance taken from its wderraMisera field. openRealm and
     * initFromPreferences use it to build, check and repair the Realm configurations.
     */
    private static final biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade realmHelper;
    /**
     * Created in initFromPreferences. onTrimMemory at the COMPLETE level sets it to null after
     * handing it to the executor to stop, and onTerminate stops it.
     */
    private util.StartupHelper startupHelper;
    private static android.content.Context appContext;
    /**
     * Written by an executor task queued in initFromPreferences, so it reads null until that task
     * has run.
     */
    private static volatile com.android.volley.RequestQueue requestQueue;
    public static com.android.billingclient.api.BillingClient billingClient;
    /**
     * Holds WeakReference entries to AppStateListener, so registering a listener does not keep it
     * reachable. Cleared entries are dropped only by removeListener.
     */
    private static final java.util.List lifecycleListeners;
    /**
     * Shared PackageTracker instance. It decides gdprApplies and receives package names from the
     * package-change receiver.
     */
    private final ads.PackageTracker packageTracker = ads.PackageTracker.wderraMisera;

    // Static state used by the screens
    public static volatile boolean secundariaReady;
    public static volatile boolean interstitialEnabled;
    public static volatile boolean splashAdReady;
    public static volatile boolean extrasReady;
    public static volatile boolean languageChanged;
    public static volatile int fontSize;
    public static volatile boolean verseNumbers;
    public static volatile boolean redLetters;
    public static volatile boolean searchReady;
    public static volatile boolean fontLoaded;
    public static volatile boolean wakeLockHeld;
    public static volatile boolean verseOfDayShown;
    public static volatile boolean preloadEnabled;
    public static volatile boolean versesLoaded;
    public static volatile boolean wordWrap;
    public static volatile boolean pendingRestart;
    public static volatile boolean pendingRefresh;
    public static volatile boolean consentKnown;
    public static volatile boolean adsRemoved;
    public static volatile boolean openAdLoaded;
    public static volatile boolean openAdEnabled;
    public static volatile boolean promoLoaded;
    public static volatile boolean promoEnabled;
    public static volatile boolean configPending;
    public static volatile int orientation;
    public static volatile java.lang.String lastSearch;
    public static volatile java.lang.String packageSuffix;
    public static volatile boolean activityVisible;
    public static volatile boolean alwaysShowNative;
    public static volatile boolean commentsEnabled;
    public static volatile boolean commentsMenuEnabled;
    public static volatile boolean extrasOverridesEnabled;
    public static volatile boolean hideComments;
    public static volatile boolean keepVisible;
    public static volatile boolean nativeAdPending;
    public static volatile boolean openedFromReminder;
    public static volatile boolean slowDevice;
    public static volatile int lastOrientation;
    public static final java.util.concurrent.atomic.AtomicInteger pageCounter = new java.util.concurrent.atomic.AtomicInteger();
    public static volatile long adFlags;
    public static volatile long lastLoadTime;
    public static volatile boolean adsInitialized;
    public static volatile boolean adsAllowed;
    public static volatile boolean adsPaused;
    public static volatile boolean adsSdkEnabled;
    public static volatile boolean initAdsSdk;
    public static volatile boolean rewardedShowing;
    public static volatile boolean consentRequested;
    public static final java.util.concurrent.atomic.AtomicInteger adState = new java.util.concurrent.atomic.AtomicInteger();
    public static volatile boolean hasExtras;
    public static volatile boolean internalNavigation;
    public static volatile boolean consentGiven;
    public static volatile boolean consentShown;
    public static volatile boolean fullScreen;
    public static volatile boolean hasLocalizedName;
    public static volatile boolean pendingUpdate;
    public static volatile boolean readerMode;
    public static volatile boolean swipeEnabled;
    public static volatile int tabIndex;
    public static volatile boolean tabsOpen;
    public static volatile java.lang.String searchMode;

    static {
        // Initial values for a fresh process. Sync, download and ad display start allowed;
        // tokenCounts starts as four zeros.
        tokenCounts = new java.lang.Integer[]{0, 0, 0, 0};
        activeCounter = new java.util.concurrent.atomic.AtomicInteger(0);
        startCounter = new java.util.concurrent.atomic.AtomicInteger(0);
        stopCounter = new java.util.concurrent.atomic.AtomicInteger(0);
        canShowAds = true;
        canDownload = true;
        canSync = true;
        realmHelper = biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade.wderraMisera;
        lifecycleListeners = new java.util.ArrayList();
    }

    /**
     * Must run on the main thread only once per process. initialized is set at the end and
     * is the flag initIfNeeded and onActivityResumed check, so every path that reaches here goes
     * through one of them or through initWithPreferences.
     */
    private void initFromPreferences(android.content.SharedPreferences sharedPreferences) {
        // Computed first because the telemetry enable step further down depends on it.
        biblia.de.estudio.reina.valera.PrevalAltare.gdprApplies = this.packageTracker.isGdprRegion(this);
        telemetry.TelemetryHelper.attach(this);
        // Realm.init runs synchronously here, but initRealms runs on executor. Until it finishes, the
        // RealmConfiguration fields can still be null and openRealm returns null for them.
        if (!biblia.de.estudio.reina.valera.PrevalAltare.realmInitialized) {
            try {
                // On failure the exception is recorded and the process exits, so the rest of the
                // setup never runs without Realm.
                io.realm.Realm.init(biblia.de.estudio.reina.valera.PrevalAltare.appContext);
            } catch (java.lang.RuntimeException exception) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
                java.lang.System.exit(0);
                return;
            }
            // The flag is set before initRealms has finished on the executor. A concurrent
            // openRealm therefore skips its own init and may still find null configurations.
            biblia.de.estudio.reina.valera.PrevalAltare.realmInitialized = true;
            biblia.de.estudio.reina.valera.PrevalAltare.executor.execute(() -> {
                biblia.de.estudio.reina.valera.PrevalAltare.realmHelper.initRealms(biblia.de.estudio.reina.valera.PrevalAltare.appContext);
            });
        }
        // StartupHelper calls back into onAppReady. That callback triggers the session, consent
        // and listener notifications.
        this.startupHelper = new util.StartupHelper(this.getApplicationContext(), () -> {
            this.onAppReady();
        });
        this.startupHelper.start();
        String processName;
        // From API 28 the framework gives the process name directly. Older versions fall back to
        // scanning running processes by pid, which may return null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            processName = android.app.Application.getProcessName();
        } else {
            processName = biblia.de.estudio.reina.valera.PrevalAltare.getProcessName(this);
        }
        // Secondary processes need their own WebView data directory
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && processName != null && !this.getPackageName().equals(processName)) {
            android.webkit.WebView.setDataDirectorySuffix(processName);
        }
        // Only the main process, whose name equals the package name, warms the WebView user agent.
        if (this.getPackageName().equals(processName)) {
            biblia.de.estudio.reina.valera.PrevalAltare.executor.execute(() -> {
                this.warmUpUserAgent();
            });
        }
        // The consent decision below only updates consentStatus when preferences are present. With
        // null preferences it keeps the 0 set in onCreate, and the ads branch is skipped.
        boolean consentRequired = util.AppUtils.isConsentRequired(
            biblia.de.estudio.reina.valera.PrevalAltare.appContext);
        if (sharedPreferences != null) {
            if (!consentRequired) {
                // Consent not required forces status 1 and stores it, so later starts read 1 as well.
                consentStatus = 1;
                sharedPreferences.edit().putInt("consentStatus", 1).apply();
            } else {
                // Returns 0 when nothing has been stored yet, so a first start where consent is
                // required does not enter the ads branch.
                consentStatus = sharedPreferences.getInt("consentStatus", 0);
            }
        }
        // Example: a stored status of 3 sets canShowAds and, in the main process without opt-out,
        // loads consent on the executor. A status of 2 skips both.
        if (consentStatus == 3 || consentStatus == 1) {
            biblia.de.estudio.reina.valera.PrevalAltare.canShowAds = true;
            if (processName != null
                && processName.equals(biblia.de.estudio.reina.valera.PrevalAltare.appContext
                    .getPackageName())
                && !isOptedOut()) {
                biblia.de.estudio.reina.valera.PrevalAltare.executor.execute(() -> {
                    ads.ConsentHelper.get().load(biblia.de.estudio.reina.valera.PrevalAltare.appContext);
                });
            }
        }
        // Only ever sets elnathMode to true here. A false or missing preference leaves any earlier
        // value in place.
        if (sharedPreferences != null
            && sharedPreferences.getBoolean("padentrElnath", false)) {
            biblia.de.estudio.reina.valera.PrevalAltare.elnathMode = true;
        }
        // requestQueue is written from executor, so getRequestQueue returns null until this task has
        // finished.
        biblia.de.estudio.reina.valera.PrevalAltare.executor.execute(() -> {
            // Volley.newRequestQueue also starts the queue's dispatcher threads. It is built here
            // so that work stays off the main thread.
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(
                biblia.de.estudio.reina.valera.PrevalAltare.appContext);
        });
        // Telemetry is switched on, on the main thread, only when the tracker reports that GDPR
        // does not apply. Otherwise it stays in whatever state TelemetryHelper defaults to.
        if (!biblia.de.estudio.reina.valera.PrevalAltare.gdprApplies) {
            new Handler(Looper.getMainLooper()).post(() -> {
                telemetry.TelemetryHelper.get().setEnabled(true);
            });
        }
        // For package broadcasts the data URI has the form package:<name>, so the scheme-specific
        // part is the package name passed to the tracker.
        android.content.BroadcastReceiver broadcastReceiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                if (intent != null && intent.getData() != null) {
                    String string =
                        intent.getData().getSchemeSpecificPart();
                    if (string != null) {
                        biblia.de.estudio.reina.valera.PrevalAltare
                            .getPackageTracker(biblia.de.estudio.reina.valera.PrevalAltare.this)
                            .trackPackage(string);
                    }
                }
            }
        };
        android.content.IntentFilter intentFilter = new android.content.IntentFilter();
        // Both installs and removals are forwarded, and the "package" data scheme is required or
        // these broadcasts would not match the filter.
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilter.addDataScheme("package");
        this.registerReceiver(broadcastReceiver, intentFilter);
        // Set before the delayed and executor tasks below are queued, so a later initIfNeeded or
        // initOnce that runs meanwhile does not repeat the setup.
        biblia.de.estudio.reina.valera.PrevalAltare.initialized = true;
        // The StartupTasks init is deferred by 120000 ms, two minutes after this setup.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ads.StartupTasks.wderraMisera.init(
                biblia.de.estudio.reina.valera.PrevalAltare.appContext);
        }, 120000L);
        executor.execute(() -> {
            util.AppUtils.wderraMisera.preload(biblia.de.estudio.reina.valera.PrevalAltare.appContext);
        });
    }

    static boolean isInitialized() {
        return biblia.de.estudio.reina.valera.PrevalAltare.initialized;
    }

    public static void removeListener(
        biblia.de.estudio.reina.valera.PrevalAltare.AppStateListener appStateListener) {
        // Removes every entry for this listener, including duplicates, and drops cleared
        // references at the same time.
        lifecycleListeners.removeIf(reference -> biblia.de.estudio.reina.valera.PrevalAltare
            .isSameListener(appStateListener, (java.lang.ref.WeakReference) reference));
    }

    public static android.content.Context getAppContext() {
        return biblia.de.estudio.reina.valera.PrevalAltare.appContext;
    }

    // Matches cleared references as well as the given listener
    public static boolean isSameListener(
        biblia.de.estudio.reina.valera.PrevalAltare.AppStateListener appStateListener,
        java.lang.ref.WeakReference weakReference) {
        // A cleared reference counts as a match, so removeListener purges it even when a different
        // listener is passed.
        return weakReference.get() == null
            || weakReference.get() == appStateListener;
    }

    public static java.lang.String getFilesDirPath() {
        // The path ends with a separator, so callers can append a file name directly.
        return biblia.de.estudio.reina.valera.PrevalAltare.appContext
            .getFilesDir().getAbsolutePath()
            + java.io.File.separator;
    }

    static boolean isOptedOut() {
        return biblia.de.estudio.reina.valera.PrevalAltare.optedOut;
    }

    public static io.realm.Realm openRealm(java.lang.String name) {
        // Lazy path for callers that arrive before initFromPreferences. Unlike that method,
        // initRealms runs here on the calling thread, and the flag is set only after both steps
        // succeed. A failure records the exception and returns null instead of exiting.
        if (!biblia.de.estudio.reina.valera.PrevalAltare.realmInitialized) {
            try {
                io.realm.Realm.init(biblia.de.estudio.reina.valera.PrevalAltare.appContext);
                biblia.de.estudio.reina.valera.PrevalAltare.realmHelper
                    .initRealms(
                        biblia.de.estudio.reina.valera.PrevalAltare.appContext);
                biblia.de.estudio.reina.valera.PrevalAltare.realmInitialized = true;
            } catch (java.lang.RuntimeException exception) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
                return null;
            }
        }
        if (name == null) {
            return null;
        }
        try {
            io.realm.RealmConfiguration configuration;
            // Only the user database is repaired when it is found unusable
            boolean mustHaveContent = true;
            // Routing by name: "user", "extras", "daily", the resourceDbName string,
            // "extrasSecundaria", and any other non-null name goes to defaultDb. For example,
            // openRealm("extras") returns null while extrasEnabled is false, even if extrasDb is
            // set.
            if (name.equals("user")) {
                if (biblia.de.estudio.reina.valera.PrevalAltare.userDb == null) {
                    return null;
                }
                configuration = biblia.de.estudio.reina.valera.PrevalAltare.userDb;
                mustHaveContent = false;
            } else if (name.equals("extras")) {
                if (!biblia.de.estudio.reina.valera.PrevalAltare.extrasEnabled
                    || biblia.de.estudio.reina.valera.PrevalAltare.extrasDb == null) {
                    return null;
                }
                configuration = biblia.de.estudio.reina.valera.PrevalAltare.extrasDb;
            } else if (name.equals("daily")) {
                if (biblia.de.estudio.reina.valera.PrevalAltare.dailyDb == null) {
                    return null;
                }
                configuration = biblia.de.estudio.reina.valera.PrevalAltare.dailyDb;
            } else if (name.equals(biblia.de.estudio.reina.valera.PrevalAltare.appContext
                    .getResources().getString(res.AppStrings.resourceDbName))) {
                if (!biblia.de.estudio.reina.valera.PrevalAltare.resourceDbEnabled
                    || biblia.de.estudio.reina.valera.PrevalAltare.resourceDb == null) {
                    return null;
                }
                configuration = biblia.de.estudio.reina.valera.PrevalAltare.resourceDb;
            } else if (name.equals("extrasSecundaria")) {
                if (!biblia.de.estudio.reina.valera.PrevalAltare.secundariaEnabled
                    || biblia.de.estudio.reina.valera.PrevalAltare.secundariaDb == null) {
                    return null;
                }
                configuration = biblia.de.estudio.reina.valera.PrevalAltare.secundariaDb;
            } else {
                if (biblia.de.estudio.reina.valera.PrevalAltare.defaultDb == null) {
                    return null;
                }
                configuration = biblia.de.estudio.reina.valera.PrevalAltare.defaultDb;
            }
            // For the user database an unusable file is handed to repairRealm, but this call still
            // returns null. A later call may then succeed once the repair has worked.
            if (!biblia.de.estudio.reina.valera.PrevalAltare.realmHelper
                .isRealmUsable(configuration, mustHaveContent)) {
                if (!mustHaveContent) {
                    biblia.de.estudio.reina.valera.PrevalAltare.realmHelper.repairRealm(configuration);
                }
                return null;
            }
            // Realm instances are reference-counted per thread, so each caller must close what it
            // receives here.
            return io.realm.Realm.getInstance(configuration);
        } catch (io.realm.exceptions.RealmFileException
                 | io.realm.exceptions.RealmError
                 | java.lang.IllegalStateException
                 | java.lang.NullPointerException exception2) {
            // Only these four exception types become a null result. Any other exception propagates
            // to the caller.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception2);
            return null;
        }
    }

    public static int getMemoryImportance() {
        android.app.ActivityManager.RunningAppProcessInfo runningAppProcessInfo =
            new android.app.ActivityManager.RunningAppProcessInfo();
        // Fills the struct with this process's current state. importance is then compared with
        // IMPORTANCE_FOREGROUND (100) by initWhenForeground.
        android.app.ActivityManager.getMyMemoryState(runningAppProcessInfo);
        return runningAppProcessInfo.importance;
    }

    public static void addListener(
        biblia.de.estudio.reina.valera.PrevalAltare.AppStateListener appStateListener) {
        // Null is ignored. Adding the same listener twice stores two references, so onForeground
        // is then called twice.
        if (appStateListener != null) {
            lifecycleListeners
                .add(new java.lang.ref.WeakReference(appStateListener));
        }
    }

    private void loadDefaultPreferences() {
        // With readAgain false, the XML defaults are written only when they have not been applied
        // before, so existing user values are kept.
        androidx.preference.PreferenceManager.setDefaultValues(this,
            res.PrefsXml.defaultPreferences, false);
    }

    /**
     * Static accessor that lets the anonymous receiver in initFromPreferences reach this
     * instance's tracker.
     */
    static ads.PackageTracker getPackageTracker(
        biblia.de.estudio.reina.valera.PrevalAltare prevalAltare) {
        return prevalAltare.packageTracker;
    }

    public static java.lang.String getProcessName(android.content.Context context) {
        if (context == null) {
            return null;
        }
        android.app.ActivityManager activityManager =
            (android.app.ActivityManager) context
                .getSystemService("activity");
        if (activityManager == null
            || activityManager.getRunningAppProcesses() == null) {
            return null;
        }
        for (android.app.ActivityManager.RunningAppProcessInfo runningAppProcessInfo :
            activityManager.getRunningAppProcesses()) {
            // Matches this process by pid. The result is null when the manager, the list or a
            // matching entry is missing.
            if (runningAppProcessInfo != null
                && runningAppProcessInfo.pid == android.os.Process.myPid()) {
                return runningAppProcessInfo.processName;
            }
        }
        return null;
    }

    /**
     * Static bridge used by the lifecycle callbacks. It does not check initialized itself;
     * initOnce does that first.
     */
    static void initWithPreferences(
        biblia.de.estudio.reina.valera.PrevalAltare prevalAltare,
        android.content.SharedPreferences sharedPreferences) {
        prevalAltare.initFromPreferences(sharedPreferences);
    }

    /**
     * Null until the executor task in initFromPreferences has created the queue.
     */
    public static com.android.volley.RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Set in onCreate, so it is null only before the application has been created.
     */
    public static android.app.Application getApplication() {
        return application;
    }

    /**
     * Once initialized is set, repeated calls do nothing.
     */
    private void initIfNeeded(android.content.SharedPreferences sharedPreferences) {
        if (!biblia.de.estudio.reina.valera.PrevalAltare.initialized) {
            this.initFromPreferences(sharedPreferences);
        }
    }

    /**
     * Runs on executor. Loading the default user agent pulls in the WebView provider off the main
     * thread. The WebView itself is then built on the main thread 3 s later.
     */
    private void warmUpUserAgent() {
        try {
            android.webkit.WebSettings.getDefaultUserAgent(this.getApplicationContext());
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                this.warmUpWebView();
            }, 3000L);
        } catch (java.lang.Exception exception) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Runs on the executor from onCreate. If the process is not in the foreground at that moment,
     * setup waits for the first onActivityResumed instead.
     */
    private void initWhenForeground(
        android.content.SharedPreferences sharedPreferences) {
        if (biblia.de.estudio.reina.valera.PrevalAltare.getMemoryImportance()
            == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            && sharedPreferences != null) {
            // Posted to the main looper because initFromPreferences must run on the main thread.
            // Because onCreate posts it while still running, it executes after onCreate has
            // finished and optedOut has been read.
            new Handler(Looper.getMainLooper()).post(() -> {
                this.initIfNeeded(sharedPreferences);
            });
        }
    }

    /**
     * Runs on the main thread. A WebView is built and destroyed right away so later WebViews start
     * faster, and webViewWarmed is set only if that succeeds.
     */
    private void warmUpWebView() {
        try {
            android.webkit.WebView webView =
                new android.webkit.WebView(this.getApplicationContext());
            webView.destroy();
            biblia.de.estudio.reina.valera.PrevalAltare.webViewWarmed = true;
        } catch (java.lang.Exception exception) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Callback from StartupHelper. It starts the session, may request consent, schedules the
     * pending notice, notifies listeners and may show consent.
     */
    private void onAppReady() {
        util.SessionTracker.beginSession();
        biblia.de.estudio.reina.valera.PrevalAltare.appStarted = true;
        if (biblia.de.estudio.reina.valera.PrevalAltare.backgroundTasksEnabled
            && !ads.InterstitialAdManager.adsShowing.get()
            && !biblia.de.estudio.reina.valera.PrevalAltare.isOptedOut()) {
            // Requested only when background tasks are enabled (non-empty shareUrl), no
            // interstitial is showing and the user has not opted out.
            ads.ConsentHelper.get().requestConsent(
                this.getApplicationContext(), 50);
        }
        // The notice check is deferred by 5 s, so it reads syncRunning and noticeEnabled as they
        // are then, not now.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            this.showPendingNotice();
        }, 5000L);
        // Iterates over a snapshot, so listeners may add or remove listeners inside onForeground
        // without disturbing this loop.
        java.util.ArrayList arrayList =
            new java.util.ArrayList(
                biblia.de.estudio.reina.valera.PrevalAltare.lifecycleListeners);
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object obj = arrayList.get(i);
            i++;
            biblia.de.estudio.reina.valera.PrevalAltare.AppStateListener appStateListener =
                (biblia.de.estudio.reina.valera.PrevalAltare.AppStateListener)
                    ((java.lang.ref.WeakReference) obj).get();
            // Cleared references are skipped but stay in the list until removeListener runs.
            if (appStateListener != null) {
                appStateListener.onForeground();
            }
        }
        // Consent display is skipped while startup or notice is blocked or the user has opted out.
        // Otherwise it uses the delay set in onCreate.
        if (!biblia.de.estudio.reina.valera.PrevalAltare.startupBlocked
            && !biblia.de.estudio.reina.valera.PrevalAltare.noticeBlocked
            && !isOptedOut()) {
            ads.ConsentHelper.get().showConsent(
                biblia.de.estudio.reina.valera.PrevalAltare.appContext,
                biblia.de.estudio.reina.valera.PrevalAltare.startupDelayMs);
        }
    }

    private void showPendingNotice() {
        // All three conditions must hold at the moment the delayed task runs.
        if (biblia.de.estudio.reina.valera.PrevalAltare.noticeEnabled
            && !isOptedOut()
            && biblia.de.estudio.reina.valera.PrevalAltare.syncRunning) {
            ads.InterstitialAdManager.get().show(
                this.getApplicationContext(),
                this.getString(res.AppStrings.noticeText));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other setup so later code reads 5000 as the consent display delay.
        biblia.de.estudio.reina.valera.PrevalAltare.startupDelayMs = 5000;
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Must come before the executor tasks below, since they and initFromPreferences read
        // appContext.
        biblia.de.estudio.reina.valera.PrevalAltare.appContext = this.getApplicationContext();
        biblia.de.estudio.reina.valera.PrevalAltare.application = this;
        // Reset at every process start. initFromPreferences later replaces consentStatus from
        // preferences.
        biblia.de.estudio.reina.valera.PrevalAltare.consentStatus = 0;
        biblia.de.estudio.reina.valera.PrevalAltare.optedOut = false;
        // Default preference values are applied on the executor. Reads made before that task
        // finishes may still see missing keys.
        biblia.de.estudio.reina.valera.PrevalAltare.executor.execute(() -> {
            this.loadDefaultPreferences();
        });
        android.content.SharedPreferences sharedPreferences =
            biblia.de.estudio.reina.valera.PrevalAltare.appContext
                .getSharedPreferences("oqueriaEnsenar", android.content.Context.MODE_PRIVATE);
        // Foreground check off the main thread. Any initialization it triggers is posted back to
        // the main looper.
        biblia.de.estudio.reina.valera.PrevalAltare.executor.execute(() -> {
            this.initWhenForeground(sharedPreferences);
        });
        if (sharedPreferences != null) {
            // The stored night mode is applied before any activity is created, with MODE_NIGHT_NO
            // as the fallback.
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                sharedPreferences.getInt("modType", androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO));
            biblia.de.estudio.reina.valera.PrevalAltare.optedOut = sharedPreferences.getBoolean("yaquiPensaba", false);
        }
        // backgroundTasksEnabled becomes true only when the shareUrl string resource is not empty,
        // and is never reset here.
        if (!biblia.de.estudio.reina.valera.PrevalAltare.appContext
            .getResources().getString(res.AppStrings.shareUrl)
            .isEmpty()) {
            biblia.de.estudio.reina.valera.PrevalAltare.backgroundTasksEnabled = true;
        }
        this.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            private void requestConsent() {
                ads.ConsentHelper.get().requestConsent(
                    biblia.de.estudio.reina.valera.PrevalAltare.this
                        .getApplicationContext(), 50);
            }

            // Rechecks initialized when it runs, because several resumes can queue posts before
            // the first one has done the setup.
            private void initOnce(
                android.content.SharedPreferences sharedPreferences) {
                if (!biblia.de.estudio.reina.valera.PrevalAltare.isInitialized()) {
                    biblia.de.estudio.reina.valera.PrevalAltare
                        .initWithPreferences(biblia.de.estudio.reina.valera.PrevalAltare.this, sharedPreferences);
                }
            }

            @Override
            public void onActivityResumed(android.app.Activity activity) {
                // Every resume while still uninitialized posts one initOnce call. Only the first
                // of them to run does the setup.
                if (!biblia.de.estudio.reina.valera.PrevalAltare.isInitialized()) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        this.initOnce(sharedPreferences);
                    });
                }
                // Each qualifying resume schedules a consent request 500 ms later. Several quick
                // resumes therefore send several requests.
                if (biblia.de.estudio.reina.valera.PrevalAltare.backgroundTasksEnabled
                    && !ads.InterstitialAdManager.adsShowing.get()
                    && !biblia.de.estudio.reina.valera.PrevalAltare.isOptedOut()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        this.requestConsent();
                    }, 500L);
                }
            }

            @Override
            public void onActivityStarted(android.app.Activity activity) {
            }

            @Override
            public void onActivityStopped(android.app.Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(
                android.app.Activity activity, android.os.Bundle bundle) {
            }

            @Override
            public void onActivityPaused(android.app.Activity activity) {
            }

            @Override
            public void onActivityCreated(android.app.Activity activity,
                                          android.os.Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(android.app.Activity activity) {
            }
        });
    }

    @Override
    public void onTrimMemory(int memoryLevel) {
        // Exceptions thrown by the superclass are discarded, so the helper shutdown below still
        // runs.
        try {
            super.onTrimMemory(memoryLevel);
        } catch (Exception exception) {
        }
        // Acts only at TRIM_MEMORY_COMPLETE (80) or higher. The field is cleared before the stop
        // is queued, so repeated trims stop the helper at most once.
        if (memoryLevel >= android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            util.StartupHelper startupHelper = this.startupHelper;
            if (startupHelper != null) {
                this.startupHelper = null;
                biblia.de.estudio.reina.valera.PrevalAltare.executor.execute(() -> {
                    startupHelper.stop();
                });
            }
        }
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so on devices the stop
        // here may never happen.
        util.StartupHelper startupHelper =
            this.startupHelper;
        if (startupHelper != null) {
            startupHelper.stop();
        }
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Callers register implementations through addListener. onForeground is called on each live
     * one from onAppReady.
     */
    public interface AppStateListener {
        void onForeground();
    }
}
