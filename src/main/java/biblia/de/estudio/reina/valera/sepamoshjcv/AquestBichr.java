/*
 * Lists the chapters of one book as a grid of numbers and opens the reader on the chosen chapter.
 * It also offers search, a menu of other screens and an ad set-up that runs at most once per
 * process after consent. onCreate reads the book from the launch extras, builds the grid through
 * populateChapters, and posts loadSettings and setupListeners to run after it; loadSettings leads
 * to initConsent, whose callback may preload an interstitial or show one through
 * scheduleInterstitial. onResume keeps the grid in line with the "lastBook" preference via
 * selectBook and refreshes the search suggestions, while static PrevalAltare flags such as
 * fullScreen pass state between a chapter tap and onRestart.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import biblia.de.estudio.reina.valera.LiberSinago;
import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.R;
import biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import adapters.ChapterGridAdapter;

import ads.AdLaunchCounter;
import ads.AdsManager;
import ads.InterstitialLoader;
import ads.PromptManager;

import core.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import model.BookInfo;

import reading.ReadingHelper;

import util.AppUtils;
import util.CacheCleaner;
import util.ConsentManager;

/**
 * bookId, bookName, chapterCount and savedChapter must agree before populateChapters runs, because
 * it reads chapterCount and savedChapter from these fields rather than from its arguments.
 */
