/*
 * Shows the user's favorite verses in a list and lets them act on each verse: remove it from
 * favorites, share it, copy it, add a note, mark it with a color or share it as an image. onCreate
 * sets up the window, toolbar, Realm and a loading view, then queues loadFavoritesAsync on a
 * single-thread executor, which hands the results to showFavorites on the UI thread to build the
 * adapter. A long press opens the context menu built in onCreateContextMenu, and
 * onContextItemSelected acts on the verse read from the row's ViewHolder tag. Choosing a mark
 * opens a bottom sheet; saveColorAndShowSheet first stores the chosen verse in SharedPreferences,
 * and sestorbTomaria reads it back when a sheet button is clicked. The list scroll state is saved
 * in onPause and before a reload, and restored in onResume and populateAdapter.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorInt;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import biblia.de.estudio.reina.valera.LiberSinago;
import biblia.de.estudio.reina.valera.PrevalAltare;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;

import core.BaseActivity;
import j3.Colors;
import j3.Ids;
import j3.Layouts;
import j3.Menus;
import j3.Strings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dialogs.NotesDialog;

import helpers.AdapterFactory;
import util.SnackHelper;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Favorites screen activity. Database, preference, analytics and config helpers come from
 * BaseActivity. It implements ResultCallback, but onResult has an empty body here.
 */
public class CieloCorrien extends BaseActivity implements callbacks.ResultCallback {
    /**
     * Context used to build adapters and run reloads. resolveContext sets it in onCreate and
     * onResume, and it falls back to the BaseActivity context when that returns null.
     */
    private Context appContext;
    /**
     * ListView state captured in onPause and just before a favorite removal triggers a reload.
     * onResume and populateAdapter put it back, so the user returns to the same scroll position.
     */
    private Parcelable listScrollState;
    private ViewGroup rootView;
    /**
     * Set to this in onCreate. Used only to check isFinishing/isDestroyed before adding the
     * loading view or showing the color sheet.
     */
    private androidx.appcompat.app.AppCompatActivity hostActivity;
    /**
     * Color picker sheet created by saveColorAndShowSheet. sestorbTomaria, onPause and onDestroy
     * each dismiss it and set it to null, so at most one sheet is referenced at a time.
     */
    private com.google.android.material.bottomsheet.BottomSheetDialog sheetDialog;
    /**
     * List position to jump to once the list loads. It is read from the "Ver" extra (default 1)
     * only when the intent has extras. Without extras it stays 0, and showFavorites then skips the
     * scroll.
     */
    private int startVerse;
    private m3.VerseAdapter verseAdapter;
    private TextView titleView;
    /**
     * Favorites shown in the list. showFavorites sets it on first load and populateAdapter
     * replaces it after a removal. onNewIntent checks it before showing its snackbar.
     */
    private ArrayList verses;
    /**
     * Notes list from the first load, or null when PrevalAltare.resourceDbEnabled is off.
     * populateAdapter reuses it unchanged when it rebuilds the adapter.
     */
    private ArrayList verseNotes;
    /**
     * Stored record for the verse last long-pressed, looked up by book, chapter and verse. It is
     * null when the verse has no record. Both context-menu methods refresh it.
     */
    private models.UserItem currentNote;
    /**
     * Plain list background color. A row whose background equals it counts as unmarked, and it is
     * the fallback "prior" color in sestorbTomaria.
     */
    private int highlightColor;
    /**
     * Loading/empty view from appUtils.createLoadingView. It is visible while loading, INVISIBLE
     * when there are no favorites, and GONE once rows are shown.
     */
    private RelativeLayout emptyStateLayout;
    private final SnackHelper snackbarHelper = SnackHelper.pcompeRompie;
    /**
     * User Realm opened in onCreate and closed in onDestroy. If opening throws, it stays null and
     * null is what findNote receives.
     */
    private Realm realm = null;


    /**
     * A single thread runs the first load and every reload one at a time, in the order they are
     * queued, so a reload never runs alongside another database read from this screen.
     */
    private final ExecutorService backgroundExecutor =
            Executors.newSingleThreadExecutor();

