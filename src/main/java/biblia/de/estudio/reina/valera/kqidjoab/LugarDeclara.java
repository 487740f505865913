/*
 * Shows the user's verse notes in a RecyclerView under a title header and lets a context menu on
 * each row favorite, share, copy, color, display or render a verse as an image. Notes are read on
 * a single background thread in loadNotes and handed to showNotes on the UI thread, which builds
 * the adapters. Coloring goes through SharedPreferences: showColorDialog stores the chosen verse
 * and opens a bottom sheet, and crehusaEpgyh later reads those values back and acts on the id of
 * the view it is given. The menu callbacks, crehusaEpgyh, onNewIntent and onResume all share the
 * NoteCache singleton, the notes list and currentNote. onResume also removes rows whose cached
 * note has become empty.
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
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.WindowCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import core.BaseActivity;
import app.Colors;
import app.Ids;
import app.Layouts;
import app.Menus;
import app.Strings;

import biblia.de.estudio.reina.valera.PosaroJerimot;
import biblia.de.estudio.reina.valera.PrevalAltare;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialogs.NotesDialog;

import callbacks.ResultCallback;

import model.BookInfo;
import models.UserItem;
import models.Verse;

import helpers.AdapterFactory;
import helpers.TextDialogHelper;
import util.NoteCache;
import util.SnackHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;

/**
 * Fields such as recyclerView, context, prefs, prefManager, dataManager, appUtils, helper,
 * settings, analytics and searchInput are not declared here and come from BaseActivity.
 */
public class LugarDeclara extends BaseActivity implements ResultCallback {

    /**
     * The final int argument passed to show varies between 0 and 3 across the calls in this class
     * and is forwarded unchanged.
     */
    private final SnackHelper snackHelper = SnackHelper.wderraMisera;
    /**
     * Runs only loadNotes. onCreate queues work only while it is not shut down, and onDestroy
     * shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ViewGroup rootView;
    /**
     * The row the context menu acts on. The click handlers must set it before the menu opens,
     * because onCreateContextMenu and onContextItemSelected do nothing useful while it is null.
     */
    private NoteAdapter.NoteHolder selectedHolder;
    private RelativeLayout progressLayout;
    private TextView titleView;
    private LinearLayoutManager layoutManager;
    private NoteAdapter contentAdapter;
    private SingleViewAdapter headerAdapter;
    private ConcatAdapter concatAdapter;
    /**
     * notes holds Verse objects, as the casts in onNewIntent and onResume show. Indexes into it
     * are passed directly to contentAdapter's notify methods. verses stays null when the secondary
     * query is off.
     */
    private ArrayList notes, verses;
    /**
     * accentColor is compared again in onResume to decide whether to recreate. backgroundColor is
     * the default row color that a row's background is compared against. initialVerse is the list
     * position to scroll to, where 0 means no scroll.
     */
    private int accentColor, backgroundColor, initialVerse;
    private AppCompatActivity hostActivity;
    private Context appContext;
    /**
     * The note for the last row whose context menu was built or used. crehusaEpgyh acts on this
     * object, so it reflects whichever row opened the menu most recently.
     */
    private UserItem currentNote;
    private AlertDialog alertDialog;
    /**
     * Saved in onPause and restored in onResume so the scroll position survives leaving the
     * screen.
     */
    private Parcelable layoutState;
    private Typeface typeface;
    /**
     * Compared with the current font in onResume so the typeface is reloaded only after the
     * setting changes.
     */
    private String fontName;
    /**
     * Created by showColorDialog. crehusaEpgyh, onPause and onDestroy dismiss it and set it to
     * null.
     */
    private BottomSheetDialog bottomSheet;

    @Override
    public void onResult(int method, String link, String text) {

    }

    /**
     * Stores the chosen verse in prefs and then shows the color sheet. For example, the Ids.marked
     * menu action passes the row's adapter position as IDColor and the parsed chapter, such as 3.
     * That chapter is written to both "ver_capitulo" and "aquellCelebrColores", which crehusaEpgyh
     * reads back as shareChapter and chapter.
     */
    private void showColorDialog(final int IDColor, final int priorColor, final int verse, final String verseText, final String bookName, final int chapter, final int bookID) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so crehusaEpgyh sees these values even if it runs right after.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ver_position_color", IDColor);
                editor.putInt("ver_prior_color", priorColor);
                editor.putInt("ver_capitulo", chapter);
                editor.putInt("hthummimJuiciosber", verse);
                editor.putString("ver_text", verseText);
                editor.putString("ver_nombre_libro", bookName);
                editor.putInt("derramadAhimelechColores", bookID);
                editor.putInt("aquellCelebrColores", chapter);
                editor.apply();

