package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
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
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dialogs.NotesDialog;

import helpers.AdapterFactory;
import util.SnackHelper;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Screen that lists the user's marked (highlighted) verses. Database reads run on a single
 * background thread and their results are handed back to the UI thread. Each handler drops the
 * result if the activity is finishing or destroyed by then.
 */
public class EfesoCuaren extends BaseActivity implements callbacks.ResultCallback {

    private ViewGroup contentView;
    private int plainRowColor;
    private RelativeLayout progressLayout;
    private TextView titleView;
    /**
     * Every verse row from the last query, replaced on each load or refresh.
     */
    private ArrayList verses;
    /**
     * Marked verses from the first load only. Stays null when the Bible realm was not ready at
     * that time.
     */
    private ArrayList marks;
    private m3.VerseAdapter verseAdapter;
    // Shared executor for offloading DB loads off the main thread
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Store the ListView's scroll position
    private Parcelable listState;
    private final SnackHelper snackHelper = SnackHelper.pcompeRompie;
    private Context adapterContext;
    /**
     * Verse behind the last context menu opened or item chosen. Null when findNote finds nothing.
     */
    private models.UserItem currentVerse;
    /**
     * Opened once in onCreate. Stays null if opening fails, and is closed in onDestroy.
     */
    private Realm userRealm = null;
    // List position to scroll to when the screen opens
    private int scrollPosition;
    private m3.VerseAdapter.ViewHolder selectedHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set edge to edge to draw behind system bars (status + navigation)
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        setContentView(Layouts.activityMarked);

        // May return null. The value is re-read in onResume, and both onCreate and the mark action
        // fall back to activityContext.
        adapterContext = resolveContext();

        // Set action bar
        Toolbar myToolbar = findViewById(Ids.toolbar);
        setSupportActionBar(myToolbar);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            titleView = (TextView) findViewById(Ids.toolbarTitle);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        if (analytics != null) {
            analytics.logScreen(this, "Highlighted");
        }

        titleView.setText(getResources().getString(Strings.marksTitle));
        // Plain row color. A row whose background differs from this value counts as marked in the
        // context menu. Removing a mark animates the row back to this color.
        plainRowColor = ContextCompat.getColor(activityContext, Colors.mark);

        // Root view that hosts the progress layout and the messages
        contentView = findViewById(android.R.id.content);

        // Open the user's db
        try {
            // If opening fails, the error goes to Crashlytics and the screen keeps going with
            // userRealm still null. Every later findNote call then opens its own.
            if (userRealm == null) {
                userRealm = PrevalAltare.openRealm("user");
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        // Position to scroll to, if one was passed
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // A missing "Ver" extra gives 0, and 0 means no scroll. The value is a ListView
            // position that counts the header added below as position 0.
            this.scrollPosition = b.getInt("Ver", 0);
        }

        // Create ListView object
        ListView verseList = findViewById(Ids.verseList);
        listView = verseList;
        // Set one verse at a time to be selectable on click
        verseList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Handling Window Insets and edge to edge
        CoordinatorLayout coordinatorLayout = findViewById(Ids.coordinator);
        AppBarLayout appBarLayout = findViewById(Ids.appBar);

        if (coordinatorLayout != null) {
            // Applies the horizontal insets
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (v, insets) -> {
                // Takes the larger of the two inset kinds on each side, so content clears
                // whichever one is wider. For example, 0 and 24 on the left give 24.
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets otherBars = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int left = Math.max(systemBars.left, otherBars.left);
                int right = Math.max(systemBars.right, otherBars.right);

                v.setPadding(left, v.getPaddingTop(),
                        right, v.getPaddingBottom());
                return insets;
            });
        }

