/*
 * Shows a list of verses that carry a highlight color and offers per-verse actions from a context
 * menu. onCreate builds the edge-to-edge UI and queues loadNotes on a single-thread executor;
 * loadNotes reads the data store off the main thread and hands the lists to showNotes on the UI
 * thread, which puts a header row ahead of the note rows in a ConcatAdapter. A row's menu button
 * or long press stores its holder in selectedHolder before opening the context menu, and both
 * onCreateContextMenu and onContextItemSelected read that holder and resolve its UserItem through
 * NoteCache first, then the data store. onNewIntent applies note edits coming back from the note
 * dialog to the in-memory list. onResume drops rows whose cached color has become 0, re-applies
 * font and theme changes, and restores the scroll position saved in onPause.
 */
package biblia.de.estudio.reina.valera.kqidjoab;

import adapters.NoteAdapter;
import adapters.SingleViewAdapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.BaseActivity;
import base.Colors;
import base.Ids;
import base.Layouts;
import base.Menus;
import base.Strings;

import biblia.de.estudio.reina.valera.PosaroJerimot;
import biblia.de.estudio.reina.valera.PrevalAltare;

import callbacks.ResultCallback;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialogs.NotesDialog;

import helpers.AdapterFactory;
import helpers.TextDialogHelper;
import util.NoteCache;
import util.SnackHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.BookInfo;
import models.UserItem;
import models.Verse;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Implements ResultCallback, but its onResult body is empty, so results delivered through that
 * interface have no effect here.
 */
public class CarneroDesier extends BaseActivity implements ResultCallback {
    private Context themedContext;
    private androidx.recyclerview.widget.ConcatAdapter concatAdapter;
    private SingleViewAdapter headerAdapter;
    /**
     * Raw list of Verse objects for the note rows; index i here is used as noteAdapter position i
     * in every notifyItem call, so removals and edits must go through the same index.
     */
    private ArrayList notes;
    /**
     * Second list passed to the adapter; it is null when PrevalAltare.resourceDbEnabled is false
     * at load time.
     */
    private ArrayList marks;
    private RelativeLayout emptyView;
    private final SnackHelper snackUtils = SnackHelper.wderraMisera;
    private AppCompatActivity activity;
    private NoteAdapter noteAdapter;
    /**
     * Holder of the row whose menu was last opened; set by the click callbacks before the context
     * menu is shown, read by both context-menu callbacks, and cleared in onDestroy.
     */
    private NoteAdapter.NoteHolder selectedHolder;
    private TextView headerView;
    private Typeface verseTypeface;
    private ViewGroup rootView;
    /**
     * A single worker thread, so loadNotes never runs concurrently with itself; onDestroy shuts it
     * down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Taken from the "Ver" extra in onCreate; 0 means no automatic scroll after loading.
     */
    private int initialVerse;
    /**
     * Color preference captured at creation; onResume compares a fresh read against it to decide
     * whether to recreate the activity.
     */
    private int themeColor;
    private String fontName;
    /**
     * The UserItem for the verse under the context menu, resolved from NoteCache or the data
     * store; null when neither yields one.
     */
    private UserItem currentNote;
    /**
     * Default row background color; onCreateContextMenu compares a row's actual background against
     * it to tell whether the row is colored.
     */
    private int defaultBackground;
    /**
     * Text dialog opened by the viewText action, kept so onPause and onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    private LinearLayoutManager layoutManager;
    /**
     * Scroll state saved by onPause and restored by onResume; it stays null until the list has a
     * layout manager.
     */
    private Parcelable listState;

    /**
     * showContextMenu on the RecyclerView works only because onCreate registered it for context
     * menus, and selectedHolder must be set first so the menu callbacks know which verse was
     * chosen.
     */
    private void onMenuClick(int position, View view, NoteAdapter.NoteHolder selectedHolder) {
        this.selectedHolder = selectedHolder;
        recyclerView.showContextMenu();
    }

    /**
     * Returns true so the long press is consumed and no click follows it.
     */
    private boolean onItemLongClick(int position, View view, NoteAdapter.NoteHolder selectedHolder) {
        this.selectedHolder = selectedHolder;
        openContextMenu(view);
        return true;
    }