public class AquestBichr extends BaseActivity {
    private GridView chapterGrid;
    private ChapterGridAdapter adapter;
    private TextView titleView;
    /**
     * Holds the view holder of whichever grid cell getView bound last; every bind overwrites it
     * and onDestroy clears it.
     */
    private ChapterGridAdapter.ViewHolder selectedHolder;
    /**
     * Boxed so it can stay null when the screen opens without extras; onResume checks for null
     * before comparing it with the stored book.
     */
    private Integer bookId;
    private String bookName;
    /**
     * Number of chapter cells to show; 0 means unknown, and populateChapters then leaves the grid
     * untouched.
     */
    private int chapterCount;
    /**
     * Nonzero when the screen was opened with the "Daily" extra; a chapter tap then closes this
     * screen before the reader opens.
     */
    private Integer dailyFlag;
    private String launchSource;
    /**
     * Last chapter opened for the current book, kept as text; a cell is highlighted only when its
     * text equals it exactly, so "3" matches but "03" does not.
     */
    private String savedChapter;
    /**
     * Read from "modType" with default 1; the value 2 swaps the title of the night-mode menu item.
     */
    private int displayMode;
    private ConsentManager consentManager;
    /**
     * Read from "jextiendMenospr"; when true, the consent callback skips all ad set-up.
     */
    private boolean adsRemoved;
    /**
     * A single worker thread owned by this screen and shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Redirects to AcostoCspwd and stops unless PrevalAltare.readingMode is set. Otherwise it
     * reads the launch extras and builds the toolbar, insets and grid, but only when extras exist.
     * Settings, consent and listeners are posted to run after it returns, and the cache check and
     * remote lookup run on threads of their own.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edge-to-edge setup
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(),
                        getWindow().getDecorView());
        // Passing false keeps the status-bar icons light over the content that is now drawn
        // beneath the bar.
        windowInsetsController.setAppearanceLightStatusBars(false);

        setContentView(R.layout.aquest_bichr);

        // Until start-up is done, the user is sent to AcostoCspwd and this screen closes. onCreate
        // returns before any other field or view is set up.
        if (!PrevalAltare.readingMode) {
            Intent audioIntent = new Intent(AquestBichr.this, AcostoCspwd.class);
            navigator.openActivity(AquestBichr.this, audioIntent);
            navigator.closeActivity(AquestBichr.this);
            return;
        }

        // Defer loading of settings and consent
        final Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper makes loadSettings run after onCreate has returned, so
        // consent and ad set-up start once the screen is built rather than inside onCreate.
        handler.post(this::loadSettings);

        ImageView searchButton = findViewById(R.id.choAquelMeanscuatro);
        searchInput = findViewById(R.id.fichorEnganchesprimero);

        // Safe analytics call
        if (analytics != null) {
            analytics.trackScreen(this, "Chapters");
        }

        // Async cache management
        new Thread(this::refreshChapterCacheIfStale).start();

        // Read intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing extras fall back to book 1, an empty name, Daily 0, an empty source and 0
            // chapters; a count of 0 is looked up in the database just below.
            bookId = extras.getInt("Book", 1);
            bookName = extras.getString("BookName", "");
            dailyFlag = extras.getInt("Daily", 0);
            launchSource = extras.getString("uvalenJuvqf", "");
            chapterCount = extras.getInt("ChapQuant", 0);

            // Look up the chapter count when it wasn't passed
            if (chapterCount == 0) {
                // If the database has no such book, chapterCount stays 0 and the grid is left
                // empty.
                BookInfo book = bookDatabase.getBook(activity, bookId);
                if (book != null) {
                    chapterCount = book.getChapterCount();
                }
            }

            // May be null when this book has no stored chapter, and then no cell is highlighted.
            savedChapter = navigator.getLastChapter(activity, bookName);

            displayMode = prefs.getInt("modType", 1);
            int oldShorcutNumber = prefs.getInt("shorcutInstalled", 0);
            int numberOfRuns = prefs.getInt("numRun", 0);

            // Opening from "Main" asks for the home-screen shortcut when the config allows it.
            if (launchSource != null) {
                // Only a "Main" launch source switches the active mode off through modeManager,
                // and only when helper reports that mode as on.
                if (launchSource.equals("Main")) {
                    if (helper.isModeActive(activity)) {
                        modeManager.setActive(activity, false);
                    }
                }
            }

            // The prompt is considered only on even run counts of 2 or more, when verseNumbers is
            // off and the stored shortcut version differs from the current one; for example, run 4
            // with stored 0 and current 1 qualifies, while run 5 does not.
            if (numberOfRuns >= 2 &&
                    !PrevalAltare.verseNumbers &&
                    (numberOfRuns % 2) == 0 &&
                    oldShorcutNumber != helper.getShortcutVersion(activity)) {
                if (PromptManager.pcompeRompie.shouldShow(activity)) {
                    // Shown from a posted task that checks again that the activity is still alive,
                    // since the task may run after the user has left.
                    handler.post(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            PromptManager.pcompeRompie.show(activity);
                        }
                    });
                }
            }

            // Setup Toolbar
            Toolbar toolbar = findViewById(R.id.toolbarChaptateQuin);
            // Installing the toolbar first lets getSupportActionBar below return it, so the title
            // setup can run.
            setSupportActionBar(toolbar);

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Setup title view
                titleView = findViewById(R.id.tituloSoloSiete);
                // The built-in title is hidden, and the book name goes into titleView instead,
                // which setupListeners makes tappable.
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);

                // Set initial title
                if (titleView != null) {
                    titleView.setText(bookName);
                }
            }

            // Setup the chapter grid and inset padding
            chapterGrid = findViewById(R.id.chapterGrid);
            CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinatorChaptateDoce);
            AppBarLayout appBarLayout = findViewById(R.id.appbarChaptateOcho);

            if (coordinatorLayout != null) {
                // Each side takes the larger of the system-bar inset and the display-cutout inset;
                // for example, bar 0 and cutout 80 on the left gives 80. Top and bottom padding
                // are kept as they are.
                ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (mView, windowInsets) -> {
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                    int left = Math.max(insets.left, cutoutInsets.left);
                    int right = Math.max(insets.right, cutoutInsets.right);
                    mView.setPadding(left, mView.getPaddingTop(), right, mView.getPaddingBottom());
                    // Returned unconsumed so that views inside the layout can still receive the
                    // insets.
                    return windowInsets;
                });
            }

            if (chapterGrid != null) {
                // Single choice mode lets getView mark exactly the saved chapter as checked;
                // clearChoices drops any check left over from before.
                chapterGrid.setTextFilterEnabled(true);
                chapterGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                chapterGrid.clearChoices();

                ViewCompat.setOnApplyWindowInsetsListener(chapterGrid, (mView, windowInsets) -> {
                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                    // Apply the bottom inset as padding to the grid
                    mView.setPadding(
                            mView.getPaddingLeft(),
                            mView.getPaddingTop(),
                            mView.getPaddingRight(),
                            systemBars.bottom
                    );
                    // Consuming the insets here stops them at the grid once its bottom padding is
                    // set, so the last row can scroll clear of the navigation bar.
                    return WindowInsetsCompat.CONSUMED;
                });
            }

            if (appBarLayout != null) {
                ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                    // Only the status-bar height goes to the top, so the toolbar sits below the
                    // status bar in edge-to-edge mode.
                    v.setPadding(v.getPaddingLeft(), bars.top, v.getPaddingRight(), v.getPaddingBottom());
                    return insets;
                });
            }

            // Fill the chapter grid
            populateChapters(activity, bookId);
        }

        // Setup listeners
        handler.post(() -> setupListeners(searchButton));

        // Read the remote value in the background
        new Thread(() -> PrevalAltare.pendingUpdate =
                TratanVerdade.wderraMisera.hasEntry("extras", "FaraonTiempo"))
                .start();
    }

    /**
     * Runs as a posted task after onCreate, so titleView, chapterGrid, savedChapter and
     * launchSource already hold their values by then. It wires the title tap, back handling and
     * both search triggers.
     */
    private void setupListeners(ImageView searchButton) {
        // Setup click listener for book title
        if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // bookId is read when the tap happens, so the tap follows any later book
                    // change made by selectBook or onNewIntent.
                    ReadingHelper.wderraMisera.showBook(activity, bookId);
                }
            });
        }

        final Runnable noop = new Runnable() {
            @Override
            public void run() {
                //do nothing
            }
        };

        if (savedChapter != null) {
            chapterGrid.post(noop);
        }

        // Handle back button
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            // Back from a "Remember" launch opens LiberSinago with the same source instead of
            // closing; any other source just closes this screen.
            @Override
            public void handleOnBackPressed() {
                if (launchSource != null && launchSource.equals("Remember")) {
                    Intent intent = new Intent(AquestBichr.this, LiberSinago.class);
                    intent.putExtra("uvalenJuvqf", "Remember");
                    navigator.openActivity(AquestBichr.this, intent);
                } else {
                    navigator.closeActivity(AquestBichr.this);
                }
            }
        };
        // Registered with this activity as its lifecycle owner, so the callback is removed when
        // the activity is destroyed.
        this.getOnBackPressedDispatcher().addCallback(this, callback);

        if (searchInput != null) {
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is handled; other actions return false and
                    // keep their default behavior.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // The terms are trimmed but may be empty, and navigator.search receives
                        // them as they are.
                        String terms = String.valueOf(searchInput.getText()).trim();

                        navigator.search(activity, terms);
                        // Hides the suggestion drop-down once a search has been started.
                        searchInput.dismissDropDown();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (searchButton != null ) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The button runs the same search as the keyboard action but leaves the
                    // suggestion list as it is.
                    String terms = String.valueOf(searchInput.getText()).trim();

                    navigator.search(activity, terms);
                }
            });
        }
    }

    /**
     * Runs on its own thread from onCreate. The stored "fochentExpzq" value is split on "@" and
     * its second field is read as a book count. The cache is cleared when no value is stored or
     * when that count differs from the current book list; for example, "x@66" with 66 books keeps
     * the cache, while 73 books clears it.
     */
    private void refreshChapterCacheIfStale() {
        final String previousCache = prefs.getString("fochentExpzq", null);
        if (previousCache == null) {
            CacheCleaner clearCache = new CacheCleaner();
            clearCache.clear();
        } else {
            final String[] cacheFields = previousCache.split("@");
            int bookCount = navigator.getBookList().size();
            int cachedBookCount = Integer.parseInt(cacheFields[1]);

            if (bookCount != cachedBookCount) {
                CacheCleaner clearCache = new CacheCleaner();
                clearCache.clear();
            }
        }
    }

    /**
     * Runs the superclass first, then shuts down the executor and detaches the grid's adapter, and
     * finally drops the adapter and holder references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleanup executor
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }

        // Cleanup adapters and references
        if (chapterGrid != null) {
            // Detaching the adapter lets the grid release its cells and the anonymous adapter,
            // which, as an inner class, refers to this activity.
            chapterGrid.setAdapter(null);
        }

        if (adapter != null) {
            adapter = null;
        }

        if (selectedHolder != null) {
            selectedHolder = null;
        }
    }

    /**
     * Posted from onCreate, so the guard skips the work if the screen finished before the task
     * ran. consentManager must be set before initConsent, which uses it both directly and inside
     * its callback.
     */
    private void loadSettings() {
        if (isFinishing() || isDestroyed()) return;
        adsRemoved = prefs.getBoolean("jextiendMenospr", false);
        consentManager = ConsentManager.getInstance();
        initConsent();
    }

    /**
     * Handles a new launch of this same screen. The name and chapter count are always replaced,
     * but bookId, savedChapter and the grid change only when the book differs; the title follows
     * the new name.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        Bundle extras = newIntent.getExtras();
        if (extras != null) {
            // A missing "Book" extra defaults to 1, as in onCreate.
            int newBookId = extras.getInt("Book", 1);
            bookName = extras.getString("BookName", "");
            chapterCount = extras.getInt("ChapQuant", 0);

            // If ChapQuant is missing, get it directly from database
            if (chapterCount == 0) {
                BookInfo book = bookDatabase.getBook(activity, newBookId);
                if (book != null) {
                    chapterCount = book.getChapterCount();
                }
            }

            // Only update UI if book actually changed
            if (bookId != newBookId) {
                bookId = newBookId;
                // savedChapter is updated before populateChapters so that getView highlights the
                // new book's chapter.
                savedChapter = navigator.getLastChapter(activity, bookName);
                populateChapters(activity, newBookId); // Use same method as onCreate
            }

            if (titleView != null && bookName != null) {
                titleView.setText(bookName);
            }
        }
    }

    /**
     * Builds one cell per chapter from 1 to chapterCount, so a count of 3 gives 1, 2, 3. The count
     * comes from the field, and bookNumber is used only in the reader intent. With a null context
     * or a count of 0 the method returns early and leaves any earlier adapter in place.
     */
    public void populateChapters(Context context, final int bookNumber) {
        // Safety checks
        if (context == null || chapterCount == 0) {
            return;
        }

        // Generate chapter list
        final ArrayList<Integer> chapters = new ArrayList<Integer>();
        for (int i = 1; i <= chapterCount; i++) {
            chapters.add(i);
        }

        // Preload backgrounds and colors for the chapter grid items
        final Drawable selectedBackgroundT = ContextCompat.getDrawable(context, R.drawable.equal_corner_low_selectedt);
        final Drawable backgroundChapter = ContextCompat.getDrawable(context, R.drawable.equal_corner_low_chapter);
        final int textColorSelected = ContextCompat.getColor(context, android.R.color.white);
        final int textColorChapter = ContextCompat.getColor(context, R.color.chapter_color);

        adapter = new ChapterGridAdapter(getAppContext(), chapters) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter's view carries its holder as the tag; a cell without one is
                // returned unstyled.
                View view = super.getView(position, convertView, parent);
                selectedHolder = (ChapterGridAdapter.ViewHolder) view.getTag();

                if (selectedHolder == null) return view;

                final TextView tv = selectedHolder.chapterText;
                String chapter = tv.getText().toString();

                // Every bind sets both the background and the text color, because convertView may
                // be a recycled cell that was highlighted for another chapter.
                if (chapter.equals(savedChapter)) {
                    // Also marks the position as checked in single-choice mode, so the grid's
                    // checked item follows the saved chapter.
                    chapterGrid.setItemChecked(position, true);
                    tv.setBackground(selectedBackgroundT);
                    tv.setTextColor(textColorSelected);
                } else {
                    tv.setBackground(backgroundChapter);
                    tv.setTextColor(textColorChapter);
                }
                return view;
            }
        };
        chapterGrid.setAdapter(adapter);

        chapterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                final TextView chapTextView = view.findViewById(R.id.chapterTextView);
                // The chapter number is parsed from the cell text, which the adapter fills from
                // the list of numbers built above.
                final Integer chapter = Integer.valueOf(chapTextView.getText().toString());

                view.setSelected(true);

                // The tapped cell is repainted at once so it shows as chosen before the reader
                // opens.
                chapTextView.setBackgroundResource(R.drawable.chapter_clicked_background);
                chapTextView.setTextColor(ContextCompat.getColor(context, android.R.color.white));

                // Remember the last chapter opened for this book
                SharedPreferences prefs = AquestBichr.this.prefs;
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Saved under "last" followed by the book name, with the chapter as text;
                    // apply() writes the change in the background.
                    editor.putString("last" + bookName, String.valueOf(chapter));
                    editor.apply();
                }

                Intent intent = new Intent(AquestBichr.this, LibradoReban.class);

                // The reader receives the book, chapter, chapter count and name, plus the source
                // "Chap".
                intent.putExtra("Book", bookNumber);
                intent.putExtra("Chap", chapter);
                intent.putExtra("ChapQuant", chapterCount);
                intent.putExtra("BookName", bookName);
                // Indicate the activity started from the chapter selection page
                intent.putExtra("uvalenJuvqf", "Chap");
                // When the screen was opened with a nonzero Daily flag, it is closed before the
                // reader starts.
                if(dailyFlag != 0)
                {
                    navigator.closeActivity(AquestBichr.this);
                }
                // fullScreen tells onRestart that the user is coming back from the reader, so
                // onRestart clears the flag instead of recreating this screen.
                PrevalAltare.fullScreen = true;
                navigator.openActivity(AquestBichr.this, intent);
            }
        });
    }

    // ===== HELPER METHODS =====

    public void selectBook(int bookPosition, String bookNameNew) {
        // Rebuilds only when the position differs from bookId. The name, saved chapter and chapter
        // count are refreshed first so that populateChapters uses them, and if the database has no
        // such book the previous chapterCount is kept. The title is updated in either case
        // whenever a name is given.
        if (bookId != bookPosition) {
            bookId = bookPosition;
            bookName = bookNameNew;
            savedChapter = navigator.getLastChapter(activity, bookNameNew);

            BookInfo book = bookDatabase.getBook(activity, bookPosition);
            if (book != null) {
                chapterCount = book.getChapterCount();
            }

            populateChapters(activity, bookPosition);
        }

        // Update title
        if (titleView != null && bookNameNew != null) {
            titleView.setText(bookNameNew);
        }
    }

    /**
     * Runs on the scheduler thread five seconds after scheduleInterstitial found ads not yet
     * ready. The interstitial is shown only if ads are ready by then, with no further retry, and
     * the scheduler is shut down either way so its thread can end.
     */
    private void showDelayedAd(AdsManager ads, InterstitialLoader interstitial, ScheduledExecutorService scheduler) {
        if (PrevalAltare.hasLocalizedName && AdsManager.initialized.get()) {
            ads.showInterstitial(activity.getApplicationContext(), activity.getResources().getString(R.string.ad_fullscreen_id), interstitial);
        }
        scheduler.shutdown();
    }

    // === CONSENT MANAGEMENT ===

    private void initConsent() {
        // The callback splits on whether consent is required. When it is, only status 1 or 3 goes
        // on, recording consentGiven and, in the app's main process, initializing the launch
        // counter; any other status sets consentGiven to false. When consent is not required,
        // consentGiven is true and ad set-up starts without the process check. In both paths ads
        // are set up only if they were not removed, helper allows them and adsInitialized is still
        // false.
        consentManager.requestConsent(this, new ConsentManager.ConsentListener() {

            @Override
            public void onConsentReady() {

                if (AppUtils.isConsentRequired(AquestBichr.this.activity)) {
                    int consentResult = AquestBichr.this.consentManager.getConsentStatus();
                    AquestBichr.this.analytics.trackEvent("Consent", "Result", AquestBichr.this.consentManager.isConsentGranted() ? "Yes" : "No");
                    // Only status codes 3 and 1 continue with ad initialization
                    if (consentResult == 3 || consentResult == 1) {

                        // Even for status 1 or 3, consentGiven follows isConsentGranted, so it can
                        // be false here.
                        PrevalAltare.consentGiven = AquestBichr.this.consentManager.isConsentGranted();

                        String processName = PrevalAltare.getProcessName(AquestBichr.this.activity.getApplicationContext());
                        if (processName != null) {
                            // Comparing with the package name limits ad set-up to the app's main
                            // process.
                            if (processName.equals(AquestBichr.this.activity.getPackageName())) {
                                // Only when ads have not been removed
                                if (!adsRemoved) {
                                    // Initialize ads
                                    AdLaunchCounter launchCounter = AdLaunchCounter.getInstance();
                                    launchCounter.initialize(activity);

                                    // adsInitialized is set true before any ad work, so later screens in
                                    // the same process skip this block. An ad is set up at most
                                    // once per process.
                                    if (helper.canShowAds(AquestBichr.this.activity) && !PrevalAltare.adsInitialized) {
                                        PrevalAltare.adsInitialized = true;
                                        PrevalAltare.swipeEnabled = false;
                                        PrevalAltare.tabIndex = 2;
                                        PrevalAltare.consentShown = true;
                                        PrevalAltare.consentChecked = true;

                                        final InterstitialLoader interstitial = InterstitialLoader.getInstance();
                                        // A launch count of 1 either preloads an interstitial,
                                        // when wakeLockHeld is set, or clears tabsOpen; a count of
                                        // 2 tries to show one; any other count does nothing more.
                                        final int launchCount = launchCounter.getLaunchCount(AquestBichr.this.activity);
                                        if (launchCount == 1) {
                                            if (PrevalAltare.wakeLockHeld) {
                                                InterstitialLoader.preload(AquestBichr.this.activity.getApplicationContext());
                                            } else {
                                                PrevalAltare.tabsOpen = false;
                                            }
                                        } else if (launchCount == 2) {
                                            scheduleInterstitial(interstitial);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        PrevalAltare.consentGiven = false;
                    }
                } else {
                    // This branch leaves consentShown and consentChecked as they are and sets only
                    // the flags below.
                    PrevalAltare.consentGiven = true;

                    if (!adsRemoved) {
                        if (helper.canShowAds(AquestBichr.this.activity) && !PrevalAltare.adsInitialized) {
                            PrevalAltare.adsInitialized = true;
                            PrevalAltare.swipeEnabled = false;
                            PrevalAltare.tabIndex = 2;

                            AdLaunchCounter launchCounter = AdLaunchCounter.getInstance();

                            final InterstitialLoader interstitial = InterstitialLoader.getInstance();
                            final int launchCount = launchCounter.getLaunchCount(AquestBichr.this.activity);
                            if (launchCount == 1) {
                                if (PrevalAltare.wakeLockHeld) {
                                    InterstitialLoader.preload(AquestBichr.this.activity.getApplicationContext());
                                } else {
                                    PrevalAltare.tabsOpen = false;
                                }
                            } else if (launchCount == 2) {
                                scheduleInterstitial(interstitial);
                            }
                        }
                    }
                }
            }

            @Override
            public void onConsentError(String error) {
                // Log the consent error
                AquestBichr.this.analytics.trackEvent("Consent", "Error", error);
            }
        });
    }

    /**
     * Acts only when the fullscreen_ads_config string is non-empty and readerMode is off. If ads
     * are ready it shows the interstitial now; otherwise a one-thread scheduler calls
     * showDelayedAd after 5 seconds. An empty config string resets readerMode to false, while a
     * non-empty config with readerMode on does nothing.
     */
    private void scheduleInterstitial(final InterstitialLoader interstitial) {

        if (!activity.getResources().getString(R.string.fullscreen_ads_config).isEmpty() && !PrevalAltare.readerMode) {
            final AdsManager ads = AdsManager.getInstance();

            // Show right away when ready, otherwise retry once after 5 seconds
            if (PrevalAltare.hasLocalizedName && AdsManager.initialized.get()) {
                ads.showInterstitial(activity.getApplicationContext(), activity.getResources().getString(R.string.ad_fullscreen_id), interstitial);
            } else {
                try {
                    // A new scheduler is made for each call, and showDelayedAd shuts it down after
                    // its single run.
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.schedule(() -> showDelayedAd(ads, interstitial, scheduler), 5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // A failure while creating or scheduling the task is reported to Crashlytics,
                    // and no ad is shown.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else {
            if (activity.getResources().getString(R.string.fullscreen_ads_config).isEmpty()) {
                PrevalAltare.readerMode = false;
            }
        }
    }

    // === MENU HANDLING ===

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu file:
        MenuCompat.setGroupDividerEnabled(menu, true);
        // Dividers are enabled before inflating so the menu's groups are separated. The home item
        // is always shown; the store and video items stay visible only when helper reports the
        // "str" and "vid" features as enabled, and displayMode 2 gives the night item its other
        // title.
        getMenuInflater().inflate(R.menu.menu_docena_cinco, menu);
        MenuItem item = menu.findItem(R.id.docenaCincoViaq);
        MenuItem item2 = menu.findItem(R.id.menuMainUno);
        MenuItem item3 = menu.findItem(R.id.docenaCorreccQuin);
        MenuItem item4 = menu.findItem(R.id.docenaCincoAqui);
        item2.setVisible(true);
        if (!helper.isFeatureEnabled(activity, "str")) {
            item3.setVisible(false);
        }
        if (!helper.isFeatureEnabled(activity, "vid")) {
            item4.setVisible(false);
        }
        if (displayMode == 2) {
            item.setTitle(activity.getResources().getString(R.string.senoracion_bejefeHanaon));
        }
        return true;
    }

    /**
     * Each handled item logs a click event when analytics is available, then opens its screen or
     * action and returns true; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menuMainUno) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Home");
            }
            Intent iLink = new Intent(AquestBichr.this, LiberSinago.class);
            navigator.openActivity(AquestBichr.this, iLink);
            return true;
        } else if (itemId == R.id.docenaCincoNueveb) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Favorites");
            }
            Intent iLink = new Intent(AquestBichr.this, CieloCorrien.class);
            navigator.openActivity(AquestBichr.this, iLink);

            return true;
        } else if (itemId == R.id.docenaCincoEldrespwd) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Notes");
            }
            Intent iLink = new Intent(AquestBichr.this, DelitGabao.class);
            navigator.openActivity(AquestBichr.this, iLink);

            return true;
        }  else if (itemId == R.id.docenaQuinCuatrob) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Marked");
            }
            Intent iLink = new Intent(AquestBichr.this, EfesoCuaren.class);
            navigator.openActivity(AquestBichr.this, iLink);

            return true;
        }else if (itemId == R.id.docenaCincoSeismi) {
            if (analytics != null) {
                // This item logs its click under "Home menu", not "Chapter menu".
                analytics.trackEvent("Home menu", "Click", "Search");
            }
            Intent iLink = new Intent(AquestBichr.this, TreintaRaices.class);
            // packageSuffix is cleared before the search screen opens.
            PrevalAltare.packageSuffix = "";
            navigator.openActivity(AquestBichr.this, iLink);
            return true;
        } else if (itemId == R.id.docenaCincoEngranajodoce) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Daily");
            }
            // The stored "ienvieLejos" list is read by position: 0 is the book, 1 the name, 2 the
            // chapter, 3 the chapter text, 4 the verse, and 5 and 7 are passed as versionId and
            // version. Each number is parsed with a fallback of 0, and an empty list does nothing.
            ArrayList verseInfo = navigator.getStoredList(activity, "ienvieLejos");
            if (verseInfo.isEmpty()) {
                //Do nothing
            } else {
                int book = navigator.parseIntOrDefault((String) verseInfo.get(0), 0);
                String bookName = (String) verseInfo.get(1);
                int chapter = navigator.parseIntOrDefault((String) verseInfo.get(2), 0);
                String chapterString = (String) verseInfo.get(3);
                int verse = navigator.parseIntOrDefault((String) verseInfo.get(4), 0);
                int versionId = navigator.parseIntOrDefault((String) verseInfo.get(5), 0);
                int version = navigator.parseIntOrDefault((String) verseInfo.get(7), 0);
                navigator.showVersePopup(activity, "Chap", book, bookName, chapterString, verse, versionId, chapter, version);
            }
            return true;
        } else if (itemId == R.id.docenaCincoAtentom) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Random");
            }
            Intent iLink = new Intent(AquestBichr.this, AbrieVienen.class);
            iLink.putExtra("uvalenJuvqf", "Random");
            navigator.openActivity(AquestBichr.this, iLink);
            return true;
        } else if (itemId == R.id.docenaCincoViaq) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Night");
            }
            navigator.toggleNightMode(activity, displayMode, "Chapters");
            return true;
        } else if (itemId == R.id.docenCincoQuin) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Rate Us");
            }
            navigator.rateApp(activity);
            return true;
        } else if (itemId == R.id.docenaQuinCuatroa) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "More apps");
            }
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(activity.getResources().getString(R.string.reina_valer_url)));
            navigator.openActivity(AquestBichr.this, intent);
            return true;
        } else if (itemId == R.id.docenaCincoAquimp){
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Feedback");
            }
            // The message/rfc822 type makes the chooser offer mail apps, and the subject ends with
            // this app's package name.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{activity.getResources().getString(R.string.correo_electronico)});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.comentarios_electronicos) + ": " + getPackageName());
            emailIntent.setType("message/rfc822");
            // Always use string resources for UI elements.
            startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.email_picker)));
            return true;
        } else if (itemId == R.id.docenCincoSieteb) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Settings");
            }
            Intent iLink = new Intent(AquestBichr.this, GentiAtemori.class);
            navigator.openActivity(AquestBichr.this, iLink);
            return true;
        } else if (itemId == R.id.docenaCuatrod) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Remove ads");
            }
            // The remove-ads screen opens only when the ad_interstitial_id string is non-empty;
            // otherwise the tap does nothing beyond logging.
            if (!activity.getResources().getString(R.string.ad_interstitial_id).isEmpty()) {
                Intent iLink = new Intent(AquestBichr.this, XzjfdSephar.class);
                navigator.openActivity(AquestBichr.this, iLink);
            }
            return true;
        } else if (itemId == R.id.docenaCincoPaq) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Share app");
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.share_app_content_heading));
            // The shared text ends with a Play Store link built from this app's package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.share_app_content) + "\nhttps://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.titulo_compartir_app)));
            return true;
        } else if (itemId == R.id.docenaCorreccQuin) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Store");
            }
            navigator.openFeature(AquestBichr.this.activity, "str");
            return true;
        } else if (itemId == R.id.docenaCincoAqui) {
            if (analytics != null) {
                analytics.trackEvent("Chapter menu", "Click", "Video");
            }
            navigator.openFeature(AquestBichr.this.activity, "vid");
            return true;
        } else if (itemId == android.R.id.home) {
            // The up arrow closes this screen, and the superclass still receives the item.
            navigator.closeActivity(AquestBichr.this);
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    // === SUGGESTION HANDLING ===

    private void onSuggestionClick(AdapterView<?> parent, View view, int position, long id) {
        // The suggestions come from an adapter built on a String array in onResume, so the cast
        // holds, and the chosen text is searched as it is.
        String selectedSuggestion = (String) parent.getItemAtPosition(position);
        navigator.search(activity, selectedSuggestion);
    }

    // === NAVIGATION ===

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Coming back to this screen from anywhere but the reader closes it and reopens it with the
     * intent from getIntent(), so it is built again from scratch. Coming back from the reader,
     * fullScreen is true and is only cleared, and the current screen stays.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        // Reopen this screen unless a chapter was opened from here
        if (!PrevalAltare.fullScreen) {
            navigator.closeActivity(AquestBichr.this);

            Intent intent = getIntent();
            if (intent != null) {
                navigator.openActivity(this, intent);
            }

        } else {
            PrevalAltare.fullScreen = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every return to the screen. It may switch the shown book to the stored one, then
     * rebuilds the search suggestion list so that terms saved elsewhere appear.
     */
    @Override
    public void onResume() {
        super.onResume();

        int mainBookId = prefs.getInt("lastBook", 0);

        // "lastBook" (default 0) is compared with the shown book. When it differs and the database
        // knows the book, the screen switches to that book. Opened without extras, no book is shown
        // and the grid was never set up, so nothing is switched.
        if (bookId != null && mainBookId != bookId) {
            BookInfo newBook = bookDatabase.getBook(activity, mainBookId);

            if(newBook != null) {
                bookName = newBook.getName();
                // selectBook refreshes the name, chapter count, saved chapter and grid, and it
                // also sets bookId itself.
                selectBook(mainBookId, bookName);
                bookId = mainBookId;

                // Update saved chapter and scroll the grid to it
                final String newSavedChapter = navigator.getLastChapter(activity, bookName);
                // The grid is scrolled when the new book has a saved chapter. The scroll is posted
                // so it runs after the grid has laid out the new adapter.
                if (newSavedChapter != null) {
                    savedChapter = newSavedChapter;

                    final Runnable scrollToChapter = new Runnable() {
                        @Override
                        public void run() {
                            if (savedChapter != null && !savedChapter.isEmpty()) {
                                try {
                                    // The chapter text is parsed with a fallback of 1 and shifted
                                    // to a zero-based position, so chapter "12" scrolls to cell
                                    // 11.
                                    int position = navigator.parseIntOrDefault(savedChapter, 1);
                                    chapterGrid.setSelection(position - 1);
                                } catch (NumberFormatException e) {
                                    // Ignore a malformed chapter number
                                }
                            }
                        }
                    };
                    chapterGrid.post(scrollToChapter);
                }
            }
        }

        // Set adapter to searchTerms AutoCompleteTextView each time onResume is called
        Set<String> searchTerms = new LinkedHashSet<String>(prefs.getStringSet("hdisceTfeov", new LinkedHashSet<String>()));

        // The suggestions come from a copy of the "hdisceTfeov" set, since a set returned by
        // getStringSet must not be modified; the array keeps the copy's iteration order.
        ArrayAdapter<String> suggestionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, searchTerms.toArray(new String[0]));

        // A fresh adapter is set on each resume, so terms added while the user was away appear.
        searchInput.setAdapter(suggestionsAdapter);

        // Tapping a suggestion searches for it straight away through onSuggestionClick.
        searchInput.setOnItemClickListener((parent, view, position, id) -> {
            onSuggestionClick(parent, view, position, id);
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
