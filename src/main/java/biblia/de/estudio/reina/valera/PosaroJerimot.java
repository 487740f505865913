/*
 * Shows the home screen's book list in three tabs, whose lists come from dataSource under the keys
 * "msyvtcJedaia", "tturbaPregunt" and "mlibrarePromes". Each list loads on a single background
 * thread and is applied on the UI thread, with a scroll to the last opened book; the scroll math
 * treats the second tab as books 1 to oldTestament and the third as the books after it. onCreate
 * reads saved state from preferences, may redirect to another screen, and sets up edge-to-edge
 * views. It then posts setupControls and initAds to run after it returns and schedules delayed
 * work on a second executor. A screen key saved under "nzimSnakg" is opened once from onResume
 * through openScreen, and onNewIntent re-arms that; back presses show an exit dialog that may load
 * a native ad.
 */
package biblia.de.estudio.reina.valera;

import adapters.BookAdapter;

import ads.ActivityTracker;
import ads.AdLoader;
import ads.ConsentHelper;
import ads.InterstitialAdManager;
import ads.NativeAdManager;
import ads.Preloader;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biblia.de.estudio.reina.valera.kqidjoab.CarneroDesier;
import biblia.de.estudio.reina.valera.kqidjoab.DerribSenta;
import biblia.de.estudio.reina.valera.kqidjoab.FornicaMiser;
import biblia.de.estudio.reina.valera.kqidjoab.LomosGavilla;
import biblia.de.estudio.reina.valera.kqidjoab.LugarDeclara;
import biblia.de.estudio.reina.valera.kqidjoab.MandaAurora;
import biblia.de.estudio.reina.valera.kqidjoab.ManzanSubsist;
import biblia.de.estudio.reina.valera.kqidjoab.PersoBethe;
import biblia.de.estudio.reina.valera.kqidjoab.SantifiJeremi;
import biblia.de.estudio.reina.valera.kqidjoab.SempitOfrece;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import core.BaseActivity;
import core.R;

import helpers.DeferredTask;
import helpers.InterstitialState;
import helpers.LoaderState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import model.BookInfo;

import util.AppUtils;
import util.SwipeGestureDetector;

public class PosaroJerimot extends BaseActivity {

    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    private BookAdapter adapter;
    /**
     * Theme colour "htocanNaciese" read in onCreate; onResume compares it with the current theme
     * colour and recreates the activity when they differ.
     */
    private int textColor;
    /**
     * Read from the "modType" preference with 1 as the default; the value 2 makes the night menu
     * item show the day title, and the value is passed to toggleDayNight.
     */
    private int modType;
    /**
     * Replaced in onCreate by the "cndgTrasp" extra when one is present and non-empty; only the
     * values "nizquierSunit" and "nfrenoApbez" count as a launch for the run counter, the
     * permission request and the rating prompt.
     */
    private String origin = "gnumerosFaltab";
    /**
     * One editor created in onCreate and reused everywhere; values put into it are persisted only
     * when a later apply() runs, as with the Config branch of openScreen.
     */
    private SharedPreferences.Editor editor;
    private ConsentHelper consentHelper;
    private NativeAdManager nativeAdManager;
    private InterstitialAdManager interstitialAdManager;
    private AdLoader adLoader;
    private String fontName;
    /**
     * Key of the tab whose list load was queued last; it is set when the load is queued, not when
     * the list arrives, and it drives switchTab and the scroll math in onResume.
     */
    private String lastTab;
    /**
     * Screen key for openScreen; null or empty means there is nothing to open.
     */
    private String pendingAction;
    /**
     * Book number of the last opened book, 0 when none is saved; the all-books list shows book n
     * at position n - 1.
     */
    private int bookNumber;
    private boolean adsHidden;
    private boolean noBanner;
    /**
     * Makes reportFullyDrawn run at most once for this activity instance.
     */
    private boolean trackedFullDraw = false;
    /**
     * Delayed ad load of the exit dialog; the reference is kept so the callback can be removed
     * when the dialog is dismissed, when a new one replaces it, or in onDestroy.
     */
    private Runnable pendingExitAd = null;
    /**
     * Set when onResume hands the pending action to openScreen, so one intent opens its screen
     * only once; onNewIntent clears it.
     */
    private boolean startedAction;
    /**
     * Main-looper handler that owns pendingExitAd, so removeCallbacks on this same handler can
     * cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Static, so every instance shares it; onCreate sets it from the oldTest resource, or 39 when
     * that cannot be parsed, and the tab scroll math splits the books at this count.
     */
    private static int oldTestament = 0;
    /**
     * Single thread, so tasks run one at a time in submission order; list loads queued by quick
     * tab switches finish in the order they were queued, and the last one wins.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Runs the delayed startup tasks on its own thread, not the UI thread; shutdownNow in
     * onDestroy drops the ones that have not run yet.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Refers to this same activity once onCreate sets it, and is null before that; the back
     * callback checks it before building the dialog.
     */
    private AppCompatActivity activity;

    /**
     * Registered in initAds, so book taps have no handler until initAds has run. The book number
     * goes into both the "lastBook" preference and bookNumber; because they match, onResume sees
     * no change when the user returns and does not scroll again.
     */
    private final BookAdapter.OnBookClickListener listener = (position, item) -> {
        if (item == null) return;
        int bookNuIndex = item.getNumber();
        String bookName = item.getName();
        int chapQuant = item.getChapterCount();

        if (editor != null) {
            editor.putInt("lastBook", bookNuIndex);
            editor.apply();
        }

        bookNumber = bookNuIndex;
        adapter.setSelectedBook(bookNuIndex);

        Intent intent = new Intent(this, DerribSenta.class);
        intent.putExtra("Book", bookNuIndex);
        intent.putExtra("BookName", bookName);
        intent.putExtra("cndgTrasp", "Main");
        intent.putExtra("ChapQuant", chapQuant);
        utils.startActivitySafely(this, intent);
    };

