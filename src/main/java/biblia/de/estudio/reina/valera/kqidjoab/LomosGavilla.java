/*
 * Runs a paged, accent- and case-insensitive text search over verse records stored in Realm
 * databases, and shows the highlighted matches in a RecyclerView between a header row and a footer
 * row. A query of at least three characters goes from startSearch to runSearch, which starts a
 * SearchTask. The task's background step opens the Realms on a fresh HandlerThread, runs
 * highlightMatches and queryResults on that thread, and stores the page in the results field;
 * showResults then rebuilds the adapters and the status line. queryResults writes the paging
 * counters that the UI later reads, and the loading flag blocks new searches and page changes
 * while one is running. Past queries persist in a preference string set that feeds the input's
 * drop-down.
 */
package biblia.de.estudio.reina.valera.kqidjoab;

import adapters.ResultsAdapter;
import adapters.SingleViewAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;

import biblia.de.estudio.reina.valera.PosaroJerimot;
import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import helpers.AdapterFactory;
import util.AppUtils;
import util.BackgroundTask;
import util.SnackHelper;
import util.SwipeGestureDetector;
import util.UiHelper;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import core.BaseActivity;
import app.Colors;
import app.Ids;
import app.Layouts;
import app.Menus;
import app.Strings;

import model.VerseItem;
import models.BibleItem;

/**
 * Activity behind the search screen. Its state (results, paging counters, the loading flag) lives
 * in fields that both the SearchTask and the UI callbacks read and write.
 */
public class LomosGavilla extends BaseActivity {

    /**
     * Main verse database. It is opened and closed only on workerThread, because a Realm instance
     * may be used only on the thread that opened it.
     */
    private Realm realm;
    /**
     * Context handed to the results adapter; it is set from getAdapterContext in onCreate and
     * again in every onResume.
     */
    private Context context;

    /**
     * Adapter for the current page. showResults builds a new one after each non-empty search.
     */
    private ResultsAdapter adapter;
    /**
     * Chains headerAdapter, adapter and footerAdapter into the single adapter the RecyclerView
     * shows.
     */
    private ConcatAdapter concatAdapter;
    /**
     * Wrap the header text and the footer view. They are created once in onCreate and reused by
     * every ConcatAdapter.
     */
    private SingleViewAdapter headerAdapter, footerAdapter;

    /**
     * Inflated from searchFooter. It holds the prev, next and top arrows that bindViews wires up.
     */
    private View footerView;
    private TextView statusText, emptyText, headerText;
    /**
     * prevButton and nextButton are the bottom-bar controls; prevArrow and nextArrow are their
     * footer counterparts, and updateControls recolors and enables both sets together.
     */
    private ImageView prevButton, nextButton, emptyImage, prevArrow, nextArrow;

    /**
     * lastQuery and lastSearchType hold the previous run's text and mode, so startSearch can drop
     * back to page 1 when either changes. query is the text being searched and is reused when
     * paging.
     */
    private String lastQuery, lastSearchType, query;

    /**
     * A new worker thread is made for every search by startWorkerAndOpenRealms and shut down by
     * releaseWorker.
     */
    private HandlerThread workerThread;
    /**
     * Posts onto workerThread's looper; every Realm open, query and close goes through it.
     */
    private Handler workerHandler;

    /**
     * currentPage is 1-based. queryResults writes pageCount, resultCount, firstIndex and
     * lastIndex, and showResults and updateControls read them. The three colors are resolved once
     * in onCreate.
     */
    private int currentPage, pageCount, resultCount, firstIndex, lastIndex, accentColor, mutedColor, highlightColor;
    /**
     * Scroll position taken from layoutManager in onPause and restored in onResume.
     */
    private Parcelable savedScrollState;
    private ViewGroup rootView;
    private RadioButton wordsRadio, phraseRadio;
    private AutoCompleteTextView searchInput;
    /**
     * progressView is attached to resultsContainer while a search runs and detached again in
     * showResults. overlayView is made visible on the first valid search.
     */
    private RelativeLayout progressView, overlayView;
    private LinearLayoutManager layoutManager;
    private LinearLayout resultsContainer;
    /**
     * Dismissed and cleared when paging, pausing or destroying the activity.
     */
    private BottomSheetDialog dialog;

    // History
    private Set searchHistory;
    /**
     * Preference key for the history set. onCreate reads the set with the same literal, so the two
     * must stay equal.
     */
    private final String historyKey = "hestenJurara";

    // Search task
    private LomosGavilla.SearchTask searchTask;

    /**
     * The current page of highlighted VerseItem objects. It starts empty, so updateControls hides
     * navigation before the first search, and fetchResults always replaces it with a non-null
     * list.
     */
    private ArrayList results = new ArrayList<>();
    /**
     * Set by runSearch and onPreExecute and cleared at the end of showResults. Every input handler
     * checks it, so a second search or a page change is ignored while one is running.
     */
    private boolean loading;
    /**
     * Font name from the last setup. onResume compares against it so a font change is applied
     * without recreating the activity.
     */
    private String fontName;
    /**
     * Optional secondary verse database, opened only when PrevalAltare.resourceDbEnabled is set.
     */
    private Realm altRealm;
    /**
     * Realm opened from PrevalAltare.userDb. It shares the worker thread's lifecycle with the
     * other two Realms.
     */
    private Realm auxRealm = null;

    /**
     * Adds the query to the in-memory set and writes the whole set back to preferences. A
     * duplicate changes nothing, so neither the preference nor the drop-down is touched. The set
     * is a HashSet, so the drop-down order is not the order in which entries were added.
     */
    private void saveToHistory(String query) {
        if (!searchHistory.contains(query)) {
            searchHistory.add(query);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet(historyKey, searchHistory);
            editor.apply();
            refreshHistoryAdapter();
        }
    }