    /**
     * Runs on the UI thread after the background load; the finishing/destroyed guard covers an
     * activity that closed while loading was still in progress.
     */
    private void showNotes(ArrayList notes, ArrayList marks) {
        if (!isFinishing() && !isDestroyed()) {
            this.notes = notes;
            this.marks = marks;

            // With no notes no adapter is installed, so layoutManager stays null and the scroll
            // save/restore in onPause and onResume is skipped.
            if (notes.isEmpty()) {
                snackUtils.show(context, rootView, String.valueOf(getResources().getText(Strings.emptyList)), "LONG", 0);
                emptyView.setVisibility(View.INVISIBLE);
                return;
            }

            // The layout manager is created only here, once there is data, which is why other
            // lifecycle methods null-check it.
            this.layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            noteAdapter = AdapterFactory.wderraMisera.createNoteAdapter(themedContext, this.notes, this.marks, emptyView, "Mark");

            // Both listeners funnel into selectedHolder so the context-menu code can read book,
            // chapter, verse and text views from the chosen row.
            noteAdapter.setOnMenuClickListener((position, view, selectedHolder) -> onMenuClick(position, view, selectedHolder));
            noteAdapter.setOnLongClickListener((position, view, selectedHolder) -> onItemLongClick(position, view, selectedHolder));

            // The header comes first, so it occupies ConcatAdapter position 0 and every note row
            // sits one position later than its index in notes.
            androidx.recyclerview.widget.RecyclerView.Adapter[] adapters = {headerAdapter, noteAdapter};
            concatAdapter = new androidx.recyclerview.widget.ConcatAdapter(adapters);
            recyclerView.setAdapter(concatAdapter);
            // Posted rather than called directly, so the scroll runs once the list has its rows.
            if (initialVerse != 0) {
                recyclerView.post(this::scrollToVerse);
            }

            // The loading view added in onCreate is hidden only after the adapter has been
            // attached.
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the executor thread; the null check returns without posting anything, so the loading
     * view stays visible in that case.
     */
    private void loadNotes() {
        if (context == null) {
            return;
        }
        ArrayList highlights = dataStore.getMarkedVerses(context, "");
        // The second query runs only when PrevalAltare.resourceDbEnabled is set; otherwise the
        // adapter receives null for its second list.
        ArrayList resultNotes = PrevalAltare.resourceDbEnabled ? dataStore.getMarkedVerses(context, context.getResources().getString(Strings.secondaryDatabase)) : null;

        // Hops back to the UI thread because showNotes touches views.
        runOnUiThread(() -> showNotes(highlights, resultNotes));
    }

    /**
     * initialVerse is used directly as a ConcatAdapter position, which counts the header; for
     * example, a value of 3 brings the note at notes index 2 into view.
     */
    private void scrollToVerse() {
        recyclerView.scrollToPosition(initialVerse);
    }

    /**
     * Items come from the String array adapter built in onResume, so the cast to String matches
     * what that adapter holds.
     */
    private void onSuggestionClick(AdapterView adapterView, View view, int i, long l) {
        appUtils.openSearch(context, (String) adapterView.getItemAtPosition(i));
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Without a recorded holder there is no verse to act on, so the item falls through to the
        // default handling.
        if (selectedHolder == null) {
            return super.onContextItemSelected(menuItem);
        }

        // getBindingAdapterPosition is relative to noteAdapter rather than the ConcatAdapter, so
        // it indexes notes directly even though the header row precedes it.
        int position = selectedHolder.getBindingAdapterPosition();
        int book = selectedHolder.book;
        int chapter = selectedHolder.chapter;
        int verse = selectedHolder.verse;

        // Cache first, then the data store; only non-null results are cached, and a failing lookup
        // is reported to Crashlytics while the selected action still runs.
        NoteCache cache = NoteCache.wderraMisera;
        if (cache.contains(book, chapter, verse)) {
            this.currentNote = cache.get(book, chapter, verse);
        } else {
            try {
                currentNote = dataStore.getVerseNote(book, chapter, verse);

                if (currentNote != null) {
                    cache.put(book, chapter, verse, currentNote);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        String strVerse = String.valueOf(verse);
        TextView tvVerses = selectedHolder.tvVerses;
        TextView tvNote = selectedHolder.tvNote;
        String strChapter = String.valueOf(chapter);
        strChapter = strChapter.replace(":", "");
        // Verse reference and text come from what the row currently displays, not from a fresh
        // data-store read.
        String book_name = String.valueOf(tvVerses.getText());
        String vtext = String.valueOf(tvNote.getText());
        // Empty when no UserItem exists, which is what the copy-note branch then copies.
        String noteText = currentNote != null ? currentNote.getNote() : "";

        int id = menuItem.getItemId();
        // Needs a UserItem to flip; the store toggle and the local flag are both changed so the
        // row and the next menu title agree, and the snackbar message is chosen from the state
        // before the toggle.
        if (id == Ids.bookmark) {
            if (currentNote == null) {
                return true;
            }
            boolean existsMark = currentNote.isFavorite();
            dataStore.toggleFavorite(book, chapter, verse);
            currentNote.setFavorite(!existsMark);
            if (!existsMark) {
                snackUtils.show(context, rootView, getString(Strings.markAdded), "SHORT", 1);
            } else {
                snackUtils.show(context, rootView, getString(Strings.markRemoved), "SHORT", 1);
            }
            if (noteAdapter != null) {
                noteAdapter.notifyItemChanged(position);
            }

        } else if (id == Ids.openVerse) {
            // When getBook returns null the book number falls back to 1; verse and chapter strings
            // that fail to parse also fall back to 1.
            int bookCount;
            BookInfo infoBook = dataStore.getBook(context, book);

            if (infoBook != null) {
                bookCount = infoBook.getNumber();
            } else {
                bookCount = 1;
            }
            appUtils.openVerse(context, "Verse", dataStore.getChapterCount(context, bookCount), book_name, vtext, appUtils.parseInt(strVerse, 1), appUtils.parseInt(strChapter, 1), bookCount, themeHelper.getImageStyle(context));

        } else if (id == Ids.share) {
            // Generic share goes through a chooser; only a missing resource string is caught here.
            try {
                String text = appUtils.buildShareText(context, "Other", vtext, strChapter, strVerse, book_name);
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(Strings.shareSubject));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(Strings.shareVia)));
            } catch (Resources.NotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (id == Ids.whatsApp) {
            // The intent is pinned to the WhatsApp package and is sent only when appChecks reports
            // it installed; a launch failure is reported rather than thrown.
            if (appChecks.isWhatsAppAvailable(context)) {
                try {
                    String text = appUtils.buildShareText(context, "WA", vtext, strChapter, strVerse, book_name);
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setPackage("com.whatsapp");
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    share.setType("text/plain");
                    appUtils.launch(this, share);
                } catch (ActivityNotFoundException exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }

            }

        } else if (id == Ids.facebook) {
            try {
                String mess = appUtils.buildShareText(context, "FB", vtext, strChapter, strVerse, book_name);

                // The quote carries the verse text, and the content URL is a store listing built
                // from this app's package name with referrer parameters appended; any failure
                // while building or showing is reported to Crashlytics.
                ShareLinkContent linkContent = ((ShareLinkContent.Builder) new ShareLinkContent.Builder().setQuote(mess)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())))
                        .build();

                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(linkContent);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } else if (id == Ids.note) {
            // The note dialog's result comes back through onNewIntent, which updates the list row.
            NotesDialog.wderraMisera.show(context, book, chapter, verse, "Mark");

        } else if (id == Ids.copy) {
            // Copies the same formatted text the generic share uses; nothing happens when the
            // clipboard service is unavailable.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String text = appUtils.buildShareText(context, "Other", vtext, strChapter, strVerse, book_name);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(Strings.clipLabel), text));
                snackUtils.show(context, rootView, String.valueOf(getResources().getText(Strings.copied)), "SHORT", 0);
            }

        } else if (id == 3028) { // copy note
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(Strings.clipLabel), noteText));
                snackUtils.show(context, rootView, String.valueOf(getResources().getText(Strings.copied)), "SHORT", 0);
            }

        } else if (id == Ids.clearColor) {
            // Nothing to clear when there is no UserItem or its color is already 0.
            if (currentNote == null || currentNote.getColor() == 0) {
                return true;
            }
            // The color is reset in the store and on the cached object, then the row is removed at
            // its binding position; the cache update is what later lets onResume skip or drop
            // matching rows.
            dataStore.setHighlight(book, chapter, verse, 0);
            currentNote.setColor(0);
            snackUtils.show(context, rootView, String.valueOf(getResources().getText(Strings.highlightRemoved)), "SHORT", 3);
            notes.remove(position);
            if (noteAdapter != null) {
                noteAdapter.notifyItemRemoved(position);
            }
            if (notes.isEmpty()) {
                emptyView.setVisibility(View.INVISIBLE);
            }

        } else if (id == Ids.viewText) {
            // Returns early because the dialog is the whole action; the reference is kept so it
            // can be dismissed on pause or destroy.
            this.dialog = TextDialogHelper.wderraMisera.show(context, activity, book_name, verseTypeface);
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup is skipped when the activity is already finishing, leaving the UI unbuilt.
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            // Draws behind the system bars; the three insets listeners below add the padding this
            // removes.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            activity = this;

            setContentView(Layouts.activityHighlights);

            // May return null; the executor block below falls back to the plain context.
            themedContext = getThemeContext();

            // Creates the shared preferences reference only when the base class has not set one
            // already.
            if (preferenceManager == null) {
                preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
            }
            // Stored so onResume can tell whether the font preference changed while the screen was
            // hidden.
            fontName = appUtils.getFontName(this);

            Toolbar toolbar = findViewById(Ids.toolbar);
            setSupportActionBar(toolbar);

            if (toolbar != null && toolbar.getOverflowIcon() != null) {
                toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
            }
            androidx.appcompat.app.ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayShowTitleEnabled(false);

                TextView chapterTitle = findViewById(Ids.toolbarTitle);

                if (chapterTitle != null) {
                    chapterTitle.setText(context.getResources().getString(Strings.highlightsTitle));
                }
            }

