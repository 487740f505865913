/*
 * Shows the chapter grid for one book, opens the reading screen when a chapter is tapped, and runs
 * the consent and ad setup in the background. onCreate reads the book from the intent extras,
 * sizes the grid from the chapter count, builds it through loadChapters and posts consent setup
 * and listener wiring to the main looper so both run after onCreate returns. onNewIntent and
 * onResume may switch to another book and rebuild the grid. Cross-screen state such as
 * internalNavigation, adsInitialized and the ad flags lives in static fields of PrevalAltare, and
 * onRestart and the consent callback read it.
 */
package biblia.de.estudio.reina.valera.kqidjoab;

import adapters.ChapterAdapter;

import ads.AdLoader;
import ads.ConsentHelper;
import ads.InterstitialAdManager;
import ads.RatingHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.BaseActivity;
import biblia.de.estudio.reina.valera.R;

import biblia.de.estudio.reina.valera.PosaroJerimot;
import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade;
import biblia.de.estudio.reina.valera.uwdplatero.NethopSuerte;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.activity.OnBackPressedCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import model.BookInfo;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import reading.ReadingHelper;

import util.AppUtils;
import util.ConsentManager;
import util.CacheCleaner;

public class DerribSenta extends BaseActivity {

    // ======== UI refs ========
    private RecyclerView chapterList;
    /**
     * Rebuilt by every loadChapters call and set to null in onDestroy, so callers check it for
     * null before use.
     */
    private ChapterAdapter chapterAdapter;
    /**
     * Toolbar title; found only when a support action bar exists, so it can stay null.
     */
    private TextView titleView;

    // ======== State ========
    private int bookNumber;
    /**
     * Display name of the current book, also used as the key suffix when openChapter saves the
     * last chapter read.
     */
    private String bookName;
    /**
     * Number of chapters in the current book; loadChapters draws nothing while it is 0.
     */
    private int chapterCount;
    /**
     * Last chapter read for the current book, as returned by helper.getLastChapter; loadChapters
     * parses it to select and scroll to that chapter.
     */
    private String bookAbbreviation;
    /**
     * Nonzero when the screen was opened with a "Daily" extra; openChapter then finishes this
     * screen before opening the reader.
     */
    private int dailyFlag;
    /**
     * Day/night mode read from "modType"; 2 makes the menu offer the day-mode title instead.
     */
    private int modType;
    /**
     * Font name seen at the last check; onResume compares it with the current setting to decide
     * whether to restyle the grid.
     */
    private String fontName;
    /**
     * Primary theme color, kept so onResume can recreate the screen when the setting changes.
     */
    private int themeColor;
    /**
     * Read from the "yaquiPensaba" preference; when true, the consent callback skips all ad
     * initialization.
     */
    private boolean needsConsent;
    private ConsentManager consentManager;

    /**
     * Runs shortcut creation off the main thread; it is shut down in onDestroy, and onCreate
     * checks isShutdown before submitting.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Value of the "cndgTrasp" extra; "Main" allows shortcut creation and "Remember" changes what
     * Back does.
     */
    private String sourceTag;

    // ── Start the consent flow and track the screen ──────────────────────────────────────────

    private void initAdsAndConsent() {
        // Skips consent setup if the activity is already going away, because this runs from a
        // posted callback after onCreate returns.
        if (!isFinishing() && !isDestroyed()) {
            needsConsent = prefs.getBoolean("yaquiPensaba", false);
            consentManager = ConsentManager.getInstance();
            // consentManager has to be assigned on the line above before this call, since the
            // listener in requestConsent reads it.
            requestConsent();
        }
        if (analytics != null) {
            analytics.trackScreen(this, "Chapters");
        }
    }

    // ── Re-run the sync when the stored entry count no longer matches ────────────────────────

    private void checkLastSync() {
        // The stored value holds fields joined by "@", and the second field is the index entry
        // count at the last sync.
        String lastSync = prefs.getString("ljudeaSalid", null);
        if (lastSync != null) {
            String[] parts = lastSync.split("@");
            // For example "x@42" with 42 index entries returns here; a missing value or any other
            // count falls through and restarts the cache cleaner.
            if (helper.getIndexEntries().size() == Integer.parseInt(parts[1]))
                return;
        }
        new CacheCleaner().start();
    }

    // ── Create the home-screen shortcut ──────────────────────────────────────────────────────