        if (listView != null) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Handles navigation bar
            ViewCompat.setOnApplyWindowInsetsListener(listView, (v, insets) -> {
                // Only the bottom padding changes here, so the last rows can scroll clear of the
                // navigation bar.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                        v.getPaddingRight(), insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);

                // Unlike the other two listeners, this one does not return the incoming insets.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appBarLayout != null) {
            // Handles the status bar
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                // Only the top padding changes, so the toolbar sits below the status bar.
                Insets verticalBar = insets.getInsets(WindowInsetsCompat.Type.statusBars());

                v.setPadding(v.getPaddingLeft(), verticalBar.top,
                        v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        progressLayout = uiUtils.createLoadingView(activityContext, this,
                listView);
        // Make sure activity isn't finishing
        if (!isFinishing() && !isDestroyed()) {
            // A view is never added to a window that is going away.
            contentView.addView(progressLayout);
        }

        TextView emptyMarksHeader = uiUtils.createHeaderView(activityContext,
                getResources().getString(Strings.marksTitle));

        // isSelectable is false, so the header cannot be clicked. It still takes position 0, which
        // shifts every verse down by one.
        listView.addHeaderView(emptyMarksHeader, null, false);

        // Enable progressLayout while waiting for DB results
        progressLayout.setVisibility(View.VISIBLE);
        // Populate the list of verses on a background thread
        executor.execute(this::loadVerses);

        // If/when adapterContext is null, get it again
        if (adapterContext == null) {
            // Filled in after loadVerses has been queued, but before the UI thread can run
            // showVerses, which reads it.
            adapterContext = activityContext;
        }

        // Register for context menu
        registerForContextMenu(listView);

        // Clicks only highlight the row. All actions go through the long-press context menu.
        listView.setOnItemClickListener((parent, view, position, id) ->
                view.setSelected(true));

        // Back handler
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                uiUtils.goBack(EfesoCuaren.this);
            }

        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);

        ImageView searchButton = findViewById(Ids.searchButton);
        searchBox = findViewById(Ids.searchInput);

        if (searchBox != null) {
            searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search action is consumed. Other IME actions return false so the
                    // default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        Editable textValue = searchBox.getText();
                        String userChoice = String.valueOf(textValue).trim();
                        uiUtils.search(EfesoCuaren.this.activityContext, userChoice);
                        searchBox.dismissDropDown();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (searchButton != null) {

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trimmed text is passed on even when it is empty.
                    Editable textValue = searchBox.getText();
                    String userChoice = String.valueOf(textValue).trim();

                    uiUtils.search(EfesoCuaren.this.activityContext,
                            userChoice);
                }
            });

        }
    }

    @Override
    public void onResult(int action, String first, String second) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (executor != null && !executor.isShutdown()) {
            // shutdown() does not cancel queued loads. That is why populateList and showVerses
            // check isFinishing and isDestroyed before touching any views.
            executor.shutdown();
        }

        if (userRealm != null &&
                !userRealm.isClosed()) {
            userRealm.close();
        }

        if (verseAdapter != null) {
            verseAdapter = null;
        }

        if (listView != null) {
            listView.setAdapter(null);
        }

        if (selectedHolder != null) {
            selectedHolder = null;
        }

    }

    @Override
    public void onPause() {
        // Captured before super so the same state can be restored in onResume and after a mark
        // refresh.
        listState = listView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        adapterContext = resolveContext();

        // Get the current searches from SharedPref
        Set<String> searchHistory = preferences.getStringSet(
                "hdisceTfeov", new LinkedHashSet<>()
        );

        // Rebuilt on every resume, so searches saved on other screens appear here. The copy keeps
        // the order in which the stored set iterates.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(EfesoCuaren.this, android.R.layout.simple_dropdown_item_1line,
                new LinkedHashSet<>(searchHistory).toArray(new String[0]));

        searchBox.setAdapter(adapter);

        searchBox.setOnItemClickListener((parent, view, position, id) -> onSuggestionClicked(parent, view, position, id));

        // Cleared to an empty string every time the screen comes back to the front.
        preferences.edit().putString(
                "mterroreCaeran", "").apply();

        // Null on the first resume, before any onPause.
        if (listState != null) {
            // Restore previous state, including scroll position and item selection
            listView.onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    // Shows the reloaded list of verses and restores the scroll position
    private void populateList(ArrayList verseRows, Context context) {
        if (isFinishing() || isDestroyed())
            return;

        // Replaces only the verse rows. The marks list from the first load is reused.
        this.verses = verseRows;
        // Uses the context captured when the refresh was queued, not the current adapterContext.
        this.verseAdapter = AdapterFactory.pcompeRompie.createVerseAdapter(context, verses, marks, progressLayout, "Mark");
        listView.setAdapter(verseAdapter);
        // Puts back the scroll position saved just before the mark action queued this refresh.
        listView.onRestoreInstanceState(listState);
    }

    // Helper to refresh the adapter from background thread
    private void refreshList(Context context) {
        // Re-reads only the verse rows. Marks are not queried again.
        ArrayList verseRows = database.queryVerses("", null, null);
        runOnUiThread(() -> populateList(verseRows, context));
    }

    // Shows the loaded verses, or a message when there are none
    private void showVerses(ArrayList verseRows, ArrayList markRows) {
        if (isFinishing() || isDestroyed())
            return;

        this.verses = verseRows;
        this.marks = markRows;

        // When there are no verses, no adapter is set and the message is shown.
        if (verses.isEmpty()) {
            snackHelper.show(activityContext,
                    contentView, String.valueOf(getResources().getText(Strings.noMarks)), "LONG", 0);
            // INVISIBLE keeps the loader's space in the layout. The success path below uses GONE.
            progressLayout.setVisibility(View.INVISIBLE);
            return;
        }

        this.verseAdapter = AdapterFactory.pcompeRompie.createVerseAdapter(adapterContext, this.verses, this.marks, progressLayout, "Mark");
        listView.setAdapter(verseAdapter);
        // Restore the scroll position of the ListView, now that it has its rows
        if (this.scrollPosition != 0) {
            listView.post(this::restoreScrollPosition);
        }
        // Hidden only after the adapter is in place, so the list never shows empty in between.
        progressLayout.setVisibility(View.GONE);
    }

    // Helper that loads verses from DB off the main thread then shows them
    private void loadVerses() {
        // Retrieve verses off main thread
        ArrayList verseRows = database.queryVerses("", null, null);
        // The marks query runs only once the Bible realm is ready. Otherwise null goes to the
        // adapter as marks.
        ArrayList markRows = PrevalAltare.resourceDbEnabled ? database.queryVerses(activityContext.getResources().getString(Strings.markFilter), null, null) : null;
        runOnUiThread(() -> showVerses(verseRows, markRows));
    }

    // Restore the scroll position of the ListView
    private void restoreScrollPosition() {
        // The position includes the header, so a value of 1 lands on the first verse.
        listView.setSelection(this.scrollPosition);
    }

    // When a search suggestion is selected from the search drop-down
    private void onSuggestionClicked(AdapterView parent, View view, int position, long id) {
        // The cast holds because the suggestions adapter is built from a String array in onResume.
        uiUtils.search(activityContext,
                (String) parent.getItemAtPosition(position));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(Menus.verseContext, menu);

        MenuItem favoriteItem = menu.findItem(Ids.favorites);
        MenuItem markItem = menu.findItem(Ids.mark);
        MenuItem waItem = menu.findItem(Ids.shareWhatsapp);
        MenuItem noteItem = menu.findItem(Ids.note);

        MenuItem optionalItem = menu.findItem(Ids.optionalAction);
        MenuItem secondOptionalItem = menu.findItem(Ids.secondOptionalAction);

        // Relies on each row being a LinearLayout tagged with a ViewHolder and having a
        // ColorDrawable background. A different row layout fails at these casts and at the color
        // read below.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout linear = (LinearLayout) info.targetView;
        m3.VerseAdapter.ViewHolder vh = (m3.VerseAdapter.ViewHolder) linear.getTag();

        // Looked up again from the database every time the menu opens, so favorite and note titles
        // reflect the latest state.
        currentVerse = database.findNote(vh.book, vh.chapter, vh.verse, userRealm);

        // Get the note of the current verse
        String noteText;
        // With no stored verse the note counts as empty, so the copy-note item is not added.
        if (currentVerse != null) {
            noteText = currentVerse.getNote();
        } else {
            noteText = "";
        }

        secondOptionalItem.setVisible(false);
        optionalItem.setVisible(false);

        // A resource value of "0" switches notes off entirely.
        if (getResources().getString(Strings.notesEnabled).equals("0")) {
            noteItem.setVisible(false);
        } else if (!noteText.isEmpty() && !noteText.contentEquals(activityContext.getResources().getText(Strings.noteDefault))){

            noteItem.setTitle(getResources().getText(Strings.editNote));
            // Item id 7772 has no menu resource. onContextItemSelected handles it by copying the
            // note. It is added only when the note is neither empty nor the default text.
            menu.add(Menu.NONE, 7772, 9, activityContext.getResources().getText(Strings.copyNote));

        }

        // Checked each time the menu opens. The selection handler checks again before sending.
        waItem.setVisible(features.isWhatsappInstalled(activityContext));

        if (currentVerse != null) {
            // When no verse is stored, the favorite title is left as the menu resource sets it.
            if (currentVerse.isFavorite()) {
                favoriteItem.setTitle(getResources().getText(Strings.removeFavorite));
            } else {
                favoriteItem.setTitle(getResources().getText(Strings.addFavorite));
            }
        }

        if (verseAdapter != null) {
            verseAdapter.notifyDataSetChanged();
        }

        // Marked state is judged from the row's current color, not from the database.
        int c = ((ColorDrawable) linear.getBackground()).getColor();

        // If the verse selected is mark change the mark menu option
        if (c != plainRowColor){
            markItem.setTitle(getResources().getText(Strings.removeMark));
        } else {
            markItem.setTitle(getResources().getText(Strings.addMark));
        }
    }

    // Inject menu items in toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(Menus.mainOptions, menu);

        MenuItem markItem = menu.findItem(Ids.mark);
        MenuItem storeItem = menu.findItem(Ids.store);
        MenuItem vidItem = menu.findItem(Ids.video);

        // Show STORE (iap) menu option only on configured imp versions
        if (!features.isEnabled(activityContext, "str")){
            storeItem.setVisible(false);
        }

        // Show video menu option only on configured vid versions
        if (!features.isEnabled(activityContext, "vid")){
            vidItem.setVisible(false);
        }

        // Marking is offered per verse in the context menu, not in the toolbar.
        markItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // List selectedItem is null if the user has refreshed the UI
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean result;

        // With no menu info, the choice goes to the base class untouched.
        if (info != null) {
            LinearLayout linear = (LinearLayout) info.targetView;
            m3.VerseAdapter.ViewHolder holder = (m3.VerseAdapter.ViewHolder) linear.getTag();
            int b = holder.book;
            int chapter = holder.chapter;
            int ver = holder.verse;
            // Get the verse value
            currentVerse = database.findNote(b, chapter, ver, userRealm);
            // Store verse text
            String verseText;
            // Store verse number
            String txtNum;
            // Store chapter number
            String subj;
            // Verse view TextView object
            TextView verseTextView;
            // Reference TextView object
            TextView referenceTextView;

            txtNum = String.valueOf(holder.verse);
            // Verse text view
            verseTextView = holder.verseText;
            // Reference text view
            referenceTextView = holder.referenceText;
            subj = String.valueOf(chapter).replace(":", "");
            verseText = String.valueOf(verseTextView.getText());
            String reference = String.valueOf(referenceTextView.getText());
            // With no stored verse the note counts as empty.
            String noteText = (currentVerse == null) ? "" : currentVerse.getNote();

            int id = item.getItemId();
            if (id == Ids.favorites) {

                if (analytics != null) {
                    analytics.logEvent("Context item selected", "Menu", "Favorites");
                }

                // Toggle the favorite state, then notify the user
                if (!database.toggleFavorite(b, chapter, ver, null)){
                    // A false result means the verse was a favorite and has just been removed.
                    snackHelper.show(activityContext,
                            contentView, String.valueOf(getResources().getText(Strings.favoriteRemoved)), "SHORT", 1);
                } else {
                    snackHelper.show(activityContext,
                            contentView, String.valueOf(getResources().getText(Strings.favoriteAdded)), "SHORT", 1);
                }

                if (verseAdapter != null) {
                    verseAdapter.notifyDataSetChanged();
                }

                // Consume the event here
                result = true;
            } else if (id == Ids.share) {
                // Set up the Share intent from the menu option
                String strShare = uiUtils.buildShareText(activityContext,
                        "Other", reference, subj, txtNum, verseText);

                // Only a missing resource is caught here.
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(Strings.shareSubject));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, strShare);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(Strings.shareChooserTitle)));

                } catch (Resources.NotFoundException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }

                // Consume the event here
                result = true;
            } else if (id == Ids.shareWhatsapp) {

                // Only when WhatsApp is available
                if (features.isWhatsappInstalled(activityContext)) {
                    try {

                        if (analytics != null) {
                            analytics.logEvent("Chapter", "Menu", "Whatsapp");
                        }

                        String whatsappText = uiUtils.buildShareText(
                                activityContext, "WA", reference, subj, txtNum, verseText);

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // Sent straight to the WhatsApp package without a chooser. If no activity
                        // takes it, the error is logged and the event is still consumed.
                        shareIntent.setPackage("com.whatsapp");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, whatsappText);
                        shareIntent.setType("text/plain");
                        // Start the activity
                        uiUtils.launch(this, shareIntent);
                    } catch (ActivityNotFoundException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }

                }
                // Consume the event here
                result = true;
            } else if (id == Ids.shareFacebook) {

                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Facebook");
                }

                String facebookQuote = uiUtils.buildShareText(
                        activityContext,"FB", reference, subj, txtNum, verseText);

                try {

                    // The referrer value is percent-encoded so that its own = and & stay inside
                    // the one referrer parameter. Decoded, it reads
                    // utm_source=app&utm_medium=fb&utm_term=<package name>.
                    ShareLinkContent content = ((ShareLinkContent.Builder) new ShareLinkContent.Builder()
                            .setQuote(facebookQuote)
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())))
                            .build();

                    new ShareDialog(this).show(content);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // Consume the event here
                result = true;
            } else if (id == Ids.note) {
                 NotesDialog.pcompeRompie.show(activityContext,
                         b, chapter, ver, "Mark");
                // Consume the event here
                result = true;
            } else if (id == Ids.copy) {
                // Gets a handle to the clipboard service.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                String strShare = uiUtils.buildShareText(activityContext,
                        "Other", reference, subj, txtNum, verseText);

                // Create a new ClipData as text
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(Strings.clipLabel), strShare);
                    clipboard.setPrimaryClip(clip);
                    // Display a confirmation message to the user
                    snackHelper.show(activityContext,
                            contentView, String.valueOf(getResources().getText(Strings.copiedMessage)), "SHORT", 0);
                }

                // Consume the event here
                result = true;
            } else if (id == 7772) {
                // Gets a handle to the clipboard service.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                // Create a new ClipData as text
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(Strings.clipLabel), noteText);
                    clipboard.setPrimaryClip(clip);
                    // Display a confirmation message to the user
                    snackHelper.show(activityContext,
                            contentView, String.valueOf(getResources().getText(Strings.copiedMessage)), "SHORT", 0);
                }

                // Consume the event here
                result = true;
            } else if (id == Ids.mark) {
                // Analytics
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Mark");
                }

                // Get the current background color of the row
                int c = ((ColorDrawable) linear.getBackground()).getColor();

                // Nothing is toggled, animated or refreshed when no verse is stored or its id is 0.
                // The event is still consumed.
                if (currentVerse != null && currentVerse.getId() != 0){
                    // Update the marked color in the DB
                    database.setColor(b, chapter, ver, c, null);
                    // Update color
                    uiUtils.animateBackground(activityContext, linear,
                            c, plainRowColor, 300, 0);
                    // Notify user when action is complete
                    snackHelper.show(activityContext,
                            contentView, String.valueOf(getResources().getText(Strings.markUpdated)), "SHORT", 3);

                    // Saved now so populateList can return the list to this scroll position after
                    // the refresh.
                    listState = listView.onSaveInstanceState();

                    if (adapterContext == null) {
                        adapterContext = activityContext;
                    }

                    // Copied into a local so the background task keeps this context even if
                    // adapterContext changes later.
                    Context ctx = adapterContext;
                    // The executor is single-threaded, so this refresh always runs after the
                    // initial load queued in onCreate.
                    executor.execute(() -> refreshList(ctx));

                }

                // Consume the event here
                result = true;
            } else if (id == Ids.shareImage) {

                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Share with img");
                }

                // Get the chosen style or background
                model.BookInfo style = database.getBook(activityContext, b);
                int imgM;

                // With no stored style for the book, background 1 is used.
                if (style != null) {
                    imgM = style.getNumber();
                } else {
                    // 1 is the default style
                    imgM = 1;
                }

                uiUtils.shareAsImage(activityContext,
                        "Verse", database.getChapterCount(activityContext, imgM), verseText, reference, uiUtils.formatNumber(txtNum, 1),
                        uiUtils.formatNumber(subj, 1), imgM,
                        displaySettings.getImageStyle(activityContext));

                // Consume the event here
                result = true;
            }
            else {
                result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        Intent intent;

        int id = item.getItemId();
        // Always consume these options' events
        if (id == Ids.favorites) {

            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Favorites");
            }

            // Navigate to another activity
            intent = new Intent(this, CieloCorrien.class);
            // Set transition
            uiUtils.launch(this, intent);

            // Consume the event here
            result = true;
        } else if (id == Ids.notes) {

            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Notes");
            }

            // Navigate to another activity
            intent = new Intent(this, DelitGabao.class);
            // Set transition
            uiUtils.launch(this, intent);

            // Consume the event here
            result = true;
        } else if (id == Ids.feedback) {

            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Feedback");
            }

            try {

                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(Strings.feedbackEmail)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
                        Strings.feedbackSubject)
                        + ": " + getPackageName());
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, getResources().getString(Strings.feedbackChooserTitle)));

            } catch (ActivityNotFoundException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            // Consume the event here
            result = true;
        } else if (id == Ids.search) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Search");
            }

            // Reset before opening the search
            PrevalAltare.packageSuffix = "";
            // Navigate to another activity
            intent = new Intent(this, TreintaRaices.class);
            // Set transition
            uiUtils.launch(this, intent);

            // Consume the event here
            result = true;
        } else if (id == Ids.settings) {

            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Settings");
            }

            // Navigate to another activity
            intent = new Intent(this, GentiAtemori.class);
            // Set transition
            uiUtils.launch(this, intent);

            // Consume the event here
            result = true;
        } else if (id == Ids.store) {

            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Store");
            }

            uiUtils.openSection(activityContext, "str");

            // Consume the event here
            result = true;
        } else if (id == Ids.video) {

            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Video");
            }

            uiUtils.openSection(activityContext, "vid");

            // Consume the event here
            result = true;
        } else if (id == Ids.removeAds) {

            // Consumed even when no purchase screen opens. The purchase screen opens only when the
            // product id resource is non-empty.
            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Remove ads");
            }

            // Check that it has a value in the strings res
            if (!activityContext.getResources().getString(Strings.purchaseProductId).isEmpty()){
                // Create the intent to call the purchase activity
                intent = new Intent(this, XzjfdSephar.class);
                // Start the activity
                uiUtils.launch(this, intent);
            }

            // Consume the event here
            result = true;
        } else if (id == Ids.home) {

            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Home");
            }

            // Navigate to the LiberSinago activity.
            intent = new Intent(this, LiberSinago.class);
            // Set transition
            uiUtils.launch(this, intent);

            // Consume the event here
            result = true;
        } else if (id == android.R.id.home) {

            // The back navigation to the parent activity
            uiUtils.goBack(this);
            // Call the super method as the parent always handles the event
            result = super.onOptionsItemSelected(item);

        } else {
            // Always call the super method if not overridden
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls see the new extras instead of those from the first launch.
        setIntent(intent); // Set the new intent as the activity's intent

        // Get the bundle from the new intent
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Read the type of message to show
            int fCombine = extras.getInt(
                    "uvalenJuvqf", 0);

            // 0 or a missing extra shows nothing. 1 picks the primary notice, and any other value
            // picks the secondary one.
            if (fCombine != 0) {
                // Decide what message to show depending on the type
                int messageResId;
                if (fCombine == 1) {
                    messageResId = Strings.primaryNotice;
                } else {
                    messageResId = Strings.secondaryNotice;
                }

                // The notice is shown only when the list has verses, which are null until loaded.
                if (verses != null && !verses.isEmpty()){
                    // Notify user when action is complete
                    snackHelper.show(activityContext,
                            contentView, String.valueOf(getResources().getText(messageResId)), "LONG", 2);
                }
            }
        }
    }
}