            if (analytics != null) {
                analytics.logScreen(this, "Highlighted");
            }

            // Read under the same key that onResume checks; a mismatch there triggers recreate.
            themeColor = appUtils.getColorPref(this, "htocanNaciese");
            int shadeColor = appUtils.getColorPref(this, "wpuedanDenar");
            defaultBackground = ContextCompat.getColor(context, Colors.itemBackground);

            rootView = findViewById(android.R.id.content);
            verseTypeface = appUtils.getTypeface(context);

            Bundle extras = getIntent().getExtras();
            // Without extras initialVerse stays 0 and no scroll is scheduled.
            if (extras != null) {
                initialVerse = extras.getInt("Ver", 0);
            }

            recyclerView = findViewById(Ids.recyclerView);
            appUtils.styleRecyclerView(recyclerView, themeColor);

            CoordinatorLayout main = findViewById(Ids.coordinator);
            AppBarLayout appBar = findViewById(Ids.appBar);

            if (main != null) {
                // Horizontal padding is the larger of system bar and cutout insets; for example, a
                // 0 left bar and an 80 left cutout give 80 left padding. The insets are returned
                // unchanged so child views still receive them.
                ViewCompat.setOnApplyWindowInsetsListener(main, (v, windowInsets) -> {
                    var systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    var cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                    int left = Math.max(systemBars.left, cutout.left);
                    int right = Math.max(systemBars.right, cutout.right);
                    v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                    return windowInsets;
                });
            }

