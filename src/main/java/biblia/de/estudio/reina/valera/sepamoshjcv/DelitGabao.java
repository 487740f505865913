/*
 * Shows the user's saved verse notes in a list and lets each row be favorited, shared, copied,
 * annotated or color-marked. onCreate opens the "user" Realm and queues loadNotes on a single
 * worker thread. loadNotes hands its query results back to the UI thread through showVerseList,
 * which builds the adapter. A long press builds a context menu from the row's ViewHolder tag and a
 * fresh note lookup. Choosing "mark" writes the row's details into shared preferences and opens a
 * color bottom sheet, and sestorbTomaria reads those keys back when a sheet button is pressed.
 * onNewIntent reloads the list and posts a delayed snack whose text depends on an intent extra,
 * and onPause and onDestroy cancel that snack and tear down the sheet, the worker and the Realm.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ContextMenu;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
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
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;

import core.BaseActivity;
import common.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dialogs.NotesDialog;

import util.SnackHelper;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

//For notes activity
public class DelitGabao extends BaseActivity implements callbacks.ResultCallback {


    /**
     * Delayed snack task posted by applyNotesAndScroll. It is kept in a field so onPause and
     * onDestroy can remove it from mainHandler before it runs against a screen that is no longer
     * shown.
     */
    private Runnable pendingRunnable;
    private ViewGroup rootView;
    private Context appContext;
    /**
     * Absolute list position passed to setSelection. The header added in onCreate sits at position
     * 0, so a value of 1 selects the first note row.
     */
    private int initialVerse;
    /**
     * Resolved once in onCreate. The context menu compares row backgrounds against it, removing a
     * mark animates back to it, and sestorbTomaria uses it as the default prior color.
     */
    private int highlightColor;
    /**
     * Loading view added over the content root. It is VISIBLE while loading, INVISIBLE when there
     * are no notes and GONE once the list has an adapter. It is also handed to the adapter.
     */
    private RelativeLayout emptyLayout;
    /**
     * Rows from database.getNotes with an empty filter, replaced on every load or reload.
     */
    private ArrayList verses;
    /**
     * Second query result; it stays null unless PrevalAltare.resourceDbEnabled is set, and
     * reloadNotesAt leaves it unchanged.
     */
    private ArrayList verseNotes;
    private TextView titleView;
    /**
     * Created anew for each mark request in saveColorAndShowSheet and set to null after every
     * dismissal, so no dismissed dialog is shown again.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Looked up again each time the context menu opens and each time an item is chosen; it is null
     * when the verse has no stored record.
     */
    private models.UserItem selectedNote;
    private m3.VerseAdapter.ViewHolder cachedHolder;
    /**
     * Opened in onCreate and passed to findNote. If opening throws, it stays null, the exception
     * goes to Crashlytics, and it is closed in onDestroy only when non-null and open.
     */
    private Realm realm = null;
    /**
     * List scroll state captured in onPause and restored in onResume.
     */
    private Parcelable savedListState;
    private AppCompatActivity  hostActivity;
    private final SnackHelper snackHelper = SnackHelper.pcompeRompie;
    private m3.VerseAdapter notesAdapter;

    /**
     * One worker thread, so loads and reloads run one after another in the order they are queued.
     * Their results always come back through runOnUiThread, because views may only be touched on
     * the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler that runs the delayed ToastRunnable on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is drawn behind the system bars, and the inset listeners below add the padding
        // back. Passing false for light status bars requests light status bar icons.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_notes);
        hostActivity = this;
        // May return null, in which case the fallback after the load is queued sets it to context.
        appContext = getAdapterContext();
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            titleView = findViewById(R.id.toolbar_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        if (analytics!= null) {
            analytics.logScreen(this,  "Notes");
        }
        String text = getResources().getString(R.string.notes_title);
        titleView.setText(text);

        // context is inherited from BaseActivity, and the color is read once here instead of on
        // every comparison.
        highlightColor = ContextCompat.getColor(context, R.color.verse_background);
        rootView = findViewById(android.R.id.content);
        try {
            if (realm == null) {
                // The Realm must be open before the context menu runs findNote with it.
                realm = PrevalAltare.openRealm("user");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }
        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            // A missing key gives 1. With no extras at all, initialVerse stays 0 and the scroll
            // once the notes are shown is skipped.
            initialVerse = extras.getInt("Ver", 1);
        }
        listView = findViewById(R.id.list);
        CoordinatorLayout rootLayout = findViewById(R.id.coordinator);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        if (rootLayout != null) {
            // Horizontal padding takes the larger of the system bar and cutout insets on each
            // side. For example, a left bar of 0 and a left cutout of 80 gives a left padding of
            // 80. Top and bottom padding stay as they are, and the insets are returned unconsumed
            // so children still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
                Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cut  = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int left   = Math.max(sysBars.left, cut.left);
                int right  = Math.max(sysBars.right, cut.right);
                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                return insets;
            });
        }
        if (listView != null) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            // The list gets bottom padding equal to the system bar height, so its last row can
            // scroll clear of the navigation bar. Returning CONSUMED stops these insets from
            // reaching the list's children.
            ViewCompat.setOnApplyWindowInsetsListener(listView, (v, insets) -> {
                Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), sysBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });

        }

        if (appBarLayout != null) {
            // Only the top padding changes, to the status bar height, so the toolbar sits below
            // the status bar.
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), statusBars.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }
       emptyLayout = utils.createLoadingView(context, hostActivity, listView);
        // The loading view is attached only while the activity is alive, but its visibility is set
        // on the next lines either way.
        if (hostActivity != null && !hostActivity.isFinishing() && !hostActivity.isDestroyed()) {
            rootView.addView(emptyLayout);
        }
        TextView captionTitle = utils.createHeaderView(context, context.getResources().getString(R.string.notes_title));
        // The header is not selectable and shifts every adapter position by one. That shift is why
        // initialVerse 1 means the first note.
        listView.addHeaderView(captionTitle, null, false);
        emptyLayout.setVisibility(View.VISIBLE);
        // The loading view is shown first, then the query runs off the UI thread and showVerseList
        // replaces the view with the list.
        executor.execute(this::loadNotes);
        if (appContext == null) {
           appContext = context;
        }
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        // With CHOICE_MODE_SINGLE, a tap only marks the tapped row as selected; it opens nothing.
        listView.setOnItemClickListener((parent, view, position, id) -> view.setSelected(true));
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle back
                 utils.goBack(DelitGabao.this);
            }
        };
         // Tied to this activity's lifecycle, so the callback is removed automatically when the
         // activity is destroyed.
         getOnBackPressedDispatcher().addCallback(this, callback);
        ImageView btnSearch = findViewById(R.id.search_button);
        searchInput = (AutoCompleteTextView) findViewById(R.id.search_input);
        if (searchInput != null) {
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the IME search action is consumed. Other actions return false so the
                    // default handling runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        final String queryText = String.valueOf(searchInput.getText()).trim();
                        utils.search(context, queryText);
                        searchInput.dismissDropDown();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (btnSearch != null) {
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the same trimmed-text search as the keyboard action, but leaves the
                    // suggestion dropdown as it is.
                    final String queryText = String.valueOf(searchInput.getText()).trim();
                      utils.search(context, queryText);

                }
            });
       }
    }

    @Override
    public void onResult(int action, String first, String second) {}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_verse, menu);

        final MenuItem favoriteItem = menu.findItem(R.id.favorite);
        final MenuItem markItem = menu.findItem(R.id.mark);
        final MenuItem whatsappItem = menu.findItem(R.id.whatsapp);
        final MenuItem menuNotes = menu.findItem(R.id.notes);
        final MenuItem menuTransBible = menu.findItem(R.id.translate_bible);
        final MenuItem menuTransBibleEasy = menu.findItem(R.id.translate_bible_easy);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final LinearLayout rowView = (LinearLayout) info.targetView;
        // The adapter stores a ViewHolder as each row's tag; the book, chapter and verse fields
        // come from it.
        final m3.VerseAdapter.ViewHolder holder = (m3.VerseAdapter.ViewHolder) rowView.getTag();
        this.selectedNote = database.findNote(holder.bookId, holder.chapter, holder.verse, realm);
        // Stays empty when there is no stored note, so neither the edit title nor the copy-note
        // item appears.
        String stringNoteTxt = "";
        if (selectedNote != null) {
            stringNoteTxt = selectedNote.getNote();
        }
        menuTransBibleEasy.setVisible(false);
        menuTransBible.setVisible(false);

        String menuPrefNotes = (getResources().getString(R.string.notes_menu_enabled));
        // A string resource equal to "0" hides the notes item entirely, and then the copy-note
        // item is never added either.
        if (menuPrefNotes.equals("0")) {
            menuNotes.setVisible(false);
        } else {
            if (!stringNoteTxt.isEmpty()) {
                menuNotes.setTitle(getResources().getText(R.string.edit_note));
                // Extra item that copies the note text
                menu.add(Menu.NONE, 5218, 9, context.getResources().getText(R.string.copy_note));
            }
        }

        // The item stays hidden unless the helper reports that app as installed.
        whatsappItem.setVisible(appHelper.isWhatsappInstalled(context));

        if (selectedNote != null) {
            if (selectedNote.isFavorite()) {
                favoriteItem.setTitle(getResources().getText(R.string.remove_favorite));

            } else {
                favoriteItem.setTitle(getResources().getText(R.string.add_favorite));
            }
            if (notesAdapter != null) {
                // Rebinds visible rows so they show the current stored state.
                notesAdapter.notifyDataSetChanged();
            }
        }
        // Row backgrounds must be ColorDrawable for this cast to work. A background equal to
        // highlightColor titles the item "mark", and any other color titles it "unmark".
        final ColorDrawable verColor = (ColorDrawable) rowView.getBackground();
        final int colorId = verColor.getColor();
        if (colorId != highlightColor) {
            markItem.setTitle(getResources().getText(R.string.unmark));
        } else {
            markItem.setTitle(getResources().getText(R.string.mark));
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null) {
            final int position = info.position;
            final LinearLayout rowView = (LinearLayout) info.targetView;
            final m3.VerseAdapter.ViewHolder holder = (m3.VerseAdapter.ViewHolder) rowView.getTag();

            final int bookId = holder.bookId;
            final int chapId = holder.chapter;
            final int verNum = holder.verse;
            this.selectedNote = database.findNote(bookId, chapId, verNum, realm);
            // verses holds the verse number as text, verseNumber holds the chapter number with any
            // colon removed (chapter 3 gives "3"), verseText comes from holder.textView and
            // bookName from holder.bookNameView.
            final String verses = String.valueOf(holder.verse);
            final TextView verText = holder.bookNameView;
            final TextView verNumber = holder.textView;
            final String verseNumber = String.valueOf(chapId).replace(":", "");
            final String verseText = String.valueOf(verNumber.getText());
            final String bookName = String.valueOf(verText.getText());
            int colorId;
            String stringNoteTxt = "";
            if (selectedNote != null) {
                stringNoteTxt = String.valueOf(selectedNote.getNote());
            }
            final int itemId = item.getItemId();
            if (itemId == R.id.favorite) {
                if (analytics!= null) {
                    analytics.logEvent("Context item selected", "Menu", "Notes");
                }
                // A true result shows favorite_added, and false shows favorite_removed.
                if (database.toggleFavorite(bookId, chapId, verNum, null)) {
                    snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.favorite_added)), "SHORT", 1);
                } else {
                    snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.favorite_removed)), "SHORT", 1);

                }
                if (notesAdapter != null) {
                    notesAdapter.notifyDataSetChanged();
                }
                return true;
            } else if (itemId == R.id.share) {
                // The "Other" tag is passed to buildShareText, where the WhatsApp and Facebook
                // branches pass "WA" and "FB".
                final String shareText = utils.buildShareText(context, "Other", bookName, verseNumber, verses, verseText);
                final Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
                return true;
            }else if (itemId == R.id.whatsapp) {
                // The item returns true even when the app is missing or the launch throws
                // ActivityNotFoundException. In those cases nothing is shown.
                if (appHelper.isWhatsappInstalled(context)) {
                    try {
                        if (analytics!= null) {
                            analytics.logEvent("Chapter", "Menu", "Whatsapp");
                        }
                        final String whatsappText = utils.buildShareText(context, "WA", bookName, verseNumber, verses, verseText);
                        final Intent whatsapp = new Intent();
                        whatsapp.setAction(Intent.ACTION_SEND);
                        whatsapp.setPackage("com.whatsapp");
                        whatsapp.putExtra(Intent.EXTRA_TEXT, whatsappText);
                        whatsapp.setType("text/plain");
                        utils.launch(this, whatsapp);
                    } catch (ActivityNotFoundException ignored){}
                }
                return true;
            }else if (itemId == R.id.facebook) {
                if (analytics!= null) {
                    analytics.logEvent("Chapter", "Menu", "Facebook");
                }
                final String facebookQuote = utils.buildShareText(context, "FB", bookName, verseNumber, verses, verseText);
                // The quote carries the verse text, and the link is a store page built from this
                // app's package name with referrer parameters.
                final ShareLinkContent facebookContent = new ShareLinkContent.Builder()
                        .setQuote(facebookQuote)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%" + "3D" + getPackageName()))
                        .build();
                ShareDialog mess = new ShareDialog(this);
                mess.show(facebookContent);
                return true;
            } else if (itemId == R.id.notes) {
                NotesDialog.pcompeRompie.show(context,bookId, chapId, verNum, "Note");
                return true;
            } else if (itemId == R.id.copy) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                final String shareText = utils.buildShareText(context, "Other", bookName, verseNumber, verses, verseText);
                if (clipboard != null) {
                    final ClipData clip = ClipData.newPlainText(getResources().getText(R.string.clipboard_label), shareText );
                    clipboard.setPrimaryClip(clip);
                    snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.copied)), "SHORT", 0);
                }
                return true;
            } else if (itemId == 5218) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);

                if (clipboard != null) {
                    final ClipData clip = ClipData.newPlainText(getResources().getText(R.string.clipboard_label), stringNoteTxt );
                    clipboard.setPrimaryClip(clip);
                    snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.copied)), "SHORT", 0);
                }
                return true;
            } else if (itemId == R.id.mark) {
                if (analytics!= null) {
                    analytics.logEvent("Chapter", "Menu", "Mark");
                }
                // The row's current background becomes the "prior" color that the bottom sheet
                // animates from.
                final ColorDrawable verColor = (ColorDrawable) rowView.getBackground();
                colorId = verColor.getColor();
                int delNotes;
                if (selectedNote != null) {
                    delNotes = selectedNote.getColor();
                } else {
                    delNotes = 0;
                }
                // The chapter text is parsed with 1 as the fallback, for example "12" gives 12 and
                // unparsable text gives 1.
                final int chap = utils.parseInt(verseNumber,1);
                // A verse with no stored note, or a stored color of 0, opens the color sheet.
                // Otherwise setColor is called with the row's current color, the row fades to
                // highlightColor over 300 ms, and mark_removed is shown.
                if (delNotes==0) {
                    saveColorAndShowSheet(position, colorId, verNum, verseText, bookName, chap, bookId);
                } else {
                    database.setColor(bookId, chapId, verNum, colorId, null);
                    utils.animateBackground(context, rowView, colorId, highlightColor, 300, 0);
                    snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.mark_removed)), "SHORT", 3);
                }
                return true;
            } else if (itemId == R.id.share_image) {
                if (analytics!= null) {
                    analytics.logEvent("Chapter", "Menu", "Share with img");
                }
                int imgNumber = 1;
                // The image number defaults to 1 when getBook finds no record. getChapterCount is
                // then queried with that number rather than with bookId.
                final model.BookInfo image = database.getBook(context, bookId);

                if (image != null) {
                    imgNumber = image.getNumber();
                }
                utils.shareAsImage(context,  "Verse", database.getChapterCount(context,imgNumber), verseText, bookName, utils.parseInt(verses,1), utils.parseInt(verseNumber,1), imgNumber, settings.getImageStyle(context));

                return true;
            }
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers must be enabled on the menu object itself for separators to appear
        // between item groups.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.menu_notes, menu);
        final MenuItem iStore = menu.findItem(R.id.store);
        final MenuItem iVideo = menu.findItem(R.id.video);
        final MenuItem nInfo = menu.findItem(R.id.info);
        // The store and video items appear only when appHelper enables the "str" and "vid"
        // features. The info item is always hidden.
        if (!appHelper.isEnabled(context, "str")) {
            iStore.setVisible(false);
        }
        if (!appHelper.isEnabled(context, "vid")) {
            iVideo.setVisible(false);
        }
        nInfo.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        // The worker is shut down so no new loads are accepted. A load that is already running
        // still posts its result, which showVerseList ignores once isDestroyed is true.
        super.onDestroy();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        // Closed after the executor is shut down; findNote on the UI thread is the only shown user
        // of this instance.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        if (mainHandler != null && pendingRunnable != null) {
            // Removes a pending snack so it cannot run against a destroyed activity.
            mainHandler.removeCallbacks(pendingRunnable);
        }
        if (notesAdapter != null) {
            notesAdapter = null;
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (cachedHolder != null) cachedHolder = null;
        // Dismissal errors are swallowed because the window may already be gone during teardown.
        // The field is cleared either way.
        if (bottomSheet != null) {
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception ex) { }
            bottomSheet = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the activity.
        setIntent(intent);
        android.os.Bundle extras = intent.getExtras();
        // Under this key, 1 selects note_saved and any other non-zero value selects note_deleted.
        // With 0, a missing key or no extras, nothing is reloaded.
        if (extras != null && extras.getInt("uvalenJuvqf", 0) != 0) {
            int whichToast = extras.getInt("uvalenJuvqf", 0);
            if (whichToast != 0) {
                final int messageRes = (whichToast == 1) ? R.string.note_saved : R.string.note_deleted;
                // The list is re-queried on the worker, and applyNotesAndScroll then posts the
                // chosen message 300 ms after rebinding.
                executor.execute(() -> reloadNotesAt(messageRes));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        final Intent i;
        if (itemId == R.id.favorite) {
            if (analytics!= null) {
                analytics.logEvent("Note menu", "Click", "Favorites");
            }
            i = new Intent(this, CieloCorrien.class);
            utils.launch(this, i);
        } else if (itemId == R.id.mark) {
            if (analytics!= null) {
                analytics.logEvent("Note menu", "Click", "Marked");
            }
            i = new Intent(this, EfesoCuaren.class);
            utils.launch(this, i);
        } else if (itemId == R.id.feedback) {
            if (analytics!= null) {
                analytics.logEvent("Note menu", "Click", "Feedback");
            }
            try {
                i = new Intent(android.content.Intent.ACTION_SEND);
                // The recipient, the subject with the package name appended, and the
                // message/rfc822 type go into a chooser. If no app can handle it,
                // ActivityNotFoundException is ignored.
                i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getResources().getString(R.string.feedback_email)});
                i.putExtra(Intent.EXTRA_SUBJECT, (getResources().getString(R.string.feedback_subject) + ": " + getPackageName()));
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, getResources().getString(R.string.send_email)));
            } catch (ActivityNotFoundException ignored) { }
        } else if(itemId == R.id.settings) {
            if (analytics!= null) {
                analytics.logEvent("Note menu", "Click", "Settings");
            }
            i = new Intent(this, GentiAtemori.class);
            utils.launch(this, i);
        } else if(itemId == R.id.store) {
            if (analytics!= null) {
                analytics.logEvent("Note menu", "Click", "Store");
            }
            utils.openExternal(context, "str");
        } else if (itemId == R.id.video) {
            if (analytics!= null) {
                analytics.logEvent("Note menu", "Click", "Video");
            }
            utils.openExternal(context, "vid");
        } else if(itemId == R.id.search) {
            if (analytics!= null) {
                analytics.logEvent("Home menu", "Click", "Search");
            }
            // The suffix is reset to an empty string before the search screen opens.
            PrevalAltare.packageSuffix ="";
            i= new Intent(this, TreintaRaices.class);
            utils.launch(this, i);
        } else if (itemId == R.id.remove_ads) {
            if (analytics!= null) {
                analytics.logEvent("Note menu", "Click", "Remove ads");
            }
            // The purchase screen opens only when the SKU string resource is non-empty; otherwise
            // the item does nothing but still returns true.
            if (!context.getResources().getString(R.string.remove_ads_sku).isEmpty()) {
                i = new Intent(this, XzjfdSephar.class);
                utils.launch(this, i);
            }
        } else if (itemId == R.id.go_home) {
            if (analytics!= null) {
                analytics.logEvent("Note menu", "Click", "Home");
            }
            i = new Intent(this, LiberSinago.class);
            utils.launch(this, i);
        } else  if(itemId == android.R.id.home) {
            utils.goBack(this);
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // listView must already be set by onCreate here, or this call fails. The state is restored
        // in onResume.
        savedListState = listView.onSaveInstanceState();
        if (mainHandler != null && pendingRunnable != null) {
            // A pending snack is dropped rather than deferred, so it will not appear after the
            // user returns.
            mainHandler.removeCallbacks(pendingRunnable);
        }
        // The sheet is closed and cleared so a paused screen leaves no dialog attached. A new one
        // is created on the next mark request.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        appContext = getAdapterContext();
        // Suggestions come from a string set stored in preferences. They are copied into a
        // LinkedHashSet and then into an array, so the adapter holds its own array.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new LinkedHashSet<>(prefs.getStringSet("hdisceTfeov", new LinkedHashSet<>())).toArray(new String[]{}));
        searchInput.setAdapter(adapter);
        searchInput.setOnItemClickListener(this::onSuggestionClicked);
        // This preference key is overwritten with an empty string on every resume.
        prefs.edit().putString("mterroreCaeran", "").apply();
        if (savedListState != null) {
            // Runs after the adapter has been set in showVerseList, so the restored position
            // applies to the current rows.
            listView.onRestoreInstanceState(savedListState);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     *  Go to the verse passed in the intent
     */
    private void scrollToSavedVerse() {
        // initialVerse is an absolute position that counts the header row.
        listView.setSelection(initialVerse);
    }

    /**
     * Rebinds the list with freshly loaded notes and the verseNotes kept from the first load. The
     * delayed message is posted only when the new list is non-empty.
     */
    private void applyNotesAndScroll(ArrayList verses, int messageRes) {
        if (!isFinishing() && !isDestroyed()) {
            this.verses = verses;
            notesAdapter = helpers.AdapterFactory.INSTANCE.createVerseAdapter(context, this.verses, this.verseNotes, emptyLayout,"Note");
            listView.setAdapter(notesAdapter);
            if (!this.verses.isEmpty()) {
                // Post the Runnable with a 300ms delay
                pendingRunnable = new ToastRunnable(this, messageRes);
                mainHandler.postDelayed(pendingRunnable, 300);
            }

        }
    }

    /**
     * Runs on the executor. One query uses an empty filter, and the second, optional one filters
     * by the notes_filter string resource.
     */
    private void loadNotes() {
        // Runs on the worker thread
        final ArrayList verses = database.getNotes("", null, null);
        final ArrayList verseNotes;
        // The second query runs only when PrevalAltare.resourceDbEnabled is set. Otherwise the
        // adapter receives null for verseNotes.
        if (PrevalAltare.resourceDbEnabled) {
            verseNotes = database.getNotes(context.getResources().getString(R.string.notes_filter), null, null);
        } else {
            verseNotes = null;
        }
        // Switch back to the UI thread to update the views
        runOnUiThread(() -> showVerseList(verses, verseNotes));
    }

    /**
     * Runs on the executor. Only the unfiltered query is repeated, because applyNotesAndScroll
     * keeps the existing verseNotes.
     */
    private void reloadNotesAt(int messageRes) {
        // Runs on the worker thread
        final ArrayList verses = database.getNotes("", null, null);
        // Switch back to the UI thread to update the views
        runOnUiThread(() -> applyNotesAndScroll(verses, messageRes));
    }

    private void onSuggestionClicked(AdapterView<?> parent, View view, int position, long id) {
        // The suggestion adapter holds plain strings, so the clicked item is the search text
        // itself.
        String tres = (String) parent.getItemAtPosition(position);
       utils.search(context, tres);
    }

    /**
     * Accessors used by the static ToastRunnable, which holds an explicit activity reference.
     */
    private ViewGroup getRootView() {
        return rootView;
    }

    private SnackHelper getSnackHelper() {
        return snackHelper;
    }


    /**
     * Store some info in the shared preferences and show the color bottom sheet
     * @param item the position of the clicked item
     * @param itemColor the color of the clicked item
     * @param chapId the verse number
     * @param verseText the text of the verse clicked
     * @param bookName the book name
     * @param verNo the chapter
     * @param bookId the book id
     */
    private void saveColorAndShowSheet(int item, int itemColor, int chapId, String verseText, String bookName, int verNo, int bookId) {
        // When already on the UI thread, this runs immediately. Eight preference entries are
        // written: the position and prior color, the chapter under two keys, and the verse number,
        // text, book name and book id. apply() updates the in-memory values at once, so
        // sestorbTomaria can read them even before the disk write finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ver_position_color", item);
                editor.putInt("ver_prior_color", itemColor);
                editor.putInt("ver_capitulo", verNo);
                // As called from the mark item, chapId holds the verse number and verNo holds the
                // chapter, despite what the Javadoc says.
                editor.putInt("opercibBestiasber", chapId);
                editor.putString("ver_text", verseText);
                editor.putString("ver_nombre_libro", bookName);
                editor.putInt("derramadAhimelechColores", bookId);
                editor.putInt("aquellCelebrColores", verNo);
                editor.apply();
                final int bottomSheetID = R.layout.bottom_sheet_colors;
                final View view = getLayoutInflater().inflate(bottomSheetID, null);
                bottomSheet = new BottomSheetDialog(DelitGabao.this);
                bottomSheet.setContentView(view);
                // The dialog is built even when the activity is finishing, but it is only shown
                // when the activity is still alive.
                if (hostActivity != null && !hostActivity.isFinishing()) {
                    bottomSheet.show();
                }
            }
        });
    }

    /**
     * Handles the clicks on the bottom sheet buttons
     * @param v the view
     */
    public void sestorbTomaria(View v) {
        // The sheet is closed before any action runs, so each button acts only once per sheet.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // Reads back the keys written by saveColorAndShowSheet. verChap is the verse, verseNumber
        // the chapter and idBook the book, so setColor receives book, chapter and verse in that
        // order.
        final int verChap = prefs.getInt("opercibBestiasber", 1);
        final int idBook = prefs.getInt("derramadAhimelechColores", 1);
        final int verseNumber = prefs.getInt("aquellCelebrColores", 1);
        final String verseText = prefs.getString("ver_text", "");
        final String bookName = prefs.getString("ver_nombre_libro", "");
        final int position = prefs.getInt("ver_position_color", 0);
        // When the prior color is missing, highlightColor is used as the starting point for the
        // animations.
        final int color = prefs.getInt("ver_prior_color", highlightColor);
        final int verNo = prefs.getInt("ver_capitulo", 0);
        // Reads the same key as idBook but with 0 as its default, and it is used only for image
        // sharing.
        final int bookId = prefs.getInt("derramadAhimelechColores", 0);
        int pasColor;
        boolean backColor;
        // Resolved through the saved list position, so it depends on the list still showing the
        // same rows as when the sheet opened.
        final View rowView = utils.getViewAt(position, listView);
        String colorName = "Other";
        // Built before colorName changes in the branches below, so it always uses the "Other" tag.
        final String shareText = utils.buildShareText(context, colorName, bookName, String.valueOf(verNo), String.valueOf(verChap), verseText);

        final int id = v.getId();
        if (id == R.id.color_button_1) {
            // Each color button follows this pattern with its own palette key. If setColor returns
            // true, the row animates from the prior color to the button's color over 300 ms and
            // "marked" is shown. Otherwise it animates from the button's color back to the prior
            // color without a message.
            backColor = database.setColor(idBook, verseNumber, verChap, appHelper.getColorCode("npretextProjim"), null);
            if (backColor) {
                pasColor = appHelper.getColor(context,"npretextProjim");
                utils.animateBackground(context, rowView, color, pasColor, 300, 0);
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.marked)), "SHORT", 3);
            } else {
                pasColor = appHelper.getColor(context,"npretextProjim");
                utils.animateBackground(context, rowView, pasColor, color, 300, 0);
            }
        } else if (id == R.id.color_button_2) {
            backColor = database.setColor(idBook, verseNumber, verChap, appHelper.getColorCode("pvamosFuele"), null);
            if (backColor) {
                pasColor = appHelper.getColor(context,"pvamosFuele");
                utils.animateBackground(context, rowView, color, pasColor, 300, 0);
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.marked)), "SHORT", 3);
            } else {
                pasColor = appHelper.getColor(context,"pvamosFuele");
                utils.animateBackground(context, rowView, pasColor, color, 300, 0);
            }
        } else if (id == R.id.color_button_3) {
            backColor = database.setColor(idBook, verseNumber,verChap, appHelper.getColorCode("hmaridosLlenose"), null);
            if (backColor) {
                pasColor = appHelper.getColor(context,"hmaridosLlenose");
                utils.animateBackground(context, rowView, color, pasColor, 300, 0);
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.marked)), "SHORT", 3);
            } else {
                pasColor = appHelper.getColor(context,"hmaridosLlenose");
                utils.animateBackground(context, rowView, pasColor, color, 300, 0);
            }
        } else if (id == R.id.color_button_4) {
            backColor = database.setColor(idBook, verseNumber, verChap, appHelper.getColorCode("tzustWge"), null);
            if (backColor) {
                pasColor = appHelper.getColor(context,"tzustWge");
                utils.animateBackground(context, rowView, color, pasColor, 300, 0);
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.marked)), "SHORT", 3);
            } else {
                pasColor = appHelper.getColor(context,"tzustWge");
                utils.animateBackground(context, rowView, pasColor, color, 300, 0);
            }
        } else if (id == R.id.color_button_5) {
            backColor = database.setColor(idBook, verseNumber, verChap, appHelper.getColorCode("gtetasCasta"), null);
            if (backColor) {
                pasColor = appHelper.getColor(context,"gtetasCasta");
                utils.animateBackground(context, rowView, color, pasColor, 300, 0);
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.marked)), "SHORT", 3);
            } else {
                pasColor = appHelper.getColor(context,"gtetasCasta");
                utils.animateBackground(context, rowView, pasColor, color, 300, 0);
            }
        } else if (id == R.id.color_button_6) {
            backColor = database.setColor(idBook, verseNumber, verChap, appHelper.getColorCode("mpeleeBmo"), null);
            if (backColor) {
                pasColor = appHelper.getColor(context,"mpeleeBmo");
                utils.animateBackground(context, rowView, color, pasColor, 300, 0);
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.marked)), "SHORT", 3);
            } else {
                pasColor = appHelper.getColor(context,"mpeleeBmo");
                utils.animateBackground(context, rowView, pasColor, color, 300, 0);
            }
        } else if (id == R.id.color_button_7) {
            backColor = database.setColor(idBook, verseNumber, verChap, appHelper.getColorCode("pgrandFructi"), null);
            if (backColor) {
                pasColor = appHelper.getColor(context,"pgrandFructi");
                utils.animateBackground(context, rowView, color, pasColor, 300, 0);
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.marked)), "SHORT", 3);
            } else {
                pasColor = appHelper.getColor(context,"pgrandFructi");
                utils.animateBackground(context, rowView, pasColor, color, 300, 0);
            }
        } else if (id == R.id.color_button_8) {
            backColor = database.setColor(idBook, verseNumber,verChap, appHelper.getColorCode("rdescanReque"), null);
            if (backColor) {
                pasColor = appHelper.getColor(context,"rdescanReque");
                utils.animateBackground(context, rowView, color, pasColor, 300, 0);
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.marked)), "SHORT", 3);
            } else {
                pasColor = appHelper.getColor(context,"rdescanReque");
                utils.animateBackground(context, rowView, pasColor, color, 300, 0);
            }
        } else if (id == R.id.color_button_9) {
            backColor = database.setColor(idBook, verseNumber, verChap, appHelper.getColorCode("pendurAmones"), null);
            if (backColor) {
                pasColor = appHelper.getColor(context,"pendurAmones");
                utils.animateBackground(context, rowView, color, pasColor, 300, 0);
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.marked)), "SHORT", 3);
            } else {
                pasColor = appHelper.getColor(context,"pendurAmones");
                utils.animateBackground(context, rowView, pasColor, color, 300, 0);
            }
        } else if (id == R.id.color_button_10) {
            backColor = database.setColor(idBook, verseNumber, verChap, appHelper.getColorCode("apoderPerdier"), null);
            if (backColor) {
                pasColor = appHelper.getColor(context,"apoderPerdier");
                utils.animateBackground(context, rowView, color, pasColor, 300, 0);
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.marked)), "SHORT", 3);
            } else {
                pasColor = appHelper.getColor(context,"apoderPerdier");
                utils.animateBackground(context, rowView, pasColor, color, 300, 0);
            }
        } else if (id == R.id.sheet_favorite) {
            colorName = "Favorites";
            if (analytics!= null) {
                analytics.logEvent("Chapter", "Bottom menu", colorName);
            }
            // Toggles using the keys read back from preferences, not a live ViewHolder, so it acts
            // on the verse that was pressed when the sheet opened.
            final boolean favourite = database.toggleFavorite(idBook, verseNumber,verChap, null);
            if (favourite) {
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.favorite_added)), "SHORT", 1);
            } else {
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.favorite_removed)), "SHORT", 1);

            }
            if (notesAdapter != null) {
                notesAdapter.notifyDataSetChanged();
            }
        } else if (id == R.id.sheet_notes) {
            colorName = "Notes";
            if (analytics!= null) {
                analytics.logEvent("Chapter", "Bottom menu", colorName);
            }
            NotesDialog.pcompeRompie.show(context, idBook, verseNumber, verChap, "Note");

        } else if (id == R.id.sheet_copy) {
            colorName = "Copy";
            if (analytics!= null) {
                analytics.logEvent("Chapter", "Menu", colorName);
            }
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                try {
                    // Copies only the verse text, without the book and reference used for sharing.
                    // A NullPointerException here is swallowed and no snack appears.
                    final ClipData clip = ClipData.newPlainText(getResources().getText(R.string.clipboard_label), verseText);
                    clipboard.setPrimaryClip(clip);
                    snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.copied)), "SHORT", 0);
                } catch (NullPointerException ignored) { }
            }
        } else if (id == R.id.sheet_share) {
            colorName = "Share";
            if (analytics!= null) {
                analytics.logEvent("Chapter", "Menu", colorName);
            }
            try {
                final Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
            } catch (ActivityNotFoundException ignored) { }

        } else if (id == R.id.sheet_share_image) {
            colorName = "Share as img";
            if (analytics!= null) {
                analytics.logEvent("Chapter", "Menu", colorName);
            }
            // bookId is passed directly as the book number here, with no getBook lookup as in the
            // context menu path.
            utils.shareAsImage(context, "Verse", database.getChapterCount(context,bookId), verseText, bookName, verChap, verNo, bookId, settings.getImageStyle(context));
        }
        // Marks the tapped sheet button as selected after any branch, including a view id that
        // matches none of them.
        v.setSelected(true);



    }

    /**
     * Show verse list and check empty state
     */
    private void showVerseList(ArrayList verses, ArrayList verseNotes) {
        // Results that arrive after the activity starts finishing are dropped, so nothing touches
        // views being torn down.
        if (!isFinishing() && !isDestroyed()) {
            this.verses = verses;
            this.verseNotes = verseNotes;

            // With no notes, no adapter is set and the loading view becomes INVISIBLE, which keeps
            // its layout space, while a long no_notes snack is shown.
            if (verses.isEmpty()) {
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(R.string.no_notes)), "LONG", 0);
                emptyLayout.setVisibility(View.INVISIBLE);
            } else {
                // appContext is used here, whereas applyNotesAndScroll uses context.
                notesAdapter = helpers.AdapterFactory.INSTANCE.createVerseAdapter(appContext, this.verses, this.verseNotes, emptyLayout,"Note");
                listView.setAdapter(notesAdapter);
                if (initialVerse != 0) {
                    // The scroll is posted so it runs after the list has laid out its new adapter.
                    // Calling setSelection directly could act before any rows exist.
                    listView.post(this::scrollToSavedVerse);
                }
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    //Define the runnable for the handler
    private static class ToastRunnable implements Runnable {
        /**
         * Being static, the class holds no hidden outer reference, only this explicit one. The
         * activity stays reachable until the runnable is removed or has run.
         */
        final DelitGabao activity;
        final int messageId;

        ToastRunnable(DelitGabao activity, int messageId) {
            this.activity = activity;
            this.messageId = messageId;
        }

        @Override
        public void run() {
            SnackHelper snackHelper = activity.getSnackHelper();
            // Shown as a long snack on the activity's root view, with the message resolved from
            // the resource id when the runnable runs.
            snackHelper.show(activity.context, activity.getRootView(), String.valueOf(activity.getResources().getText(messageId)), "LONG", 2);

        }
    }
}