    /**
     * Maps a tab key to its index, with unknown keys going to index 0, and either selects that tab
     * or reloads it when it is already selected.
     */
    private void selectTab(String tab) {
        if (tabLayout == null) return;
        int index;

        switch (tab) {
            case "msyvtcJedaia":
                index = 0;
                break;
            case "tturbaPregunt":
                index = 1;
                break;
            case "mlibrarePromes":
                index = 2;
                break;
            default:
                index = 0;
        }

        // Selecting the tab that is already selected does not call onTabSelected, so its list is
        // loaded directly here; this matters at startup, when tab 0 is selected by default and
        // lastTab is "msyvtcJedaia".
        if (tabLayout.getSelectedTabPosition() == index) {
            switch (index) {
                case 1:
                    loadOldTestamentPage();
                    break;

                case 2:
                    loadNewTestamentPage();
                    break;

                default:
                    loadAllBooksPage();
            }
        } else {
            // select() fires the listener added in setupControls, which saves the tab key and
            // queues the load.
            TabLayout.Tab targetTab = tabLayout.getTabAt(index);
            if (targetTab != null) targetTab.select();
        }
    }

    /**
     * Marks currentBook as selected and scrolls after the next layout pass through post. The cast
     * works because onCreate installs a GridLayoutManager, which extends LinearLayoutManager. A
     * negative position returns before the selection changes; for example, bookNumber 0 on the
     * all-books tab gives -1.
     */
    private void scrollToBook(RecyclerView view, int currentBook, int position) {
        if (view == null || adapter == null || position < 0) return;
        adapter.setSelectedBook(currentBook);
        view.post(() -> {
            LinearLayoutManager lm = (GridLayoutManager) view.getLayoutManager();
            if (lm != null) {
                // Leaves up to two items above the target; position 5 scrolls to 3, and positions
                // 0 to 2 scroll to the top.
                int target = Math.max(0, position - 2);
                lm.scrollToPositionWithOffset(target, 0);
            }
        });
    }

    /**
     * lastTab changes even if the background load later fails, since the failure is only recorded.
     */
    private void loadNewTestamentPage() {
        if (io.isShutdown()) return;
        io.execute(this::fetchNewTestament);
        lastTab = "mlibrarePromes";
    }

    private void loadAllBooksPage() {
        if (io.isShutdown()) return;
        io.execute(this::fetchAllBooks);
        lastTab = "msyvtcJedaia";
    }

    /**
     * Runs on the UI thread after fetchNewTestament. A finishing activity ignores the result.
     */
    private void onNewTestamentLoaded(ArrayList list) {
        if (isFinishing() || isDestroyed()) return;
        adapter.setBooks(list);
        // For a book in the first group, nothing in this list matches, so selection 0 and the top
        // are used. Otherwise, with oldTestament 39, book 40 sits at position 0 and book 45 at
        // position 5.
        if (bookNumber <= oldTestament) {
            scrollToBook(recyclerView, 0, 0);
        } else {
            scrollToBook(recyclerView, bookNumber, bookNumber - oldTestament - 1);
        }
    }