    private void createShortcut() {
        shortcutHelper.createShortcut(appContext, false);
    }

    // ── Ask for app rating ───────────────────────────────────────────────────────────────────

    private void showRatingDialog() {
        // Runs from a posted callback, so the activity may have finished by the time it executes.
        if (isFinishing() || isDestroyed()) return;
        RatingHelper.wderraMisera.showRatingDialog(appContext);
    }

    // ── Set up all click listeners and input handling ────────────────────────────────────────

    private void setupListeners(ImageView searchButton) {
        if (titleView != null) {
            // Tapping the toolbar title opens the book view for the current bookNumber.
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReadingHelper.wderraMisera.showBook(DerribSenta.this, bookNumber);
                }
            });
        }

        // Registered as enabled, so it takes over every Back press, including the toolbar Up
        // button that onOptionsItemSelected sends to the dispatcher.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // When the screen was reached from the "Remember" flow, Back opens PosaroJerimot
                // with that tag instead of just closing this screen.
                if (sourceTag != null && sourceTag.equals("Remember")) {
                    Intent intent = new Intent(DerribSenta.this, PosaroJerimot.class);
                    intent.putExtra("cndgTrasp", "Remember");
                    helper.launchActivity(DerribSenta.this, intent);
                } else {
                    helper.finishActivity(DerribSenta.this);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(DerribSenta.this, callback);

        if (searchInput != null) {
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action runs a search; returning false for other
                    // actions leaves them to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String text = String.valueOf(searchInput.getText()).trim();
                        helper.search(appContext, text);
                        // Closes the history dropdown so it does not stay over the results after
                        // the search runs.
                        searchInput.dismissDropDown();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (searchButton != null) {
            // Tints the search icon with the theme color, which onCreate reads before it posts
            // this setup.
            searchButton.setImageTintList(ColorStateList.valueOf(themeColor));
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = String.valueOf(searchInput.getText()).trim();
                    helper.search(appContext, text);
                }
            });
        }
    }

    // ── Handle selection from the search dropdown ────────────────────────────────────────────

    private void onSearchItemClick(AdapterView parent, View view, int position, long id) {
        // Items come from the String-array adapter built in onResume, so the cast holds.
        String selectedItem = (String) parent.getItemAtPosition(position);
        helper.search(appContext, selectedItem);
    }

    // ── Callback: load the ad once the delay is over (runs on the scheduler thread) ──────────

    private void showAdThenShutdown(InterstitialAdManager admanager, ScheduledExecutorService scheduler) {
        // Checks the flags again after the delay, because the SDK may have become ready in the
        // meantime; if it still is not ready, no ad is loaded.
        if (appContext != null && PrevalAltare.interstitialEnabled) {
            if (InterstitialAdManager.sdkReady.get()) {
                admanager.loadAd(
                        appContext.getApplicationContext(),
                        appContext.getResources().getString(R.string.admob_inters));
            }
        }
        // Shuts the scheduler down whether or not an ad loaded, so its single thread ends after
        // this one task.
        scheduler.shutdown();
    }

    // ── Open a chapter when tapped in the grid ───────────────────────────────────────────────

    private void openChapter(int book, int longPressedChapterParameter, int chapter) {
        if (prefs != null) {
            // Stores the chapter under "last" plus the book name, for example "lastGénesis" ->
            // "3", so the grid can select it on the next visit.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("last" + bookName, String.valueOf(chapter));
            editor.apply();
        }
        // Highlights the tapped chapter right away, before the reader opens.
        chapterAdapter.setSelectedChapter(chapter);

        Intent resultIntent = new Intent(this, FornicaMiser.class);
        resultIntent.putExtra("Book", book);
        resultIntent.putExtra("Chap", chapter);
        resultIntent.putExtra("ChapQuant", chapterCount);
        resultIntent.putExtra("BookName", bookName);
        resultIntent.putExtra("cndgTrasp", "Chap");
        // In daily mode this screen is closed, so Back from the reader does not return to it.
        if (dailyFlag != 0) {
            helper.finishActivity(this);
        }
        // Marks the upcoming stop as app-internal, so onRestart keeps this screen instead of
        // relaunching it.
        PrevalAltare.internalNavigation = true;
        helper.launchActivity(this, resultIntent);
    }

    // ── Auto-scroll to the last-read chapter ─────────────────────────────────────────────────

    private void scrollToChapter(int scrollChapter) {
        LinearLayoutManager layoutManager = (GridLayoutManager) chapterList.getLayoutManager();
        if (layoutManager != null) {
            // Chapters are numbered from 1 and positions from 0: chapter 5 scrolls to position 4,
            // and 0 or a negative value is clamped to position 0.
            layoutManager.scrollToPositionWithOffset(Math.max(0, scrollChapter - 1), 0);
        }
    }

    // ── Decide which ad to display (if any) ──────────────────────────────────────────────────

    private void showAdIfReady(AdLoader adsHelper) {
        String baseUnit = appContext.getResources().getString(R.string.admob_rv_ext);
        // Ad work goes ahead only when the R.string.admob_rv_ext resource is non-empty and no
        // rewarded ad is currently showing.
        if (!baseUnit.isEmpty() && !PrevalAltare.rewardedShowing) {
            InterstitialAdManager fullScreenAdhelper = InterstitialAdManager.getInstance();

            // If the SDK is ready now the interstitial loads at once; otherwise one retry is
            // scheduled for five seconds later.
            if (PrevalAltare.interstitialEnabled && InterstitialAdManager.sdkReady.get()) {
                fullScreenAdhelper.loadAd(
                        appContext.getApplicationContext(),
                        appContext.getResources().getString(R.string.admob_inters));
            } else {
                try {
                    // A new one-thread scheduler per call; showAdThenShutdown stops it after the
                    // retry.
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.schedule(() -> {
                        showAdThenShutdown(fullScreenAdhelper, scheduler);
                    }, 5L, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // A failure to schedule is only reported, and no ad is loaded for this visit.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else if (appContext.getResources().getString(R.string.admob_rv_ext).isEmpty()) {
            PrevalAltare.rewardedShowing = false;
        }
    }

    // ── Obtain consent & show ad as required ─────────────────────────────────────────────────

    private void requestConsent() {
        consentManager.requestConsent(this, new ConsentManager.ConsentListener() {
            @Override
            public void onConsentReady() {
                // Two paths: where consent is required, ad setup depends on the consent status and
                // on running in the main process; otherwise ads are allowed at once and set up
                // directly.
                if (AppUtils.isConsentRequired(appContext)) {
                    int consentStatus = consentManager.getConsentStatus();
                    analytics.trackEvent("Consent", "Result", consentManager.canRequestAds() ? "Yes" : "No");

                    // Only statuses 3 and 1 let the ad setup go on
                    if (consentStatus == 3 || consentStatus == 1) {

                        // Records whether ads may be requested under the consent the user gave,
                        // for other screens to read.
                        PrevalAltare.adsAllowed = consentManager.canRequestAds();
                        String processName = PrevalAltare.getProcessName(appContext.getApplicationContext());

                        // Ad setup runs only in the process named after the package, and only when
                        // the "yaquiPensaba" preference is off.
                        if (processName != null && processName.equals(appContext.getPackageName())
                                && !needsConsent) {

                            ConsentHelper adsHelper = ConsentHelper.getInstance();
                            adsHelper.init(appContext);

                            // adsInitialized is static, so ad setup runs at most once per process
                            // even if this screen is opened again.
                            if (features.adsEnabled(appContext)
                                    && !PrevalAltare.adsInitialized) {

                                PrevalAltare.adsInitialized = true;
                                PrevalAltare.adsPaused = false;
                                // Sets the shared ad state to 2 together with the other ready
                                // flags before the ad mode is chosen.
                                PrevalAltare.adState.set(2);
                                PrevalAltare.consentRequested = true;
                                PrevalAltare.consentChecked = true;
                                AdLoader adLoaderHandler = AdLoader.getInstance();
                                int showAd = adsHelper.getAdMode(appContext);

                                // Mode 1 starts the ads SDK, or marks it disabled when initAdsSdk
                                // is off; mode 2 tries a full-screen ad; any other mode does
                                // nothing more.
                                if (showAd == 1) {
                                    if (PrevalAltare.initAdsSdk) {
                                        AdLoader.initialize(appContext.getApplicationContext());
                                    } else {
                                        PrevalAltare.adsSdkEnabled = false;
                                    }
                                } else if (showAd == 2) {
                                    showAdIfReady(adLoaderHandler);
                                }
                            }
                        }
                    } else {
                        // Any other consent status turns ads off for the process.
                        PrevalAltare.adsAllowed = false;
                    }
                } else {
                    // No consent is required here, so ads are allowed and the setup below runs
                    // without the process-name check or the consent flags.
                    PrevalAltare.adsAllowed = true;
                    if (!needsConsent) {
                        if (features.adsEnabled(appContext)
                                && !PrevalAltare.adsInitialized) {

                            PrevalAltare.adsInitialized = true;
                            PrevalAltare.adsPaused = false;
                            PrevalAltare.adState.set(2);

                            ConsentHelper adsHelper = ConsentHelper.getInstance();
                            AdLoader adLoaderHandler = AdLoader.getInstance();
                            int showAd = adsHelper.getAdMode(appContext);

                            if (showAd == 1) {
                                if (PrevalAltare.initAdsSdk) {
                                    AdLoader.initialize(appContext.getApplicationContext());
                                } else {
                                    PrevalAltare.adsSdkEnabled = false;
                                }
                            } else if (showAd == 2) {
                                showAdIfReady(adLoaderHandler);
                            }
                        }
                    }
                }
            }

            @Override
            public void onConsentError(String e) {
                // Errors are only logged as an analytics event, and the ad flags keep their
                // previous values.
                analytics.trackEvent("Consent", "Error", e);
            }
        });
    }

    // ── Switch to another book ───────────────────────────────────────────────────────────────

    public void setBook(int book, String bookNameParameter) {
        // The grid is rebuilt only for a different book number; for the same book only the title
        // is refreshed.
        if (bookNumber != book) {
            bookNumber = book;
            bookName = bookNameParameter;
            BookInfo current = bookRepository.getBook(appContext, book);
            // If the repository has no entry, the previous chapter count stays in place.
            if (current != null) {
                chapterCount = current.getChapterCount();
            }
            bookAbbreviation = helper.getLastChapter(appContext, bookNameParameter);
            loadChapters(appContext, book);
        }
        // The title is refreshed even when the book did not change, so a new name for the same
        // number still shows.
        if (titleView != null && bookNameParameter != null) {
            titleView.setText(bookNameParameter);
        }
    }

    // ── Load the chapters grid for the selected book ─────────────────────────────────────────

    public void loadChapters(Context context, int book) {
        // Returns without building anything when there is no context, no chapters yet or no list
        // view; onCreate leaves chapterList null when the intent had no extras.
        if (context == null || chapterCount == 0 || chapterList == null) return;
        ArrayList<Integer> chapters = new ArrayList<>();
        // Chapters run from 1 to chapterCount inclusive: a count of 3 gives [1, 2, 3].
        for (int i = 1; i <= chapterCount; i++)
            chapters.add(i);

        chapterAdapter = new ChapterAdapter(getActivityContext(), chapters);
        // The adapter hands two values to the listener, and openChapter uses its third argument as
        // the chapter it saves and opens.
        chapterAdapter.setOnChapterClickListener((chapterNumber, longPressedChapter) -> {
            openChapter(book, chapterNumber, longPressedChapter);
        });

        if (chapterList != null && chapterAdapter != null) {
            chapterList.setAdapter(chapterAdapter);
        }

        // Auto-scroll to last chapter
        if (bookAbbreviation != null && !bookAbbreviation.isEmpty()) {
            // The stored last chapter is parsed with 1 as the fallback, so a non-numeric value
            // selects chapter 1.
            final int scrollChapter = AppUtils.wderraMisera
                    .parseInt(bookAbbreviation, 1);
            chapterAdapter.setSelectedChapter(scrollChapter);
            // Posted to the list so the scroll runs after the new adapter has been laid out.
            chapterList.post(() -> scrollToChapter(scrollChapter));
        }
    }

    // ── Initialise the activity ──────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have started finishing the activity; nothing is set up in
        // that case.
        if (isFinishing()) return;

        // Draws edge to edge; the inset listeners below add the padding that system bars and
        // cutouts require.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.chapters_scroll);

        // Outside reading mode this screen is not used: SempitOfrece is opened and this activity
        // closes before any view setup.
        if (!PrevalAltare.readingMode) {
            Intent intent = new Intent(this, SempitOfrece.class);
            helper.launchActivity(this, intent);
            helper.finishActivity(this);
            return;
        }

        // Initialise consent manager after lifecycle is valid
        final DerribSenta activity = this;
        // Posted so consent starts after onCreate returns and the lifecycle is valid, which
        // initAdsAndConsent checks again.
        new Handler(Looper.getMainLooper()).post(() -> {
            activity.initAdsAndConsent();
        });

        // Fetched before the posted listener setup runs, because the search button tint uses it.
        themeColor = helper.getThemeColor(this, "htocanNaciese");
        int secondaryColor = helper.getThemeColor(this, "wpuedanDenar");

        // Find views
        ImageView searchButton = findViewById(R.id.srchButon);
        searchInput = findViewById(R.id.search_auto_complete);

        // Background work: sync check
        new Thread(() -> activity.checkLastSync()).start();

        // Extract intent extras
        Bundle arguments = getIntent().getExtras();
        // All state and view setup depends on extras; without them the grid stays empty and only
        // the listeners and background checks below run.
        if (arguments != null) {
            bookNumber = arguments.getInt("Book", 1);
            bookName = arguments.getString("BookName", "");
            dailyFlag = arguments.getInt("Daily", 0);
            sourceTag = arguments.getString("cndgTrasp", "");

            // A ChapQuant of 0 or a missing one falls back to the repository's count for the book.
            chapterCount = arguments.getInt("ChapQuant", 0);
            if (chapterCount == 0) {
                BookInfo currentBook = bookRepository.getBook(appContext, bookNumber);
                if (currentBook != null) {
                    chapterCount = currentBook.getChapterCount();
                }
            }

            bookAbbreviation = helper.getLastChapter(appContext, bookName);

            // Sets up prefManager if it has not been set yet; the reads below use prefs.
            if (prefManager == null)
                prefManager = PreferenceManager.getDefaultSharedPreferences(this);
            modType = prefs.getInt("modType", 1);
            fontName = helper.getFontName(this);

            int shortcutInstalled = prefs.getInt("shorcutInstalled", 0);
            int runCount = prefs.getInt("numRun", 0);

            // A home-screen shortcut is created only when arriving from "Main" and the feature
            // allows it, on the background executor.
            if (sourceTag != null && sourceTag.equals("Main")
                    && features.canCreateShortcut(appContext)
                    && !backgroundExecutor.isShutdown()) {
                backgroundExecutor.execute(() -> {
                    activity.createShortcut();
                });
            }

            // Asks for a rating on even run counts from 2 up, when not reloading and the
            // "shorcutInstalled" value differs from the current version code: runs 2 and 4
            // qualify, 3 does not.
            if (runCount >= 2 && !PrevalAltare.reloading) {
                if (runCount % 2 == 0 && shortcutInstalled != features.getVersionCode(appContext)) {

                    if (RatingHelper.wderraMisera.shouldAskForRating(appContext)) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            activity.showRatingDialog();
                        });
                    }
                }
            }

            Toolbar toolbar2 = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar2);

            // Makes the overflow menu icon white against the app bar.
            if (toolbar2 != null && toolbar2.getOverflowIcon() != null) {
                toolbar2.getOverflowIcon()
                        .setTint(ContextCompat.getColor(this,
                                android.R.color.white));
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The title view is looked up only when the action bar exists; the toolbar's own
                // title is hidden in favor of it.
                titleView = findViewById(R.id.toolbar_title);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);

                if (titleView != null) {
                    titleView.setText(bookName);
                }
            }

            chapterList = findViewById(R.id.book_chapters_list);
            helper.applyListColor(chapterList, themeColor);
            CoordinatorLayout root = findViewById(R.id.coordinatorLayout_chapters);
            AppBarLayout header = findViewById(R.id.sherlockappbar);

            if (root != null) {
                // Side padding is the larger of the system-bar and cutout insets: left 0 with a
                // 48px cutout gives 48px of left padding.
                ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                    Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                    int leftPadding = Math.max(systemBarsInsets.left, cutoutInsets.left);
                    int rightPadding = Math.max(systemBarsInsets.right, cutoutInsets.right);

                    v.setPadding(leftPadding, v.getPaddingTop(),
                            rightPadding, v.getPaddingBottom());

                    return insets;
                });
            }

            if (chapterList != null) {
                int spacing = getResources()
                        .getDimensionPixelSize(R.dimen.chapter_spacing);

                // NethopSuerte gets the chapter spacing dimension, and scrollToChapter and
                // onResume later cast the list's layout manager to GridLayoutManager.
                chapterList.setLayoutManager(new NethopSuerte(this, spacing));

                ViewCompat.setOnApplyWindowInsetsListener(chapterList, (v, insets) -> {
                    Insets navBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                    // Bottom padding equals the system-bar bottom inset, so the last rows can
                    // scroll clear of the navigation bar.
                    v.setPadding(
                            v.getPaddingLeft(),
                            v.getPaddingTop(),
                            v.getPaddingRight(),
                            navBars.bottom);

                    // Returns CONSUMED so the list's children receive no further insets.
                    return WindowInsetsCompat.CONSUMED;
                });
            }

            if (header != null) {
                helper.styleAppBar(header, themeColor, secondaryColor);
                // The app bar is padded by the status bar height, since the window draws under it.
                ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
                    Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                    v.setPadding(
                            v.getPaddingLeft(),
                            statusBarInsets.top,
                            v.getPaddingRight(),
                            v.getPaddingBottom()
                    );
                    return insets;
                });
            }

            // Builds the grid once the layout manager and chapterCount are both set.
            loadChapters(appContext, bookNumber);
        }

        // Wire up the listeners on the main thread once the views are found
        new Handler(Looper.getMainLooper()).post(() -> {
            activity.setupListeners(searchButton);
        });

        // Look up the extras flag in the background
        new Thread(() -> {
            // Sets the static hasExtras flag from a background lookup; other code may read it
            // before the thread finishes.
            PrevalAltare.hasExtras = (TratanVerdade.wderraMisera.hasEntry("extras", "FaraonTiempo"));
        }).start();
    }

    // ── Create the options menu ──────────────────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);

        getMenuInflater().inflate(R.menu.chapters_scroll, menu);
        // These items are assumed present in R.menu.chapters_scroll; the calls below use them
        // without null checks.
        MenuItem nightItem = menu.findItem(R.id.night);
        MenuItem homeItem = menu.findItem(R.id.home);
        MenuItem shopItem = menu.findItem(R.id.shop);
        MenuItem videosItem = menu.findItem(R.id.videos);
        homeItem.setVisible(true);

        // The store and video items are hidden unless their sections are enabled.
        if (!features.isSectionEnabled(appContext, "str")) {
            shopItem.setVisible(false);
        }

        if (!features.isSectionEnabled(appContext, "vid")) {
            videosItem.setVisible(false);
        }

        // In night mode (2) the toggle is relabeled to offer day mode.
        if (modType == 2) {
            nightItem.setTitle(appContext.getResources().getString(R.string.day_mode_title));
        }

        return true;
    }

    // ── Release resources ────────────────────────────────────────────────────────────────────

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the shortcut executor so no further tasks are accepted once the screen is gone.
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }
        if (chapterList != null) {
            // Detaching the adapter drops the list's hold on it and its click listener.
            chapterList.setAdapter(null);
        }
        if (chapterAdapter != null) {
            chapterAdapter = null;
        }
    }

    // ── Handle a new intent targeting this activity ──────────────────────────────────────────

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle data = intent.getExtras();
        if (data != null) {
            // Book defaults to 1 when the extra is missing; the name and chapter count are taken
            // from the new intent in every case.
            int book = data.getInt("Book", 1);
            bookName = data.getString("BookName", "");
            chapterCount = data.getInt("ChapQuant", 0);
            if (chapterCount == 0) {
                BookInfo info = bookRepository.getBook(appContext, book);
                if (info != null) {
                    chapterCount = info.getChapterCount();
                }
            }
            // The last chapter and the grid are reloaded only for a different book, matching
            // setBook; for the same book only the title and count change.
            if (bookNumber != book) {
                bookNumber = book;
                bookAbbreviation = helper.getLastChapter(appContext, bookName);
                loadChapters(appContext, book);
            }
            if (titleView != null && bookName != null) {
                titleView.setText(bookName);
            }
        }
    }

    // ── Handle options-menu clicks ───────────────────────────────────────────────────────────

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int chosen = item.getItemId();
        if (chosen == R.id.home) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Home");
            }
            Intent intent = new Intent(this, PosaroJerimot.class);
            helper.launchActivity(this, intent);
        } else if (chosen == R.id.favorites) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Favorites");
            }
            Intent intent = new Intent(this, ManzanSubsist.class);
            helper.launchActivity(this, intent);
        } else if (chosen == R.id.mis_notes) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Notes");
            }
            Intent intent = new Intent(this, LugarDeclara.class);
            helper.launchActivity(this, intent);
        } else if (chosen == R.id.notes) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Marked");
            }
            Intent intent = new Intent(this, CarneroDesier.class);
            helper.launchActivity(this, intent);
        } else if (chosen == R.id.searchs) {
            if (analytics != null) {
                analytics.trackEvent("Home menu", "Click", "Search");
            }
            Intent intent = new Intent(this, LomosGavilla.class);
            // Clears the saved search text before opening the search screen, so it starts empty.
            PrevalAltare.lastSearch = "";
            helper.launchActivity(this, intent);
        } else if (chosen == R.id.daily) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Daily");
            }
            // The daily entry is a string list read by position: 0 book, 1 book title, 2 chapter,
            // 3 chapter title, 4 title flag, 5 end verse, 7 start verse; position 6 is not read.
            ArrayList<String> dailyList = helper.getStringList(appContext, "kvuzkxRxkm");
            if (!dailyList.isEmpty()) {
                // Numbers are parsed with 0 as the fallback, so a non-numeric field becomes 0.
                int book = helper.parseInt(dailyList.get(0), 0);
                String bookTitle = dailyList.get(1);
                int chapter = helper.parseInt(dailyList.get(2), 0);
                String chapterTitle = dailyList.get(3);
                int chapterTitleEnable = helper.parseInt(dailyList.get(4), 0);
                int endVerse = helper.parseInt(dailyList.get(5), 0);
                int startVerse = helper.parseInt(dailyList.get(7), 0);
                helper.openReading(appContext, "Chap", book, bookTitle, chapterTitle, chapterTitleEnable, endVerse, chapter, startVerse);
            }
        } else if (chosen == R.id.random) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Random");
            }
            Intent intent = new Intent(this, MandaAurora.class);
            intent.putExtra("cndgTrasp", "Random");
            helper.launchActivity(this, intent);
        } else if (chosen == R.id.night) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Night");
            }
            // The current modType is passed so the helper can switch to the opposite mode.
            helper.toggleNightMode(appContext, modType, "Chapters");
        } else if (chosen == R.id.valorar) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Rate Us");
            }
            helper.rateApp(appContext);
        } else if (chosen == R.id.more_apps) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "More apps");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(appContext.getResources().getString(R.string.link_first)));
            helper.launchActivity(this, intent);
        } else if (chosen == R.id.feedback) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Feedback");
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{appContext.getResources().getString(R.string.email)});
            intent.putExtra(Intent.EXTRA_SUBJECT, appContext.getResources().getString(R.string.bogusMiser) + ": " + getPackageName());
            intent.setType("message/rfc822");
            startActivity(Intent.createChooser(intent, appContext.getResources().getString(R.string.email_chooser)));
        } else if (chosen == R.id.settings) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Settings");
            }
            Intent intent = new Intent(this, SantifiJeremi.class);
            helper.launchActivity(this, intent);
        } else if (chosen == R.id.ads) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Remove ads");
            }
            // The remove-ads screen opens only when the R.string.pro_key resource is non-empty;
            // otherwise the tap is still logged and nothing else happens.
            if (!appContext.getResources().getString(R.string.pro_key).isEmpty()) {
                Intent intent = new Intent(this, PersoBethe.class);
                helper.launchActivity(this, intent);
            }
        } else if (chosen == R.id.share) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Share app");
            }
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appContext.getResources().getString(R.string.bogusSalhe));
            // The share text is a resource string, a line break and the store page address built
            // from the package name.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, appContext.getResources().getString(R.string.link_other) + "\n" + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, appContext.getResources().getString(R.string.bogusAviddb)));
        } else if (chosen == R.id.shop) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Store");
            }
            helper.openSection(appContext, "str");
        } else if (chosen == R.id.videos) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Video");
            }
            helper.openSection(appContext, "vid");
        } else if (chosen == android.R.id.home) {
            // Up is routed through the back dispatcher, so the callback from setupListeners
            // decides between the "Remember" screen and finishing.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            // Unhandled ids go to the base class; every handled branch returns true below.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // ── Pause ────────────────────────────────────────────────────────────────────────────────

    @Override
    public void onPause() {
        super.onPause();
    }

    // ── Restart ──────────────────────────────────────────────────────────────────────────────

    @Override
    public void onRestart() {
        super.onRestart();
        // A restart not caused by openChapter finishes this screen and relaunches it with its
        // original intent, which runs onCreate again; a restart caused by openChapter only clears
        // the flag.
        if (!PrevalAltare.internalNavigation) {
            helper.finishActivity(this);
            Intent restartIntent = getIntent();
            if (restartIntent != null) {
                helper.launchActivity(this, restartIntent);
            }
        } else {
            PrevalAltare.internalNavigation = false;
        }
    }

    // ── Resume ───────────────────────────────────────────────────────────────────────────────

    @Override
    public void onResume() {
        super.onResume();
        String newFont = helper.getFontName(appContext);
        // Only a changed font triggers restyling; the adapter is left alone if the typeface cannot
        // be resolved.
        if (!newFont.equals(fontName)) {
            fontName = newFont;
            Typeface newTypeFont = helper.getTypeface(newFont);
            if (chapterAdapter != null && newTypeFont != null) {
                chapterAdapter.setTypeface(newTypeFont);
            }
        }
        // A changed theme color recreates the activity, since colors are applied only in onCreate.
        if (helper.getThemeColor(this, "htocanNaciese") != themeColor) {
            recreate();
        }
        if (prefs != null) {
            if (prefs.getBoolean("zardidesCondu", false) && prefManager == null) {
                prefManager = PreferenceManager.getDefaultSharedPreferences(this);
            }
            // The "lastBook" preference may name a book chosen elsewhere; 0 is the default when it
            // is unset.
            int currentBook = prefs.getInt("lastBook", 0);
            if (currentBook != bookNumber) {
                BookInfo info = bookRepository.getBook(appContext, currentBook);
                if (info != null) {
                    bookName = info.getName();
                    // setBook already stores the last chapter for this book, so the scroll task
                    // below is posted only when this second lookup returns a different value.
                    setBook(currentBook, bookName);
                    bookNumber = currentBook;
                    String bookNameShortened = helper.getLastChapter(appContext, bookName);
                    if (bookNameShortened != null && !bookNameShortened.equals(bookAbbreviation)) {
                        bookAbbreviation = bookNameShortened;
                        Runnable scrollTask = new Runnable() {
                            @Override
                            public void run() {
                                if (bookAbbreviation != null && !bookAbbreviation.isEmpty()) {
                                    try {
                                        // The chapter is parsed with 1 as the fallback and moved
                                        // to position chapter - 1, the same way scrollToChapter
                                        // does it.
                                        int scrollChapter = helper.parseInt(bookAbbreviation, 1);
                                        if (chapterAdapter != null) {
                                            chapterAdapter.setSelectedChapter(scrollChapter);
                                        }
                                        LinearLayoutManager scrollLayoutManager = (GridLayoutManager) chapterList.getLayoutManager();
                                        if (scrollLayoutManager != null) {
                                            scrollLayoutManager.scrollToPositionWithOffset(Math.max(0, scrollChapter - 1), 0);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        };
                        chapterList.post(scrollTask);
                    }
                }
            }
            // Search history comes from the "hestenJurara" string set; copying it into a
            // LinkedHashSet keeps one entry per string in the dropdown.
            android.widget.ArrayAdapter<String> searchAdapter = new android.widget.ArrayAdapter<>(this,
                    android.R.layout.simple_dropdown_item_1line,
                    new LinkedHashSet<>(prefs.getStringSet("hestenJurara", new LinkedHashSet<>())).toArray(new String[0]));
            if (searchInput != null) {
                searchInput.setAdapter(searchAdapter);
                // Picking a history entry runs the search with that text right away.
                searchInput.setOnItemClickListener((av, vv, pos, id) -> onSearchItemClick(av, vv, pos, id));
            }
        }
    }

    // ── Start ────────────────────────────────────────────────────────────────────────────────

    @Override
    public void onStart() {
        super.onStart();
    }

    // ── Stop ─────────────────────────────────────────────────────────────────────────────────

    @Override
    public void onStop() {
        super.onStop();
    }

    // ── Window focus change ──────────────────────────────────────────────────────────────────

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time focus returns, because the status bar icon appearance can be reset
        // while the window is in the background.
        if (hasFocus) {
            // This local variable shadows the activity's helper field inside this block.
            WindowInsetsControllerCompat helper = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                // Passing false asks for light status bar icons, suited to the colored app bar
                // drawn behind them; failures are ignored.
                helper.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {
            }
        }
    }
}