            if (recyclerView != null) {
                // Bottom padding equals the system bars' bottom inset so the last rows clear the
                // navigation bar; returning CONSUMED stops further dispatch below the list.
                ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, windowInsets) -> {
                    var navBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), navBars.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });
            }

            if (appBar != null) {
                appUtils.styleAppBar(appBar, themeColor, shadeColor);

                // Top padding equals the status-bar height so the toolbar sits below it.
                ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, windowInsets) -> {
                    var statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                    v.setPadding(v.getPaddingLeft(), statusBars.top, v.getPaddingRight(), v.getPaddingBottom());
                    return windowInsets;
                });
            }

            // This loading view is added to the content root and shown until showNotes hides it or
            // finds the list empty.
            emptyView = appUtils.createLoadingView(context, activity);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                rootView.addView(emptyView);
            }

            headerView = appUtils.createHeaderView(context, getResources().getString(Strings.highlightsTitle), 10);

            if (headerView != null) {
                headerView.setTypeface(verseTypeface);
            }

            // The header adapter wraps headerView as its only row.
            headerAdapter = new SingleViewAdapter(headerView);
            emptyView.setVisibility(View.VISIBLE);

            if (!executor.isShutdown()) {
                // Loading is queued before the rest of the setup finishes, so showNotes may run at
                // any time after this point.
                executor.execute(this::loadNotes);

                if (themedContext == null) {
                    themedContext = context;
                }

                // Required for showContextMenu and openContextMenu from the row callbacks to reach
                // onCreateContextMenu.
                registerForContextMenu(recyclerView);

                OnBackPressedCallback callback = new OnBackPressedCallback(true) {

                    @Override
                    public void handleOnBackPressed() {
                        // Every back action, including the toolbar home button, ends up here
                        // through the dispatcher.
                        appUtils.goBack(CarneroDesier.this);
                    }
                };

                getOnBackPressedDispatcher().addCallback(this, callback);

                ImageView imageGo = findViewById(Ids.searchGo);
                searchInput = findViewById(Ids.searchInput);

                if (searchInput != null) {
                    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                            // Only the IME search action is handled; other actions return false so
                            // the default behavior still applies.
                            if (i == EditorInfo.IME_ACTION_SEARCH) {
                                String term = String.valueOf(searchInput.getText()).trim();
                                appUtils.openSearch(context, term);
                                searchInput.dismissDropDown();
                                return true;
                            }
                            return false;
                        }
                    });
                }

                if (imageGo != null) {
                    imageGo.setImageTintList(ColorStateList.valueOf(themeColor));

                    imageGo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String queryText = String.valueOf(searchInput.getText()).trim();
                            appUtils.openSearch(context, queryText);
                        }
                    });
                }

            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        getMenuInflater().inflate(Menus.verseContext, menu);

        MenuItem mark = menu.findItem(Ids.bookmark);
        MenuItem clearColor = menu.findItem(Ids.clearColor);
        MenuItem whatsApp = menu.findItem(Ids.whatsApp);
        MenuItem clipboard = menu.findItem(Ids.note);
        MenuItem diccionario = menu.findItem(Ids.dictionary);
        MenuItem strongs = menu.findItem(Ids.strongs);

        if (selectedHolder != null) {
            // position holds the holder's book number, and it is used as the book argument for the
            // cache and store lookups.
            int position = selectedHolder.book;
            int chapter = selectedHolder.chapter;
            int verse = selectedHolder.verse;

            NoteCache cache = NoteCache.wderraMisera;
            String noteText = "";

            if (cache.contains(position, chapter, verse)) {
                currentNote = cache.get(position, chapter, verse);
            } else {
                try {
                    currentNote = dataStore.getVerseNote(position, chapter, verse);

                    if (currentNote != null) {
                        cache.put(position, chapter, verse, currentNote);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            if (currentNote != null) {
                noteText = currentNote.getNote();
            }

            // Strong's and dictionary items are hidden on this screen regardless of the verse.
            strongs.setVisible(false);
            diccionario.setVisible(false);

            // A notes-enabled string of "0" hides the note item; otherwise a non-empty note that
            // differs from the placeholder text retitles it for editing and adds the copy-note
            // item with id 3028 and order 9.
            if (getResources().getString(Strings.notesEnabled).equals("0")) {
                clipboard.setVisible(false);
            } else if (!noteText.isEmpty() && !noteText.contentEquals(context.getResources().getText(Strings.notePlaceholder))) {
                clipboard.setTitle(getResources().getText(Strings.editNote));
                menu.add(0, 3028, 9, context.getResources().getText(Strings.copyNote)); // copy note
            }

            whatsApp.setVisible(appChecks.isWhatsAppAvailable(context));

            // Titles follow the favorite flag; with no UserItem the inflated default title stays.
            if (currentNote != null) {
                if (currentNote.isFavorite()) {
                    mark.setTitle(getResources().getText(Strings.unmark));
                } else {
                    mark.setTitle(getResources().getText(Strings.mark));
                }
            }

            // The row background decides the clear-color title: a ColorDrawable whose color
            // differs from defaultBackground counts as colored, while any other drawable type
            // leaves currentColor at the default and shows the no-color title.
            int currentColor = defaultBackground;
            android.graphics.drawable.Drawable background = selectedHolder.itemView.getBackground();

            if (background instanceof android.graphics.drawable.ColorDrawable colorDrawable) {
                currentColor = colorDrawable.getColor();
            }

            if (currentColor == defaultBackground) {
                clearColor.setTitle(getResources().getText(Strings.noColorTitle));
            } else {
                clearColor.setTitle(getResources().getText(Strings.clearColorTitle));
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers separate the menu's groups; store and video items appear only when their
        // features are enabled, and clear-color is always hidden in this options menu.
        MenuCompat.setGroupDividerEnabled(menu, true);

        getMenuInflater().inflate(Menus.main, menu);
        MenuItem clearColorItem = menu.findItem(Ids.clearColor);
        MenuItem storeItem = menu.findItem(Ids.strItem);
        MenuItem videoItem = menu.findItem(Ids.vidItem);

        if (!appChecks.isFeatureEnabled(context, "str")) {
            storeItem.setVisible(false);
        }
        if (!appChecks.isFeatureEnabled(context, "vid")) {
            videoItem.setVisible(false);
        }

        clearColorItem.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // shutdown blocks new tasks but still lets an already queued loadNotes finish, which is
        // why showNotes re-checks isFinishing and isDestroyed.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }

        if (noteAdapter != null) {
            noteAdapter = null;
        }

        if (recyclerView != null) {
            // Detaching the adapter drops the list's references to the adapter and its rows.
            recyclerView.setAdapter(null);
        }

        if (selectedHolder != null) {
            selectedHolder = null;
        }

        if (dialog != null) {
            // Dismiss failures are swallowed so teardown always reaches the dialog = null reset.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            } catch (Exception suppressed) {
            }
            dialog = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see these extras.
        setIntent(intent);

        Bundle extras = intent.getExtras();

        if (extras != null) {
            // The "cndgTrasp" extra selects the action: 1 stores note text, 2 clears it, anything
            // else does nothing; missing book, chapter and verse extras default to 1.
            int purpose = extras.getInt("cndgTrasp", 0);
            int booknum = extras.getInt("derramadAhimelechColores", 1);
            int chapter = extras.getInt("Chap", 1);
            int ver = extras.getInt("Ver", 1);

            if (purpose == 1) {
                String note = extras.getString("hvaroneCjxyg", "");
                NoteCache cache = NoteCache.wderraMisera;
                // An existing cached UserItem gets the new note; otherwise a new cache entry is
                // added with color 0.
                UserItem existing = cache.get(booknum, chapter, ver);

                if (existing != null) {
                    existing.setNote(note);
                } else {
                    cache.add(booknum, chapter, ver, 0, true, note, "");
                }

                if (notes != null) {
                    // Only the first row matching book, chapter and verse is updated and redrawn.
                    for (int i = 0; i < notes.size(); i++) {
                        Verse current = (Verse) notes.get(i);

                        if (current.getBook() == booknum && current.getChapter() == chapter && current.getVerse() == ver) {
                            current.setNote(note);

                            if (noteAdapter != null) {
                                noteAdapter.notifyItemChanged(i);
                            }
                            break;
                        }
                    }
                }
                snackUtils.show(context, rootView, String.valueOf(getResources().getText(Strings.noteSaved)), "LONG", 2);

            } else if (purpose == 2) {
                // Clears the note text on the matching row only; this branch leaves NoteCache
                // untouched.
                if (notes != null) {
                    for (int i = 0; i < notes.size(); i++) {
                        Verse current = (Verse) notes.get(i);

                        if (current.getBook() == booknum && current.getChapter() == chapter && current.getVerse() == ver) {
                            current.setNote("");

                            if (noteAdapter != null) {
                                noteAdapter.notifyItemChanged(i);
                            }
                            break;
                        }
                    }
                }
                snackUtils.show(context, rootView, String.valueOf(getResources().getText(Strings.noteDeleted)), "LONG", 2);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == Ids.bookmark) {
            // Each recognized item launches its screen through appUtils.launch and returns true;
            // unknown ids fall to the superclass.
            Intent intent = new Intent(this, ManzanSubsist.class);
            appUtils.launch(this, intent);

        } else if (i == Ids.lugarDeclara) {
            Intent intent = new Intent(this, LugarDeclara.class);
            appUtils.launch(this, intent);

        } else if (i == Ids.lomosGavilla) {
            Intent intent = new Intent(this, LomosGavilla.class);
            // The search screen's last query is reset before launching, so it starts without one.
            PrevalAltare.lastSearch = "";
            appUtils.launch(this, intent);

        } else if (i == Ids.santifiJeremi) {
            Intent intent = new Intent(this, SantifiJeremi.class);
            appUtils.launch(this, intent);

        } else if (i == Ids.contact) {

            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                String[] recipients = {getResources().getString(Strings.contactEmail)};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(Strings.feedbackSubject) + ": " + getPackageName());
                // The message/rfc822 type narrows the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, getResources().getString(Strings.sendEmail)));

            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } else if (i == Ids.posaroJerimot) {
            Intent intent = new Intent(this, PosaroJerimot.class);
            appUtils.launch(this, intent);
        } else if (i == Ids.removeAds) {
            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Remove ads");
            }
            // The remove-ads screen opens only when its key string is non-empty; the analytics
            // event is logged either way.
            String key = context.getResources().getString(Strings.removeAdsKey);
            if (!key.isEmpty()) {
                Intent intent = new Intent(this, PersoBethe.class);
                appUtils.launch(this, intent);
            }
        } else if (i == android.R.id.home) {
            // Routes the home button through the dispatcher so it triggers the same callback as
            // system back.
            getOnBackPressedDispatcher().onBackPressed();

        } else if (i == Ids.strItem) {
            appUtils.openFeature(context, "str");

        } else if (i == Ids.vidItem) {
            appUtils.openFeature(context, "vid");

        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll position only when a list was actually built; otherwise listState keeps its
        // previous value.
        if (this.layoutManager != null) {
            this.listState = layoutManager.onSaveInstanceState();
        }

        // Any open text dialog is closed on pause and its reference dropped, so it does not
        // survive a trip away from the screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read each resume, since the theme context can change while the activity is in the
        // background.
        themedContext = getThemeContext();

        if (prefs != null) {
            Set<String> def = new LinkedHashSet<>();
            // Search suggestions come from a stored string set; a missing key gives an empty
            // LinkedHashSet, so the dropdown has no entries.
            Set<String> search = prefs.getStringSet("hestenJurara", def);
            String[] hSet = (search.toArray(new String[0]));

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, hSet);

            if (searchInput != null) {
                searchInput.setAdapter(adapter);

                searchInput.setOnItemClickListener((adapterView, view, i, l) -> onSuggestionClick(adapterView, view, i, l));
            }

            // Resets this preference to an empty string each time the screen resumes.
            prefs.edit().putString("nzimSnakg", "").apply();

            if (prefs.getBoolean("zardidesCondu", false) && preferenceManager == null) {
                preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
            }
        }

        String newFont = appUtils.getFontName(context);

        // Font changes are applied in place; the adapter is updated only when the new typeface
        // loaded as non-null.
        if (!newFont.equals(fontName)) {
            fontName = newFont;
            Typeface typeface = appUtils.loadTypeface(fontName);

            if (noteAdapter != null && typeface != null) {
                noteAdapter.setTypeface(typeface);
            }
            if (headerView != null) {
                headerView.setTypeface(typeface);
            }
        }

        int currentInt = appUtils.getColorPref(this, "htocanNaciese");

        // A changed theme color recreates the activity, though the rest of this method still runs
        // first.
        if (currentInt != themeColor) {
            recreate();
        }

        // Restores the scroll position saved in onPause onto the existing layout manager.
        if (this.layoutManager != null && this.listState != null) {
            layoutManager.onRestoreInstanceState(this.listState);
        }

        if (notes != null && !notes.isEmpty()) {

            // Walks from the end so removing index i never shifts indexes still to be visited; for
            // example, with three rows, removing index 2 leaves indexes 0 and 1 where they were.
            for (int i = notes.size() - 1; i >= 0; i--) {
                Verse note0 = (Verse) notes.get(i);

                int book_number = note0.getBook();
                int chapter = note0.getChapter();
                int ver = note0.getVerse();

                NoteCache cache = NoteCache.wderraMisera;
                // Only rows whose verse is in NoteCache with color 0 are dropped; verses never
                // cached stay in the list.
                if (cache.contains(book_number, chapter, ver)) {
                    UserItem note = cache.get(book_number, chapter, ver);
                    if (note != null && note.getColor() == 0) {
                        notes.remove(i);

                        if (noteAdapter != null) {
                            noteAdapter.notifyItemRemoved(i);
                        }
                    }
                }
            }

            // The empty-list message appears only when rows were removed down to none, since the
            // loop is entered only with a non-empty list.
            if (notes.isEmpty()) {
                snackUtils.show(context, rootView, String.valueOf(getResources().getText(Strings.emptyList)), "LONG", 0);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResult(int i, String s, String s2) {

    }

    @Override
    public void onWindowFocusChanged(boolean isVisible) {
        // On gaining focus the status bar is set to non-light appearance, which draws light icons;
        // any failure is ignored.
        super.onWindowFocusChanged(isVisible);

        if (isVisible) {
            WindowInsetsControllerCompat decorView = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());

            try {
                decorView.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {

            }
        }
    }
}
