/*
 * Runs a verse search screen. A query of at least three characters is stripped of accents and
 * matched against one or two Realm databases, and the hits are sorted by book, chapter and verse,
 * cut into pages of 50 and shown with each match highlighted through HTML. Each search goes
 * through SearchTask, which starts a fresh HandlerThread, opens the databases on it and runs the
 * query there through postAndWait, because Realm instances can only be used on the thread that
 * opened them. queryVerses fills the shared paging fields (total, first and last index, last
 * page), which showResults and updatePagingButtons then read. The loading flag is set in
 * startSearchTask and cleared at the end of showResults, so a second search cannot start while one
 * is running. Queries go into a preference-backed history that feeds the input's suggestions, and
 * the last query is kept in PrevalAltare.packageSuffix so onCreate can run it again.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import adapter.VerseAdapter;

import biblia.de.estudio.reina.valera.LiberSinago;
import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade;

import com.google.android.material.appbar.AppBarLayout;

import core.BaseActivity;
import core.Colors;
import core.Ids;
import core.Layouts;
import core.Menus;
import core.Strings;

import androidx.activity.OnBackPressedCallback;

import io.realm.RealmQuery;
import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import models.BibleItem;
import model.VerseItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import helpers.AdapterFactory;
import util.BackgroundTask;
import util.SnackHelper;
import util.SwipeGestureDetector;
import util.AppUtils;
import util.UiHelper;

/**
 * Fields such as context, helper, preferences, analytics, features and listView are not declared
 * here and are used as inherited from BaseActivity.
 */
public class TreintaRaices extends BaseActivity {
    /**
     * Handler and thread of the current worker. startWorkerThread replaces both on every search,
     * and releaseWorker sets them to null.
     */
    private Handler workerHandler;
    private HandlerThread workerThread;
    /**
     * Text of the search being shown or loaded. navigatePage runs it again with a new page number.
     */
    private String query;
    private com.google.android.material.bottomsheet.BottomSheetDialog dialog;
    private VerseAdapter adapter;
    private VerseAdapter.Listener adapterListener;
    /**
     * True from startSearchTask until showResults finishes. Every user trigger checks it, and
     * startSearchTask returns early while it is set.
     */
    private boolean loading;
    /**
     * Highlighted verses of the current page only, not the whole result set. searchInBackground
     * replaces it after each run and stores an empty list when the run produced nothing.
     */
    private ArrayList results = new ArrayList<>();
    /**
     * These three are opened on the worker thread by openRealms, read only from code posted to
     * that thread and closed there by releaseWorker.
     */
    private Realm realm = null;
    private Realm secondaryRealm = null;
    private Realm favoritesRealm = null;
    /**
     * Context handed to the results adapter. It is refreshed in onCreate and onResume, and
     * showResults falls back to the base context when it is null.
     */
    private Context appContext;
    private RelativeLayout loadingView;
    private RelativeLayout overlayView;
    private ViewGroup rootView;
    private TextView emptyText;
    private TextView resultsText;
    private RadioButton radioExact;
    private RadioButton radioContains;
    private ImageView emptyIcon;
    private LinearLayout footerLayout;
    /**
     * Query of the last search, compared in search to decide whether the page restarts at 1.
     * onCreate sets it to an empty string before any search so the equals call always has a value.
     */
    private String previousQuery;
    /**
     * Paging figures written by queryVerses. totalResults counts all merged hits, firstIndex and
     * lastIndex are the 1-based range shown in the label, and lastPage is the number of 50-result
     * pages.
     */
    private int totalResults;
    private int firstIndex;
    private int lastIndex;
    private int lastPage;
    private AutoCompleteTextView searchInput;
    /**
     * 1-based page number. search resets it to 1 on a new query or mode, and navigatePage moves it
     * by one.
     */
    private int currentPage;
    /**
     * Scroll state of the list, saved in onPause and restored in onResume.
     */
    private Parcelable listState;
    /**
     * Task of the latest search. startSearchTask replaces it and onDestroy cancels it.
     */
    private SearchTask searchTask;
    private ImageView prevButton;
    private ImageView nextButton;
    /**
     * Past queries, loaded from preferences under historyKey and written back there whenever a new
     * query is added.
     */
    private Set history;
    /**
     * Preference key under which the history set is stored.
     */
    private final String historyKey = "hdisceTfeov";
    /**
     * Search mode used by the last search, copied from PrevalAltare.searchMode. A change of mode
     * resets the page to 1.
     */
    private String bibleVersion;