    /**
     * Runs on the io thread; on any exception the failure is recorded and the adapter keeps its
     * previous list.
     */
    private void fetchNewTestament() {
        try {
            ArrayList<BookInfo> mBook = dataSource.getBooks(appContext, "mlibrarePromes");
            runOnUiThread(() -> onNewTestamentLoaded(mBook));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs on the UI thread after fetchAllBooks and does nothing once the activity is finishing or
     * destroyed.
     */
    private void onAllBooksLoaded(ArrayList list) {
        if (isFinishing() || isDestroyed()) return;
        adapter.setBooks(list);
        scrollToBook(recyclerView, bookNumber, bookNumber - 1);
        // Reports full drawing once, only while PrevalAltare.reloading is set, after the first
        // all-books list is shown.
        if (PrevalAltare.reloading && !trackedFullDraw) {
            trackedFullDraw = true;
            reportFullyDrawn();
        }
    }

    private void fetchAllBooks() {
        try {
            ArrayList<BookInfo> oBook = dataSource.getBooks(appContext, "msyvtcJedaia");
            runOnUiThread(() -> onAllBooksLoaded(oBook));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * PermissionX callback; the explanation dialog with the three string resources is shown only
     * before the system request (beforeRequest true).
     */
    private void showPermissionRationale(ExplainScope scope, List deniedList, boolean beforeRequest) {
        if (beforeRequest) {
            scope.showRequestReasonDialog(deniedList, getString(R.string.permissionMessage), getString(R.string.permissionAccept),
                    getString(R.string.permissionDeny));
        }
    }

    /**
     * PermissionX forward-to-settings callback; it only raises the "fneciameHinchi" counter and
     * shows no settings dialog.
     */
    private void recordPermissionDenied(ForwardScope scope, List deniedList) {
        prefs.edit().putInt("fneciameHinchi", prefs.getInt("fneciameHinchi", 0) + 1).apply();
    }

    /**
     * Posted from onCreate, so it runs after onCreate returns and after setupControls. It returns
     * early when the activity is finishing or appContext is null, and in that case the book click
     * listener is not attached.
     */
    private void initAds() {
        if (isFinishing() || isDestroyed() || appContext == null) return;

        if (adapter != null) adapter.setOnBookClickListener(listener);

        // Each manager is fetched from its getInstance only once per activity and then reused by
        // the exit dialog and onDestroy.
        if (consentHelper == null) consentHelper = ConsentHelper.getInstance();
        if (nativeAdManager == null) nativeAdManager = NativeAdManager.getInstance();
        if (interstitialAdManager == null) interstitialAdManager = InterstitialAdManager.getInstance();
        if (adLoader == null) adLoader = AdLoader.getInstance();

        if (checks.isActive(appContext) && !PrevalAltare.elnathMode) {
            int adsLoaded = consentHelper.getAdSource(appContext);
            // Only ad sources 1 and 2 are handled; any other value changes nothing in this branch.
            if (adsLoaded == 1) {
                if (PrevalAltare.startupBlocked) {
                    AdLoader.initialize(appContext.getApplicationContext());
                } else {
                    PrevalAltare.syncRunning = false;
                }
            } else if (adsLoaded == 2) {
                // The interstitial is requested only when the exitID resource is non-empty and
                // PrevalAltare.offlineMode is false.
                if (!appContext.getResources().getString(R.string.exitID).isEmpty() && !PrevalAltare.offlineMode) {
                    InterstitialAdManager iam = InterstitialAdManager.getInstance();
                    // Loads at once when the manager is already initialized; otherwise it tries
                    // once more after 5 seconds on the scheduler thread, re-checking the same
                    // conditions, with no further retry.
                    if (PrevalAltare.backgroundTasksEnabled && InterstitialAdManager.initialized.get()) {
                        iam.loadAd(appContext.getApplicationContext(), appContext.getResources().getString(R.string.exitInter));
                    } else {
                        try {
                            scheduler.schedule(() -> {
                                if (PrevalAltare.backgroundTasksEnabled && appContext != null && InterstitialAdManager.initialized.get()) {
                                    iam.loadAd(appContext.getApplicationContext(), appContext.getResources().getString(R.string.exitInter));
                                }
                            }, 5, TimeUnit.SECONDS);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                } else if (appContext.getResources().getString(R.string.exitID).isEmpty()) {
                    PrevalAltare.offlineMode = false;
                }
            }
        } else {
            // When ads are inactive or PrevalAltare.elnathMode is set, the two flags are cleared
            // only if no interstitial or loader state exists.
            if (InterstitialState.current() == null) PrevalAltare.offlineMode = false;
            if (LoaderState.current() == null) PrevalAltare.syncRunning = false;
        }
        // Registration happens whatever ad branch ran above, unless PrevalAltare.elnathMode or
        // PrevalAltare.gdprApplies is set.
        if (!PrevalAltare.elnathMode && !PrevalAltare.gdprApplies) ActivityTracker.getInstance().register(activity);
    }

    /**
     * Runs on the scheduler thread 15 seconds after onCreate, and only if analytics was non-null
     * then.
     */
    private void prefetchData() {
        analytics.flush(getApplicationContext());
    }

    private void startAdPreloader() {
        Preloader.wderraMisera.start(getApplicationContext());
    }

    /**
     * Called from the scheduler with skipPreload as loadForm.
     */
    private void runDeferredTask(boolean loadForm) {
        DeferredTask task = new DeferredTask(getApplicationContext(), loadForm);
        task.start();
    }

    private void runBackgroundSync() {
        syncer.sync(appContext);
    }

    /**
     * PermissionX result callback. A grant starts a background sync when checks.shouldSync allows
     * it; a denial raises both counters by one, so after three denials "fneciameHinchi" reaches 3
     * and onCreate no longer asks.
     */
    private void onPermissionResult(boolean granted, List grantedList, List deniedList) {
        if (granted) {
            if (checks.shouldSync(appContext) && !io.isShutdown()) {
                io.execute(this::runBackgroundSync);
            }
        } else {
            SharedPreferences.Editor es = prefs.edit();
            es.putInt("festrecRompere", prefs.getInt("festrecRompere", 0) + 1);
            es.putInt("fneciameHinchi", prefs.getInt("fneciameHinchi", 0) + 1);
            es.apply();
        }
    }

    /**
     * Runs after a delay posted in onCreate, so it checks again that the activity is still alive.
     */
    private void requestNotificationPermission() {
        if (isFinishing() || isDestroyed()) return;

        PermissionX.init(this)
                .permissions(Manifest.permission.POST_NOTIFICATIONS)
                .onExplainRequestReason(this::showPermissionRationale)
                .onForwardToSettings(this::recordPermissionDenied)
                .request(this::onPermissionResult);
    }

    /**
     * Runs on the io thread at launch when no permission request is made.
     */
    private void runBackgroundSyncOnLaunch() {
        syncer.sync(appContext);
    }

    /**
     * Posted from onCreate. The tab listener must be added before selectTab(lastTab) so that
     * selecting a different tab loads its list. It returns early without any controls when editor
     * was not set.
     */
    private void setupControls(ImageView micHomeView) {
        if (isFinishing() || isDestroyed() || appContext == null || editor == null) return;

        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Restarts the list layout animation, with 700 passed to runLayoutAnimation,
                    // unless PrevalAltare.gdprApplies is set.
                    if (!PrevalAltare.gdprApplies) {
                        if (recyclerView != null) recyclerView.clearAnimation();
                        utils.runLayoutAnimation(recyclerView, 700);
                    }
                    if (tab == null) return;
                    int position = tab.getPosition();
                    // Saving the key at once lets the next onCreate restore this tab, even if the
                    // list load fails.
                    if (position == 0) {
                        editor.putString("lastTab", "msyvtcJedaia").apply();
                        PosaroJerimot.this.loadAllBooksPage();
                    } else if (position == 1) {
                        editor.putString("lastTab", "tturbaPregunt").apply();
                        PosaroJerimot.this.loadOldTestamentPage();
                    } else if (position == 2) {
                        editor.putString("lastTab", "mlibrarePromes").apply();
                        PosaroJerimot.this.loadNewTestamentPage();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });
            selectTab(lastTab);
        }

        // Swipes over the book list move between tabs with switchTab.
        recyclerView.setOnTouchListener(new SwipeGestureDetector(this) {
            @Override
            public void onSwipeRight() {
                // Swipe right -> previous tab
                switchTab("prev");
            }

            @Override
            public void onSwipeLeft() {
                // Swipe left -> next tab
                switchTab("next");
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action is consumed; other actions return false so the
                // default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = String.valueOf(searchInput.getText()).trim();
                    utils.search(appContext, query);
                    searchInput.dismissDropDown();
                    return true;
                }
                return false;
            }
        });

        // The mic button runs the same search on the trimmed text but leaves the suggestion list
        // open.
        if (micHomeView != null) micHomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = String.valueOf(searchInput.getText()).trim();
                utils.search(appContext, query);
            }
        });

        // Enabled from the start, so every back press on this screen shows the exit dialog instead
        // of closing the activity.
        OnBackPressedCallback onBack = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (activity == null || activity.isFinishing()) return;

                // Create and configure the exit dialog
                Dialog exitDialog = new Dialog(PosaroJerimot.this, R.style.dialogTheme);
                exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                exitDialog.setCancelable(true);

                // Inflate layout
                View dialogView = LayoutInflater.from(PosaroJerimot.this).inflate(R.layout.dialogExit, null, false);
                exitDialog.setContentView(dialogView);

                // Find views
                Button exitBtn = exitDialog.findViewById(R.id.exitButton);
                Button moreBtn = exitDialog.findViewById(R.id.moreButton);
                Button keepAds = exitDialog.findViewById(R.id.cancelButton);
                ImageView closeBtn = exitDialog.findViewById(R.id.closeButton);
                TextView promptView = exitDialog.findViewById(R.id.exitPrompt);

                // Apply text color
                if (promptView != null) {
                    promptView.setTextColor(textColor);
                }

                // Setup dialog lifecycle
                exitDialog.setOnShowListener(dialog -> {
                    // The "exit_ad" preference, defaulting to the parsed adexit resource or 1,
                    // turns the ad off when it is 0; ads also stay off when inactive or when
                    // noBanner or adsHidden is set.
                    if (prefs.getInt("exit_ad", utils.parseInt(appContext.getResources().getString(R.string.adexit), 1)) != 0) {
                        if (!checks.isActive(appContext) || noBanner || adsHidden) return;

                        // Load native ad
                        FrameLayout progress = exitDialog.findViewById(R.id.exitAdFrame);
                        if (progress != null) {
                            progress.setVisibility(View.VISIBLE);
                            // Stores the orientation constant, ORIENTATION_PORTRAIT (1) or
                            // ORIENTATION_LANDSCAPE (2), as PrevalAltare.maxRetries.
                            PrevalAltare.maxRetries = getResources().getConfiguration().orientation;

                            // Removing an earlier callback keeps at most one ad load queued when
                            // the dialog is shown again quickly.
                            if (pendingExitAd != null) {
                                handler.removeCallbacks(pendingExitAd);
                            }

                            pendingExitAd = () -> {
                                if (exitDialog.isShowing() && !PosaroJerimot.this.isFinishing()) {
                                    // The frame's measured height is converted by
                                    // utils.convertHeight; if the frame has not been laid out yet,
                                    // its height is 0 and 260 is used instead.
                                    if (progress.getHeight() > 0) {
                                        PrevalAltare.ttsMode = utils.convertHeight(PosaroJerimot.this, progress.getHeight());
                                    } else {
                                        PrevalAltare.ttsMode = 260;
                                    }
                                    nativeAdManager.loadNativeAd(
                                            PosaroJerimot.this,
                                            PosaroJerimot.this,
                                            false,
                                            progress,
                                            consentHelper,
                                            interstitialAdManager,
                                            adLoader
                                    );
                                }
                                // Cleared after running, so the dismiss listener and onDestroy do
                                // not try to remove a callback that has already run.
                                pendingExitAd = null;
                            };

                            // The 100 ms delay gives the newly visible frame a layout pass before
                            // its height is read.
                            handler.postDelayed(pendingExitAd, 100);
                        }
                    }
                });
                // Also runs after cancel(), since a cancelled dialog is dismissed, so the ad
                // callback cannot fire on a closed dialog.
                exitDialog.setOnDismissListener(dialog -> {
                    if (pendingExitAd != null) {
                        handler.removeCallbacks(pendingExitAd);
                        pendingExitAd = null;
                    }
                });

                // Show dialog
                exitDialog.show();

                // Set button listeners
                if (exitBtn != null) {
                    exitBtn.setTextColor(textColor);
                    // Releases ad resources, then finishAffinity closes this activity and the ones
                    // below it in the same task.
                    exitBtn.setOnClickListener(v -> {
                        if (exitDialog.isShowing()) exitDialog.dismiss();
                        exitDialog.cancel();
                        consentHelper.releaseAds(activity, interstitialAdManager, adLoader, consentHelper);
                        finishAffinity();
                    });
                }

                if (moreBtn != null) {
                    // Same as exit, but also logs the event and opens the morePlay address before
                    // closing.
                    moreBtn.setOnClickListener(v -> {
                        if (exitDialog.isShowing()) exitDialog.dismiss();
                        exitDialog.cancel();
                        consentHelper.releaseAds(activity, interstitialAdManager, adLoader, consentHelper);
                        if (analytics != null) {
                            analytics.trackEvent("Exit menu", "Button", "More");
                        }
                        Intent more = new Intent(Intent.ACTION_VIEW);
                        more.setData(Uri.parse(getString(R.string.morePlay)));
                        utils.startActivitySafely(PosaroJerimot.this, more);
                        finishAffinity();
                    });
                }

                // The cancel and close buttons release ads and dismiss the dialog; the app stays
                // open.
                if (keepAds != null) {
                    keepAds.setOnClickListener(v -> {
                        consentHelper.releaseAds(activity, interstitialAdManager, adLoader, consentHelper);
                        if (exitDialog.isShowing()) exitDialog.dismiss();
                    });
                }

                if (closeBtn != null) {
                    closeBtn.setOnClickListener(v -> {
                        consentHelper.releaseAds(activity, interstitialAdManager, adLoader, consentHelper);
                        if (exitDialog.isShowing()) exitDialog.dismiss();
                    });
                }
            }
        };
        // Tied to this activity's lifecycle, so the dispatcher drops the callback when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBack);
    }

    /**
     * Reached through runOnUiThread from openScreen on the io thread, so the activity may already
     * be finishing by the time it runs.
     */
    private void launchActivity(Intent intent) {
        if (isFinishing() || isDestroyed()) return;
        utils.startActivitySafely(this, intent);
    }

    /**
     * Runs on the io thread from onResume, so the dataSource lookups stay off the UI thread. An
     * unknown key leaves intent null, so nothing opens and "nzimSnakg" is not cleared.
     */
    private void openScreen(String action) {
        Intent intent = null;

        switch (action) {
            case "Verses":
                intent = new Intent(appContext, FornicaMiser.class);
                intent.putExtra("Book", bookNumber);
                BookInfo bookA = dataSource.getBook(appContext, bookNumber);
                String bookNameA = bookA != null ? bookA.getName() : "";
                intent.putExtra("BookName", bookNameA);
                // The last chapter read is stored as a string under "last" plus the book name; if
                // it is missing or unparsable, chapter 1 is used.
                String lastChapA = prefs.getString("last" + bookNameA, "1");
                intent.putExtra("Chap", utils.parseInt(lastChapA, 1));
                intent.putExtra("Daily", 0);
                // When the book lookup returns null, the screen gets an empty name and a chapter
                // count of 0.
                intent.putExtra("ChapQuant", bookA != null ? bookA.getChapterCount() : 0);
                intent.putExtra("Ver", 0);
                intent.putExtra("cndgTrasp", "acometerIrrem");
                break;

            case "Chapters":
                intent = new Intent(appContext, DerribSenta.class);
                intent.putExtra("Book", bookNumber);
                BookInfo bookB = dataSource.getBook(appContext, bookNumber);
                if (bookB != null) {
                    intent.putExtra("BookName", bookB.getName());
                    intent.putExtra("ChapQuant", bookB.getChapterCount());
                }
                intent.putExtra("Daily", 0);
                intent.putExtra("cndgTrasp", "Main");
                break;

            case "Search":
                intent = new Intent(appContext, LomosGavilla.class);
                break;

            case "Daily":
                intent = new Intent(appContext, MandaAurora.class);
                // A non-empty saved list must hold at least eight entries: 0 chapter count, 1
                // text, 2 book, 3 book name, 4 verse, 5 chapter, 7 icon. Index 6 is not read. An
                // empty list opens the screen without extras.
                ArrayList<String> dailyVerse = utils.loadList(appContext, "kvuzkxRxkm");
                if (!dailyVerse.isEmpty()) {
                    int chapQuantDV = utils.parseInt(dailyVerse.get(0), 1);
                    int bookDV = utils.parseInt(dailyVerse.get(2), 1);
                    String bookNameDV = dailyVerse.get(3);
                    int verseDV = utils.parseInt(dailyVerse.get(4), 1);
                    int chapterDV = utils.parseInt(dailyVerse.get(5), 1);
                    int icon = utils.parseInt(dailyVerse.get(7), 0);
                    String textDV = dailyVerse.get(1);
                    intent.putExtra("ChapQuant", chapQuantDV);
                    intent.putExtra("v_text", textDV);
                    intent.putExtra("b_name", bookNameDV);
                    intent.putExtra("v_number", verseDV);
                    intent.putExtra("c_number", chapterDV);
                    intent.putExtra("b_id", bookDV);
                    intent.putExtra("imgBg", icon);
                    intent.putExtra("cndgTrasp", "Daily");
                }
                break;

            case "Remember":
                intent = new Intent(appContext, FornicaMiser.class);
                // Uses the same index layout as the daily list, up to index 5.
                ArrayList<String> rememberVerse = utils.loadList(appContext, "rememberVerse");
                if (!rememberVerse.isEmpty()) {
                    int chapQuantR = utils.parseInt(rememberVerse.get(0), 1);
                    int bookR = utils.parseInt(rememberVerse.get(2), 1);
                    int chapterR = utils.parseInt(rememberVerse.get(5), 1);
                    int verseR = utils.parseInt(rememberVerse.get(4), 1);
                    String bookNameR = rememberVerse.get(3);
                    intent.putExtra("Book", bookR);
                    intent.putExtra("Chap", chapterR);
                    intent.putExtra("Ver", verseR);
                    intent.putExtra("ChapQuant", chapQuantR);
                    intent.putExtra("BookName", bookNameR);
                    intent.putExtra("Daily", 0);
                    intent.putExtra("cndgTrasp", "Remember");
                }
                break;

            case "Favorites":
                intent = new Intent(appContext, ManzanSubsist.class);
                break;

            case "Notes":
                intent = new Intent(appContext, LugarDeclara.class);
                break;

            case "High":
                intent = new Intent(appContext, CarneroDesier.class);
                break;

            case "Suscription":
                intent = new Intent(appContext, PersoBethe.class);
                break;

            case "Config":
                // Returns without opening anything when prefs or editor is null.
                if (prefs == null || editor == null) return;
                intent = new Intent(appContext, SantifiJeremi.class);
                String value = prefs.getString("mcantabaSacame", "");
                intent.putExtra("hhermosaCierva", "wanduvVisita");
                intent.putExtra("nzimSnakgBiblia", value);
                // This cleared value is persisted by the apply() further down, which runs because
                // intent is non-null here.
                editor.putString("mcantabaSacame", "");
                PrevalAltare.searchEnabled = false;
                break;

            case "Settings":
                intent = new Intent(appContext, SantifiJeremi.class);
                break;

            case "Random":
                intent = new Intent(appContext, MandaAurora.class);
                break;
            default:
                break;
        }

        if (intent != null) {
            final Intent finalIntent = intent;
            finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Clearing both the field and the "nzimSnakg" preference stops the same screen from
            // opening again on a later resume or launch.
            pendingAction = null;
            if (editor != null) {
                editor.putString("nzimSnakg", "");
                editor.apply();
            }
            runOnUiThread(() -> launchActivity(finalIntent));
        }
    }

    /**
     * The clicked item is a string from the search history adapter built in onResume.
     */
    private void onSearchItemClick(AdapterView parent, View view, int position, long id) {
        utils.search(appContext, (String) parent.getItemAtPosition(position));
    }

    private void onOldTestamentLoaded(ArrayList list) {
        if (isFinishing() || isDestroyed()) return;
        adapter.setBooks(list);
        // With oldTestament 39, books 1 to 39 sit at positions 0 to 38; a later book is not in
        // this list, so selection 0 and the top are used.
        if (bookNumber > oldTestament) {
            scrollToBook(recyclerView, 0, 0);
        } else {
            scrollToBook(recyclerView, bookNumber, bookNumber - 1);
        }
    }

    /**
     * Runs on the io thread; on any exception the failure is recorded and the list stays
     * unchanged.
     */
    private void fetchOldTestament() {
        try {
            ArrayList<BookInfo> pBook = dataSource.getBooks(appContext, "tturbaPregunt");
            runOnUiThread(() -> onOldTestamentLoaded(pBook));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void loadOldTestamentPage() {
        if (io.isShutdown()) return;
        io.execute(this::fetchOldTestament);
        lastTab = "tturbaPregunt";
    }

    /**
     * Tints the overflow icon white, hides the default title and uses a clickable title view that
     * opens the rating prompt with nativeRate.
     */
    private void setupToolbar(int nativeRate) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            TextView title = findViewById(R.id.toolbarTitle);
            title.setText(appContext.getResources().getString(R.string.end));
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (analytics != null) {
                        analytics.trackEvent("Home title", "Click", "Play");
                    }
                    rateHelper.show(appContext, PosaroJerimot.this, nativeRate);
                }
            });
        }
    }

    // Moves to the neighbouring tab; "next" and "prev" cycle through the three tabs
    private void switchTab(String direction) {
        // By tab index, "next" goes 0 to 2, 2 to 1 and 1 to 0, while "prev" goes 0 to 1, 1 to 2
        // and 2 to 0; any other direction does nothing.
        switch (direction) {
            case "next":
                switch (lastTab) {
                    case "msyvtcJedaia":
                        selectTab("mlibrarePromes");
                        break;
                    case "tturbaPregunt":
                        selectTab("msyvtcJedaia");
                        break;
                    case "mlibrarePromes":
                        selectTab("tturbaPregunt");
                        break;
                }
                break;
            case "prev":
                switch (lastTab) {
                    case "msyvtcJedaia":
                        selectTab("tturbaPregunt");
                        break;
                    case "mlibrarePromes":
                        selectTab("msyvtcJedaia");
                        break;
                    case "tturbaPregunt":
                        selectTab("mlibrarePromes");
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing at this point, nothing below runs.
        if (isFinishing()) return;
        // Drawing behind the system bars is why the inset listeners below pad the coordinator, the
        // list and the app bar themselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activityHome);
        activity = this;

        // A one-shot flag: it is reset at once and turns off two PrevalAltare features for this
        // run.
        if (prefs.getBoolean("padentrElnath", false)) {
            prefs.edit().putBoolean("padentrElnath", false).apply();
            PrevalAltare.verseHighlight = false;
            PrevalAltare.audioEnabled = false;
        }

        // Without PrevalAltare.readingMode, the activity hands over to SempitOfrece and finishes
        // before any view or field is set up, so the posted setup tasks are never scheduled.
        if (!PrevalAltare.readingMode) {
            Intent intent = new Intent(this, SempitOfrece.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            utils.startActivitySafely(this, intent);
            utils.finishActivity(this);
            return;
        }

        oldTestament = utils.parseInt(appContext.getString(R.string.oldTest), 39);
        tabLayout = activity.findViewById(R.id.tabLayout);
        if (tabLayout != null) {
            tabLayout.requestFocus();
            // Fewer than 30 books in the first group hides the tab bar, leaving only the list.
            if (oldTestament < 30) tabLayout.setVisibility(View.GONE);
        }

        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // Defaults: no book (0), the all-books tab, and an empty pending action.
        bookNumber = prefs.getInt("lastBook", 0);
        lastTab = prefs.getString("lastTab", "msyvtcJedaia");
        int runCount = prefs.getInt("numRun", 0);
        modType = prefs.getInt("modType", 1);
        pendingAction = prefs.getString("nzimSnakg", "");
        int noRatePrompt = prefs.getInt("ocalentuDespertNow", 0);
        // The "rate_nativo" preference wins; otherwise the rateControls resource is parsed, with 1
        // as the fallback.
        int nativeRate = prefs.getInt("rate_nativo", utils.parseInt(appContext.getString(R.string.rateControls), 1));
        adsHidden = prefs.getBoolean("yaquiPensaba", false);
        noBanner = prefs.getBoolean("noBanner", false);
        fontName = defaultPrefs.getString("pref_font_type", "default");

        String defaultBible = defaultPrefs.getString("pref_bibles", "");
        // Writes the defaultBible resource as the default bible only when none has been chosen
        // yet.
        if (defaultBible.isEmpty()) {
            defaultPrefs.edit().putString("pref_bibles", appContext.getResources().getString(R.string.defaultBible)).apply();
        }

        editor = prefs.edit();
        textColor = utils.getThemeColor(this, "htocanNaciese");
        int shadeColor = utils.getThemeColor(this, "wpuedanDenar");

        ImageView micHomeView = findViewById(R.id.micHome);
        searchInput = findViewById(R.id.searchText);

        if (micHomeView != null)
            micHomeView.setImageTintList(ColorStateList.valueOf(textColor));

        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            origin = extras.getString("cndgTrasp", "");
        }

        if (origin == null || origin.isEmpty()) {
            origin = "gnumerosFaltab";
        }

        if (analytics != null) analytics.trackScreen(this, "Home");
        // Only these two origins count as a launch; for example, a return from another screen with
        // a different origin changes nothing here.
        if (origin.equals("nizquierSunit") || origin.equals("nfrenoApbez")) {
            runCount += 1;
            prefs.edit().putInt("numRun", runCount).apply();

            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that,
            // when it is already granted, or while PrevalAltare.reloading is set, the else branch
            // starts the sync instead.
            if (!PrevalAltare.reloading && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionX.isGranted(appContext, Manifest.permission.POST_NOTIFICATIONS)) {
                int failedAttempts = prefs.getInt("fneciameHinchi", 0);
                int rejectedPermissions = prefs.getInt("festrecRompere", 0);

                // The request is made only while "fneciameHinchi" is at most 2 and
                // "festrecRompere" is at most 3, and it is delayed by 2000 ms or 500 ms depending
                // on PrevalAltare.gdprApplies.
                if (failedAttempts <= 2 && rejectedPermissions <= 3) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.postDelayed(this::requestNotificationPermission, PrevalAltare.gdprApplies ? 2000 : 500);
                }
            } else {
                if (checks.shouldSync(appContext) && !io.isShutdown()) {
                    io.execute(this::runBackgroundSyncOnLaunch);
                }
            }

            // The rating prompt appears only on these listed launch counts, for example the 3rd
            // and the 45th but not the 4th, and never once "ocalentuDespertNow" is non-zero.
            if (noRatePrompt == 0 && !PrevalAltare.reloading &&
                    (runCount == 3 || runCount == 5 || runCount == 7 ||
                            runCount == 11 || runCount == 15 || runCount == 19 ||
                            runCount == 23 || runCount == 27 || runCount == 33 ||
                            runCount == 39 || runCount == 45)) {
                if (checks.isActive(appContext) && origin != null && analytics != null) {
                    rateHelper.show(appContext, PosaroJerimot.this, nativeRate);
                }
            }
        }

        setupToolbar(nativeRate);

        recyclerView = findViewById(R.id.bookList);
        utils.styleRecyclerView(recyclerView, textColor);
        CoordinatorLayout coordinator = findViewById(R.id.coordinatorLayout);

        AppBarLayout appbar = findViewById(R.id.appBar);

        if (coordinator != null)
            ViewCompat.setOnApplyWindowInsetsListener(coordinator, (v, insets) -> {
                Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets dc = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int left = Math.max(sb.left, dc.left), right = Math.max(sb.right, dc.right);
                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                return insets;
            });

        if (recyclerView != null) {
            // Two columns in landscape and one otherwise; scrollToBook positions are item indexes
            // either way.
            int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
            recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
            adapter = new BookAdapter(getHost(), new ArrayList<>());
            recyclerView.setAdapter(adapter);
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (rv, insets) -> {
                rv.setPadding(rv.getPaddingLeft(), rv.getPaddingTop(), rv.getPaddingRight(),
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                // Consuming the insets stops them from reaching the list's children once the
                // bottom padding is applied.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appbar != null) {
            utils.styleAppBar(appbar, textColor, shadeColor);
            ViewCompat.setOnApplyWindowInsetsListener(appbar, (v, insets) -> {
                // Only the status bar height is applied, as top padding on the app bar.
                Insets sb = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), sb.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        // Both tasks go to the main looper in this order, so setupControls runs before initAds,
        // and both run after onCreate has returned.
        new Handler(Looper.getMainLooper()).post(() -> setupControls(micHomeView));
        new Handler(Looper.getMainLooper()).post(this::initAds);

        if (analytics != null) {
            try {
                // The scheduling exception is ignored, and prefetchData is then skipped.
                scheduler.schedule(this::prefetchData, 15, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        }

        if (checks.isActive(appContext)) {
            // A device level below 91 forces the skipPreload path.
            boolean noScreen = utils.getDeviceLevel(appContext) < 91;
            // htmlMode comes from PrevalAltare.readingMode once PrevalAltare.extrasReady is set;
            // before that, it comes from the isEnabled check.
            boolean htmlMode = prefs != null
                    && (PrevalAltare.extrasReady
                    ? PrevalAltare.readingMode
                    : AppUtils.wderraMisera.isEnabled(appContext, prefs, false));
            boolean skipPreload = !htmlMode || PrevalAltare.gdprApplies || noScreen;
            // The delays depend on skipPreload. When it is false, startAdPreloader runs at 15 s and
            // runDeferredTask at 30 s. When it is true, only runDeferredTask runs, at 35 s.
            int delaySeconds = skipPreload ? 20 : 15;

            if (!skipPreload) {
                try {
                    scheduler.schedule(this::startAdPreloader, delaySeconds, TimeUnit.SECONDS);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            try {
                scheduler.schedule(() -> runDeferredTask(skipPreload), delaySeconds + 15, TimeUnit.SECONDS);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers are turned on before the menu is inflated.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.menuHome, menu);

        MenuItem moon = menu.findItem(R.id.actionNight);
        MenuItem store = menu.findItem(R.id.actionStore);
        MenuItem video = menu.findItem(R.id.actionVideo);

        // The store and video items are hidden when checks.hasSection reports no "str" or "vid"
        // section.
        if (!checks.hasSection(appContext, "str")) store.setVisible(false);
        if (!checks.hasSection(appContext, "vid")) video.setVisible(false);

        boolean isNight = modType == 2;
        if (isNight)
            moon.setTitle(appContext.getResources().getString(R.string.day));

        return true;
    }

    @Override
    public void onDestroy() {
        // Runs for configuration changes too, which is why the ad release below also checks
        // isFinishing.
        super.onDestroy();

        // shutdown() refuses new work but does not cancel queued tasks; shutdownNow() also drops
        // the scheduler's delayed tasks. The isShutdown() checks before each execute avoid that
        // rejection.
        if (io != null && !io.isShutdown()) {
            io.shutdown();
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }
        // Ads are released only when the activity is really closing, not when it is recreated.
        if (isFinishing() && consentHelper != null) {
            consentHelper.releaseAds(activity, interstitialAdManager, adLoader, consentHelper);
        }

        pendingAction = null;

        // Detaching the adapter lets the RecyclerView release its views before the adapter
        // reference is dropped.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        if (adapter != null) {
            adapter = null;
        }

        if (pendingExitAd != null) {
            handler.removeCallbacks(pendingExitAd);
            pendingExitAd = null;
        }

        // Clears the pending screen key and resets "isExitApp" in stored preferences.
        if (prefs != null && editor != null) {
            editor.putString("nzimSnakg", "");
            editor.putBoolean("isExitApp", false);
            editor.apply();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The splash reuses this screen (CLEAR_TOP | SINGLE_TOP) after saving the screen to open
        // in "nzimSnakg", so onResume opens it as it does after onCreate.
        pendingAction = prefs.getString("nzimSnakg", "");
        // Lets the next onResume open the new pending screen even if one was opened for the
        // previous intent.
        startedAction = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, handled or not, so no item reaches the default handling.
        int id = item.getItemId();
        if (id == R.id.actionFavorites) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Favorites");
            Intent intent = new Intent(this, ManzanSubsist.class);
            utils.startActivitySafely(this, intent);
        } else if (id == R.id.actionNotes) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Notes");
            Intent intent = new Intent(this, LugarDeclara.class);
            utils.startActivitySafely(this, intent);
        } else if (id == R.id.actionMarked) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Marked");
            Intent intent = new Intent(this, CarneroDesier.class);
            utils.startActivitySafely(this, intent);
        } else if (id == R.id.actionSearch) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Search");
            Intent intent = new Intent(this, LomosGavilla.class);
            PrevalAltare.lastSearch = "";
            utils.startActivitySafely(this, intent);
        } else if (id == R.id.actionDaily) {
            if (analytics != null) analytics.trackEvent("Chapter menu", "Click", "Daily");
            // Same eight-entry daily list layout as in openScreen; an empty list falls back to the
            // random screen.
            ArrayList<String> dailyVerse = utils.loadList(appContext, "kvuzkxRxkm");
            if (!dailyVerse.isEmpty()) {
                int chapQuantDV = utils.parseInt(dailyVerse.get(0), 1);
                int bookDV = utils.parseInt(dailyVerse.get(2), 1);
                String bookNameDV = dailyVerse.get(3);
                int verseDV = utils.parseInt(dailyVerse.get(4), 1);
                int chapterDV = utils.parseInt(dailyVerse.get(5), 1);
                int icon = utils.parseInt(dailyVerse.get(7), 0);
                String textDV = dailyVerse.get(1);
                utils.openDaily(appContext, "Main", chapQuantDV, textDV, bookNameDV, verseDV, chapterDV, bookDV, icon);
            } else {
                Intent intent = new Intent(this, MandaAurora.class);
                intent.putExtra("cndgTrasp", "Random");
                utils.startActivitySafely(this, intent);
            }
        } else if (id == R.id.actionRandom) {
            if (analytics != null) analytics.trackEvent("Chapter menu", "Click", "Random");
            Intent intent = new Intent(this, MandaAurora.class);
            intent.putExtra("cndgTrasp", "Random");
            utils.startActivitySafely(this, intent);
        } else if (id == R.id.actionNight) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Night");
            // Passes the current modType, so the toggle starts from the mode this activity was
            // built with.
            utils.toggleDayNight(appContext, modType, "Main");
        } else if (id == R.id.actionRate) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Rate Us");
            utils.rateApp(appContext);
        } else if (id == R.id.actionMoreApps) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "More apps");
            Intent more = new Intent(Intent.ACTION_VIEW);
            more.setData(Uri.parse(appContext.getResources().getString(R.string.morePlay)));
            utils.startActivitySafely(this, more);
        } else if (id == R.id.actionFeedback) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Feedback");
            // The message/rfc822 type limits the chooser to apps that handle mail; the subject
            // ends with this app's package name.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{appContext.getResources().getString(R.string.mail)});
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    appContext.getResources().getString(R.string.mailText) + ": " + getPackageName());
            intent.setType("message/rfc822");
            startActivity(Intent.createChooser(intent, appContext.getResources().getString(R.string.emailText)));
        } else if (id == R.id.actionSettings) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Settings");
            Intent intent = new Intent(this, SantifiJeremi.class);
            utils.startActivitySafely(this, intent);
        } else if (id == R.id.actionRemoveAds) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Remove ads");
            // The PersoBethe screen opens only when the urlRemoveAds resource is non-empty;
            // otherwise the tap is only logged.
            if (!appContext.getResources().getString(R.string.urlRemoveAds).isEmpty()) {
                Intent intent = new Intent(this, PersoBethe.class);
                utils.startActivitySafely(this, intent);
            }
        } else if (id == R.id.actionShare) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Share app");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The shared text is the ttileHome string followed by a store listing link built from
            // this app's package name.
            intent.putExtra(Intent.EXTRA_SUBJECT, appContext.getResources().getString(R.string.subjectApp));
            intent.putExtra(Intent.EXTRA_TEXT, appContext.getResources().getString(R.string.ttileHome) +
                    "\nhttps://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, appContext.getResources().getString(R.string.shareApp)));
        } else if (id == R.id.actionStore) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Store");
            utils.openSection(appContext, "str");
        } else if (id == R.id.actionVideo) {
            if (analytics != null) analytics.trackEvent("Home menu", "Click", "Video");
            utils.openSection(appContext, "vid");
        }
        return true;
    }

    @Override
    public void onPause() {
        // Ads are paused before the activity itself pauses.
        if (consentHelper != null) consentHelper.pause();
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the pending action read in onCreate with the value stored under "nzimSnakg" in
        // the saved bundle, or "" if there is none.
        pendingAction = savedInstanceState.getString("nzimSnakg", "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onStart and onResume close the screen when checks.shouldFinish reports so.
        if (checks.shouldFinish(this)) utils.finishActivity(this);

        if (pendingAction != null && !pendingAction.isEmpty() && !startedAction) {
            startedAction = true;
            final String intentAction = pendingAction;
            pendingAction = "";
            // Returning here also skips everything below for this resume.
            if (io.isShutdown()) return;
            io.execute(() -> openScreen(intentAction));
        }
        if (consentHelper != null) consentHelper.resume(this);

        // Another screen may have saved a different "lastBook"; the list then re-selects and
        // scrolls to it without reloading.
        int currentBook = prefs.getInt("lastBook", 0);
        if (bookNumber != currentBook) {
            bookNumber = currentBook;
            if (adapter != null && recyclerView != null) {
                int scroll = 0;
                // The scroll is worked out for the tab on screen. With oldTestament 39 and book
                // 45: the third tab gives 5, the second tab gives 0, and the all-books tab gives
                // 44.
                if ("mlibrarePromes".equals(lastTab)) {
                    if (bookNumber > oldTestament) {
                        scroll = bookNumber - oldTestament - 1;
                    } else {
                        scroll = 0;
                    }
                } else if (!"tturbaPregunt".equals(lastTab)) {
                    scroll = bookNumber - 1;
                } else {
                    if (bookNumber <= oldTestament) {
                        scroll = bookNumber - 1;
                    } else {
                        scroll = 0;
                    }
                }

                adapter.setSelectedBook(bookNumber);
                scrollToBook(recyclerView, bookNumber, scroll);
            }
        }

        if (prefs != null) {
            // The saved history set is copied into a new set before its values go into the
            // dropdown adapter.
            ArrayAdapter<String> searchAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new LinkedHashSet<>(prefs.getStringSet("hestenJurara", new LinkedHashSet<>())).toArray(new String[0]));

            if (searchInput != null) {
                searchInput.setAdapter(searchAdapter);
                searchInput.setOnItemClickListener((parent, view, position, id) -> onSearchItemClick(parent, view, position, id));
            }

            // defaultPrefs is created here when the "zardidesCondu" flag is set and it is still
            // null.
            if (prefs.getBoolean("zardidesCondu", false) && defaultPrefs == null)
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        String currentFont = utils.getFontName(appContext);
        // Only a font that differs from the last one applied is pushed to the adapter, and a null
        // typeface is skipped.
        if (!currentFont.equals(fontName)) {
            fontName = currentFont;
            Typeface fontType = utils.getTypeface(currentFont);
            if (adapter != null && fontType != null) adapter.setTypeface(fontType);
        }

        // A theme change made elsewhere rebuilds the activity on return so every colour read in
        // onCreate updates.
        if (utils.getThemeColor(this, "htocanNaciese") != textColor) recreate();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (checks.shouldFinish(this)) utils.finishActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window gains focus, the status bar is set back to light-coloured icons;
        // any exception from that call is ignored.
        if (hasFocus) {
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                controller.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {
            }
        }
    }
}