                int dialogLayoutID = Layouts.colorSheet;
                // The null parent means no layout params are taken from a container, because the
                // sheet becomes the view's only host.
                View bottomSheetView = getLayoutInflater().inflate(dialogLayoutID, null);
                bottomSheet = new BottomSheetDialog(LugarDeclara.this);
                bottomSheet.setContentView(bottomSheetView);
                // The sheet is built in every case but is shown only while the activity is not
                // finishing, so no dialog is attached to a window that is going away.
                if (hostActivity != null && !hostActivity.isFinishing()) bottomSheet.show();

            }
        });

    }

    /**
     * A plain tap opens the same context menu as a long press. The menu is raised on recyclerView,
     * which onCreate registers for context menus.
     */
    private void showHolderMenu(int position, View v, NoteAdapter.NoteHolder holder) {
        selectedHolder = holder;
        recyclerView.showContextMenu();
    }

    /**
     * Returning true consumes the long press, so the tap handler does not also run for the same
     * gesture.
     */
    private boolean onHolderLongClick(int position, View v, NoteAdapter.NoteHolder holder) {
        selectedHolder = holder;
        openContextMenu(v);
        return true;
    }

    /**
     * Opens the notes dialog for the tapped verse with the "Note" tag. The same call is used by
     * the menu and sheet note actions.
     */
    private void openNoteDialog(int mode, int bookNumber, int chapterNumber, int verseNumber) {
        NotesDialog.wderraMisera.show(context, bookNumber, chapterNumber, verseNumber, "Note");
    }

    /**
     * Runs on the UI thread after loadNotes. It returns first if the activity is finishing or
     * destroyed, because the background load can finish after the screen has closed.
     */
    private void showNotes(ArrayList notesArray, ArrayList versesArray) {
        if (isFinishing() || isDestroyed()) return;

        notes = notesArray;
        verses = versesArray;
        // When the list is empty, only a snackbar is shown and the progress view is hidden. No
        // adapter is attached, and notes stays an empty list, so later handlers find no rows.
        if (notesArray.isEmpty()) {
            snackHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.noNotes)), "LONG", 0);
            progressLayout.setVisibility(View.INVISIBLE);
            return;
        }
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        contentAdapter = AdapterFactory.wderraMisera.createNoteAdapter(appContext, notes, verses, progressLayout, "Note");
        contentAdapter.setOnItemClickListener((position, view, holder) -> showHolderMenu(position, view, holder));
        contentAdapter.setOnItemLongClickListener((position, view, holder) -> onHolderLongClick(position, view, holder));
        contentAdapter.setOnNoteClickListener((mode, bookNumber, chapterNumber, verseNumber) -> openNoteDialog(mode, bookNumber, chapterNumber, verseNumber));
        // The header comes first, so ConcatAdapter position 0 is the title and the first note is
        // at position 1. Positions inside contentAdapter are not shifted by this.
        RecyclerView.Adapter[] arr = {headerAdapter, contentAdapter};
        concatAdapter = new ConcatAdapter(arr);
        recyclerView.setAdapter(concatAdapter);
        // Posting waits until the adapter has been laid out. The scroll uses concat positions, so
        // initialVerse 1 lands on the first note row, just below the header.
        if (initialVerse != 0) recyclerView.post(() -> scrollToVerse());
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Runs on the executor thread. The main notes come from the query with an empty filter. When
     * PrevalAltare.resourceDbEnabled is set, a second set comes from the Strings.secondaryNotes
     * filter. If context is null, it returns before any UI work, and the progress view stays
     * visible.
     */
    private void loadNotes() {
        if (context == null) return;

        final ArrayList notesData = dataManager.getNotes(context, "");
        ArrayList verseData = null;
        if (PrevalAltare.resourceDbEnabled) {
            verseData = dataManager.getNotes(context, context.getResources().getString(Strings.secondaryNotes));
        }
        // A separate final copy is needed because verseData is reassigned and so cannot be
        // captured by the lambda.
        final ArrayList versesResult = verseData;
        runOnUiThread(() -> showNotes(notesData, versesResult));
    }

    private void scrollToVerse() {
        // initialVerse is used as a raw ConcatAdapter position, header included.
        recyclerView.scrollToPosition(initialVerse);
    }

    private void onSuggestionClick(AdapterView parent, View v, int position, long itemID) {
        // The clicked item is a suggestion string from the adapter that onResume builds from the
        // saved query set.
        String queryText = (String) parent.getItemAtPosition(position);
        appUtils.search(context, queryText);
    }

    /**
     * Acts on a clicked view using the verse that showColorDialog stored in prefs. Any open sheet
     * is closed first. helper.colorNameFor returns a name only for color views, so colors are
     * checked before the fixed ids for favorite, note, copy, share and image. A view matching none
     * of these is still marked selected.
     */
    public void crehusaEpgyh(View helperContainerView) {
        int selectedVerse = 0, chapter, bookID, shareChapter, shareBookID;
        String verseText = "", bookName = "";
        int colorPosition = 0;

        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // The defaults are 1 for verse, book and chapter, and 0 for the color position and share
        // chapter, used when no sheet has stored values yet.
        selectedVerse = prefs.getInt("hthummimJuiciosber", 1);
        bookID = prefs.getInt("derramadAhimelechColores", 1);
        chapter = prefs.getInt("aquellCelebrColores", 1);
        verseText = prefs.getString("ver_text", "");
        bookName = prefs.getString("ver_nombre_libro", "");
        colorPosition = prefs.getInt("ver_position_color", 0);
        shareChapter = prefs.getInt("ver_capitulo", 0);
        shareBookID = prefs.getInt("derramadAhimelechColores", 0);
        // The share text is built on every call, even when the clicked view is not the share
        // button.
        String shareContent = appUtils.buildShareText(this.context, "Other", bookName, String.valueOf(shareChapter), String.valueOf(selectedVerse), verseText);
        int viewID = helperContainerView.getId();
        String colorID = helper.colorNameFor(viewID);

        // Every color action needs currentNote. The highlight store always receives the picked
        // color value, while the in-memory note receives noteColor.
        if (colorID != null) {
            if (currentNote != null) {
                int colorValue = helper.colorFor(colorID);
                // the note only takes the new color when it had none
                int noteColor = 0;
                if (currentNote.getColor() == 0) noteColor = colorValue;

                dataManager.setHighlight(bookID, chapter, selectedVerse, colorValue);
                currentNote.setColor(noteColor);
                // colorPosition is the adapter position that showColorDialog saved as IDColor, so
                // the refresh targets the row that opened the sheet.
                if (contentAdapter != null) contentAdapter.refreshColor(colorPosition);
                if (noteColor != 0) {
                    snackHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.colorMarked)), "SHORT", 3);
                }
            }
        } else if (viewID == Ids.favoriteButton || viewID == Ids.favoriteIcon) {

            if (currentNote != null) {
                // The old flag is read before toggling, so the snackbar reports the new state. For
                // example, false leads to toggleFavorite, setFavorite(true) and the "added"
                // message.
                boolean isFav = currentNote.isFavorite();
                dataManager.toggleFavorite(bookID, chapter, selectedVerse);
                currentNote.setFavorite(!isFav);
                if (!isFav) {
                    snackHelper.show(context, rootView, getString(Strings.favoriteAdded), "SHORT", 1);
                } else {
                    snackHelper.show(context, rootView, getString(Strings.favoriteRemoved), "SHORT", 1);
                }
                if (contentAdapter != null) contentAdapter.notifyItemChanged(colorPosition);
            }
        } else if (viewID == Ids.noteButton || viewID == Ids.noteIcon) {
            NotesDialog.wderraMisera.show(context, bookID, chapter, selectedVerse, "Note");
        } else if (viewID == Ids.copyButton || viewID == Ids.copyIcon) {
            // Copies the plain verse text from prefs. The context menu copy action copies the
            // formatted share text instead.
            ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clip != null) {
                try {
                    clip.setPrimaryClip(ClipData.newPlainText(getResources().getText(Strings.clipLabel), verseText));
                    snackHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.copied)), "SHORT", 0);
                } catch (NullPointerException e) { }
            }
        } else if (viewID == Ids.shareButton || viewID == Ids.shareIcon) {
            try {
                // Sends the share text built above through the system chooser, so the user picks
                // the receiving app.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(Strings.shareSubject));
                intent.putExtra(Intent.EXTRA_TEXT, shareContent);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getString(Strings.shareWith)));
            } catch (ActivityNotFoundException ex) { }
        } else if (viewID == Ids.imageButton || viewID == Ids.imageIcon) {
            // Looks up the chapter count for shareBookID and passes it as the address argument,
            // together with the stored verse and the image style from settings.
            int address = dataManager.getChapterCount(context, shareBookID);
            appUtils.openVerseImage(context, "Verse", address, verseText, bookName, selectedVerse, shareChapter, shareBookID, settings.getImageStyle(context));
        }
        // Marks the clicked view as selected after the action runs, whichever branch was taken.
        helperContainerView.setSelected(true);
    }

    /**
     * Falls back to the default handling when no row is selected. Otherwise it reloads the row's
     * note from NoteCache first, then from dataManager. Only a found note is cached, so a verse
     * without a note goes to the database on every menu action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (selectedHolder == null) return super.onContextItemSelected(item);

        // getBindingAdapterPosition is relative to contentAdapter, the adapter that bound the
        // holder, so it matches the positions given to contentAdapter.notifyItemChanged and
        // refreshColor.
        int pos = selectedHolder.getBindingAdapterPosition();
        int bookID = selectedHolder.bookId;
        int chapter = selectedHolder.chapter;
        int selectedVerse = selectedHolder.verse;
        NoteCache objNotes = NoteCache.wderraMisera;
        if (objNotes.contains(bookID, chapter, selectedVerse)) {
            currentNote = objNotes.get(bookID, chapter, selectedVerse);
        } else {
            currentNote = dataManager.getVerseNote(bookID, chapter, selectedVerse);
            if (currentNote != null) objNotes.put(bookID, chapter, selectedVerse, currentNote);
        }
        String actualVerse = String.valueOf(selectedHolder.verse);
        String actualName = String.valueOf(selectedHolder.bookNameView.getText());
        String actualChapter = String.valueOf(chapter).replace(":", "");
        String verseText = String.valueOf(selectedHolder.verseTextView.getText());
        // The empty string stands in for a missing note, so copying the note of a verse without
        // one copies empty text.
        String noteContent = (currentNote == null) ? "" : String.valueOf(currentNote.getNote());
        int id = item.getItemId();
        if (id == Ids.favorites) {
            // Toggles in the store and in the cached note object, then redraws only this row. The
            // item is reported as handled even when there is no note.
            if (currentNote != null) {
                boolean marked = currentNote.isFavorite();
                dataManager.toggleFavorite(bookID, chapter, selectedVerse);
                currentNote.setFavorite(!marked);
                if (!marked) {
                    snackHelper.show(context, rootView, getString(Strings.favoriteAdded), "SHORT", 1);
                } else {
                    snackHelper.show(context, rootView, getString(Strings.favoriteRemoved), "SHORT", 1);
                }
                if (contentAdapter != null) contentAdapter.notifyItemChanged(pos);
            }
            return true;
        } else if (id == Ids.share) {
            try {
                // Formatted with the "Other" style. Resource lookup failures are recorded in
                // Crashlytics and the menu item still counts as handled.
                String verseContent = appUtils.buildShareText(this.context, "Other", actualName, actualChapter, actualVerse, verseText);
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(Strings.shareSubject));
                intent.putExtra(Intent.EXTRA_TEXT, verseContent);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getString(Strings.shareWith)));
            } catch (Resources.NotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return true;
        } else if (id == Ids.whatsapp) {
            // The intent is limited to one package and is sent only when helper reports that app
            // as installed. Otherwise the item does nothing but still returns true.
            boolean isInstalled = helper.isWhatsAppInstalled(context);
            if (isInstalled) {
                try {
                    String verseContent = appUtils.buildShareText(this.context, "WA", actualName, actualChapter, actualVerse, verseText);
                    Intent whatsappIntent = new Intent();
                    whatsappIntent.setAction(Intent.ACTION_SEND);
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, verseContent);
                    whatsappIntent.setType("text/plain");
                    appUtils.startActivitySafely(this, whatsappIntent);
                } catch (ActivityNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            return true;
        } else if (id == Ids.facebook) {
            try {
                String verseContent = appUtils.buildShareText(this.context, "FB", actualName, actualChapter, actualVerse, verseText);
                // The share dialog gets the formatted verse as a quote and a store-listing address
                // built from this package name as the link. Any exception while building or
                // showing it is recorded in Crashlytics.
                ShareLinkContent content = ((ShareLinkContent.Builder) new ShareLinkContent.Builder().setQuote(verseContent).setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName() ))).build();
                new ShareDialog(this).show(content);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return true;
        } else if (id == Ids.note) {
            NotesDialog.wderraMisera.show(context, bookID, chapter, selectedVerse, "Note");
            return true;
        } else if (id == 7517) {
            ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clip != null) {
                clip.setPrimaryClip(ClipData.newPlainText(getResources().getText(Strings.clipLabel), noteContent));
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.copied)), "SHORT", 0);
            }
            return true;
        } else if (id == Ids.copy) {
            ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies the same formatted text used for sharing, not just the verse.
            String verseContent = appUtils.buildShareText(this.context, "Other", actualName, actualChapter, actualVerse, verseText);
            if (clip != null) {
                clip.setPrimaryClip(ClipData.newPlainText(getResources().getText(Strings.clipLabel), verseContent));
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.copied)), "SHORT", 0);
            }
            return true;
        } else if (id == Ids.marked) {
            // The row's current background color is passed to showColorDialog as the prior color.
            // It falls back to backgroundColor when the background is not a plain color.
            int prev_color = backgroundColor;
            Drawable d = selectedHolder.itemView.getBackground();
            if (d instanceof ColorDrawable) {
                ColorDrawable cd = (ColorDrawable) d;
                prev_color = cd.getColor();
            }
            int colorValue = (currentNote==null) ? 0 : currentNote.getColor();
            // Whether to mark or unmark depends on the note's stored color. A missing note or
            // color 0 opens the sheet, and any other color clears the highlight to 0 in the store
            // and on the note.
            if (colorValue == 0) {
                // appUtils.parseInt receives 1 as its fallback argument for the chapter text.
                showColorDialog(pos, prev_color, selectedVerse, verseText, actualName, appUtils.parseInt(actualChapter,1), bookID);
            }else {
                colorValue = 0;
                dataManager.setHighlight(bookID, chapter, selectedVerse, colorValue);
                if (currentNote != null) {
                    currentNote.setColor(colorValue);
                    if (contentAdapter != null) contentAdapter.refreshColor(pos);
                    snackHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.colorRemoved)), "SHORT", 3);
                }
            }
            return true;
        } else if (id == Ids.showText) {
            // Kept in alertDialog so that onPause and onDestroy can dismiss it.
            alertDialog = TextDialogHelper.wderraMisera.show(context, hostActivity, verseText, typeface);
            return true;
        } else if (id == Ids.verseImage) {
            // The book's own number is used for the image. When the lookup returns null, book 1 is
            // used instead.
            BookInfo book = dataManager.getBook(this.context, bookID);
            int vernacularID = 1;
            if (book != null) vernacularID = book.getNumber();
            int address = dataManager.getChapterCount(context, vernacularID);
            appUtils.openVerseImage(context, "Verse", address, verseText, actualName, appUtils.parseInt(actualVerse,1), appUtils.parseInt(actualChapter,1), vernacularID, settings.getImageStyle(context));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is skipped when the activity is already finishing after the base onCreate.
        if (isFinishing()) return;

        // Drawing behind the system bars requires the inset listeners below to pad the views by
        // hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(Layouts.activityNotes);
        hostActivity = this;
        appContext = getActivityContext();
        // Only fills prefManager when BaseActivity has not set it.
        if (prefManager == null) prefManager = PreferenceManager.getDefaultSharedPreferences(this);

        fontName = appUtils.getFontName(this);
        Toolbar toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            // Tints the overflow icon white so it stands out against the styled app bar.
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The built-in title is hidden, and the text goes into the custom toolbarTitle view
            // instead.
            actionBar.setDisplayShowTitleEnabled(false);

            TextView mTitleTextView = findViewById(Ids.toolbarTitle);

            if (mTitleTextView != null) mTitleTextView.setText(getResources().getString(Strings.notesTitle));
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Notes");
        }

        // Both colors are resolved by attribute name through appUtils. accentColor is kept so
        // onResume can detect a theme change.
        accentColor = appUtils.getThemeColor(this, "htocanNaciese");
        int inverseAccentColor = appUtils.getThemeColor(this, "wpuedanDenar");
        backgroundColor = ContextCompat.getColor(context, Colors.itemBackground);

        rootView = findViewById(android.R.id.content);
        typeface = appUtils.getTypeface(context);
        Bundle bundle = getIntent().getExtras();
        // Stays 0 when there are no extras, and becomes 1 when extras exist without "Ver". Only a
        // non-zero value triggers the scroll once the notes are shown.
        if (bundle != null) initialVerse = bundle.getInt("Ver", 1);
        // recyclerView is assigned here before the inset listener and the context menu
        // registration use it.
        recyclerView = findViewById(Ids.notesList);
        appUtils.styleRecyclerView(recyclerView, accentColor);

        final CoordinatorLayout coordinatorLayout = findViewById(Ids.coordinatorLayout);
        AppBarLayout appBarLayout = findViewById(Ids.appBarLayout);

        if (coordinatorLayout != null) {
            // Side padding is the larger of the system bar and display cutout insets. For example,
            // a left bar inset of 0 and a left cutout of 48 gives 48. The insets are returned
            // unconsumed so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (v, insets) -> {
                Insets cutout = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutoutCompat = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                int leftPadding = Math.max(cutout.left, cutoutCompat.left);
                int rightPadding = Math.max(cutout.right, cutoutCompat.right);
                v.setPadding(
                        leftPadding,
                        v.getPaddingTop(),
                        rightPadding,
                        v.getPaddingBottom()
                );

                return insets;
            });
        }

        if (recyclerView != null) {
            // The bottom padding equals the system bar height, so the last note can scroll clear
            // of the navigation bar. Returning CONSUMED stops the insets from reaching the list's
            // children.
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {

                v.setPadding(v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appBarLayout != null) {
            appUtils.styleAppBar(appBarLayout, accentColor, inverseAccentColor);

            // The status bar height becomes the top padding, so the toolbar sits below the status
            // bar.
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                Insets topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(
                        v.getPaddingLeft(),
                        topInset.top,
                        v.getPaddingRight(),
                        v.getPaddingBottom()
                );

                return insets;
            });

        }

        progressLayout = appUtils.createLoadingView(context, hostActivity);
        // The loading view goes into the content root only while the activity is alive. It is
        // still created in every case, so the setVisibility call below does not see null.
        if (hostActivity != null && !hostActivity.isFinishing() && !hostActivity.isDestroyed()) rootView.addView(progressLayout);

        titleView = appUtils.createHeaderView(context, context.getResources().getString(Strings.notesTitle), 10);
        if (titleView != null) titleView.setTypeface(typeface);
        // The header view is wrapped as a one-item adapter that showNotes places ahead of the
        // notes.
        headerAdapter = new SingleViewAdapter(titleView);
        progressLayout.setVisibility(View.VISIBLE);
        if (!executor.isShutdown()) {
            // The load starts before the listeners below are attached, but its UI work is posted
            // back to the main thread, so it cannot run before onCreate returns.
            executor.execute(() -> loadNotes());
            if (appContext == null) appContext = context;
            // Required for showHolderMenu, which raises the menu with
            // recyclerView.showContextMenu.
            registerForContextMenu(recyclerView);

            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back presses, and the Up button through onOptionsItemSelected, both go to
                    // appUtils.goBack.
                    appUtils.goBack(LugarDeclara.this);
                }
            };

            getOnBackPressedDispatcher().addCallback(this, callback);

            ImageView searchButton = findViewById(Ids.searchButton);
            searchInput = findViewById(Ids.searchInput);

            if (searchInput != null) {
                searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                        boolean handled = false;
                        // Only the keyboard search action is handled. For any other action it
                        // returns false, so the default behavior still runs.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            String queryText = String.valueOf(searchInput.getText()).trim();
                            appUtils.search(context, queryText);
                            searchInput.dismissDropDown();
                            handled = true;
                        }
                        return handled;
                    }
                });
            }

            if (searchButton != null) {
                searchButton.setImageTintList(ColorStateList.valueOf(accentColor));
                searchButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Runs the same trimmed search as the keyboard action but leaves the
                        // suggestion dropdown as it is.
                        String queryText = String.valueOf(searchInput.getText()).trim();
                        appUtils.search(context, queryText);
                    }
                });

            }
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu(menu,v,menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(Menus.contextNotes, menu);
        MenuItem favItem = menu.findItem(Ids.favorites);
        MenuItem markedItem = menu.findItem(Ids.marked);
        MenuItem whatsItem = menu.findItem(Ids.whatsapp);
        MenuItem noteItem = menu.findItem(Ids.note);
        MenuItem bibleInversionItem = menu.findItem(Ids.bibleInversion);
        MenuItem wordInversionItem = menu.findItem(Ids.wordInversion);

        if (selectedHolder == null) return;

        if (NoteCache.wderraMisera.contains(selectedHolder.bookId, selectedHolder.chapter, selectedHolder.verse)) {
            currentNote = NoteCache.wderraMisera.get(selectedHolder.bookId, selectedHolder.chapter, selectedHolder.verse);
        } else {
            currentNote = dataManager.getVerseNote(selectedHolder.bookId, selectedHolder.chapter, selectedHolder.verse);
            if (currentNote != null) NoteCache.wderraMisera.put(selectedHolder.bookId, selectedHolder.chapter, selectedHolder.verse, currentNote);
        }
        String noteContent = (currentNote==null) ? "" : currentNote.getNote();
        wordInversionItem.setVisible(false);
        bibleInversionItem.setVisible(false);

        // A notesEnabled string of "0" hides the note item. Otherwise, a non-empty note renames
        // the item to edit and adds the copy-note item with id 7517 at order 9. An empty note
        // leaves both alone.
        if (getResources().getString(Strings.notesEnabled).equals("0")) {
            noteItem.setVisible(false);
        } else if (!noteContent.isEmpty()) {
            noteItem.setTitle(getResources().getText(Strings.editNote));
            menu.add(0, 7517, 9, context.getResources().getText(Strings.copyNote));
        }
        whatsItem.setVisible(helper.isWhatsAppInstalled(context));
        // The favorite title changes only when a note object exists. Without one, the inflated
        // default title stays.
        if (currentNote != null) {
            if (currentNote.isFavorite()) {
                favItem.setTitle(getResources().getText(Strings.removeFavorite));
            } else {
                favItem.setTitle(getResources().getText(Strings.addFavorite));
            }
        }
        int prev_color = backgroundColor;
        Drawable d = selectedHolder.itemView.getBackground();

        if (d instanceof ColorDrawable) {
            ColorDrawable cd = (ColorDrawable) d;
            prev_color = cd.getColor();
        }
        // The mark title depends on whether the row's background differs from the default. The
        // action in onContextItemSelected instead depends on the note's stored color.
        if (prev_color != backgroundColor) {
            markedItem.setTitle(getResources().getText(Strings.removeColor));
        } else {
            markedItem.setTitle(getResources().getText(Strings.markColor));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Dividers are drawn between the menu groups of the inflated options menu.
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(Menus.optionsNotes, menu);
        MenuItem notesItem = menu.findItem(Ids.notesEntry);
        MenuItem storeItem = menu.findItem(Ids.store);
        MenuItem videoItem = menu.findItem(Ids.video);
        // Store and video are shown only when helper reports those sections as enabled. The notes
        // entry is always hidden on this screen.
        if (!helper.isSectionEnabled(context, "str")) {
            storeItem.setVisible(false);
        }
        if (!helper.isSectionEnabled(context, "vid")) {
            videoItem.setVisible(false);
        }
        notesItem.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown does not stop a load that is already running, and the isDestroyed check in
        // showNotes covers that case.
        if (executor != null && !executor.isShutdown()) executor.shutdown();
        if (contentAdapter != null){
            contentAdapter = null;
        }
        // Detaching the adapter lets the list drop its references to the rows.
        if (recyclerView != null) recyclerView.setAdapter(null);
        if (selectedHolder != null) selectedHolder = null;
        if (alertDialog != null) {
            // Dismissal is wrapped in a try block because the dialog's window may already be gone
            // while the activity is being destroyed.
            try {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog.cancel();
                }
            } catch (Exception e) {

            }
            alertDialog = null;
        }
        if (bottomSheet != null) {
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception e) {

            }
            bottomSheet = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the one that started
        // the activity.
        setIntent(intent);
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // 1 = note saved, 2 = note deleted
            int action = extras.getInt("cndgTrasp", 0);
            // Book, chapter and verse default to 1 when the extras lack them.
            int bookID = extras.getInt("derramadAhimelechColores", 1);
            int chapter = extras.getInt("Chap", 1);
            int verse = extras.getInt("Ver", 1);
            // A saved note updates the cached object, or creates a cache entry if none exists,
            // then updates and redraws the first matching row. The snackbar shows even when no row
            // matches.
            if (action == 1) {
                String noteText = extras.getString("hvaroneCjxyg", "");
                NoteCache notesUtil = NoteCache.wderraMisera;
                UserItem note = notesUtil.get(bookID, chapter, verse);
                if (note != null) {
                    note.setNote(noteText);
                } else {
                    notesUtil.add(bookID, chapter, verse, 0, true, noteText, "");
                }
                if (notes != null) {
                    // A linear scan that stops at the first row with the same book, chapter and
                    // verse.
                    for (int i = 0; i < notes.size(); i++) {
                        Verse item = (Verse) notes.get(i);
                        if (item.getBookId() == bookID && item.getChapter() == chapter && item.getVerse() == verse) {
                            item.setNote(noteText);
                            if (contentAdapter!=null) contentAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.noteSaved)), "LONG", 2);
            } else if (action == 2) {
                if (notes != null) {
                    for (int i = 0; i < notes.size(); i++) {
                        Verse item = (Verse) notes.get(i);
                        if (item.getBookId() == bookID && item.getChapter() == chapter && item.getVerse() == verse) {
                            // The row is removed and the adapter notified at the same index. The
                            // break is needed because later rows shift down after the removal.
                            notes.remove(i);
                            if (contentAdapter!=null) contentAdapter.notifyItemRemoved(i);
                            NoteCache.wderraMisera.remove(bookID, chapter, verse);
                            break;
                        }
                    }
                }
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.noteDeleted)), "LONG", 2);
            }
        }
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each branch records an analytics event when analytics exists, then opens its screen or
        // section and returns true. Unknown ids go to the default handling.
        if (id == Ids.favorites) { // favorites
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Favorites");
            }
            final Intent intent = new Intent(this, ManzanSubsist.class);
            appUtils.startActivitySafely(this, intent);
        } else if (id == Ids.marked) { // marked menu
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Marked");
            }
            final Intent intent = new Intent(this, CarneroDesier.class);
            appUtils.startActivitySafely(this, intent);
        } else if (id == Ids.feedback) { // feedback menu
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Feedback");
            }
            try {
                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(Strings.feedbackEmail)});
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(Strings.feedbackSubject) + ": " + getPackageName());
                sharingIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(Strings.sendEmail)));
            } catch (ActivityNotFoundException ex) {
            }
        } else if (id == Ids.settings) { // settings menu
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Settings");
            }
            final Intent intent = new Intent(this, SantifiJeremi.class);
            appUtils.startActivitySafely(this, intent);
        } else if (id == Ids.store) { // store menu
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Store");
            }
            appUtils.openSection(context, "str");
        } else if (id == Ids.video) { // video menu
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Video");
            }
            appUtils.openSection(context, "vid");
        } else if (id == Ids.search) { // search
            if (analytics != null) {
                analytics.trackEvent("Home menu", "Click", "Search");
            }
            final Intent searchIntent = new Intent(this, LomosGavilla.class);
            // The search screen's last query is cleared before search opens.
            PrevalAltare.lastSearch = "";
            appUtils.startActivitySafely(this, searchIntent);
        } else if (id == Ids.removeAds) { // remove ads
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Remove ads");
            }
            String key = context.getResources().getString(Strings.purchaseKey);
            // The purchase screen opens only when the purchase key string is not empty. Otherwise
            // the item does nothing.
            if (!key.isEmpty()) {
                final Intent intentPurchase = new Intent(this, PersoBethe.class);
                appUtils.startActivitySafely(this, intentPurchase);
            }
        } else if (id == Ids.home) { // home
            if (analytics != null) {
                analytics.trackEvent("Note menu", "Click", "Home");
            }
            final Intent intent = new Intent(this, PosaroJerimot.class);
            appUtils.startActivitySafely(this, intent);
        } else if (id == android.R.id.home) { // Respond to the action bar's Up/Home button
            // Sends Up through the back dispatcher, so it reaches the same goBack callback as a
            // back press.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // The scroll state is saved here and applied again in onResume after the list may have
        // changed.
        if (layoutManager != null) layoutState = layoutManager.onSaveInstanceState();
        // Open dialogs are closed when leaving the screen, so none stays attached to a window in
        // the background.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog.cancel();
            alertDialog = null;
        }
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        int accentColorResume;
        appContext = getActivityContext();
        if (prefs != null) {
            // The saved query set is copied into a new LinkedHashSet before use, because a set
            // returned by getStringSet must not be changed. Its iteration order becomes the
            // dropdown order.
            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new LinkedHashSet<>(prefs.getStringSet("hestenJurara", new LinkedHashSet<>())).toArray(new String[0]));
            if (searchInput != null) {
                searchInput.setAdapter(adapter);
                searchInput.setOnItemClickListener((av,v,pos,id) -> onSuggestionClick(av,v,pos,id));
            }
            // "nzimSnakg" is reset to an empty string on every resume.
            prefs.edit().putString("nzimSnakg", "").apply();
            if (prefs.getBoolean("zardidesCondu", false)) {
                if (prefManager == null) {
                    prefManager = PreferenceManager.getDefaultSharedPreferences(this);
                }
            }
        }
        String newFont = appUtils.getFontName(context);
        // The typeface is reloaded only when the font name has changed. The adapter gets it only
        // when loading succeeded, while the title gets it even when it is null.
        if (!newFont.equals(fontName)) {
            fontName = newFont;
            Typeface type = appUtils.loadTypeface(newFont);

            if (contentAdapter!=null && type!=null) contentAdapter.setTypeface(type);
            if (titleView != null) titleView.setTypeface(type);
        }

        accentColorResume = appUtils.getThemeColor(this, "htocanNaciese");
        // A different accent color means the theme changed while the screen was hidden, so the
        // activity is rebuilt.
        if (accentColorResume != accentColor) {
            recreate();
        }

        if (layoutManager != null && layoutState != null) layoutManager.onRestoreInstanceState(layoutState);

        if (notes != null && !notes.isEmpty()) {
            Verse item;
            int bookID, chapter, verse;
            String noteContent;
            NoteCache comments = NoteCache.wderraMisera;
            UserItem noteAct = null;
            boolean isEmpty;

            // Walking the list backwards keeps removals from shifting rows that have not been
            // checked yet. For example, with 3 rows where rows 0 and 2 have empty notes, 2 is
            // removed and then 0. A forward walk would skip the row after each removal.
            for (int i = notes.size()-1; i >= 0; i--) {
                item = (Verse) notes.get(i);
                bookID = item.getBookId();
                chapter = item.getChapter();
                verse = item.getVerse();
                isEmpty = false;

                // Only rows whose verse is in NoteCache with a null or empty note are dropped,
                // along with their cache entry. Rows not in the cache stay.
                if (comments.contains(bookID, chapter, verse)) {
                        noteAct = comments.get(bookID, chapter, verse);
                        if (noteAct!=null) {
                            noteContent = noteAct.getNote();
                            if (noteContent==null) {
                                isEmpty = true;
                            } else if (noteContent.isEmpty()) {
                                isEmpty = true;
                            }
                        }
                }
                if (isEmpty) {
                    notes.remove(i);
                    if (contentAdapter!=null) contentAdapter.notifyItemRemoved(i);
                    comments.remove(bookID, chapter, verse);
                }
            }

            // Because of the outer check, this runs only when pruning has just emptied a list that
            // had rows.
            if (notes.isEmpty()) {
                snackHelper.show(context, rootView, String.valueOf(getResources().getText(Strings.noNotes)), "LONG", 0);
            }
        }
    }

    
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean changed) {
        super.onWindowFocusChanged(changed);
        // Each time the window regains focus, light status bar icons are requested again, since
        // other screens may have changed the setting.
        if (changed) {
            WindowInsetsControllerCompat statusBar = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());

            try {
                statusBar.setAppearanceLightStatusBars(false);
            } catch (Exception e) {

            }
        }
    }
}