    /**
     * Refuses to start while another search is loading. Otherwise it sets loading, cancels any
     * unfinished previous task and starts a new one for the text. Setting the flag here, and not
     * only in onPreExecute, means two calls in a row cannot both get past the check.
     */
    private void runSearch(String text) {
        if (loading) {
            return;
        }
        loading = true;

        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel();
        }
        searchTask = new LomosGavilla.SearchTask(this, text);
        searchTask.execute();
    }

    /**
     * Runs the callable on workerThread and blocks the calling thread until it finishes, then
     * returns its value. Returns null when no worker exists, or when the callable throws or the
     * wait fails; the exception is logged to Crashlytics. It must not be called from workerThread
     * itself, because the posted task would queue behind the blocked caller and never run.
     */
    private <T> T postAndAwait(Callable<T> task) {
        FutureTask<T> futureTask = new FutureTask<>(task);
        if (workerHandler != null) {
            workerHandler.post(futureTask);
            try {
                return futureTask.get(); // waits until the worker thread has run the task
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Closes each given Realm that is still open and skips nulls. It is posted to workerThread by
     * releaseWorker, so each instance is closed on the thread that opened it. One try covers all
     * three closes, so a failure is logged and the remaining closes are skipped.
     */
    private void closeRealms(Realm realm, Realm altRealm, Realm auxRealm) {
        try {
            if (altRealm != null && !altRealm.isClosed()) {
                altRealm.close();
            }
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
            if (auxRealm != null && !auxRealm.isClosed()) {
                auxRealm.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Shows the string resource as a long snackbar over rootView through SnackHelper.
     */
    private void showToast(int mensaje) {
        SnackHelper.wderraMisera.show(
                appContext,
                rootView,
                String.valueOf(getResources().getText(mensaje)),
                "LONG",
                2
        );
    }

    // Bottom navbar methods
    private void scrollToTop(View view) {
        // Footer "top" arrow handler; it smoothly scrolls the list back to its first row.
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Footer arrow handler; it pages exactly as the bottom-bar prev button does.
     */
    private void onPrevClicked(View view) {
        navigatePage("prev");
    }

    /**
     * Footer arrow handler; it pages exactly as the bottom-bar next button does.
     */
    private void onNextClicked(View view) {
        navigatePage("next");
    }

    /**
     * Choosing a history entry searches it directly. startSearch still applies the three-character
     * minimum, and it resets to page 1 because the text differs from the last query.
     */
    private void onHistoryItemClick(AdapterView<?> parent, View view, int position, long id) {
        String selectedText = (String) parent.getItemAtPosition(position);
        query = selectedText;
        startSearch(query);
    }

    /**
     * Runs on workerThread. It takes the main database name from preferences, falling back to the
     * default resource when preferences are absent or the key is missing. It then opens the main
     * Realm, the optional secondary Realm and the user Realm. A RuntimeException is logged and
     * leaves any Realm not yet opened as null. The latch is counted down in finally, so
     * startWorkerAndOpenRealms never waits forever.
     */
    private void loadRealms(CountDownLatch latch) {
        try {
            String databaseName = appContext.getString(Strings.defaultDatabase);
            SharedPreferences prefs = this.preferences;
            if (prefs != null) {
                databaseName = prefs.getString(
                        "wazitSvdjo",
                        appContext.getString(Strings.defaultDatabase)
                );
            }

            // 1. Abre Main DB

            String mainPath =
                    AppUtils.wderraMisera.decrypt(
                            TratanVerdade.wderraMisera.getEncryptionKey(),
                            AppUtils.wderraMisera.buildKey(
                                    AppUtils.wderraMisera.getKeySeed()
                            )
                    );

            // The value decrypted above and the database name chosen from preferences go into the
            // Realm configuration that TratanVerdade builds.
            realm = Realm.getInstance(
                    TratanVerdade.wderraMisera.getRealmConfig(
                            mainPath,
                            appContext,
                            databaseName
                    )
            );

            // 2. Abre DB alternativa opcional
            if (PrevalAltare.resourceDbEnabled) {

                // Uses the same decrypt inputs as the main database; only the database name
                // differs, and it comes from the secondaryDatabase resource.
                String altPath =
                        AppUtils.wderraMisera.decrypt(
                                TratanVerdade.wderraMisera.getEncryptionKey(),
                                AppUtils.wderraMisera.buildKey(
                                        AppUtils.wderraMisera.getKeySeed()
                                )
                        );

                // Assigned only when the flag is on; otherwise altRealm stays null, as
                // releaseWorker left it.
                altRealm = Realm.getInstance(
                        TratanVerdade.wderraMisera.getRealmConfig(
                                altPath,
                                appContext,
                                appContext.getResources()
                                        .getString(Strings.secondaryDatabase)
                        )
                );
            }

            // 3. Abre DB auxiliar
            auxRealm = Realm.getInstance(PrevalAltare.userDb);

        } catch (RuntimeException e) {
            // A failure here leaves one or more Realm fields null. queryResults skips a null main
            // or secondary Realm, so the search returns fewer or no results instead of throwing.
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            latch.countDown();
        }
    }

    /**
     * Copies the Realm references into locals before posting, so the close task keeps them after
     * the fields are nulled. quitSafely lets messages already queued, including that close, run
     * before the looper stops.
     */
    private void releaseWorker() {
        if (workerHandler != null) {
            Realm openRealm = realm, openAltRealm = altRealm, openAuxRealm = auxRealm;
            workerHandler.post(
                    () -> closeRealms(openRealm, openAltRealm, openAuxRealm)
            );
        }

        if (workerThread != null) {
            workerThread.quitSafely();
        }

        // The posted close holds its own references, so the fields can be cleared at once.
        realm = null;
        altRealm = null;
        auxRealm = null;
        workerHandler = null;
        workerThread = null;
    }

    /**
     * Searches the main Realm and, when enabled, the secondary Realm for the query. It merges up
     * to 1000 hits from each into one list sorted by book, chapter and verse, then returns the
     * slice for a 1-based page of 50. As side effects it sets resultCount, pageCount, firstIndex
     * and lastIndex. Any exception or OutOfMemoryError is logged and yields an empty list;
     * counters already written by that point keep their values.
     */
    private ArrayList queryResults(Context context,
                                   String query,
                                   int page,
                                   String searchType,
                                   Realm realm,
                                   Realm altRealm) {

            ArrayList<VerseItem> filteredList = new ArrayList<>();
            try {
                // Worked example for page 3: toItem 150, fromItem 100 and endItem 149, which is
                // items 101 to 150 in 1-based terms.
                int pageSize = 50;
                int toItem = pageSize * page;
                int fromItem = toItem - pageSize;
                int endItem = toItem - 1;

                ArrayList tempList = new ArrayList<>();
                RealmResults verses;

                // Main DB
                if (realm != null) {
                    // The query runs against both of these BibleItem fields, and a verse matches
                    // if either field does.
                    String[] fields = {
                            "acordeisHermanos",
                            "tinajaSoliai"
                    };

                    // Exact mode. In the first field the query must be a whole word: bounded by
                    // spaces or by the start or end of the value, or followed by a comma, period,
                    // colon or semicolon. In the second field it can be space-bounded, a prefix, a
                    // suffix, or the whole value. Every comparison ignores case.
                    if (searchType.equals(
                            context.getResources()
                                    .getString(Strings.searchModeExact))) {

                        RealmQuery<BibleItem> realmQuery =
                                realm.where(BibleItem.class);

                        verses = realmQuery
                                .contains(fields[0], " " + query + " ", Case.INSENSITIVE)
                                .or()
                                .beginsWith(fields[0], query + " ", Case.INSENSITIVE)
                                .or()
                                .endsWith(fields[0], " " + query, Case.INSENSITIVE)
                                .or()
                                .contains(fields[0], " " + query + ",", Case.INSENSITIVE)
                                .or()
                                .contains(fields[0], " " + query + ".", Case.INSENSITIVE)
                                .or()
                                .contains(fields[0], " " + query + ":", Case.INSENSITIVE)
                                .or()
                                .contains(fields[0], " " + query + ";", Case.INSENSITIVE)
                                .or()
                                .contains(fields[1], " " + query + " ", Case.INSENSITIVE)
                                .or()
                                .beginsWith(fields[1], query + " ", Case.INSENSITIVE)
                                .or()
                                .endsWith(fields[1], " " + query, Case.INSENSITIVE)
                                .or()
                                .equalTo(fields[1], query, Case.INSENSITIVE)
                                .findAll();

                    } else {

                        // Contains mode: any substring hit in either field counts, so "ama" also
                        // matches "llamas".
                        RealmQuery<BibleItem> realmQuery =
                                realm.where(BibleItem.class);

                        verses = realmQuery
                                .contains(fields[0], query, Case.INSENSITIVE)
                                .or()
                                .contains(fields[1], query, Case.INSENSITIVE)
                                .findAll();
                    }

                    // At most 1000 verses per database are taken, in Realm's result order, before
                    // sorting. Hits past that are neither shown nor counted in resultCount.
                    int listSize = Math.min(verses.size(), 1000);

                    for (int i = 0; i < listSize; ++i) {
                        BibleItem verse = (BibleItem) verses.get(i);
                        // Each hit is copied into a plain VerseItem, so the page does not depend
                        // on the Realm, which the next search closes.
                        if (verse != null) {
                            VerseItem r = new VerseItem();
                            r.setBook(verse.getBook());
                            r.setChapter(verse.getChapter());
                            r.setVerse(verse.getVerse());
                            r.setText(verse.getText());
                            filteredList.add(r);
                        }
                    }
                }

                // Alt DB
                if (PrevalAltare.resourceDbEnabled && altRealm != null) {
                    String[] fields = {
                            "acordeisHermanos",
                            "tinajaSoliai"
                    };

                    if (searchType.equals(
                            context.getResources()
                                    .getString(Strings.searchModeExact))) {

                        RealmQuery<BibleItem> realmQuery =
                                altRealm.where(BibleItem.class);

                        verses = realmQuery
                                .contains(fields[0], " " + query + " ", Case.INSENSITIVE)
                                .or()
                                .beginsWith(fields[0], query + " ", Case.INSENSITIVE)
                                .or()
                                .endsWith(fields[0], " " + query + ".", Case.INSENSITIVE)
                                .or()
                                .endsWith(fields[0], " " + query, Case.INSENSITIVE)
                                .or()
                                .contains(fields[0], " " + query + ",", Case.INSENSITIVE)
                                .or()
                                .contains(fields[0], " " + query + ".", Case.INSENSITIVE)
                                .or()
                                .contains(fields[0], " " + query + ":", Case.INSENSITIVE)
                                .or()
                                .contains(fields[0], " " + query + ";", Case.INSENSITIVE)
                                .or()
                                .contains(fields[1], " " + query + " ", Case.INSENSITIVE)
                                .or()
                                .beginsWith(fields[1], query + " ", Case.INSENSITIVE)
                                .or()
                                .endsWith(fields[1], " " + query, Case.INSENSITIVE)
                                .or()
                                .equalTo(fields[1], query, Case.INSENSITIVE)
                                .findAll();

                    } else {

                        RealmQuery<BibleItem> realmQuery =
                                altRealm.where(BibleItem.class);

                        verses = realmQuery
                                .contains(fields[0], query, Case.INSENSITIVE)
                                .or()
                                .contains(fields[1], query, Case.INSENSITIVE)
                                .findAll();
                    }

                    // The same 1000 cap applies here, so the merged list holds at most 2000
                    // verses.
                    int listSize = Math.min(verses.size(), 1000);

                    for (int i = 0; i < listSize; ++i) {
                        BibleItem verse = (BibleItem) verses.get(i);
                        if (verse != null) {
                            VerseItem r = new VerseItem();
                            r.setBook(verse.getBook());
                            r.setChapter(verse.getChapter());
                            r.setVerse(verse.getVerse());
                            r.setText(verse.getText());
                            filteredList.add(r);
                        }
                    }
                }

                // Sort results
                Collections.sort(
                        filteredList,
                        (VerseItem o1, VerseItem o2) -> {
                            // Nulls sort after every non-null item, and two nulls compare equal.
                            if (o1 == null || o2 == null) {
                                if (o1 == null && o2 == null) return 0;
                                return (o1 == null) ? 1 : -1;
                            }

                            // Orders by book, then chapter, then verse, so hits from both
                            // databases interleave in reading order; for example book 1 chapter 2
                            // verse 5 comes before book 1 chapter 3 verse 1.
                            int bookDiff = Integer.compare(
                                    o1.getBook(),
                                    o2.getBook()
                            );

                            if (bookDiff != 0) return bookDiff;

                            int chapterDiff = Integer.compare(
                                    o1.getChapter(),
                                    o2.getChapter()
                            );

                            if (chapterDiff != 0) return chapterDiff;

                            return Integer.compare(
                                    o1.getVerse(),
                                    o2.getVerse()
                            );
                        }
                );

                // resultCount counts every merged hit, not just this page. pageCount rounds up:
                // 120 hits give ceil(2.4) = 3 pages, and 0 hits give 0 pages.
                resultCount = filteredList.size();
                pageCount = (int) Math.ceil(
                        (double) filteredList.size() / (double) pageSize
                );

                int totalResults = filteredList.size();

                // Clamps the window to the list. With 120 hits on page 3, fromItem stays 100 and
                // endItem drops from 149 to 119. A page past the end, such as page 4, is pulled
                // back to the last item alone (119 to 119), and endItem never falls below
                // fromItem.
                if (totalResults != 0) {
                    fromItem = Math.min(fromItem, totalResults - 1);
                    fromItem = Math.max(0, fromItem);
                    endItem = Math.min(endItem, totalResults - 1);
                    endItem = Math.max(fromItem, endItem);

                    // On the last page endItem becomes fromItem + (total - fromItem - 1), which is
                    // total - 1; for example 100 + 19 = 119, the same value the clamp already
                    // gives.
                    if (page == pageCount) {
                        endItem = fromItem + (totalResults - fromItem - 1);
                    }

                    for (int i = fromItem; i <= endItem; ++i) {
                        VerseItem result =
                                filteredList.get(i);
                        tempList.add(result);
                    }
                }

                // firstIndex and lastIndex are 1-based for the status line, so page 3 of 120 gives
                // 101 and 120. With no hits the window is not clamped: on page 1, firstIndex is 1
                // and lastIndex is 0, and showResults does not print them.
                firstIndex = fromItem + 1;

                // A short page ends at fromItem plus its size. A full page ends at endItem + 1;
                // for example page 1 of 120 gives 49 + 1 = 50.
                if (tempList.size() < pageSize) {
                    lastIndex = fromItem + tempList.size();
                } else {
                    lastIndex = endItem + 1;
                }

                return tempList;

            } catch (Exception | OutOfMemoryError e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return new ArrayList<>();
            }
        }

    /**
     * Syncs the header, the footer and both sets of navigation controls with results and the
     * paging counters. Enabled controls get accentColor and disabled ones mutedColor. An empty
     * result list hides the header and footer and makes the bottom-bar buttons invisible. The
     * bottom-bar buttons and footer arrows are used without null checks, so onCreate finds them
     * and runs bindViews before its first call.
     */
    private void updateControls() {
        if (results == null) {
            return;
        }

        // Prev is enabled only after page 1, and Next only before pageCount. Page 2 of 3 enables
        // both, page 3 of 3 enables only Prev, and a single page enables neither.
        boolean href = !results.isEmpty();
        boolean hasPrev = !results.isEmpty() && currentPage > 1;
        boolean hasNext = !results.isEmpty() && currentPage < pageCount;

        // Header
        if (headerText != null && headerAdapter != null) {
            headerAdapter.setVisible(href);
        }

        // Footer
        if (footerView != null && footerAdapter != null) {
            footerAdapter.setVisible(href);
        }

        // Bottom bar
        prevButton.setVisibility(results.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(results.isEmpty() ? View.INVISIBLE : View.VISIBLE);

        int prevColor = hasPrev ? accentColor : mutedColor;
        int nextColor = hasNext ? accentColor : mutedColor;

        prevButton.setColorFilter(prevColor);
        prevButton.setEnabled(hasPrev);
        prevArrow.setColorFilter(prevColor);
        prevArrow.setEnabled(hasPrev);

        nextButton.setColorFilter(nextColor);
        nextButton.setEnabled(hasNext);
        nextArrow.setColorFilter(nextColor);
        nextArrow.setEnabled(hasNext);
    }

    /**
     * Finds the footer's prev, next and top arrows, tints them with accentColor, and wires them to
     * the same handlers as the bottom bar. A lookup that returns null is skipped; updateControls
     * later recolors prev and next by page.
     */
    private void bindViews(View v) {
        prevArrow = v.findViewById(Ids.footerPrev);
        nextArrow = v.findViewById(Ids.footerNext);
        ImageView scrollTopArrow = v.findViewById(Ids.footerTop);

        if (prevArrow != null) {
            prevArrow.setColorFilter(accentColor);
            prevArrow.setOnClickListener(view -> onPrevClicked(view));
        }

        if (nextArrow != null) {
            nextArrow.setColorFilter(accentColor);
            nextArrow.setOnClickListener(view -> onNextClicked(view));
        }

        if (scrollTopArrow != null) {
            scrollTopArrow.setColorFilter(accentColor);
            scrollTopArrow.setOnClickListener(view -> scrollToTop(view));
        }
    }

    /**
     * Entry point for every search and page change. Null text, or text under three characters,
     * only shows the too-short message in accentColor. Otherwise it reveals the overlay and resets
     * to page 1 when the query or PrevalAltare.searchMode differs from the previous run. It then
     * saves the query to history, hides the keyboard, stores it as PrevalAltare.lastSearch and
     * passes it to runSearch. lastQuery must be non-null before the first call, and onCreate sets
     * it to an empty string.
     */
    private void startSearch(String text) {
        if ((text != null) && (text.length() >= 3)) {
            if (this.overlayView != null && this.overlayView.getVisibility() == View.GONE) {
                this.overlayView.setVisibility(View.VISIBLE);
            }

            // Paging keeps the new currentPage because navigatePage calls back with the same text
            // and mode, so neither reset fires.
            if (!lastQuery.equals(text)) {
                currentPage = 1;
                lastQuery = text;
            }

            if (!PrevalAltare.searchMode.equals(lastSearchType)) {
                currentPage = 1;
                lastSearchType = PrevalAltare.searchMode;
            }

            query = text;
            saveToHistory(query);

            helper.hideKeyboard(this);

            // Storing the query in the shared static lets onCreate read it back and run the search
            // again the next time the screen opens.
            runSearch(PrevalAltare.lastSearch = query);
        } else {
            statusText.setTextColor(accentColor);
            statusText.setText(Strings.queryTooShort);
        }
    }

    /**
     * Strips diacritics from the query and lowercases it, fetches the page through queryResults,
     * then wraps each accepted occurrence in every verse text with a span/font pair built from
     * highlightColor and accentColor. Verses with no accepted occurrence are left out. Each kept
     * verse becomes a new VerseItem holding both the HTML text and its Spanned form. It runs on
     * workerThread because it passes the Realms to queryResults.
     */
    private ArrayList highlightMatches(
            Context context,
            String query,
            int page,
            String searchType,
            Realm realm,
            Realm altRealm,
            Realm aux
    ) {

        ArrayList result = new ArrayList<>();
        int queryLen = query.length();

        // NFKD splits each accented letter into a base letter plus a combining mark, and the regex
        // removes the marks, so "Jesús" becomes "jesus".
        String normalizedQuery = Normalizer.normalize(query, Normalizer.Form.NFKD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
        StringBuilder normalizedQueryBuilder = new StringBuilder(normalizedQuery);

        // Color for highlighting
        String accentColorStr = Integer.toHexString(accentColor & 0x00ffffff);
        // Each color keeps only its RGB bits through the 0x00ffffff mask and is written in hex
        // after the "#" in the markup.
        String bgFgColorStr = Integer.toHexString(highlightColor & 0x00ffffff);
        String highlightStr = "<span style='background-color:#" + bgFgColorStr + "'><font color='#" + accentColorStr + "'>";
        // combinedLen is the length that one highlighted occurrence adds to the text: highlightStr
        // plus the 14 characters of the closing tags (13 + 1). After k accepted occurrences, a
        // position found in the unmarked text lies k * combinedLen further along in textBuilder.
        int combinedLen = 13 + highlightStr.length() + 1;

        // Fetches the page with the normalized query; queryResults also updates the paging
        // counters the status line reads.
        ArrayList empty = this.queryResults(context, normalizedQuery, page, searchType, realm, altRealm);

        try {
            for (Iterator iterator = empty.iterator(); iterator.hasNext(); ) {
                VerseItem item = (VerseItem) iterator.next();

                String text = item.getText();
                // Matching runs on a copy without diacritics and in lowercase, while tags are
                // inserted into the original text, so indexes from normalizedText are applied to
                // textBuilder unchanged.
                String normalizedText = Normalizer.normalize(text, Normalizer.Form.NFKD);
                normalizedText = normalizedText.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
                StringBuilder textBuilder = new StringBuilder(text);

                // index starts at -1 so the first search begins at 0. Each later search starts one
                // past the previous hit, which means overlapping occurrences are also found.
                int index = -1;
                int occurrences = 0;

                while ((index = normalizedText.indexOf(
                        normalizedQueryBuilder.toString(),
                        index + 1
                )) != -1) {

                    // Exact mode keeps a hit only when the character before it and the character
                    // after it are each a string end, a space or one of the listed punctuation
                    // marks. For example, "luz" in "la luz, y" at index 3 has a space before and a
                    // comma after, so it is kept; in "luzero" the following "e" rejects it.
                    if (searchType.equals(context.getResources().getString(Strings.searchModeExact))) {
                        char[] term1 = ",.;:?!¿; ".toCharArray();
                        // Position just past the match, measured with the length of the query as
                        // passed in.
                        int tLen = (index + queryLen);
                        boolean beginsWith = index == 0;
                        boolean endsWith = tLen >= ((normalizedText.length()));

                        if (!beginsWith) {
                            for (char term : term1) {
                                if (normalizedText.charAt(index - 1) == term) {
                                    beginsWith = true;
                                    break;
                                }
                            }
                        }

                        if (!endsWith) {
                            for (char term : term1) {
                                if (normalizedText.charAt(tLen) == term) {
                                    endsWith = true;
                                    break;
                                }
                            }
                        }

                        // A rejected hit skips occurrences++, so it does not shift the offsets of
                        // later inserts.
                        if (!beginsWith || !endsWith) {
                            continue;
                        } else if (occurrences == 0) {
                            // The closing tag goes in first, at the match end, so inserting the
                            // opening tag at the match start does not move the end position.
                            textBuilder.insert(index + queryLen, "</font></span>");
                            textBuilder.insert(index, highlightStr);
                        } else {
                            // Example: if the second accepted hit is at index 40, the opening tag
                            // goes at 40 + combinedLen and the closing tag at 40 + combinedLen +
                            // queryLen.
                            textBuilder.insert(index + (combinedLen * occurrences) + queryLen, "</font></span>");
                            textBuilder.insert(index + (combinedLen * occurrences), highlightStr);
                        }
                    } else {
                        if (occurrences == 0) {
                            textBuilder.insert(index + queryLen, "</font></span>");
                            textBuilder.insert(index, highlightStr);
                        } else {
                            textBuilder.insert(index + (combinedLen * occurrences) + queryLen, "</font></span>");
                            textBuilder.insert(index + (combinedLen * occurrences), highlightStr);
                        }
                    }

                    occurrences++;
                }

                // A verse is kept only if at least one occurrence was highlighted, so in exact
                // mode a verse that queryResults matched can still be dropped here.
                if (occurrences > 0) {
                    String highlighted = textBuilder.toString();
                    VerseItem newItem = new VerseItem();

                    newItem.setVerse(item.getVerse());
                    newItem.setChapter(item.getChapter());
                    newItem.setBook(item.getBook());
                    newItem.setText(highlighted);
                    newItem.setSpanned(Html.fromHtml(highlighted));
                    result.add(newItem);
                }
            }

            return result;
        } catch (Exception e) {
            // An exception is logged, and the verses highlighted before it are still returned.
            FirebaseCrashlytics.getInstance().recordException(e);
            return result;
        }
    }

    /**
     * Hides the keyboard and closes the bottom sheet if it is showing, then moves currentPage by
     * one and re-runs the current query. "next" requires a non-empty page and currentPage other
     * than pageCount; "prev" requires currentPage other than 1; any other text does nothing.
     * startSearch keeps the new page because the query and mode are unchanged.
     */
    private void navigatePage(String text) {
        // Dismiss input
        helper.hideKeyboard(this);

        // Dismiss bottom dialog
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }

        switch (text) {
            case "next":
                if (currentPage != pageCount & !results.isEmpty()) {
                    currentPage++;
                    startSearch(query);
                }
                break;
            case "prev":
                if (currentPage != 1) {
                    currentPage--;
                    startSearch(query);
                }
                break;
        }
    }

    /**
     * One search run: onPreExecute shows the progress view, doInBackground fetches the page
     * through fetchResults, and onPostExecute shows it through showResults. It holds the activity
     * through a WeakReference and checks it at each step, so a collected or finishing activity
     * turns the UI steps into no-ops.
     */
    private static class SearchTask extends BackgroundTask {

        private final WeakReference<LomosGavilla> activityRef;
        private final String query;

        SearchTask(LomosGavilla activity, String query) {
            this.activityRef = new WeakReference<>(activity);
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LomosGavilla activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.loading = true;
                // Detaching the adapter clears the previous page while the new one loads.
                activity.recyclerView.setAdapter(null);

                // progressView is added only when it has no parent, because adding a view that
                // already has a parent throws.
                if (!activity.isFinishing()
                        && !activity.isDestroyed()
                        && activity.progressView.getParent() == null) {
                    activity.resultsContainer.addView(activity.progressView);
                }

                activity.progressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            showResults((Void) aVoid);
        }

        @Override
        protected Object doInBackground(Object aVoid) {
            return fetchResults((Void) aVoid);
        }

        /**
         * Reads currentPage, the Realms and PrevalAltare.searchMode when it runs on workerThread,
         * so the Realms are the ones that fetchResults has just opened there.
         */
        private ArrayList runQuery(LomosGavilla activity) {
            return activity.highlightMatches(
                    activity.appContext,
                    this.query,
                    activity.currentPage,
                    PrevalAltare.searchMode,
                    activity.realm,
                    activity.altRealm,
                    activity.auxRealm
            );
        }

        /**
         * Applies the fetched page to the UI. With no results it hides the list and the bottom-bar
         * buttons and shows the empty text and image. Otherwise it shows them, writes "first-last
         * / total", refreshes the controls and installs a new ConcatAdapter. In both cases it
         * removes the progress view, makes sure a layout manager exists, clears loading and
         * cancels the task. A collected, finishing or destroyed activity only cancels the task.
         */
        protected void showResults(Void aVoid) {
            LomosGavilla activity = activityRef.get();
            if (activity == null
                    || activity.isFinishing()
                    || activity.isDestroyed()) {
                cancel();
                return;
            }

            Context context = activity.appContext;

            if (activity.results.isEmpty()) {
                UiHelper.wderraMisera.setVisibility(
                        activity.recyclerView,
                        View.GONE,
                        50
                );
                UiHelper.wderraMisera.setVisibility(
                        activity.prevButton,
                        View.GONE,
                        50
                );
                UiHelper.wderraMisera.setVisibility(
                        activity.nextButton,
                        View.GONE,
                        50
                );

                // The status text is cleared so no range from an earlier page stays on screen
                // above the empty message.
                activity.statusText.setText("");
                UiHelper.wderraMisera.setVisibility(
                        activity.emptyText,
                        View.VISIBLE,
                        50
                );
                UiHelper.wderraMisera.setVisibility(
                        activity.emptyImage,
                        View.VISIBLE,
                        50
                );

                if (activity.emptyText != null) {
                    activity.emptyText.setText(
                            context.getResources().getString(Strings.noResults)
                    );
                }

            } else {
                UiHelper.wderraMisera.setVisibility(
                        activity.emptyText,
                        View.GONE,
                        50
                );
                UiHelper.wderraMisera.setVisibility(
                        activity.emptyImage,
                        View.GONE,
                        50
                );

                UiHelper.wderraMisera.setVisibility(
                        activity.recyclerView,
                        View.VISIBLE,
                        50
                );
                UiHelper.wderraMisera.setVisibility(
                        activity.prevButton,
                        View.VISIBLE,
                        50
                );
                UiHelper.wderraMisera.setVisibility(
                        activity.nextButton,
                        View.VISIBLE,
                        50
                );

                Locale locale;
                // API 24 and later take the first locale in the configuration's locale list; older
                // versions read the single locale field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = context.getResources()
                            .getConfiguration()
                            .getLocales()
                            .get(0);
                } else {
                    locale = context.getResources()
                            .getConfiguration()
                            .locale;
                }

                // "%,d" inserts the locale's grouping separator. firstIndex 51, lastIndex 100 and
                // resultCount 1000 give "51-100 / 1,000" in an English locale.
                String from = String.format(
                        locale,
                        "%,d",
                        activity.firstIndex
                );
                String to = String.format(
                        locale,
                        "%,d",
                        activity.lastIndex
                );
                from = from + "-" + to;

                String total = String.format(
                        locale,
                        "%,d",
                        activity.resultCount
                );

                activity.statusText.setText(
                        TextUtils.concat(
                                from,
                                " / ",
                                total
                        )
                );

                // Runs after results holds the new page, so the header, footer and arrows match
                // it.
                activity.updateControls();

                // Build adapters
                activity.adapter = AdapterFactory
                        .wderraMisera
                        .createResultsAdapter(
                                activity.context,
                                activity.results,
                                null,
                                activity.progressView,
                                "Search"
                        );

                // The header and footer adapters are reused across searches; only the results
                // adapter is new each time.
                activity.concatAdapter = new ConcatAdapter(
                        activity.headerAdapter,
                        activity.adapter,
                        activity.footerAdapter
                );

                activity.recyclerView.setAdapter(
                        activity.concatAdapter
                );
            }

            if (!activity.isFinishing()
                    && !activity.isDestroyed()) {
                // Hidden and detached here, and re-added by onPreExecute on the next run.
                activity.progressView.setVisibility(View.INVISIBLE);
                activity.resultsContainer.removeView(
                        activity.progressView
                );
            }

            if (activity.context == null) {
                activity.context = context;
            }

            // The layout manager is created on the first search that completes and then reused;
            // onPause and onResume save and restore its scroll state.
            if (activity.layoutManager == null) {
                activity.layoutManager = new LinearLayoutManager(
                        activity.appContext
                );
                activity.recyclerView.setLayoutManager(
                        activity.layoutManager
                );
            }

            // loading is cleared only here, so it stays set until a search's results have been
            // applied.
            activity.loading = false;

            cancel();
        }

        /**
         * Background step. It reopens the Realms on a new worker thread and blocks until the query
         * has run there. It then stores the page in activity.results for showResults, or an empty
         * list if postAndAwait returned null.
         */
        protected Void fetchResults(Void aVoid) {
            LomosGavilla activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            activity.startWorkerAndOpenRealms();

            ArrayList fetchedResults = activity.postAndAwait(
                    () -> runQuery(activity)
            );

            activity.results = (fetchedResults != null)
                    ? fetchedResults
                    : new ArrayList<>();

            return null;
        }
    }

    private void refreshHistoryAdapter() {
        // Rebuilds the drop-down from a snapshot array of the history set; saveToHistory calls it
        // after each new entry so the suggestions include that entry.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, (String[]) searchHistory.toArray(new String[0]));
        searchInput.setAdapter(adapter);
        // Selecting a suggestion searches it at once through onHistoryItemClick.
        searchInput.setOnItemClickListener((parent, view, position, id) -> onHistoryItemClick(parent, view, position, id));
    }

    /**
     * Every call releases the previous worker and its Realms, then creates a new HandlerThread and
     * reassigns workerHandler and the Realm fields. The Realms are opened on that thread, and the
     * caller blocks until loadRealms has finished.
     */
    private void startWorkerAndOpenRealms() {
        releaseWorker();
        this.workerThread = new HandlerThread("grenuevoDesola");
        this.workerThread.start();
        this.workerHandler = new Handler(this.workerThread.getLooper());

        CountDownLatch latch = new CountDownLatch(1);
        this.workerHandler.post(() -> {
            this.loadRealms(latch);
        });

        try {
            // If the wait is interrupted the exception is ignored. The query posted next still
            // runs after loadRealms, because both go through the same handler in order.
            latch.await();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sets up an edge-to-edge layout, theme colors, the toolbar, inset handling, the header and
     * footer adapters and every input handler. It then either re-runs PrevalAltare.lastSearch or
     * shows the keyboard. It returns at once if the activity is already finishing after the base
     * class setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.isFinishing()) {
            return;
        }

        this.context = this.getAdapterContext();

        // Set basic layout
        WindowCompat.setDecorFitsSystemWindows(
                this.getWindow(),
                false
        );
        this.setContentView(
                Layouts.activitySearch
        );

        if (defaultPreferences == null) {
            defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        }

        this.fontName = helper.getFontName(this);
        // onResume compares against this color and recreates the activity if the theme accent
        // changes.
        this.accentColor = helper.getThemeColor(this, "htocanNaciese");
        this.mutedColor = ContextCompat.getColor(
                appContext,
                Colors.muted
        );
        this.highlightColor = ContextCompat.getColor(
                appContext,
                Colors.highlight
        );

        int statusBarColor = helper.getThemeColor(this, "wpuedanDenar");

        //Set top toolbar
        Toolbar toolbar = findViewById(Ids.toolbar);
        this.setSupportActionBar(toolbar);

        // Set overflow menu icon color
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(
                    ContextCompat.getColor(
                            this,
                            android.R.color.white
                    )
            );
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            TextView textView = findViewById(Ids.toolbarTitle);
            if (textView != null) {
                textView.setText(
                        appContext.getResources().getString(Strings.searchTitle)
                );
            }
        }

        // Set analytics
        if (analytics != null) {
            analytics.trackScreen(
                    this,
                    "Search"
            );
        }

        // Init components
        this.searchInput = findViewById(Ids.searchInput);
        this.phraseRadio = findViewById(Ids.phraseRadio);
        this.wordsRadio = findViewById(Ids.wordsRadio);
        this.resultsContainer = findViewById(Ids.resultsContainer);

        this.searchInput.requestFocus();
        // searchMode is a shared static that defaults to contains mode. Contains mode checks the
        // words radio, and any other value checks the phrase radio.
        if (PrevalAltare.searchMode == null) {
            PrevalAltare.searchMode = appContext.getResources().getString(Strings.searchModeContains);
        }

        if (PrevalAltare.searchMode.equals(appContext.getResources().getString(Strings.searchModeContains))) {
            this.wordsRadio.setChecked(true);
        } else {
            this.phraseRadio.setChecked(true);
        }

        // With no stored search, the keyboard is hidden when the input loses focus. Otherwise the
        // stored text becomes query and is searched at the end of this method.
        if (PrevalAltare.lastSearch == null || PrevalAltare.lastSearch.isEmpty()) {
            this.searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean focus) {
                    if (!focus) {
                        LomosGavilla.this.helper.hideKeyboard(LomosGavilla.this);
                    }
                }
            });
        } else {
            this.query = PrevalAltare.lastSearch;
        }

        // Matching the current mode here means the first startSearch does not reset the page for a
        // mode change.
        this.lastSearchType = PrevalAltare.searchMode;
        // Copies the stored set into a new HashSet so saveToHistory can add to it; the literal key
        // equals historyKey.
        this.searchHistory = new HashSet(this.preferences.getStringSet("hestenJurara", new HashSet()));

        this.refreshHistoryAdapter();

        this.statusText = findViewById(Ids.statusText);
        this.currentPage = 1;
        // Empty initial value: any valid first query differs from it, so the first search starts
        // on page 1.
        this.lastQuery = "";
        this.rootView = findViewById(android.R.id.content);
        this.emptyText = findViewById(android.R.id.empty);

        ImageView emptyIcon = findViewById(Ids.searchIcon);

        this.recyclerView = findViewById(Ids.recyclerView);
        helper.styleRecyclerView(this.recyclerView, this.accentColor);

        CoordinatorLayout root = findViewById(Ids.coordinator);
        AppBarLayout appBar = findViewById(Ids.appBar);

        if (root != null) {
            ViewCompat.setOnApplyWindowInsetsListener(
                    root,
                    (v, insets) -> {
                        // Pads the root horizontally by whichever is larger on each side, the
                        // system bars or the display cutout. For example, a 0 px bar and an 80 px
                        // cutout on the left give 80 px of left padding.
                        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                        // Take the larger of both insets on each side
                        Insets displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                        int leftPadding = Math.max(systemBars.left, displayCutout.left);
                        int rightPadding = Math.max(systemBars.right, displayCutout.right);

                        v.setPadding(leftPadding, v.getPaddingTop(), rightPadding, v.getPaddingBottom());
                        return insets;
                    }
            );
        }

        if (this.recyclerView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(
                    this.recyclerView,
                    (v, insets) -> {
                        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                        int bottomPadding = systemBars.bottom;

                        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomPadding);
                        // The list gets bottom padding equal to the system bars' bottom inset, and
                        // returning CONSUMED keeps these insets from reaching its children.
                        return WindowInsetsCompat.CONSUMED;
                    }
            );
        }

        if (appBar != null) {
            helper.styleAppBar(appBar, this.accentColor, statusBarColor);

            ViewCompat.setOnApplyWindowInsetsListener(
                    appBar,
                    (v, insets) -> {
                        // The app bar's top padding follows the status bar height, so the toolbar
                        // sits below it in the edge-to-edge layout.
                        Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                        v.setPadding(v.getPaddingLeft(), systemInsets.top, v.getPaddingRight(), v.getPaddingBottom());
                        return insets;
                    }
            );
        }

        this.progressView = helper.createLoadingView(
                appContext,
                this
        );
        this.headerText = helper.createHeaderView(
                appContext,
                appContext.getResources().getString(Strings.headerPrefix) +
                        appContext.getResources().getString(Strings.headerSuffix),
                10
        );
        if (this.headerText != null) {
            this.headerText.setTypeface(
                    helper.loadTypeface(this)
            );
        }
        // The footer is inflated without a parent, because footerAdapter and the RecyclerView own
        // it.
        this.footerView =
                (
                        (LayoutInflater) this.getSystemService(
                                "layout_inflater"
                        )
                )
                        .inflate(
                                Layouts.searchFooter,
                                null,
                                false
                        );

        // Runs after accentColor is set, because it tints the arrows with it.
        this.bindViews(footerView);

        // Init adapters
        this.headerAdapter = new SingleViewAdapter(headerText);
        this.footerAdapter = new SingleViewAdapter(footerView);

        // Init clicks
        if (emptyIcon != null) {
            emptyIcon.setImageTintList(
                    ColorStateList.valueOf(accentColor)
            );
            // Tapping the search icon searches the trimmed input from page 1, unless a search is
            // already loading.
            emptyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!loading) {
                        query = String.valueOf(searchInput.getText()).trim();
                        currentPage = 1;

                        startSearch(query);
                    }
                }
            });
        }

        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only action id 3 starts a search. Other actions, and any action while loading,
                // return false so default handling continues.
                if (loading || actionId != 3) {
                    return false;
                } else {
                    query = String.valueOf(searchInput.getText()).trim();

                    startSearch(query);
                    searchInput.dismissDropDown();
                    return true;
                }
            }
        });
        // Stores the new mode in PrevalAltare.searchMode before startSearch, which then sees the
        // change and resets to page 1.
        this.wordsRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    query = String.valueOf(searchInput.getText()).trim();

                    wordsRadio.setChecked(true);
                    PrevalAltare.searchMode = appContext.getResources().getString(Strings.searchModeContains);
                    startSearch(query);
                }
            }
        });
        this.phraseRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    query = String.valueOf(searchInput.getText()).trim();

                    phraseRadio.setChecked(true);
                    PrevalAltare.searchMode = appContext.getResources().getString(Strings.searchModeExact);
                    startSearch(query);
                }
            }
        });
        this.emptyImage = findViewById(Ids.emptyImage);
        this.prevButton = findViewById(Ids.prevButton);
        this.nextButton = findViewById(Ids.nextButton);
        this.overlayView = findViewById(Ids.overlay);

        // The first call runs with the empty initial results, so the bottom-bar buttons start
        // invisible and muted.
        this.updateControls();
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    navigatePage(
                            "prev"
                    );
                }
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    navigatePage(
                            "next"
                    );
                }
            }
        });
        // Swiping left goes to the next page and swiping right to the previous one; both are
        // ignored while loading.
        this.recyclerView.setOnTouchListener(new SwipeGestureDetector(appContext) {
            @Override
            public void onSwipeLeft() {
                if (!loading) {
                    navigatePage(
                            "next"
                    );
                }
            }

            @Override
            public void onSwipeRight() {
                if (!loading) {
                    navigatePage(
                            "prev"
                    );
                }
            }
        });

        // A query restored from PrevalAltare.lastSearch is put back in the input and searched at
        // once.
        if (this.query != null && !this.query.isEmpty()) {
            this.searchInput.setText(query);
            this.startSearch(query);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                this.helper.showKeyboard(
                        this,
                        this.searchInput
                );
            } else {
                // From Android 13 on, the keyboard is requested 200 ms later through the input's
                // message queue, not right away.
                this.searchInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        helper.showKeyboard(
                                LomosGavilla.this,
                                searchInput
                        );
                    }
                }, 200L);
            }
        }

        // Back, and the toolbar's home button through onOptionsItemSelected, both leave through
        // helper.goBack.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                helper.goBack(LomosGavilla.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);

        this.getMenuInflater().inflate(
                Menus.searchMenu,
                menu
        );

        MenuItem houseAds = menu.findItem(Ids.menuHouseAds);
        MenuItem store = menu.findItem(Ids.menuStore);
        MenuItem video = menu.findItem(Ids.menuVideo);

        // Store and video entries stay visible only when the helper reports those sections; the
        // house-ads entry is always hidden.
        if (!helper.hasSection(appContext, "str")) {
            store.setVisible(false);
        }

        if (!helper.hasSection(appContext, "vid")) {
            video.setVisible(false);
        }

        houseAds.setVisible(false);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realms on the worker thread and stops it, as at the start of each search.
        releaseWorker();

        if (adapter != null) {
            adapter = null;
        }

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            } catch (Exception e) {
            }

            dialog = null;
        }

        // A task already running is cancelled; its weak reference and finishing checks also keep
        // it from updating this destroyed activity.
        if (searchTask != null) {
            searchTask.cancel();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle extras = intent.getExtras();

        if (extras != null) {
            // An extra value of 1 picks extraMessage, any other non-zero value picks
            // extraMessageAlt, and 0 or a missing extra shows nothing.
            int storeOrVideo = extras.getInt("cndgTrasp", 0);

            if (storeOrVideo != 0) {
                int messageId;
                if (storeOrVideo == 1) {
                    messageId = Strings.extraMessage;
                } else {
                    messageId = Strings.extraMessageAlt;
                }

                // The snackbar appears only over a non-empty result list, 50 ms after it is posted
                // to rootView.
                if (appContext != null && !results.isEmpty() && this.rootView != null) {
                    LomosGavilla activity = this;
                    int message = messageId;
                    this.rootView.postDelayed(() -> {
                        activity.showToast(message);
                    }, 50L);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each menu branch logs an analytics event when analytics exists, then opens its screen or
        // section; every handled id returns true.
        if (id == Ids.menuNotes) {
            if (analytics != null) {
                analytics.trackEvent(
                        "Fav menu",
                        "Click",
                        "Notes"
                );
            }
            Intent intent = new Intent(
                    this,
                    LugarDeclara.class
            );
            this.helper.launchActivity(
                    this,
                    intent
            );
        } else if (id == Ids.menuFavorites) {
            if (analytics != null) {
                analytics.trackEvent(
                        "High menu",
                        "Click",
                        "Favorites"
                );
            }
            Intent intent = new Intent(
                    this,
                    ManzanSubsist.class
            );
            this.helper.launchActivity(
                    this,
                    intent
            );
        } else if (id == Ids.menuMarked) {
            if (analytics != null) {
                analytics.trackEvent(
                        "Fav menu",
                        "Click",
                        "Marked"
                );
            }
            Intent intent = new Intent(
                    this,
                    CarneroDesier.class
            );
            this.helper.launchActivity(
                    this,
                    intent
            );
        } else if (id == Ids.menuFeedback) {
            if (analytics != null) {
                analytics.trackEvent(
                        "Fav menu",
                        "Click",
                        "Feedback"
                );
            }
            // Builds an email intent with the feedback address and a subject that includes the
            // package name, and lets the user pick an app through a chooser.
            Intent intent = new Intent("android.intent.action.SEND");
            intent.putExtra(
                    "android.intent.extra.EMAIL",
                    new String[]{
                            appContext.getResources().getString(Strings.feedbackEmail)
                    }
            );
            intent.putExtra(
                    "android.intent.extra.SUBJECT",
                    appContext.getResources().getString(Strings.feedbackSubject) +
                            ": " +
                            this.getPackageName()
            );
            intent.setType(
                    "message/rfc822"
            );
            this.startActivity(
                    Intent.createChooser(
                            intent,
                            this.appContext.getResources().getString(Strings.chooserTitle))
            );
        } else if (id == Ids.menuSettings) {
            if (analytics != null) {
                analytics.trackEvent(
                        "Fav menu",
                        "Click",
                        "Settings"
                );
            }
            Intent intent = new Intent(
                    this,
                    SantifiJeremi.class
            );
            this.helper.launchActivity(
                    this,
                    intent
            );
        } else if (id == Ids.menuStore) {
            if (analytics != null) {
                analytics.trackEvent(
                        "Fav menu",
                        "Click",
                        "Store"
                );
            }
            this.helper.openSection(this.appContext, "str");
        } else if (id == Ids.menuVideo) {
            if (analytics != null) {
                analytics.trackEvent(
                        "Fav menu",
                        "Click",
                        "Video"
                );
            }
            helper.openSection(appContext, "vid");
        } else if (id == Ids.menuRemoveAds) {
            if (analytics != null) {
                analytics.trackEvent(
                        "Fav menu",
                        "Click",
                        "Remove ads"
                );
            }
            // The remove-ads screen opens only when the product id resource is non-empty.
            if (!this.appContext.getResources().getString(Strings.removeAdsProductId).isEmpty()) {
                Intent intent = new Intent(
                        this,
                        PersoBethe.class
                );
                this.helper.launchActivity(
                        this,
                        intent
                );
            }
        } else if (id == Ids.menuHome) {
            if (analytics != null) {
                analytics.trackEvent(
                        "Fav menu",
                        "Click",
                        "Home"
                );
            }
            Intent intent = new Intent(
                    this,
                    PosaroJerimot.class
                    );
            this.helper.launchActivity(
                    this,
                    intent
            );
        } else {
            // Ids not handled here go to the base class; the toolbar home id is routed through the
            // back dispatcher.
            if (id != android.R.id.home) {
                return super.onOptionsItemSelected(item);
            }

            getOnBackPressedDispatcher().onBackPressed();
        }

        return true;
    }

    @Override
    public void onPause() {
        // A blank input clears the shared last search, so reopening the screen does not re-run the
        // old query.
        if (searchInput.getText().toString().trim().isEmpty()) {
            PrevalAltare.lastSearch = "";
        }

        helper.hideKeyboard(this);

        if (layoutManager != null) {
            // Saved here and restored in onResume, when a layout manager exists.
            savedScrollState = layoutManager.onSaveInstanceState();
        }

        super.onPause();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        context = getAdapterContext();

        if (preferences != null) {
            preferences.edit().putString("nzimSnakg", "").apply();
            // Default preferences are created here only when the stored flag is true and they do
            // not exist yet.
            if (preferences.getBoolean("zardidesCondu", false) && (defaultPreferences == null)) {
                defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            }
        }

        if (layoutManager != null && savedScrollState != null) {
            layoutManager.onRestoreInstanceState(savedScrollState);
        }

        String currentFont = helper.getFontName(appContext);

        // Applies a font changed elsewhere to the existing adapter and header without a full
        // recreate.
        if (!currentFont.equals(fontName)) {
            fontName = currentFont;

            Typeface typeface = helper.typefaceFor(fontName);

            if (adapter != null && typeface != null) {
                adapter.setTypeface(
                        typeface
                );
            }

            if (headerText != null) {
                headerText.setTypeface(
                        typeface
                );
            }
        }

        int currentAccent = helper.getThemeColor(
                LomosGavilla.this,
                "htocanNaciese"
        );

        // A different accent color recreates the activity, so every color resolved in onCreate is
        // read again.
        if (currentAccent != accentColor) {
            recreate();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Each time the window regains focus, it asks for the non-light status-bar appearance
            // and ignores any failure.
            WindowInsetsControllerCompat statusBar = new WindowInsetsControllerCompat(
                    this.getWindow(),
                    this.getWindow().getDecorView()
            );

            try {
                statusBar.setAppearanceLightStatusBars(
                        false
                );
            } catch (Exception e) {
            }
        }

    }

}