    // Runs the task on the worker thread and blocks until its result is ready
    private Object postAndWait(Callable call) {
        // The FutureTask carries the callable's result or exception back to this thread. An
        // exception arrives from ft.get, is recorded and becomes null. Null is also returned at
        // once when no worker handler exists, so callers must treat null as no results.
        FutureTask ft = new FutureTask<>(call);
        Handler h = workerHandler;
        if (h != null) {
            h.post(ft);
            try {
                // Blocks the calling thread until the worker has run the task. A call made from
                // the worker thread itself could not return, because the posted task would wait
                // behind it.
                return ft.get();
            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }

    /**
     * Checks the query, decides whether the page number must restart, records the query and starts
     * the background search. A null query or one shorter than three characters only shows a
     * warning in the results line and starts nothing: "fe" is rejected, while "luz" runs.
     */
    private void search(String query) {
        if (query == null || query.length() < 3) {
            resultsText.setTextColor(ContextCompat.getColor(context, Colors.accent));
            resultsText.setText(Strings.queryTooShort);
            return;
        }
        // Makes the overlay visible once a search actually runs.
        if (overlayView != null && overlayView.getVisibility() == View.GONE) {
            overlayView.setVisibility(View.VISIBLE);
        }

        // A new text restarts at page 1. The same text keeps currentPage, which is how
        // navigatePage loads the next or previous page by calling search again.
        if (!previousQuery.equals(query)) {
            currentPage = 1;
            previousQuery = query;
        }

        // Switching between the two search modes also restarts at page 1, since the modes can
        // yield different totals and page counts.
        if (!PrevalAltare.searchMode.equals(bibleVersion)) {
            currentPage = 1;
            bibleVersion = PrevalAltare.searchMode;
        }

        this.query = query;
        // The query enters the suggestion history before the search runs, whether or not it finds
        // anything.
        saveToHistory(query);
        helper.hideKeyboard(this);
        // Kept in PrevalAltare.packageSuffix so a later onCreate can put the text back in the
        // input and rerun it. onPause clears it when the input is blank.
        PrevalAltare.packageSuffix = this.query;

        startSearchTask(this.query);
    }

    /**
     * Fetches one page from queryVerses and returns copies of its verses with every match wrapped
     * in an HTML span that gives it the highlight background and accent text colour. Matching uses
     * a lowercased, accent-stripped copy of both query and text: NFKD followed by removal of
     * combining marks turns "Jesús" into "jesus". Tags are inserted into the original text, so the
     * displayed accents stay.
     */
    private ArrayList highlightMatches(Context context, String query, int page, String radioOpcion, Realm realm, Realm secondaryRealm, Realm favoritesRealm) {
        var results = new ArrayList<VerseItem>();

        String intHighlightedColor;
        String strHighlightedColor;
        final String clOpen;
        int clOpenSize;

        // queryLength is taken from the raw query and is used as the match length in the original
        // text. Stripping a precomposed accent keeps the length: "Jesús" and "jesus" are both five
        // characters.
        int queryLength = query.length();
        String strQuery = Normalizer.normalize(query, Normalizer.Form.NFKD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
        StringBuilder unaccentedQuery = new StringBuilder(strQuery);

        // The 0x00ffffff mask drops the alpha byte so toHexString gives the RGB part, e.g.
        // 0xFF3F51B5 becomes "3f51b5" for the font colour.
        intHighlightedColor = Integer.toHexString(ContextCompat.getColor(this, Colors.accent) & 0x00ffffff);
        strHighlightedColor = "<span style='background-color:#" + Integer.toHexString(0x00ffffff & ContextCompat.getColor(this, Colors.highlightBackground)) + "'><font color='#" + intHighlightedColor + "'>";
        clOpen = strHighlightedColor;
        // Each highlighted match adds the opening tag and the 14-character closing tag
        clOpenSize = clOpen.length() + 14;

        // The accent-stripped, lowercased query is what the database search receives, and that
        // search matches case-insensitively.
        ArrayList<VerseItem> fullResults = queryVerses(context, strQuery, page, radioOpcion, realm, secondaryRealm);

        try {
            for (VerseItem book : fullResults) {
                String originalText = book.getText();
                String unaccentedText = Normalizer.normalize(originalText, Normalizer.Form.NFKD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
                StringBuilder bdOriginalText = new StringBuilder(originalText);
                // i starts at -1 so the first indexOf begins at index 0, and each later search
                // begins one character after the previous hit.
                int i = -1;
                // Number of matches already wrapped in this verse. Multiplied by clOpenSize, it
                // converts a position in the unaccented text into a position in the builder, which
                // grows with every insertion.
                int count = 0;
                while ((i = unaccentedText.indexOf(unaccentedQuery.toString(), i + 1)) != -1) {
                    // Whole-word mode is recognised by comparing with the same string resource
                    // that queryVerses uses to choose its word-boundary query.
                    if (radioOpcion.equals(context.getResources().getString(Strings.searchModeWord))) {
                        String delimiters = ",.;:?!¿; ";
                        char[] delimArray = delimiters.toCharArray();
                        // A whole-word match starts and ends at the text's edges or next to a delimiter
                        boolean charBefore = i == 0;
                        boolean charAfter = i + queryLength >= unaccentedText.length();
                        if (!charBefore) {
                            char initialChar = unaccentedText.charAt(i - 1);
                            for (char c : delimArray) {
                                if (initialChar == c) {
                                    charBefore = true;
                                    break;
                                }
                            }
                        }
                        if (!charAfter) {
                            char finalChar = unaccentedText.charAt(i + queryLength);
                            for (char c : delimArray) {
                                if (finalChar == c) {
                                    charAfter = true;
                                    break;
                                }
                            }
                        }
                        // Example: "luz" at index 0 of "luz, y" is bounded by the start of the
                        // text on the left and by the comma on the right, so it is kept. Inside
                        // "luzbel" it fails on the right and is skipped without incrementing
                        // count, so it adds no tags and shifts no later offsets.
                        boolean isValid = charBefore && charAfter;
                        if (!isValid) {
                            continue;
                        }
                        // The closing tag goes in first so index i still points at the match for
                        // the opening tag. The count == 0 branch is the general formula with a
                        // zero shift. With "amor y amor" and "amor", the first hit gets its close
                        // tag at 4 and its open tag at 0. The hit at 7 then gets its close tag at
                        // 11 + clOpenSize and its open tag at 7 + clOpenSize.
                        if (count == 0) {
                            bdOriginalText.insert(i + queryLength, "</font></span>");
                            bdOriginalText.insert(i, clOpen);
                        } else {
                            bdOriginalText.insert(i + queryLength + clOpenSize * count, "</font></span>");
                            bdOriginalText.insert(i + clOpenSize * count, clOpen);
                        }
                        count += 1;
                    } else {
                        // Any-position mode wraps every occurrence, including those inside longer
                        // words, with the same offset arithmetic.
                        if (count == 0) {
                            bdOriginalText.insert(i + queryLength, "</font></span>");
                            bdOriginalText.insert(i, clOpen);
                        } else {
                            bdOriginalText.insert(i + queryLength + clOpenSize * count, "</font></span>");
                            bdOriginalText.insert(i + clOpenSize * count, clOpen);
                        }
                        count += 1;
                    }
                }
                // Only verses with at least one wrapped match are returned, as new VerseItem
                // objects holding both the HTML string and its Spanned form. A page can therefore
                // show fewer rows than queryVerses returned for it.
                if (count > 0) {
                    String finalText = bdOriginalText.toString();
                    VerseItem bookResults = new VerseItem();
                    bookResults.setVerse(book.getVerse());
                    bookResults.setChapter(book.getChapter());
                    bookResults.setBook(book.getBook());
                    bookResults.setText(finalText);
                    bookResults.setSpanned(Html.fromHtml(finalText));
                    results.add(bookResults);
                }
            }
            return results;
        } catch (Exception e) {
            // On any failure the verses highlighted so far are returned as a partial page after
            // the exception is recorded.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            return results;
        }
    }

    /**
     * Builds the screen, restores the search mode and any pending query from PrevalAltare, and
     * wires every trigger to search or navigatePage behind the loading check. It then either shows
     * the keyboard or reruns the saved query straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getAdapterContext();
        // Lets content draw behind the system bars. The three inset listeners below add back the
        // padding the layout needs.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat windowInsets = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        windowInsets.setAppearanceLightStatusBars(false);
        setContentView(Layouts.search);
        Toolbar toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        TextView toolbarTitle = findViewById(Ids.toolbarTitle);
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            if (toolbarTitle != null) {
                toolbarTitle.setText(context.getResources().getString(Strings.searchTitle));
            }
        }
        if (analytics != null) {
            analytics.logScreen(this, "Search");
        }
        searchInput = findViewById(Ids.searchInput);
        radioContains = findViewById(Ids.radioContains);
        radioExact = findViewById(Ids.radioExact);
        footerLayout = findViewById(Ids.footer);
        searchInput.requestFocus();
        // The search mode lives in PrevalAltare.searchMode and defaults to the searchModeAny
        // string. radioExact is checked for that mode and radioContains for any other.
        if (PrevalAltare.searchMode == null) {
            PrevalAltare.searchMode = context.getResources().getString(Strings.searchModeAny);
        }
        if (PrevalAltare.searchMode.equals(context.getResources().getString(Strings.searchModeAny))) {
            radioExact.setChecked(true);
        } else {
            radioContains.setChecked(true);
        }
        // Without a saved query, the input only hides the keyboard when it loses focus. With one,
        // query is restored here and searched at the end of onCreate.
        if (PrevalAltare.packageSuffix == null || PrevalAltare.packageSuffix.isEmpty()) {
            searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        helper.hideKeyboard(TreintaRaices.this);
                    }
                }
            });
        } else {
            this.query = PrevalAltare.packageSuffix;
        }
        bibleVersion = PrevalAltare.searchMode;
        // Copied into a new HashSet because a set returned by SharedPreferences must not be
        // modified in place, and saveToHistory adds to this one.
        history = new HashSet<String>(this.preferences.getStringSet(historyKey, new HashSet<String>()));
        setupSuggestions();
        resultsText = findViewById(Ids.resultsText);
        // currentPage and previousQuery get their starting values before the saved-query search
        // below can run.
        currentPage = 1;
        previousQuery = "";

        rootView = findViewById(android.R.id.content);
        emptyText = findViewById(android.R.id.empty);
        ImageView searchButton = findViewById(Ids.searchButton);

        this.listView = findViewById(Ids.listView);
        CoordinatorLayout coordinatorLayout = findViewById(Ids.coordinator);
        AppBarLayout appBarLayout = findViewById(Ids.appBar);

        if (coordinatorLayout != null) {
            // Each side is padded by the larger of the system-bar and display-cutout insets, so a
            // 0 px bar and an 80 px cutout on the left give 80 px. The insets are passed on
            // unchanged to children.
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (view, windowInsetsCompat) -> {
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets rightInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout());
                int maxLeft = Math.max(insets.left, rightInsets.left);
                int maxRight = Math.max(insets.right, rightInsets.right);
                view.setPadding(maxLeft, view.getPaddingTop(), maxRight, view.getPaddingBottom());
                return windowInsetsCompat;
            });
        }
        if (this.listView != null) {
            this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            this.listView.setSelector(Colors.listSelector);
            // The list gets bottom padding for the navigation bar and consumes the insets, so its
            // children receive none.
            ViewCompat.setOnApplyWindowInsetsListener(this.listView, (view, windowInsetsCompat) -> {
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), insets.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }
        if (appBarLayout != null) {
            // The app bar is pushed below the status bar by the status bar's top inset.
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, windowInsetsCompat) -> {
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars());
                view.setPadding(view.getPaddingLeft(), insets.top, view.getPaddingRight(), view.getPaddingBottom());
                return windowInsetsCompat;
            });
        }

        // Loading row that SearchTask adds to the footer while a search runs and removes
        // afterwards.
        loadingView = helper.createLoadingView(context, this, this.listView);

        // The search button reads the trimmed input and always starts again at page 1.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    query = String.valueOf(searchInput.getText()).trim();
                    currentPage = 1;
                    search(query);
                }
            }
        });

        // Only the keyboard's search action starts a search and closes the suggestion dropdown.
        // Other actions, or any action while loading, return false so the input handles them
        // normally.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!loading) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        query = String.valueOf(searchInput.getText()).trim();
                        search(query);
                        searchInput.dismissDropDown();
                        return true;
                    }
                }
                return false;
            }
        });

        // Each radio button stores its mode in PrevalAltare.searchMode before searching, so search
        // sees the changed mode and restarts at page 1.
        radioExact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    query = String.valueOf(searchInput.getText()).trim();
                    radioExact.setChecked(true);
                    PrevalAltare.searchMode = context.getResources().getString(Strings.searchModeAny);
                    search(query);
                }
            }
        });

        radioContains.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    query = String.valueOf(searchInput.getText()).trim();
                    radioContains.setChecked(true);
                    PrevalAltare.searchMode = context.getResources().getString(Strings.searchModeWord);
                    search(query);
                }
            }
        });

        emptyIcon = findViewById(Ids.emptyIcon);
        prevButton = findViewById(Ids.prevButton);
        nextButton = findViewById(Ids.nextButton);
        overlayView = findViewById(Ids.overlay);

        // Runs before any search, while results is still empty, so both paging arrows start hidden
        // and disabled.
        updatePagingButtons();

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    navigatePage("prev");
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    navigatePage("next");
                }
            }
        });

        // Tapping a row only marks it selected. Single-choice mode keeps at most one row selected.
        this.listView.setOnItemClickListener((parent, view, position, id) -> view.setSelected(true));

        this.listView.setOnScrollListener(scrollListener);

        // Swipes on the list page back and forth like the arrow buttons, with the same loading
        // check.
        this.listView.setOnTouchListener(new SwipeGestureDetector(context) {
            @Override
            public void onSwipePrevious() {
                if (!loading) {
                    navigatePage("prev");
                }
            }

            @Override
            public void onSwipeNext() {
                if (!loading) {
                    navigatePage("next");
                }
            }
        });

        // On API 33 and above the keyboard is shown through a Runnable posted 200 ms later. Below
        // that it is shown at once.
        if (query == null || query.isEmpty()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                helper.showKeyboard(this, searchInput);
            } else {
                searchInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        helper.showKeyboard(TreintaRaices.this, searchInput);
                    }
                }, 200);
            }
        } else {
            // Putting the text back in the input matters because onPause clears
            // PrevalAltare.packageSuffix only when the input is blank.
            searchInput.setText(query);
            search(query);
        }

        // Back presses are routed to helper.goBack for as long as this activity is alive.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                helper.goBack(TreintaRaices.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Rebuilds the dropdown adapter from the current history each time the history changes. A
     * HashSet keeps no defined order, so suggestions come in no particular order.
     */
    private void setupSuggestions() {
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, history.toArray(new String[0]));
        searchInput.setAdapter(adapter);
        searchInput.setOnItemClickListener((parent, view, position, id) -> onSuggestionClick(parent, view, position, id));
    }

    private void onSuggestionClick(AdapterView<?> parent, View view, int position, long id) {
        // Choosing a suggestion searches at once. startSearchTask still drops the call while a
        // search is loading.
        query = (String) parent.getItemAtPosition(position);
        search(query);
    }

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * The store and video entries are hidden when features reports the section unavailable. The
     * item found under Ids.menuHidden is hidden on this screen in every case.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(Menus.options, menu);
        MenuItem itemNotes = menu.findItem(Ids.menuHidden);
        MenuItem itemStore = menu.findItem(Ids.menuStore);
        MenuItem itemVideo = menu.findItem(Ids.menuVideo);
        if (!features.isAvailable(context, "str")) {
            itemStore.setVisible(false);
        }
        if (!features.isAvailable(context, "vid")) {
            itemVideo.setVisible(false);
        }
        itemNotes.setVisible(false);
        return true;
    }

    /**
     * Each branch logs an analytics event when analytics exists and then opens its target, mostly
     * through helper.openActivity. Handled items return true, while android.R.id.home goes back
     * and also passes the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == Ids.menuNotes) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Notes");
            }
            Intent notesIntent = new Intent(this, DelitGabao.class);
            helper.openActivity(this, notesIntent);
        } else if (itemId == Ids.menuFavorites) {
            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Favorites");
            }
            Intent favoritesIntent = new Intent(this, CieloCorrien.class);
            helper.openActivity(this, favoritesIntent);
        } else if (itemId == Ids.menuMarked) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Marked");
            }
            Intent markedIntent = new Intent(this, EfesoCuaren.class);
            helper.openActivity(this, markedIntent);
        } else if (itemId == Ids.menuFeedback) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Feedback");
            }
            // Feedback opens a chooser for a send intent typed message/rfc822, addressed to the
            // feedbackEmail resource, with a subject that ends in the package name.
            String email = context.getResources().getString(Strings.feedbackEmail);
            Intent mail = new Intent(Intent.ACTION_SEND);
            mail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            mail.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(Strings.feedbackSubject) + ": " + getPackageName());
            mail.setType("message/rfc822");
            startActivity(Intent.createChooser(mail, context.getResources().getString(Strings.feedbackChooser)));
        } else if (itemId == Ids.menuSettings) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Settings");
            }
            Intent settingsIntent = new Intent(this, GentiAtemori.class);
            helper.openActivity(this, settingsIntent);
        } else if (itemId == Ids.menuStore) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Store");
            }
            helper.openSection(context, "str");
        } else if (itemId == Ids.menuVideo) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Video");
            }
            helper.openSection(context, "vid");
        } else if (itemId == Ids.menuRemoveAds) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Remove ads");
            }
            // The remove-ads screen opens only when the removeAdsId string resource has text.
            // Otherwise the click is consumed and nothing opens.
            if (!context.getResources().getString(Strings.removeAdsId).isEmpty()) {
                Intent newsIntent = new Intent(this, XzjfdSephar.class);
                helper.openActivity(this, newsIntent);
            }
        } else if (itemId == Ids.menuHome) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Home");
            }
            Intent chaptersIntent = new Intent(this, LiberSinago.class);
            helper.openActivity(this, chaptersIntent);
        } else if (itemId == android.R.id.home) {
            helper.goBack(this);
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Tears the screen down: it releases the worker and its databases, detaches the list adapter,
     * closes any open dialog and cancels the search task.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseWorker posts the closing of the databases to the worker thread and then lets that
        // thread quit after the close has run.
        releaseWorker();

        if (adapter != null) {
            adapter = null;
        }

        if (listView != null) {
            listView.setAdapter(null);
        }

        if (adapterListener != null) {
            adapterListener = null;
        }

        if (dialog != null) {
            // Any exception thrown while closing the dialog is ignored, and the field is cleared
            // either way.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            } catch (Exception e) {
            }
            dialog = null;
        }

        if (searchTask != null) {
            searchTask.cancel();
        }
    }

    /**
     * Stores the new intent. A non-zero value in the int extra picks a notice: 1 chooses
     * noticeModeOne and any other non-zero value chooses noticeModeOther. The notice appears only
     * when the current page has results, and it is posted on the root view 50 ms later.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        BaseBundle extras = intent.getExtras();
        if (extras != null) {
            int changeMode = extras.getInt("uvalenJuvqf", 0);
            if (changeMode != 0) {
                int toastResId = (changeMode == 1) ? Strings.noticeModeOne : Strings.noticeModeOther;
                if (!results.isEmpty()) {
                    rootView.postDelayed(() -> showToast(toastResId), 50L);
                }
            }
        }
    }

    /**
     * Shows the given string resource through SnackHelper on the root view with the "LONG"
     * setting.
     */
    private void showToast(int stringResId) {
        String message = String.valueOf(getResources().getText(stringResId));
        SnackHelper.pcompeRompie.show(context, rootView, message, "LONG", 2);
    }

    /**
     * A blank input clears the saved query so the next onCreate starts empty. The list position is
     * saved for onResume, and any open dialog is closed.
     */
    @Override
    public void onPause() {
        if (searchInput.getText().toString().trim().isEmpty()) {
            PrevalAltare.packageSuffix = "";
        }
        helper.hideKeyboard(this);
        listState = listView.onSaveInstanceState();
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
        appContext = getAdapterContext();
        String resultsMessage = "";
        // Overwrites this preference with an empty string on every resume.
        preferences.edit().putString("mterroreCaeran", resultsMessage).apply();
        // Restores the list position saved in onPause, when one exists.
        if (listState != null) {
            listView.onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Prevents overlapping searches: while one is loading the call is dropped. Otherwise loading
     * is set here, before the task starts, and only showResults clears it.
     */
    private void startSearchTask(String query) {
        if (loading) return;
        loading = true;
        // An earlier task that has not been cancelled yet is cancelled before it is replaced.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel();
        }
        searchTask = new SearchTask(this, query);
        searchTask.execute();
    }

    /**
     * Closes the keyboard and any dialog, moves one page and reruns search with the same query;
     * search keeps currentPage because the text has not changed. "prev" stops at page 1, "next"
     * stops at lastPage or when the current page is empty, and any other string does nothing.
     */
    private void navigatePage(String direction) {
        helper.hideKeyboard(this);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        switch (direction) {
            case "prev":
                if (currentPage != 1) {
                    currentPage--;
                    search(query);
                }
                break;
            case "next":
                if (currentPage != lastPage && !results.isEmpty()) {
                    currentPage++;
                    search(query);
                }
                break;
        }
    }

    /**
     * With no results both arrows are hidden and disabled. Otherwise an arrow is tinted with the
     * accent colour and enabled, unless it would leave page 1 or lastPage, in which case it gets
     * the disabled tint. With lastPage 3, page 1 enables only next, page 2 enables both and page 3
     * enables only prev. With lastPage 1 neither arrow is enabled.
     */
    private void updatePagingButtons() {
        if (results.isEmpty()) {
            nextButton.setVisibility(View.INVISIBLE);
            nextButton.setEnabled(false);
            prevButton.setVisibility(View.INVISIBLE);
            prevButton.setEnabled(false);
            return;
        }
        if (currentPage == 1 && currentPage == lastPage) {
            nextButton.setColorFilter(ContextCompat.getColor(context, Colors.disabled));
            nextButton.setEnabled(false);
            prevButton.setColorFilter(ContextCompat.getColor(context, Colors.disabled));
            prevButton.setEnabled(false);
        } else if (currentPage == 1) {
            prevButton.setColorFilter(ContextCompat.getColor(context, Colors.disabled));
            prevButton.setEnabled(false);
            nextButton.setColorFilter(ContextCompat.getColor(context, Colors.accent));
            nextButton.setEnabled(true);
        } else if (currentPage == lastPage) {
            nextButton.setColorFilter(ContextCompat.getColor(context, Colors.disabled));
            nextButton.setEnabled(false);
            prevButton.setColorFilter(ContextCompat.getColor(context, Colors.accent));
            prevButton.setEnabled(true);
        } else {
            nextButton.setColorFilter(ContextCompat.getColor(context, Colors.accent));
            nextButton.setEnabled(true);
            prevButton.setColorFilter(ContextCompat.getColor(context, Colors.accent));
            prevButton.setEnabled(true);
        }
    }

    /**
     * Adds a query not seen before, writes the whole set back to preferences and refreshes the
     * suggestions. A repeated query changes nothing. The check is case-sensitive, so "Luz" and
     * "luz" are both kept.
     */
    private void saveToHistory(String query) {
        if (!history.contains(query)) {
            history.add(query);
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putStringSet(historyKey, history);
            editor.apply();
            setupSuggestions();
        }
    }

    /**
     * Collects matching verses from the main database and, when PrevalAltare.resourceDbEnabled,
     * from the secondary one. It sorts them, stores the paging figures in the activity fields and
     * returns the slice for the requested 1-based page. Each database contributes at most its
     * first 1000 hits, so the merged list holds at most 2000.
     */
    private ArrayList queryVerses(Context context, String query, int page, String radioOpcion, Realm realm, Realm secondaryRealm) {
        int reverseEnd = -1;
        int reverseStart = 0;
        // Pages hold 50 results each
        int y = page * 50;
        // For page p the slice covers indices 50p-50 to 50p-1 of the sorted list: page 1 gives 0
        // to 49, and page 3 gives 100 to 149.
        int end = y + reverseEnd;
        int start = end - 49;
        var results = new ArrayList<VerseItem>();

        // Orders by book, then chapter, then verse. Null entries sort after all others.
        Comparator<VerseItem> bookList = (book1, book2) -> {
            if (book1 != null && book2 != null) {
                int p1 = book1.getBook();
                int p2 = book2.getBook();
                if (p1 != p2) {
                    return Integer.compare(p1, p2);
                }
                int a1 = book1.getChapter();
                int a2 = book2.getChapter();
                if (a1 != a2) {
                    return Integer.compare(a1, a2);
                }
                return Integer.compare(book1.getVerse(), book2.getVerse());
            }
            if (book1 == null && book2 == null) {
                return 0;
            } else if (book1 == null) {
                return 1;
            } else {
                return -1;
            }
        };

        try {
            ArrayList<VerseItem> fullResults = new ArrayList<>();

            // In word mode the query must match inside acordeisHermanos with a space before it and
            // a space or one of , . : ; after it, or sit at the start or end. In tinajaSoliai it
            // must be bounded by spaces, sit at either end, or equal the whole value. The other
            // mode accepts a plain substring in either field. Both modes are case-insensitive.
            if (radioOpcion.equals(context.getResources().getString(Strings.searchModeWord))) {
                if (realm != null) {
                    RealmQuery<BibleItem> realmQuery = realm.where(BibleItem.class);
                    io.realm.RealmResults<BibleItem> realmResults = realmQuery.contains("acordeisHermanos", " " + query + " ", io.realm.Case.INSENSITIVE).or()
                            .beginsWith("acordeisHermanos", query + " ", io.realm.Case.INSENSITIVE).or()
                            .endsWith("acordeisHermanos", " " + query, io.realm.Case.INSENSITIVE).or()
                            .contains("acordeisHermanos", " " + query + ",", io.realm.Case.INSENSITIVE).or()
                            .contains("acordeisHermanos", " " + query + ".", io.realm.Case.INSENSITIVE).or()
                            .contains("acordeisHermanos", " " + query + ":", io.realm.Case.INSENSITIVE).or()
                            .contains("acordeisHermanos", " " + query + ";", io.realm.Case.INSENSITIVE).or()
                            .contains("tinajaSoliai", " " + query + " ", io.realm.Case.INSENSITIVE).or()
                            .beginsWith("tinajaSoliai", query + " ", io.realm.Case.INSENSITIVE).or()
                            .endsWith("tinajaSoliai", " " + query, io.realm.Case.INSENSITIVE).or()
                            .equalTo("tinajaSoliai", query, io.realm.Case.INSENSITIVE).findAll();
                    // Only the first 1000 database hits are copied into plain VerseItem objects,
                    // and null rows are skipped.
                    int limit = Math.min(realmResults.size(), 1000);
                    for (int i = 0; i < limit; i++) {
                        BibleItem verse = realmResults.get(i);
                        if (verse != null) {
                            VerseItem verses = new VerseItem();
                            verses.setBook(verse.getBook());
                            verses.setChapter(verse.getChapter());
                            verses.setVerse(verse.getVerse());
                            verses.setText(verse.getText());
                            fullResults.add(verses);
                        }
                    }
                }
            } else {
                if (realm != null) {
                    RealmQuery<BibleItem> realmQuery = realm.where(BibleItem.class);
                    io.realm.RealmResults<BibleItem> realmResults = realmQuery.contains("acordeisHermanos", query, io.realm.Case.INSENSITIVE).or()
                            .contains("tinajaSoliai", query, io.realm.Case.INSENSITIVE).findAll();
                    int limit = Math.min(realmResults.size(), 1000);
                    for (int i = 0; i < limit; i++) {
                        BibleItem verse = realmResults.get(i);
                        if (verse != null) {
                            VerseItem verses = new VerseItem();
                            verses.setBook(verse.getBook());
                            verses.setChapter(verse.getChapter());
                            verses.setVerse(verse.getVerse());
                            verses.setText(verse.getText());
                            fullResults.add(verses);
                        }
                    }
                }
            }

            // The secondary database is searched only when it is enabled and was opened, using the
            // same conditions plus an extra endsWith on " query." in word mode. Its hits are
            // appended to the same list before sorting.
            if (PrevalAltare.resourceDbEnabled) {
                if (secondaryRealm != null) {
                    if (radioOpcion.equals(context.getResources().getString(Strings.searchModeWord))) {
                        RealmQuery<BibleItem> realmQuery2 = secondaryRealm.where(BibleItem.class);
                        io.realm.RealmResults<BibleItem> realmResults2 = realmQuery2.contains("acordeisHermanos", " " + query + " ", io.realm.Case.INSENSITIVE).or()
                                .beginsWith("acordeisHermanos", query + " ", io.realm.Case.INSENSITIVE).or()
                                .endsWith("acordeisHermanos", " " + query + ".", io.realm.Case.INSENSITIVE).or()
                                .endsWith("acordeisHermanos", " " + query, io.realm.Case.INSENSITIVE).or()
                                .contains("acordeisHermanos", " " + query + ",", io.realm.Case.INSENSITIVE).or()
                                .contains("acordeisHermanos", " " + query + ".", io.realm.Case.INSENSITIVE).or()
                                .contains("acordeisHermanos", " " + query + ":", io.realm.Case.INSENSITIVE).or()
                                .contains("acordeisHermanos", " " + query + ";", io.realm.Case.INSENSITIVE).or()
                                .contains("tinajaSoliai", " " + query + " ", io.realm.Case.INSENSITIVE).or()
                                .beginsWith("tinajaSoliai", query + " ", io.realm.Case.INSENSITIVE).or()
                                .endsWith("tinajaSoliai", " " + query, io.realm.Case.INSENSITIVE).or()
                                .equalTo("tinajaSoliai", query, io.realm.Case.INSENSITIVE).findAll();
                        int limit2 = Math.min(realmResults2.size(), 1000);
                        for (int i = 0; i < limit2; i++) {
                            BibleItem verse2 = realmResults2.get(i);
                            if (verse2 != null) {
                                VerseItem verses2 = new VerseItem();
                                verses2.setBook(verse2.getBook());
                                verses2.setChapter(verse2.getChapter());
                                verses2.setVerse(verse2.getVerse());
                                verses2.setText(verse2.getText());
                                fullResults.add(verses2);
                            }
                        }
                    } else {
                        RealmQuery<BibleItem> realmQuery2 = secondaryRealm.where(BibleItem.class);
                        io.realm.RealmResults<BibleItem> realmResults2 = realmQuery2.contains("acordeisHermanos", query, io.realm.Case.INSENSITIVE).or()
                                .contains("tinajaSoliai", query, io.realm.Case.INSENSITIVE).findAll();
                        int limit2 = Math.min(realmResults2.size(), 1000);
                        for (int i = 0; i < limit2; i++) {
                            BibleItem verse2 = realmResults2.get(i);
                            if (verse2 != null) {
                                VerseItem verses2 = new VerseItem();
                                verses2.setBook(verse2.getBook());
                                verses2.setChapter(verse2.getChapter());
                                verses2.setVerse(verse2.getVerse());
                                verses2.setText(verse2.getText());
                                fullResults.add(verses2);
                            }
                        }
                    }
                }
            }

            // Sorting after the merge interleaves verses from both databases in book, chapter and
            // verse order. The counts below are taken over the merged list.
            Collections.sort(fullResults, bookList);
            totalResults = fullResults.size();
            // lastPage rounds up: 120 results give ceil(2.4) = 3 pages, and 0 results give 0.
            lastPage = (int) Math.ceil((double) totalResults / 50);
            int sStart = start;
            int sEnd = end;
            if (!fullResults.isEmpty()) {
                int size = fullResults.size();
                // The slice bounds are clamped into the list. For 120 results on page 3, start 100
                // and end 149 become 100 and 119.
                sStart = Math.max(reverseStart, Math.min(start, size + reverseEnd));
                sEnd = Math.max(sStart, Math.min(end, size + reverseEnd));
                // On the last page the end becomes size - 1, e.g. 100 + (120 - 100 - 1) = 119, so
                // the loop copies the remaining 20 verses.
                if (page == lastPage) {
                    sEnd = sStart + (size - sStart + reverseEnd);
                }

                for (int i = sStart; i <= sEnd; i++) {
                    VerseItem verse3 = fullResults.get(i);
                    results.add(verse3);
                }
            }
            // firstIndex and lastIndex are 1-based for the label. Page 3 of 120 gives 101 and 120
            // through the short-page branch, and a full page 1 gives 1 and 50 through sEnd + 1.
            firstIndex = sStart + 1;
            if (results.size() < 50) {
                lastIndex = sStart + results.size();
            } else {
                lastIndex = sEnd + 1;
            }
        } catch (Exception | OutOfMemoryError e) {
            // Any exception, and also an OutOfMemoryError, is recorded and yields an empty page.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            return new ArrayList<>();
        }
        return results;
    }

    // Releases the previous worker and its databases, then starts the worker thread and waits
    // until it has opened the databases
    private void startWorkerThread() {
        // Releasing first posts the closing of the previous databases to the old thread before the
        // new thread is created.
        releaseWorker();
        workerThread = new HandlerThread("dselomDiluv");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // The latch lets the caller wait until openRealms has finished on the worker, whether or
        // not it succeeded.
        CountDownLatch latch = new CountDownLatch(1);
        workerHandler.post(() -> openRealms(latch));
        try {
            latch.await();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Opens the main database, named by a preference with the defaultBible string as fallback,
     * then the secondary database when PrevalAltare.resourceDbEnabled, then the user database from
     * PrevalAltare.userDb. It runs on the worker thread, so all three instances belong to that
     * thread.
     */
    private void openRealms(CountDownLatch latch) {
        try {
            String realmName = context.getString(Strings.defaultBible);
            if (this.preferences != null) {
                realmName = this.preferences.getString("pproponIepfo", context.getString(Strings.defaultBible));
            }
            // Both Bible databases use an encrypted configuration built the same way, with the key
            // obtained through AppUtils.wderraMisera and TratanVerdade.wderraMisera.
            realm = Realm.getInstance(TratanVerdade.wderraMisera.getRealmConfig(AppUtils.wderraMisera.decrypt(TratanVerdade.wderraMisera.getEncryptionKey(), AppUtils.wderraMisera.buildKey(AppUtils.wderraMisera.getKeySeed())), context, realmName));
            if (PrevalAltare.resourceDbEnabled) {
                secondaryRealm = Realm.getInstance(TratanVerdade.wderraMisera.getRealmConfig(AppUtils.wderraMisera.decrypt(TratanVerdade.wderraMisera.getEncryptionKey(), AppUtils.wderraMisera.buildKey(AppUtils.wderraMisera.getKeySeed())), context, context.getResources().getString(Strings.secondaryBible)));
            }
            favoritesRealm = Realm.getInstance(PrevalAltare.userDb);
        } catch (RuntimeException e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // Counting down in finally releases startWorkerThread even when opening throws.
            latch.countDown();
        }
    }

    /**
     * Closes each given instance that is still open, secondary first. It must run on the thread
     * that opened them, which is why releaseWorker posts it to the worker handler.
     */
    private void closeRealms(Realm realm, Realm secondaryRealm, Realm favoritesRealm) {
        try {
            if (secondaryRealm != null && !secondaryRealm.isClosed()) {
                secondaryRealm.close();
            }
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
            if (favoritesRealm != null && !favoritesRealm.isClosed()) {
                favoritesRealm.close();
            }
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Hands the current databases to the worker for closing, stops the worker thread and clears
     * every worker field, so the next startWorkerThread begins from nothing.
     */
    private void releaseWorker() {
        Handler h = workerHandler;
        if (h != null) {
            // The instances are copied into locals so the posted task closes these exact ones,
            // even though the fields are cleared below and may already hold a new worker's
            // instances when the task runs.
            Realm r = realm, s = secondaryRealm, f = favoritesRealm;
            h.post(() -> closeRealms(r, s, f));
        }
        HandlerThread t = workerThread;
        if (t != null) {
            // quitSafely lets messages that are already due, including the close task just posted,
            // run before the looper stops.
            t.quitSafely();
        }
        realm = null;
        secondaryRealm = null;
        favoritesRealm = null;
        workerHandler = null;
        workerThread = null;
    }

    /**
     * One search run. onPreExecute clears the list and shows the loading row, doInBackground
     * starts a fresh worker and runs highlightMatches on it, and onPostExecute shows the page. The
     * activity is held only through a WeakReference, and each step returns early when the
     * reference has been cleared.
     */
    private static class SearchTask extends BackgroundTask {

        private final WeakReference<TreintaRaices> activityRef;
        private final String queryText;

        SearchTask(TreintaRaices activity, String queryText) {
            activityRef = new WeakReference<>(activity);
            this.queryText = queryText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TreintaRaices activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Removing the adapter makes the old results disappear while the new page loads. The
            // loading row is added to the footer only when it has no parent yet, since a view can
            // belong to only one parent.
            activity.loading = true;
            UiHelper.pcompeRompie.animateVisibility(activity.emptyText, View.GONE, 300);
            UiHelper.pcompeRompie.animateVisibility(activity.emptyIcon, View.GONE, 300);
            activity.listView.setAdapter(null);
            activity.listView.deferNotifyDataSetChanged();
            if (!activity.isFinishing() && !activity.isDestroyed() && activity.loadingView.getParent() == null) {
                activity.footerLayout.addView(activity.loadingView);
            }
            activity.loadingView.setVisibility(View.VISIBLE);
        }

        /**
         * The found verses travel through activity.results rather than through the return value,
         * which is always null.
         */
        @Override
        protected Object doInBackground(Object string) {
            return searchInBackground((Void) string);
        }

        @Override
        protected void onPostExecute(Object str) {
            Void result = (Void) str;
            showResults(result);
        }

        protected Void searchInBackground(Void str) {
            TreintaRaices activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            // A fresh worker is started for each search (the previous one is released), and its
            // databases are opened before the query is posted to the same thread.
            activity.startWorkerThread();
            SearchTask self = this;
            // The query is posted to the worker thread that has just opened the databases. A null
            // result, from a failure or a missing worker, becomes an empty list.
            ArrayList r = (ArrayList) activity.postAndWait(() -> self.fetchResults(activity));
            activity.results = r == null ? new ArrayList() : r;
            return null;
        }

        private ArrayList fetchResults(TreintaRaices activity) {
            // Reads currentPage and PrevalAltare.searchMode at the moment it runs on the worker,
            // while the query text was fixed when the task was created.
            return activity.highlightMatches(activity.context, queryText, activity.currentPage, PrevalAltare.searchMode, activity.realm, activity.secondaryRealm, activity.favoritesRealm);
        }

        /**
         * Empty results show the no-results text and icon and hide the paging arrows. Otherwise
         * the label shows the 1-based range and the total, and the arrows are updated. In both
         * cases the loading row is removed, a new adapter is built from activity.results, loading
         * is cleared and the task cancels itself.
         */
        protected void showResults(Void str) {
            TreintaRaices activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                cancel();
                return;
            }
            Context context = activity.context;
            String strClOpen = "";
            String strClClose = "";
            String strRange = "";
            String strTotalResults = "";
            String strResultsTextView = "";
            if (activity.results.isEmpty()) {
                UiHelper.pcompeRompie.animateVisibility(activity.emptyText, View.VISIBLE, 300);
                UiHelper.pcompeRompie.animateVisibility(activity.emptyIcon, View.VISIBLE, 300);
                strResultsTextView = context.getResources().getString(Strings.noResults);
                activity.emptyText.setText(strResultsTextView);
                activity.resultsText.setText("");
                UiHelper.pcompeRompie.animateVisibility(activity.prevButton, View.INVISIBLE, 300);
                UiHelper.pcompeRompie.animateVisibility(activity.nextButton, View.INVISIBLE, 300);
            } else {
                Locale locale;
                // The locale comes from getLocales() on API 24 and above and from the older locale
                // field below that, so the numbers use the user's grouping separator, e.g. 1234 as
                // "1,234" or "1.234".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = context.getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = context.getResources().getConfiguration().locale;
                }
                String newFirstIndex = String.format(locale, "%,d", activity.firstIndex);
                String newLastIndex = String.format(locale, "%,d", activity.lastIndex);
                String newTotalResults = String.format(locale, "%,d", activity.totalResults);
                String intHighlightedColor = Integer.toHexString(ContextCompat.getColor(context, Colors.accent) & 0x00ffffff);
                strClOpen = "<span><font color='#" + intHighlightedColor + "'>";
                strClClose = "</font></span>";
                strRange = newFirstIndex + "-" + newLastIndex;
                strTotalResults = newTotalResults;
                // Each string is used as a regular expression for itself and wrapped through $0 in
                // an accent-coloured font tag. For these strings of digits, separators and a dash,
                // the pattern matches the whole text.
                strRange = strRange.replaceAll("(?i)" + strRange, strClOpen + "$0" + strClClose);
                strTotalResults = strTotalResults.replaceAll("(?i)" + strTotalResults, strClOpen + "$0" + strClClose);
                // Builds text such as "<resultsLabel>: 101-120 de 120", with the range and the
                // total coloured.
                strResultsTextView = context.getResources().getString(Strings.resultsLabel) + ": " + strRange + " de " + strTotalResults;
                activity.resultsText.setText(androidx.core.text.HtmlCompat.fromHtml(strResultsTextView, 0));
                activity.prevButton.setVisibility(View.VISIBLE);
                activity.nextButton.setVisibility(View.VISIBLE);
                activity.updatePagingButtons();
            }
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.loadingView.setVisibility(View.INVISIBLE);
                activity.footerLayout.removeView(activity.loadingView);
            }
            if (activity.appContext == null) {
                activity.appContext = context;
            }
            ListView listView = activity.listView;
            // A new adapter is created on every run from the current results, the adapter context
            // and the loading view.
            VerseAdapter newAdapter = AdapterFactory.pcompeRompie.create(activity.appContext, activity.results, null, activity.loadingView, "Search");
            activity.adapter = newAdapter;
            listView.setAdapter(newAdapter);
            // loading is cleared only at this final step, so every trigger stays blocked until the
            // new page is in the list.
            activity.loading = false;
            cancel();
        }
    }

}