    private m3.VerseAdapter.ViewHolder verseViewHolder;
    /**
     * Runs on the background executor. The notes list is only loaded when
     * PrevalAltare.resourceDbEnabled is set; otherwise null is passed on as the notes.
     */
    private void loadFavoritesAsync() {
        // Both queries run on the executor thread. Only the finished lists cross to the UI thread.
        final ArrayList currentFavs = database.getFavorites("", null, null);
        final ArrayList currentNotes =
                PrevalAltare.resourceDbEnabled ?
                        database.getFavorites(context.getResources().getString(Strings.notesFilter), null, null) :
                        null;
        // showFavorites touches views, so it has to run on the main thread. It returns early if
        // the activity finished while the query was running.
        runOnUiThread(() -> {
            showFavorites(currentFavs, currentNotes);
        });

    }
    /**
     * ListView positions count the header added in onCreate. For example, startVerse 1 selects the
     * first favorite row, not the header at position 0.
     */
    private void scrollToStartVerse() {
        listView.setSelection(startVerse);
    }
    /**
     * Item click listener for the search suggestion dropdown, set in onResume. It opens search
     * with the suggestion string exactly as listed.
     */
    private void onSuggestionClicked(
            AdapterView adapterVw, View v, int position, long id) {
        String suggestion = (String) adapterVw.getItemAtPosition(position);
        appUtils.openSearch(
                context, suggestion);
    }
    @Override
    public void onResult(int action, String first, String second) {
    }
    /**
     * Handles a context menu choice for the long-pressed verse row. It reads book, chapter, verse
     * and the row's texts from the ViewHolder stored as the row view's tag. Each matched item
     * returns true. A null menu info or an unmatched id falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Get the long clicked item LinearLayout and from it all the required text views

        if (menuInfo != null) {
            final int position = menuInfo.position;

            // The cast assumes each list row's root view is a LinearLayout carrying a
            // VerseAdapter.ViewHolder tag. Any other row type would throw here.
            View v = (LinearLayout) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView;

            m3.VerseAdapter.ViewHolder holder = (m3.VerseAdapter.ViewHolder) v.getTag();

            int book = holder.book;
            int c = holder.chapter;
            int vs = holder.verse;

            // Looked up again at selection time, so the mark branch below sees the color stored
            // now rather than when the menu was built.
            currentNote = database.findNote(book, c, vs, realm);

            String verseNumber = String.valueOf(holder.verse);
            TextView bookTextView = holder.bookText;

            String chapterNumber = String.valueOf(c);
            chapterNumber = chapterNumber.replace(":", "");
            TextView verseTextView = holder.verseText;
            String verseText = String.valueOf(verseTextView.getText());
            String bookNameVal = String.valueOf(bookTextView.getText());
            // Note text shown in the row. Only the copy-note item (8836) uses it.
            TextView copyTextView = holder.noteText;
            String copyTextVal = String.valueOf(copyTextView.getText());
            // Handle the selected context menu option
            int itemId = item.getItemId();
            if (itemId == Ids.menuFavorite) {

                // toggleFavorite returns false when it removes the favorite (sestorbTomaria shows
                // favoriteRemoved on false). On this screen every row is already a favorite, so
                // this is the removal path. Nothing else happens on true.
                if (!database.toggleFavorite(book, c, vs, null)) {
                    // Show a Snackbar message in the screen
                    snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.favoriteRemoved)), "SHORT", 1);

                    // Saved before the reload so populateAdapter can return the list to this
                    // scroll position after it swaps in the new adapter.
                    listScrollState = listView.onSaveInstanceState();
                    if (appContext == null) {
                        appContext = context;
                    }
                    Context contextFinal = appContext;
                    // The favorites are re-queried on the executor thread. loadAdapterInBackground
                    // then posts the new list back to the UI thread.
                    backgroundExecutor.execute(() -> {

                        loadAdapterInBackground(contextFinal);
                    });

                }
                return true;
            }
            if (itemId == Ids.menuShare) {

                // The share text is built from the row's book name, chapter, verse number and
                // verse text, with the "Other" format tag.
                String shareBody = appUtils.buildShareText(context, "Other", bookNameVal, chapterNumber, verseNumber, verseText);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(Strings.shareSubject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, context.getResources().getString(Strings.shareVia));
                startActivity(shareIntent);
                return true;
            }
            // This send targets one fixed package and only runs when config reports that app
            // installed. onCreateContextMenu hides the item otherwise. If no activity handles the
            // intent, the exception is recorded to Crashlytics and the item still counts as
            // handled.
            if (itemId == Ids.menuWhatsapp) {

                try {
                    String shareBody1;
                    if (config.isWhatsappInstalled(context)) {
                        if (analytics != null) {
                            analytics.logEvent("Chapter", "Menu", "Whatsapp");
                        }
                        shareBody1 = appUtils.buildShareText(context, "WA", bookNameVal, chapterNumber, verseNumber, verseText);
                        Intent sendIntent1 = new Intent();
                        sendIntent1.setAction(Intent.ACTION_SEND);
                        sendIntent1.setPackage("com.whatsapp");
                        sendIntent1.putExtra(Intent.EXTRA_TEXT, shareBody1);
                        sendIntent1.setType("text/plain");
                        appUtils.startScreen(this, sendIntent1);
                    }
                } catch (ActivityNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return true;
            }
            if (itemId == Ids.menuFacebook) {
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Facebook");
                }

                String shareText = appUtils.buildShareText(context, "FB", bookNameVal, chapterNumber, verseNumber, verseText);
                // The verse text goes in as the share quote. The link is a store URL built from
                // this app's package name, with the same name as the referrer term.
                ShareLinkContent content1 = ((ShareLinkContent.Builder) new ShareLinkContent.Builder()
                        .setQuote(shareText)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="
                                + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())))
                        .build();
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(content1);
                return true;
            }
            if (itemId == Ids.menuNotes) {
                // Opens the note editor for this verse with the "Fav" source tag. The dialog works
                // from book, chapter and verse only.
                NotesDialog.pcompeRompie.show(context, book, c, vs, "Fav");
                return true;
            }
            if (itemId == Ids.menuCopy) {
                // Copies the verse to the clipboard
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The clipboard gets the full formatted share text, not just the raw verse text.
                // The snackbar only shows if the clipboard service is available.
                String shareBody2 = appUtils.buildShareText(context, "Other", bookNameVal, chapterNumber, verseNumber, verseText);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(Strings.clipLabel), shareBody2);
                    clipboard.setPrimaryClip(clip);
                    snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.copied)), "SHORT", 0);

                }
                return true;
            }
            // 8836 is the id onCreateContextMenu gives the copy-note item it adds at runtime. This
            // branch copies the row's note text instead of the verse.
            if (itemId == 8836) {
                // Copies the notes to the clipboard
                ClipboardManager clipboard1 = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard1 != null) {
                    ClipData clip1 = ClipData.newPlainText(getResources().getText(Strings.clipLabel), copyTextVal);
                    clipboard1.setPrimaryClip(clip1);
                    snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.copied)), "SHORT", 0);

                }
                return true;
            }
            if (itemId == Ids.menuMarked) {
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Mark");
                }
                // Returns the color of the background of the selected list item
                @ColorInt int i = ((ColorDrawable) v.getBackground()).getColor();
                int nc = 0;
                if (currentNote != null) {
                    nc = currentNote.getColor();
                }
                // With no stored record, or a stored color of 0, the verse counts as unmarked and
                // the color sheet opens. A non-zero stored color clears the mark instead.
                if (nc == 0) {
                    // chapterNumber goes back to an int through appUtils.parseInt, with 1 as the
                    // fallback.
                    saveColorAndShowSheet(position, i, vs, verseText, bookNameVal, appUtils.parseInt(chapterNumber, 1), book);
                    return true;
                } else {
                    // Remove the existing mark
                    database.setColor(book, c, vs, i, null);
                    // The row fades from its current color back to the plain list background over
                    // 300 ms.
                    appUtils.animateColor(context, v, i, highlightColor, 300, 0);
                    snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.markRemoved)), "SHORT", 3);

                }
                return true;
            }
            if (itemId == Ids.menuShareImage) {
                int bookNumber;
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Share with img");
                }

                // If the book lookup returns null, book number 1 is used both for the chapter
                // count and in the image.
                model.BookInfo bookInfo = database.getBook(context, book);
                if (bookInfo != null) {
                    bookNumber = bookInfo.getNumber();
                } else {
                    bookNumber = 1;
                }
                appUtils.shareAsImage(context, "Verse", database.getChapterCount(context, bookNumber), verseText, bookNameVal, appUtils.parseInt(verseNumber, 1), appUtils.parseInt(chapterNumber, 1), bookNumber, imageStyle.getImageStyle(context));

                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The setup order matters. The window and layout come first, then the toolbar and Realm, then
     * the intent extras, inset listeners and loading view. The header must be added before the
     * load is queued, because the adapter is set after it. The context menu, back handling and
     * search input are wired last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content draws behind the system bars. The three inset listeners below add back the
        // padding each view needs.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        setContentView(Layouts.favoritesScreen);
        hostActivity = this;
        // May return null. The check after the load is queued falls back to the BaseActivity
        // context.
        appContext = resolveContext();

        Toolbar toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            titleView = findViewById(Ids.toolbarTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        if (analytics != null) {
            analytics.logScreen(this, "Favorites");
        }

        titleView.setText(context.getResources().getString(Strings.favoritesTitle));
        // Resolved once here. Both the mark/unmark title choice and sestorbTomaria's default prior
        // color compare against it.
        highlightColor = ContextCompat.getColor(context, Colors.listBackground);
        rootView = findViewById(android.R.id.content);
        try {
            if (realm == null) {
                // Opened only if not already open. A failure is recorded to Crashlytics and the
                // screen carries on with realm null.
                realm = PrevalAltare.openRealm("user");
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // Verse to scroll to
            startVerse = extra.getInt("Ver", 1);
        }
        listView = findViewById(Ids.versesList);
        CoordinatorLayout rootContainer = findViewById(Ids.coordinator);
        AppBarLayout appBar = findViewById(Ids.appBar);

        if (rootContainer != null) {
            // Side padding is the larger of the system bar and display cutout insets. For example,
            // a nav bar of 0 and a cutout of 80 on the left give a left padding of 80. Top and
            // bottom padding stay as they are. The insets are returned unconsumed so the app bar
            // and list below still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(rootContainer, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets otherInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                int leftInset = Math.max(bars.left, otherInsets.left);
                int rightInset = Math.max(bars.right, otherInsets.right);

                v.setPadding(
                        leftInset,          // left
                        v.getPaddingTop(),
                        rightInset,         // right
                        v.getPaddingBottom()
                );

                return insets;
            });
        }


        if (listView != null) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            // Only the bottom padding changes, to the system bar height, so the last rows can
            // scroll above the navigation bar. Returning CONSUMED stops the insets from reaching
            // the list's child views.
            ViewCompat.setOnApplyWindowInsetsListener(listView, (v, insets) -> {

                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                // apply ONLY bottom inset (no left/right manipulation)
                v.setPadding(
                        v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        bars.bottom // bottom inset
                );

                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appBar != null) {
            // Top padding equals the status bar height, so the toolbar sits below the status bar
            // once the window draws edge to edge.
            ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, insets) -> {
                Insets top = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), top.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }
        // The loading view is added to the content root only while the activity is alive. It stays
        // visible until showFavorites decides between the empty and list states.
        emptyStateLayout = appUtils.createLoadingView(context, hostActivity, listView);
        if (hostActivity != null
                && !hostActivity.isFinishing()
                && !hostActivity.isDestroyed()) {
            rootView.addView(emptyStateLayout);
        }
        TextView header = appUtils.createHeaderView(context, context.getResources().getString(Strings.favoritesTitle));

        // Not selectable (false), and it shifts every data row's position by one. The scroll
        // target and the context-menu positions use these shifted positions.
        listView.addHeaderView(header, null, false);
        emptyStateLayout.setVisibility(View.VISIBLE);
        // The first load runs off the UI thread. showFavorites is only reached through
        // runOnUiThread.
        backgroundExecutor.execute(this::loadFavoritesAsync);

        if (appContext == null) {
            appContext = context;
        }

        // The context menu opens on long press of any list row. onCreateContextMenu and
        // onContextItemSelected then read the row's ViewHolder tag.
        registerForContextMenu(
                listView
        );
        listView.setOnItemClickListener(
                (adapterView, v, position, id) -> {
                    // A plain tap only marks the row as selected, matching CHOICE_MODE_SINGLE.
                    // Verse actions are reached by long press.
                    v.setSelected(true);
                }
        );
        // Back presses go through appUtils.goBack, the same as the toolbar home button.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                appUtils.goBack(CieloCorrien.this);
            }
        };
        // Registered with this activity as lifecycle owner, so the callback is removed
        // automatically when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        ImageView searchIcon = findViewById(Ids.searchButton);
        searchInput = findViewById(Ids.searchInput);

        if (searchInput != null) {
            // Pressing the keyboard's search action opens search with the trimmed text and closes
            // the suggestion dropdown. Other editor actions return false and keep their default
            // handling.
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String searchText = String.valueOf(searchInput.getText()).trim();
                        appUtils.openSearch(context, searchText);

                        handled = true;
                        searchInput.dismissDropDown();
                    }
                    return handled;
                }
            });
        }

        if (searchIcon != null) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The search icon does the same as the keyboard search action, but leaves the
                    // dropdown as it is.
                    String searchText = String.valueOf(searchInput.getText()).trim();
                    appUtils.openSearch(context, searchText);
                }
            });
        }
    }
    /**
     * Builds the verse menu for the long-pressed row. The visual and share-options entries are
     * always hidden. The notes entry is hidden when the notesFeature resource is "0". An existing
     * note renames it to edit and adds copy-note (id 8836, order 9). The item-share and favorite
     * titles depend on installed apps and the stored record, and the mark title depends on the row
     * background.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Creation of MenuInflater
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(Menus.verseContext, menu);
        MenuItem favorites = menu.findItem(Ids.menuFavorite);
        MenuItem facebook1 = menu.findItem(Ids.menuMarked);
        MenuItem whatsapp = menu.findItem(Ids.menuWhatsapp);
        MenuItem notes = menu.findItem(Ids.menuNotes);
        MenuItem share = menu.findItem(Ids.menuShareOptions);
        MenuItem visual = menu.findItem(Ids.menuVisual);

        // Holder of the long-clicked verse
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        View vm = (LinearLayout) mi.targetView;

        m3.VerseAdapter.ViewHolder holder = (m3.VerseAdapter.ViewHolder) vm.getTag();
        int c = holder.chapter;
        int vs = holder.verse;
        // Stored here as well. onContextItemSelected looks it up again when an item is chosen.
        currentNote = database.findNote(holder.book, c, vs, realm);
        String result = "";

        if (currentNote != null) {
            result = currentNote.getNote();
        }
        visual.setVisible(false);
        share.setVisible(false);
        // Notes option depends on the notes setting and on an existing note
        if (context.getResources().getString(Strings.notesFeature).equals("0")) {
            notes.setVisible(false);
        } else if (!result.isEmpty() && !result.contentEquals(context.getResources().getText(Strings.emptyNote))) {
            notes.setTitle(getResources().getText(Strings.editNote));
            menu.add(0, 8836, 9, context.getResources().getText(Strings.copyNote));
        }
        boolean wsAppStatus = config.isWhatsappInstalled(context);
        // Hidden whenever config reports the target app not installed, so the menu never offers a
        // share that would fail.
        whatsapp.setVisible(wsAppStatus);
        if (currentNote != null) {
            if (currentNote.isFavorite()) {
                favorites.setTitle(getResources().getText(Strings.removeFavorite));
                if (verseAdapter != null) {
                    verseAdapter.notifyDataSetChanged();
                }
            }
        }

        // A background equal to highlightColor means the verse is unmarked, so the item offers to
        // mark it. Any other background color offers unmarking.
        if (((ColorDrawable) vm.getBackground()).getColor() == highlightColor) {
            facebook1.setTitle(getResources().getText(Strings.markVerse));
        } else {
            facebook1.setTitle(getResources().getText(Strings.unmarkVerse));
        }
    }

    /**
     * Inflates the favorites options with group dividers. The store and video entries show only
     * when their config flags are on, and the favorite entry is always hidden on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(Menus.favoritesOptions, menu);

        MenuItem favorites = menu.findItem(Ids.menuFavorite);

        MenuItem storeMenuItem = menu.findItem(Ids.menuStore);
        MenuItem videoMenuItem = menu.findItem(Ids.menuVideo);
        if (!config.isEnabled(context, "str")) {
            storeMenuItem.setVisible(false);
        }
        if (!config.isEnabled(context, "vid")) {
            videoMenuItem.setVisible(false);
        }

        favorites.setVisible(false);

        return true;
    }

    /**
     * Releases resources in order. shutdown lets queued tasks finish, but their UI callbacks
     * return early because showFavorites and populateAdapter check isFinishing/isDestroyed. Then
     * Realm is closed, the adapter is detached and the sheet is dismissed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }

        if (realm != null && !realm.isClosed()) {
            realm.close();
        }

        if (verseAdapter != null) {
            verseAdapter = null;
        }

        if (listView != null) {
            listView.setAdapter(null);
        }

        if (verseViewHolder != null) {
            verseViewHolder = null;
        }

        // Exceptions while dismissing are ignored, so teardown always reaches the line that clears
        // the reference.
        if (sheetDialog != null) {
            try {
                if (sheetDialog.isShowing()) {
                    sheetDialog.dismiss();
                    sheetDialog.cancel();
                }
            } catch (Exception ignored) {
            }
            sheetDialog = null;
        }
    }

    /**
     * Saves the selected verse to SharedPreferences, because sheet button clicks later arrive in
     * sestorbTomaria with only the clicked View. The chapter c is written under two keys, and
     * sestorbTomaria reads it from "aquellCelebrColores". The prior color i becomes the animation
     * start color.
     */
    private void saveColorAndShowSheet(
            int position,
            int i,
            int vs,
            String ver,
            String bookNameVal,
            int c,
            int book)
    {

        // onContextItemSelected calls this on the main thread, where runOnUiThread runs the block
        // straight away.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", i);
                editor.putInt("ver_capitulo", c);
                editor.putInt("derramadAhimelechColores", book);
                editor.putInt("aquellCelebrColores", c);
                editor.putInt("opercibBestiasber", vs);
                editor.putString("ver_text", ver);
                editor.putString("ver_nombre_libro", bookNameVal);
                // apply writes to disk in the background but updates the in-memory values at once,
                // so sestorbTomaria reads them back even right after this.
                editor.apply();

                int contentView = Layouts.colorSheet;

                final View sheetView = getLayoutInflater().inflate(contentView, null);

                sheetDialog = new com.google.android.material.bottomsheet.BottomSheetDialog(CieloCorrien.this);
                sheetDialog.setContentView(sheetView);
                // The sheet is created even when the activity is finishing, but it is shown only
                // while the activity is not finishing.
                if (hostActivity != null && !hostActivity.isFinishing()) {

                    sheetDialog.show();
                }
            }
        });
    }
    /**
     * Rebuilds the adapter after a favorite removal, with the new favorites and the notes list
     * from the first load. It then restores the scroll state saved just before the reload. It
     * returns early if the activity has finished or been destroyed.
     */
    private void populateAdapter(ArrayList currentEntries ,Context context) {
        if (isFinishing() || isDestroyed()) return;
        this.verses = currentEntries;
        verseAdapter = AdapterFactory.INSTANCE.createVerseAdapter(context, verses, verseNotes, emptyStateLayout, "Fav");
        listView.setAdapter(verseAdapter);
        listView.onRestoreInstanceState(listScrollState);
    }

    private void loadAdapterInBackground(Context context) {
        // Runs on the executor thread. Only the favorites are re-read, not the notes list.
        final ArrayList currentEntries = database.getFavorites("", null, null);
        runOnUiThread(() -> {
            populateAdapter(currentEntries,context);
        });
    }
    /**
     * Applies the first load on the UI thread. With no favorites it shows a long snackbar, hides
     * the loading view as INVISIBLE and sets no adapter. Otherwise it sets the adapter, schedules
     * the scroll to startVerse and removes the loading view as GONE.
     */
    private void showFavorites(ArrayList verses, ArrayList notes) {
        if (isFinishing() || isDestroyed()) return;
        // Display the list only when there is an entry in favorites table
        this.verses = verses;
        this.verseNotes = notes;
        if (this.verses.isEmpty()) {
            snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.noFavorites)), "LONG", 0);
            emptyStateLayout.setVisibility(View.INVISIBLE);

        } else {
            // Uses appContext, not the method's context. This is the same context onCreate
            // resolved, or the fallback.
            verseAdapter = AdapterFactory.INSTANCE.createVerseAdapter(appContext, this.verses, this.verseNotes, emptyStateLayout, "Fav");
            listView.setAdapter(verseAdapter);
            // Posted so the selection is applied once the list has its rows.
            if (startVerse != 0) {
                listView.post(() -> {
                    scrollToStartVerse();
                });
            }
            emptyStateLayout.setVisibility(View.GONE);

        }
    }
    /**
     * Handles a new intent sent to this running screen, so a later getIntent sees the new extras.
     * The list is not reloaded here; only a snackbar may show.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle extra = intent.getExtras();

        if (extra != null) {
            int showSnackBar = extra.getInt("uvalenJuvqf", 0);
            if (showSnackBar != 0) {
                // For example, a flag of 1 selects the list-reloaded message and 2 selects the
                // favorite-saved one. Any non-zero value other than 1 also maps to favorite-saved.
                int msgForReloadOrFavAdded = showSnackBar == 1 ? Strings.listReloaded : Strings.favoriteSaved;
                // Show a Snackbar message in the screen
                if (verses != null && !verses.isEmpty()) {
                    snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(msgForReloadOrFavAdded)), "LONG", 2);
                }
            }

        }

    }
    // This method is activated when an item in the action bar menu is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get the id of the selected item and perform action according to the id
        int id = item.getItemId();
        // Each branch logs analytics when available and then acts. Every handled id returns true
        // at the end, except android.R.id.home, which runs goBack and then also returns super's
        // result.
        if (id == Ids.menuNotesScreen) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Notes");
            }
            // Navigation to the notes screen
            Intent appIntent = new Intent(this, DelitGabao.class);
            appUtils.startScreen(this, appIntent);
        } else if (id == Ids.menuMarked) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Marked");
            }
            // Navigation to the marked verses screen
            Intent appIntent = new Intent(this, EfesoCuaren.class);
            appUtils.startScreen(this, appIntent);
        } else if (id == Ids.menuFeedback) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Feedback");
            }
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getResources().getString(Strings.feedbackEmail)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    context.getResources().getString(Strings.feedbackSubject) + ": " + getPackageName());
            // The rfc822 type limits the chooser to apps that handle email. The address and
            // subject come from resources, and the package name is added to the subject.
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(
                    emailIntent, context.getResources().getString(Strings.sendEmail)));
        } else if (id == Ids.menuSettings) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Settings");
            }
            // Navigation to the settings screen
            Intent appIntent = new Intent(this, GentiAtemori.class);
            appUtils.startScreen(this, appIntent);
        } else if (id == Ids.menuStore) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Store");
            }
            appUtils.openExternal(context, "str");

        } else if (id == Ids.menuVideo) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Video");
            }
            appUtils.openExternal(context, "vid");

        } else if (id == Ids.menuSearch) {
            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Search");
            }
            // Navigation to the search screen
            Intent appIntent = new Intent(this, TreintaRaices.class);
            // The suffix is cleared before opening search, so the search screen does not keep a
            // value set elsewhere.
            PrevalAltare.packageSuffix = "";
            appUtils.startScreen(this, appIntent);
        } else if (id == Ids.menuRemoveAds) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Remove ads");
            }
            String value = context.getResources().getString(Strings.removeAdsKey);
            // The remove-ads screen opens only when the removeAdsKey resource is non-empty.
            // Otherwise the click is handled with no action.
            if (!value.isEmpty()) {
                Intent appIntent = new Intent(this, XzjfdSephar.class);
                appUtils.startScreen(this, appIntent);
            }
        } else if (id == Ids.menuHome) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Home");
            }
            Intent appIntent = new Intent(this, LiberSinago.class);
            appUtils.startScreen(this, appIntent);
        } else if (id == android.R.id.home) {
            appUtils.goBack(this);
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the scroll state before super.onPause so onResume can restore it. Any open color sheet
     * is dismissed and cleared here, while the verse stored in preferences stays.
     */
    @Override
    public void onPause() {
        // Used to return back to previous scrolled position
        listScrollState = listView.onSaveInstanceState();

        super.onPause();

        if (sheetDialog != null && sheetDialog.isShowing()) {
            sheetDialog.dismiss();
            sheetDialog.cancel();
            sheetDialog = null;
        }
    }
    /**
     * Refreshes appContext and rebuilds the search suggestion adapter on every resume, so searches
     * made on other screens appear. Then it restores the scroll state saved in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        appContext = resolveContext();

        // The saved suggestions are copied into a new set, because the set returned by
        // getStringSet must not be modified. The dropdown order follows that set's iteration
        // order.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line,
                new LinkedHashSet<String>(preferences.getStringSet("hdisceTfeov", new LinkedHashSet<String>())).toArray(new String[0]));

        // Adding autocomplete to search and setting on item click
        // listener
        searchInput.setAdapter(
                arrayAdapter);
        searchInput.setOnItemClickListener(
                this::onSuggestionClicked);

        preferences.edit().putString("mterroreCaeran", "").apply();
        // Used to return back to previous scrolled position
        if (listScrollState != null) {
            // The state is null only before the first pause, so a fresh start keeps the scroll
            // chosen by showFavorites.
            listView.onRestoreInstanceState(listScrollState);
        }

    }
    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * Click handler for the color sheet's buttons. It closes the sheet first, then reads back the
     * verse saved by saveColorAndShowSheet, with 1 as the default for book, chapter and verse and
     * highlightColor as the default prior color. The clicked view's id picks a color mark,
     * favorite toggle, note, copy, share or image share.
     */
    public void sestorbTomaria(View view) {
        if (sheetDialog != null && sheetDialog.isShowing()) {
            sheetDialog.dismiss();
            sheetDialog.cancel();
            sheetDialog = null;
        }
        int verse = preferences.getInt("opercibBestiasber", 1);
        int c = preferences.getInt("aquellCelebrColores", 1);
        int bookNumber = preferences.getInt("derramadAhimelechColores", 1);

        // The book name comes from the book number. If the book is not found the name stays empty,
        // and the image share below is skipped.
        model.BookInfo bookInfo = database.getBook(context, bookNumber);
        String bookName = "";
        if (bookInfo != null)
            bookName = bookInfo.getName();

        String ver = preferences.getString("ver_text", "");
        int pos = preferences.getInt("ver_position_color", 0);
        int cl = preferences.getInt("ver_prior_color", highlightColor);

        // The row is looked up by the list position saved when the menu item was chosen, so the
        // color animation runs on the row that was long-pressed.
        View v = appUtils.getViewAt(pos, listView);
        String shareBody = appUtils.buildShareText(context, "Other", bookName, String.valueOf(c), String.valueOf(verse), ver);
        int id = view.getId();

        if (id == Ids.highlightFirst) {

            // Every highlight button follows the same pattern with its own color key. If setColor
            // returns true, the row animates from the prior color to the new one and a snackbar
            // confirms. If it returns false, the row animates from the new color back to the prior
            // one. For example, an unmarked row goes from highlightColor to the chosen color over
            // 300 ms.
            if (database.setColor(bookNumber, c, verse, config.colorCode("npretextProjim"), null)) {
                appUtils.animateColor(context, v, cl, config.colorFor(context, "npretextProjim"), 300, 0);
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.markApplied)), "SHORT", 3);
            } else {
                appUtils.animateColor(context, v, config.colorFor(context, "npretextProjim"), cl, 300, 0);
            }

        } else if (id == Ids.highlightSecond) {

            if (database.setColor(bookNumber, c, verse, config.colorCode("pvamosFuele"), null)) {
                appUtils.animateColor(context, v, cl, config.colorFor(context, "pvamosFuele"), 300, 0);
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.markApplied)), "SHORT", 3);
            } else {
                appUtils.animateColor(context, v, config.colorFor(context, "pvamosFuele"), cl, 300, 0);
            }

        } else if (id == Ids.highlightThird) {

            if (database.setColor(bookNumber, c, verse, config.colorCode("hmaridosLlenose"), null)) {
                appUtils.animateColor(context, v, cl, config.colorFor(context, "hmaridosLlenose"), 300, 0);
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.markApplied)), "SHORT", 3);
            } else {
                appUtils.animateColor(context, v, config.colorFor(context, "hmaridosLlenose"), cl, 300, 0);
            }

        } else if (id == Ids.highlightFourth) {

            if (database.setColor(bookNumber, c, verse, config.colorCode("tzustWge"), null)) {
                appUtils.animateColor(context, v, cl, config.colorFor(context, "tzustWge"), 300, 0);
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.markApplied)), "SHORT", 3);
            } else {
                appUtils.animateColor(context, v, config.colorFor(context, "tzustWge"), cl, 300, 0);
            }
        } else if (id == Ids.highlightFifth) {

            if (database.setColor(bookNumber, c, verse, config.colorCode("gtetasCasta"), null)) {
                appUtils.animateColor(context, v, cl, config.colorFor(context, "gtetasCasta"), 300, 0);
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.markApplied)), "SHORT", 3);
            } else {
                appUtils.animateColor(context, v, config.colorFor(context, "gtetasCasta"), cl, 300, 0);
            }
        } else if (id == Ids.highlightSixth) {

            if (database.setColor(bookNumber, c, verse, config.colorCode("mpeleeBmo"), null)) {
                appUtils.animateColor(context, v, cl, config.colorFor(context, "mpeleeBmo"), 300, 0);
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.markApplied)), "SHORT", 3);
            } else {
                appUtils.animateColor(context, v, config.colorFor(context, "mpeleeBmo"), cl, 300, 0);
            }

        } else if (id == Ids.highlightSeventh) {

            if (database.setColor(bookNumber, c, verse, config.colorCode("pgrandFructi"), null)) {
                appUtils.animateColor(context, v, cl, config.colorFor(context, "pgrandFructi"), 300, 0);
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.markApplied)), "SHORT", 3);
            } else {
                appUtils.animateColor(context, v, config.colorFor(context, "pgrandFructi"), cl, 300, 0);
            }
        } else if (id == Ids.highlightEighth) {

            if (database.setColor(bookNumber, c, verse, config.colorCode("rdescanReque"), null)) {
                appUtils.animateColor(context, v, cl, config.colorFor(context, "rdescanReque"), 300, 0);
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.markApplied)), "SHORT", 3);
            } else {
                appUtils.animateColor(context, v, config.colorFor(context, "rdescanReque"), cl, 300, 0);
            }
        } else if (id == Ids.highlightNinth) {

            if (database.setColor(bookNumber, c, verse, config.colorCode("pendurAmones"), null)) {
                appUtils.animateColor(context, v, cl, config.colorFor(context, "pendurAmones"), 300, 0);
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.markApplied)), "SHORT", 3);
            } else {
                appUtils.animateColor(context, v, config.colorFor(context, "pendurAmones"), cl, 300, 0);
            }

        } else if (id == Ids.highlightTenth) {

            if (database.setColor(bookNumber, c, verse, config.colorCode("apoderPerdier"), null)) {
                appUtils.animateColor(context, v, cl, config.colorFor(context, "apoderPerdier"), 300, 0);
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.markApplied)), "SHORT", 3);
            } else {
                appUtils.animateColor(context, v, config.colorFor(context, "apoderPerdier"), cl, 300, 0);
            }

        } else if (id == Ids.sheetFavorite || id == Ids.sheetFavoriteLabel) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Bottom menu", "Favorites");
            }
            if (database.toggleFavorite(bookNumber, c, verse, null)) {
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.favoriteAdded)), "SHORT", 1);
            } else {
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.favoriteRemoved)), "SHORT", 1);
            }
        } else if (id == Ids.sheetNotes || id == Ids.sheetNotesLabel) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Bottom menu", "Notes");
            }
            // Same note dialog and "Fav" tag as the context menu's notes item, using the verse
            // read back from preferences.
            NotesDialog.pcompeRompie.show(context, bookNumber, c, verse, "Fav");
        } else if (id == Ids.sheetCopy || id == Ids.sheetCopyLabel) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Menu", "Copy");
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Copies the raw saved verse text. The context menu's copy item copies the
                // formatted share text instead.
                ClipData clip = ClipData.newPlainText(getResources().getText(Strings.clipLabel), ver);
                clipboard.setPrimaryClip(clip);
                snackbarHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.copied)), "SHORT", 0);

            }
        } else if (id == Ids.sheetShare || id == Ids.sheetShareLabel) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Menu", "Share");
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(Strings.shareSubject));
            // The share body was built above from the looked-up book name and the saved chapter,
            // verse and text.
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sendIntent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(sendIntent, context.getResources().getString(Strings.shareVia));
            startActivity(shareIntent);
        } else if (id == Ids.sheetShareImage || id == Ids.sheetShareImageLabel) {
            if (analytics != null) {
                analytics.logEvent("Chapter", "Menu", "Share as img");
            }
            if (bookInfo != null) {
                // Skipped when the book lookup failed. Unlike the context menu path, it does not
                // fall back to book 1.
                appUtils.shareAsImage(context, "Verse", database.getChapterCount(context, bookInfo.getNumber()), ver, bookName, verse, c, bookInfo.getNumber(), imageStyle.getImageStyle(context));
            }
        }
        // Marks the tapped sheet view as selected, even though the sheet was already dismissed at
        // the start of this method.
        view.setSelected(true);

    }


}
