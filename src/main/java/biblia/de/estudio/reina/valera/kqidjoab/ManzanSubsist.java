/*
 * Shows the user's favorite verses in a list with a title row at the top, and lets the user act on
 * any verse through a context menu and a color bottom sheet. onCreate sets up edge-to-edge insets,
 * the toolbar, a loading overlay and the header, then queues loadVerses on a single-thread
 * executor. loadVerses hands its result back with runOnUiThread to showVerses, which builds the
 * adapters. A tap or long press stores the row's holder in selectedHolder, which both context menu
 * callbacks read, and both also fill currentNote from NoteCache or the repository. The color sheet
 * passes the chosen verse to crehusaEpgyh through SharedPreferences, while onNewIntent and
 * onResume bring note edits and removed favorites into the list.
 */
package biblia.de.estudio.reina.valera.kqidjoab;

import adapters.NoteAdapter;
import adapters.SingleViewAdapter;

import android.annotation.SuppressLint;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import biblia.de.estudio.reina.valera.PosaroJerimot;
import biblia.de.estudio.reina.valera.PrevalAltare;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import core.BaseActivity;
import core.Colors;
import core.Ids;
import core.Layouts;
import core.Menus;
import core.Strings;

import dialogs.NotesDialog;

import helpers.TextDialogHelper;
import util.NoteCache;
import util.SnackHelper;
import helpers.AdapterFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callbacks.ResultCallback;

import model.BookInfo;
import models.UserItem;
import models.Verse;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;

/**
 * Favorites screen activity; its ResultCallback method is implemented empty, so results delivered
 * through that interface are not acted on here.
 */
public class ManzanSubsist extends BaseActivity implements ResultCallback {

    /**
     * Set to this in onCreate; used as the host for the text dialog and to check that the activity
     * is not finishing before a sheet is shown.
     */
    private AppCompatActivity hostActivity ;
    private AlertDialog alertDialog;
    /**
     * Rows shown by verseAdapter, in the same index order, so an index here is also the adapter
     * position passed to notifyItemChanged and notifyItemRemoved; entries are cast to Verse when
     * read.
     */
    private ArrayList verses;
    /**
     * Second list from the secondary version, loaded only when PrevalAltare.resourceDbEnabled is
     * set and null otherwise; handed to the adapter beside verses.
     */
    private ArrayList notes;
    private NoteAdapter verseAdapter;
    /**
     * Joins the header row at position 0 and the verse rows, so each concat position is one more
     * than its verse index.
     */
    private ConcatAdapter concatAdapter;
    private SingleViewAdapter headerAdapter;
    /**
     * Holder of the last tapped or long-pressed row; it is set before the context menu opens and
     * read by both context menu callbacks.
     */
    private NoteAdapter.NoteHolder selectedHolder;
    private int accentColor;
    /**
     * Item background color from the theme colors; a row whose background equals it counts as not
     * highlighted.
     */
    private int defaultColor;
    private LinearLayoutManager layoutManager;
    /**
     * List scroll state saved in onPause and restored in onResume.
     */
    private Parcelable listState;
    private RelativeLayout progressLayout;
    private ViewGroup rootView;
    /**
     * Note record for the verse last opened in the context menu, shared by the menu callbacks and
     * the sheet handler crehusaEpgyh; may be null when no record exists.
     */
    private UserItem currentNote;
    private Context themeContext;
    private BottomSheetDialog bottomSheet;
    /**
     * Adapter position to scroll to after loading, read from the Ver extra; stays 0, meaning no
     * scroll, when the intent has no extras.
     */
    private int initialVerse;
    /**
     * Font name in use when the list was styled, compared in onResume to detect a font change.
     */
    private String fontName;
    private Typeface typeface;
    private TextView titleView;

    private final SnackHelper snackHelper = SnackHelper.wderraMisera;
    /**
     * Single worker thread that runs loadVerses so the repository query stays off the UI thread;
     * shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Saves the verse picked for coloring into SharedPreferences and then shows the color bottom
     * sheet. crehusaEpgyh reads those keys back when a sheet view is clicked, so the write has to
     * come before the sheet appears. The work runs on the UI thread because the dialog is created
     * and shown here.
     */
    private void showColorPicker(int position, int priorColor, int verse ,
                                 String verseText,
                                 String bookName,
                                 int chapter,
                                 int book
    ) {

        runOnUiThread(() -> {


            SharedPreferences.Editor prefsEdit = prefs.edit();

            // The chapter is written under two keys; crehusaEpgyh reads the chapter from
            // aquellCelebrColores, the book from derramadAhimelechColores, the verse from
            // hthummimJuiciosber and the row index from ver_position_color. apply() updates the
            // in-memory values at once, so those later reads see them.
            prefsEdit.putInt("ver_position_color", position)
                    .putInt("ver_prior_color", priorColor)
                    .putInt("ver_capitulo", chapter)
                    .putInt("derramadAhimelechColores", book)
                    .putInt("aquellCelebrColores", chapter)
                    .putInt("hthummimJuiciosber", verse)
                    .putString("ver_text", verseText)
                    .putString("ver_nombre_libro", bookName)
                    .apply();


            @SuppressLint("InflateParams") View bottomSheetView = getLayoutInflater().inflate(Layouts.colorSheet, null);


            // A new sheet is created on each call and kept in bottomSheet so that crehusaEpgyh,
            // onPause and onDestroy can close it.
            bottomSheet = new BottomSheetDialog(ManzanSubsist.this);



            bottomSheet.setContentView(bottomSheetView);

            // hostActivity is this activity, so the sheet is shown only while the activity is not
            // finishing.
            if (hostActivity != null && !hostActivity.isFinishing()) {

                bottomSheet.show();
            }
        });





    }


    /**
     * A plain tap opens the same context menu as a long press, through the list registered in
     * onCreate; the holder is stored first because the menu callbacks read it.
     */
    private void onVerseClick(int position, View view, NoteAdapter.NoteHolder holder) {

        selectedHolder = holder;

        recyclerView.showContextMenu();

    }

    /**
     * A long press opens the context menu for the row view and reports the long press as handled
     * by returning true.
     */
    private boolean onVerseLongClick(int position, View view, NoteAdapter.NoteHolder holder) {

        selectedHolder = holder;
        
        openContextMenu(view);

        return true;
    }

    /**
     * Runs on the UI thread with the results of loadVerses. With no favorites it shows a message,
     * hides the overlay and sets no adapter, so not even the header row appears. Otherwise it
     * builds the note adapter with the Fav tag, wires the tap and long-press handlers, places the
     * adapter after the header and hides the overlay.
     */
    private void showVerses(ArrayList verses, ArrayList notes ){

        // The load runs on a worker thread and may finish after the screen has closed; this check
        // keeps the views from being touched then.
        if(isFinishing() || isDestroyed()) return;

        this.verses = verses;
        this.notes = notes;

        if(this.verses.isEmpty()){
            snackHelper.show(context, rootView , String.valueOf(getResources().getText(Strings.noFavorites)),"LONG",0);
            progressLayout.setVisibility(View.INVISIBLE);
            return;
        }

        // Inicializar LayoutManager
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        verseAdapter = AdapterFactory.wderraMisera.createNoteAdapter(
                themeContext,
                verses,
                notes,
                progressLayout,
                "Fav"
        );

        verseAdapter.setOnItemClick(this::onVerseClick);


        verseAdapter.setOnItemLongClick(this::onVerseLongClick);

        // headerAdapter was built in onCreate before the load was queued, so it is not null here.
        concatAdapter = new ConcatAdapter(headerAdapter, verseAdapter);


        if(recyclerView != null) {
            recyclerView.setAdapter(concatAdapter);

            // With Ver=3, for example, the list scrolls to concat position 3, which is the third
            // verse row because position 0 is the header.
            if(initialVerse != 0){

                // Posted, so it runs once the list has its rows.
                recyclerView.post(this::scrollToInitialVerse);

            }
        }
        // GONE takes the overlay out of layout once rows exist, while the empty path uses
        // INVISIBLE.
        progressLayout.setVisibility(View.GONE);

    }

    /**
     * Runs on the executor thread. It fetches favorites for the default version (empty second
     * argument) and, when the resource database is enabled, for the secondary version named in
     * resources. It then hands both lists to showVerses on the UI thread.
     */
    private void loadVerses() {

        if (context == null)
            return;

        ArrayList verses = repository.getFavorites(context, "");

        ArrayList notes = null;

        if (PrevalAltare.resourceDbEnabled) {
            notes = repository.getFavorites(context, context.getResources().getString(Strings.secondaryVersion));
        }

        // Copied into a final local because the lambda can capture only effectively final
        // variables.
        final ArrayList notesFinal = notes;

        runOnUiThread(() -> showVerses(verses, notesFinal ));

    }

    /**
     * Scrolls by concat position, where 0 is the header row.
     */
    private void scrollToInitialVerse() {

        recyclerView.scrollToPosition(initialVerse);

    }

    /**
     * Runs a search with the tapped history suggestion, just as typing and submitting it would.
     */
    private void onSuggestionClick(AdapterView<?> parent, View view, int position, long id) {
        String value = (String) parent.getItemAtPosition(position);
        utils.search(context , value);
    }

    /**
     * Handles clicks on views in the color sheet. It closes the sheet and rebuilds the verse from
     * the keys written by showColorPicker, where the row index defaults to 0 and the rest default
     * to 1. It then either applies a color swatch or runs the clicked row's action: favorite
     * toggle, note, copy, share or open verse. In every case the clicked view is marked selected
     * at the end.
     */
    public void crehusaEpgyh(View view) {

        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        int iVers = prefs.getInt("hthummimJuiciosber", 1);

        int iLibr = prefs.getInt("derramadAhimelechColores", 1);

        int iCapt = prefs.getInt("aquellCelebrColores", 1);


        String sNombreLibro = "";
        // The book name comes fresh from the repository; when no book is found the name stays
        // empty in the share text and the open-verse branch is skipped.
        BookInfo bookInfo = repository.getBook(context,iLibr);

        if(bookInfo != null) sNombreLibro = bookInfo.getName();

        String sVersText = prefs.getString("ver_text", "");

        int position = prefs.getInt("ver_position_color", 0);

        // Share text in the Other format, built before the branch so the share action can use it.
        String sConvText = utils.formatShareText(context,"Other", sNombreLibro, String.valueOf(iCapt), String.valueOf(iVers), sVersText);


        int viewId = view.getId();
        // A non-null colorKey means a color swatch was clicked. Null means one of the action rows
        // below.
        String colorKey = tools.colorNameFor(viewId);

        if(colorKey != null){

            // Color changes need the note record loaded by the context menu; without one, a swatch
            // click only closes the sheet.
            if(currentNote != null){

                int nuevoColor = tools.colorFor(colorKey);

                // An existing highlight is cleared; otherwise the chosen color is applied
                int colorFinal = (currentNote.getColor() == 0) ? nuevoColor : 0;

                repository.setHighlight(iLibr,iCapt,iVers,nuevoColor);

                currentNote.setColor(colorFinal);

                if (verseAdapter != null) {
                    // position is the verse index saved with the sheet, which matches
                    // verseAdapter's own positions.
                    verseAdapter.refreshColor(position);
                }

                // The confirmation appears only when the in-memory color becomes non-zero.
                if(colorFinal != 0) {

                    snackHelper.show(context, rootView , String.valueOf(getResources().getText(Strings.colorApplied)),"SHORT",3);

                }

            }

        }else{

            if(viewId == Ids.sheetFavorite
                    || viewId == Ids.sheetFavoriteIcon){


                // The favorite flag is flipped in the repository and mirrored on currentNote, and
                // its value before the flip chooses the added or removed message.
                if(currentNote != null) {
                    boolean isFav = currentNote.isFavorite();

                    repository.toggleFavorite(iLibr,iCapt,iVers);

                    currentNote.setFavorite(!isFav);

                    if(!isFav){

                        snackHelper.show(context, rootView , getString(Strings.favoriteAdded),"SHORT",1);

                    } else {
                        snackHelper.show(context, rootView , getString(Strings.favoriteRemoved),"SHORT",1);
                    }

                    if (verseAdapter != null) {
                        verseAdapter.notifyItemChanged(position);
                    }

                }

            }else if(viewId == Ids.sheetNote
                    || viewId == Ids.sheetNoteIcon
            ){


                // Opens the notes dialog for the saved verse with the Fav tag.
                NotesDialog.wderraMisera.show(context,iLibr,iCapt,iVers,"Fav");

            } else if (viewId == Ids.sheetCopy
                    || viewId == Ids.sheetCopyIcon
            ) {

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                // Copies only the raw verse text, unlike the context menu's copy item, which
                // copies the formatted share text.
                if (clipboard != null) {

                    ClipData clip = ClipData.newPlainText(getResources().getText(Strings.clipLabel), sVersText);

                    clipboard.setPrimaryClip(clip);

                    snackHelper.show(context, rootView , String.valueOf(getResources().getText(Strings.copied)),"SHORT",0);
                }

            } else if (viewId == Ids.sheetShare
                    || viewId == Ids.sheetShareIcon
            ) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(Strings.shareSubject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, sConvText);
                sendIntent.setType("text/plain");
                // The chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(sendIntent, context.getResources().getString(Strings.shareVia)));

            } else if (viewId == Ids.sheetVerse
                    || viewId == Ids.sheetVerseIcon
            ) {

                // Opens the verse screen with the book's chapter count, and only when the book
                // lookup succeeded.
                if(bookInfo != null) {
                    utils.openVerse(context,"Verse",
                            repository.getChapterCount(context,bookInfo.getNumber()),
                            sVersText,
                            sNombreLibro,
                            iVers,iCapt,bookInfo.getNumber(),
                            settings.getImageStyle(context)
                    );
                }
            }
        }

        view.setSelected(true);

    }


    /**
     * Runs the chosen context menu action for selectedHolder's row. It first loads that verse's
     * note record into currentNote from NoteCache, or else from the repository, caching any record
     * found. It then reads the book name, verse text and note text from the row's TextViews. Each
     * handled item returns true, while unknown items and a null holder go to the default handling.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {


        if (selectedHolder == null) {
            return super.onContextItemSelected(item);
        }

        // This is the position within verseAdapter itself, not within the concat adapter, so it
        // indexes verses directly.
        int position = selectedHolder.getBindingAdapterPosition();
        int iLibr = selectedHolder.bookNumber;
        int iCapt = selectedHolder.chapterNumber;
        int iVers = selectedHolder.verseNumber;

        NoteCache cache = NoteCache.wderraMisera;

        if (cache.contains(iLibr, iCapt, iVers)) {

            currentNote = cache.get(iLibr, iCapt, iVers);

        } else {

            // A repository failure is reported to Crashlytics and the chosen action still runs.
            try {

                currentNote = repository.getVerseNote(iLibr, iCapt, iVers);

                if (currentNote != null) {

                    cache.put(iLibr, iCapt, iVers, currentNote);

                }

            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);

            }
        }


        String sVers = String.valueOf(selectedHolder.verseNumber);
        TextView textViewNLibro = selectedHolder.bookView;
        TextView textViewLR = selectedHolder.noteView;
        TextView textViewV = selectedHolder.verseView;

        // Decimal chapter text for the share formatter; utils.parseInt turns it back into a
        // number, defaulting to 1.
        String sCapt = String.valueOf(iCapt).replace(":","");
        String sNomLib = String.valueOf(textViewNLibro.getText());
        String sVersText = String.valueOf(textViewV.getText());
        String sTextLugarRef = String.valueOf(textViewLR.getText());


        // Removes the row from the list and the adapter at the same binding position. When the
        // list becomes empty, the progress layout stays hidden, as after an empty load.
        if (item.getItemId() == Ids.menuDelete) {

            // Every row on this screen came from getFavorites, so flipping the stored flag removes
            // the verse from favorites.
            repository.toggleFavorite(iLibr,iCapt,iVers);

            snackHelper.show(context, rootView , String.valueOf(getResources().getText(Strings.favoriteRemoved)),"SHORT",1);

            // The list entry and the adapter notification use the same index, which keeps the
            // adapter in step with its data.
            verses.remove(position);
            verseAdapter.notifyItemRemoved(position);



            if(verses.isEmpty()){
                progressLayout.setVisibility(View.INVISIBLE);
            }
            return true;

        } else if (item.getItemId() == Ids.menuShare) {

            try {

                String tSubject = utils.formatShareText(context,"Other", sNomLib,sCapt,sVers,sVersText);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(Strings.shareSubject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, tSubject);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, context.getResources().getString(Strings.shareVia)));

            }catch (Resources.NotFoundException nfe){

                FirebaseCrashlytics.getInstance().recordException(nfe);

            }

            return true;

        } else if (item.getItemId() == Ids.menuWhatsApp) {
            // When WhatsApp is absent nothing is sent; onCreateContextMenu also hides the item in
            // that case.
            if (tools.isWhatsAppInstalled(context)){

                try {

                    String tSubject = utils.formatShareText(context,"WA", sNomLib,sCapt,sVers,sVersText);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // Targets the WhatsApp package directly, so no chooser is shown.
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, tSubject);
                    sendIntent.setType("text/plain");
                    utils.startActivitySafely(this,sendIntent);

                }catch(ActivityNotFoundException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }

            return true;

        } else if (item.getItemId() == Ids.menuFacebook) {

            try {

                String tSubject = utils.formatShareText(context,"FB", sNomLib,sCapt,sVers,sVersText);

                // The Facebook share dialog gets the formatted verse as its quote and the app's
                // Play Store page as its link, with the package name as the referral term.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(tSubject)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()+"&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"+getPackageName()))
                        .build();


                ShareDialog shareDialog = new ShareDialog(this);


                shareDialog.show(content);


            }catch(Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return true;

        } else if (item.getItemId() == Ids.menuNote) {


            NotesDialog.wderraMisera.show(context, iLibr,iCapt,iVers, "Fav");

            return true;

        } else if (item.getItemId() == Ids.menuCopy) {

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            // Unlike the sheet's copy action, this copies the formatted share text, which includes
            // book and reference.
            String tSubject = utils.formatShareText(context,"Other", sNomLib,sCapt,sVers,sVersText);
            if (clipboard != null) {

                ClipData clip = ClipData.newPlainText(getResources().getText(Strings.clipLabel), tSubject);

                clipboard.setPrimaryClip(clip);


                snackHelper.show(context, rootView , String.valueOf(getResources().getText(Strings.copied)),"SHORT",0);
            }
            return true;

        }else if (item.getItemId() == 7574 ) {

            // Item 7574 is the Copy note entry that onCreateContextMenu adds when the verse has a
            // note; it copies the text of the row's note TextView.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard != null) {

                ClipData clip = ClipData.newPlainText(getResources().getText(Strings.clipLabel), sTextLugarRef);

                clipboard.setPrimaryClip(clip);

                snackHelper.show(context, rootView , String.valueOf(getResources().getText(Strings.copied)),"SHORT",0);
            }

            return true;

        } else if (item.getItemId() == Ids.menuColor) {

            // The current row color is the background's color when that is a plain ColorDrawable,
            // and the theme default otherwise.
            int fondo = this.defaultColor;
            Drawable background = selectedHolder.itemView.getBackground();

            if (background instanceof ColorDrawable) {
                fondo = ((ColorDrawable) background).getColor();
            }


            int colorActual = (currentNote != null) ? currentNote.getColor() : 0;


            // With no stored color the picker opens; a stored color is cleared at once instead.
            if(colorActual == 0) {

                int libroId = iLibr;

                String referencia = sVersText;

                int capituloId = utils.parseInt(sCapt,1);

                int versiculo_n = iVers;

                // The row color is passed as the prior color. The chapter makes a round trip
                // through text, so chapter 5 becomes "5" and parses back to 5.
                showColorPicker(position, fondo, versiculo_n, referencia, sNomLib, capituloId, libroId);
            }else{

                // Writes 0 to the repository as the cleared highlight, then refreshes the row.
                repository.setHighlight(iLibr,iCapt,iVers,0);

                if(currentNote != null) {
                    currentNote.setColor(0);

                    if (verseAdapter != null) {
                        verseAdapter.refreshColor(position);
                    }


                    snackHelper.show(context, rootView , String.valueOf(getResources().getText(Strings.colorRemoved)),"SHORT",3);


                }



            }

            return true;

        } else if (item.getItemId() == Ids.menuText) {

            // Kept in alertDialog so onPause and onDestroy can dismiss it.
            alertDialog = TextDialogHelper.wderraMisera.show(context, hostActivity, sVersText, typeface);

            return true;

        } else if (item.getItemId() == Ids.menuVerse) {

            // Book number comes from the repository lookup and falls back to book 1 when none is
            // found.
            int book;
            BookInfo stringsInfo = repository.getBook(context,iLibr);
            if(stringsInfo != null) {
                book = stringsInfo.getNumber();
            }else{
                book = 1;
            }

            utils.openVerse(context,"Verse",
                    repository.getChapterCount(context,book),
                    sVersText,
                    sNomLib,
                    utils.parseInt(sVers,1),
                    utils.parseInt(sCapt,1),
                    book,
                    settings.getImageStyle(context)
            );

            return true;

        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: edge-to-edge window, toolbar, insets padding, loading overlay and header.
     * It then queues the favorites load and wires the context menu, back handling and search
     * input. The overlay and header must exist before loadVerses is queued because showVerses uses
     * both.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The base class may already have finished the activity; in that case nothing more is set
        // up.
        if(isFinishing()) return;

        // The window draws behind the system bars, which is why the listeners below add inset
        // padding by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(Layouts.activityFavorites);

        hostActivity = this;

        themeContext = themedContext();

        // Default preferences are fetched only if the base class left them unset.
        if(defaultPrefs == null){
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        fontName = utils.getFontName(this);

        Toolbar toolbar = findViewById(Ids.toolbar);

        setSupportActionBar(toolbar);

        if(toolbar != null) {
            if (toolbar.getOverflowIcon() != null) {
                toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
            }
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            TextView tvTitle = findViewById(Ids.toolbarTitle);
            if (tvTitle != null) {
                tvTitle.setText(context.getResources().getString(Strings.favoritesTitle));
            }
        }


        if (analytics != null) {
            analytics.logScreen(this, "Favorites");
        }

        // The accent color stored here is compared in onResume to detect a theme change.
        accentColor = utils.getThemeColor(this, "htocanNaciese");

        int primaryColor = utils.getThemeColor(this, "wpuedanDenar");

        int colorBase = ContextCompat.getColor(context,Colors.itemBackground);

        this.defaultColor = colorBase;

        rootView = findViewById(android.R.id.content);

        typeface = utils.getTypeface(context);

        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            // Ver defaults to 1 when extras exist but lack it; with no extras at all, initialVerse
            // stays 0.
            initialVerse = extras.getInt("Ver", 1);
        }


        recyclerView =  findViewById(Ids.favoritesList);

        utils.styleRecyclerView(recyclerView, accentColor);

        CoordinatorLayout CL  = findViewById(Ids.coordinator);

        AppBarLayout appBar = findViewById(Ids.appBar);

        if(CL != null) {

            // Pads left and right by the larger of the system bar and cutout insets; for example,
            // a bar of 0 and a cutout of 80 gives 80. Top and bottom padding are kept as they are.
            ViewCompat.setOnApplyWindowInsetsListener(CL, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                int left = Math.max(systemBars.left, cutout.left);
                int right = Math.max(systemBars.right, cutout.right);

                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                return insets;
            });

        }

        if (recyclerView != null) {
            // Bottom padding equals the system bar inset so the last rows can scroll above the
            // navigation bar; returning CONSUMED stops the insets at the list.
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {

                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), systemBars.bottom);

                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appBar != null) {

            utils.styleAppBar(appBar, accentColor, primaryColor);


            // The status bar height goes into the app bar's top padding, which keeps the toolbar
            // below it.
            ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, insets) -> {

                Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());


                v.setPadding(
                        v.getPaddingLeft(),
                        statusBars.top,
                        v.getPaddingRight(),
                        v.getPaddingBottom()
                );

                return insets;
            });
        }

        progressLayout = utils.createLoadingView(context,hostActivity);

        // The overlay is added to the content root, over the list.
        if(hostActivity != null && !hostActivity.isFinishing() && !hostActivity.isDestroyed()) {

            rootView.addView(progressLayout);

        }


        titleView = utils.createHeaderView(context,context.getResources().getString(Strings.favoritesTitle), 10);

        if(titleView != null){
            titleView.setTypeface(typeface);
        }

        // Single header row that the ConcatAdapter places before the verses.
        headerAdapter = new SingleViewAdapter(titleView);

        progressLayout.setVisibility(View.VISIBLE);

        // Guards against queuing on a shut-down executor, which would throw
        // RejectedExecutionException; the load and the rest of the setup below run only while it
        // is open.
        if(!executor.isShutdown()) {

            executor.execute(this::loadVerses);

            // This is set before showVerses can run, because that call is posted to the UI thread
            // and runs after onCreate returns.
            if(themeContext == null){
                themeContext = context;
            }

            // Lets recyclerView.showContextMenu, called from a tap, open this activity's context
            // menu.
            registerForContextMenu(recyclerView);

            // Back goes through utils.goBack, and the toolbar's home item reuses this callback
            // through the dispatcher.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    utils.goBack(ManzanSubsist.this);


                }
            };

            getOnBackPressedDispatcher().addCallback(this, callback);

            ImageView search = findViewById(Ids.searchButton);

            searchView = findViewById(Ids.searchInput);

            if(searchView != null) {

                searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the search IME action is handled here; other actions return false
                        // so the system handles them.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            String sText = String.valueOf(searchView.getText()).trim();
                            utils.search(context, sText);
                            searchView.dismissDropDown();
                            return true; // consume the event
                        }
                        return false;
                    }
                });
            }

            if(search != null) {

                search.setImageTintList(ColorStateList.valueOf(accentColor));

                // The search button runs the same search as the keyboard action, using trimmed
                // text.
                search.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String sText = String.valueOf(searchView.getText()).trim();
                        utils.search(context , sText);
                    }
                });

            }
        }

    }


    /**
     * Inflates the verse menu and adapts it to selectedHolder's row. It loads the note record as
     * onContextItemSelected does, hides download and paste, and shows or relabels the note item.
     * It also shows WhatsApp only when installed and titles the delete and color items by the
     * current state. With no holder, the menu stays as inflated.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(Menus.verseContext, menu);

        MenuItem deleteItem = menu.findItem(Ids.menuDelete);

        MenuItem setColorItem = menu.findItem(Ids.menuColor);
        MenuItem shareWhatsApp = menu.findItem(Ids.menuWhatsApp);
        MenuItem sendNotes = menu.findItem(Ids.menuNote);
        MenuItem paste = menu.findItem(Ids.menuPaste);
        MenuItem download = menu.findItem(Ids.menuDownload);

        if (selectedHolder != null) {

            NoteCache cache = NoteCache.wderraMisera;

            if (cache.contains(selectedHolder.bookNumber, selectedHolder.chapterNumber, selectedHolder.verseNumber)) {

                currentNote = cache.get(selectedHolder.bookNumber, selectedHolder.chapterNumber, selectedHolder.verseNumber);

            } else {

                try {

                    currentNote = repository.getVerseNote(selectedHolder.bookNumber, selectedHolder.chapterNumber, selectedHolder.verseNumber);

                    if (currentNote != null) {

                        cache.put(selectedHolder.bookNumber, selectedHolder.chapterNumber, selectedHolder.verseNumber, currentNote);

                    }

                } catch (Exception e) {

                    FirebaseCrashlytics.getInstance().recordException(e);
                }


            }


            String sNote = (currentNote != null) ? currentNote.getNote() : "";

            // Download and paste are always hidden on this screen.
            download.setVisible(false);
            paste.setVisible(false);

            String noteResource = context.getResources().getString(Strings.notesEnabled);

            // A notesEnabled value of "0" hides the note item.
            if (noteResource.equals("0")) {

                sendNotes.setVisible(false);

            } else if (!sNote.isEmpty() &&
                    !sNote.contentEquals(context.getResources().getText(Strings.emptyNote))) {

                // A real note, meaning neither empty nor the empty-note placeholder text, relabels
                // the item to edit and adds the Copy note entry with id 7574, which
                // onContextItemSelected handles.
                sendNotes.setTitle(getResources().getText(Strings.editNote));

                menu.add(0, 7574, 9, context.getResources().getText(Strings.copyNote));

            }

            shareWhatsApp.setVisible(tools.isWhatsAppInstalled(context));

            if (currentNote != null && currentNote.isFavorite()) {
                deleteItem.setTitle(getResources().getText(Strings.removeFavorite));


            }


            int colorBase = this.defaultColor;
            Drawable background = selectedHolder.itemView.getBackground();

            if (background instanceof ColorDrawable) {
                colorBase = ((ColorDrawable) background).getColor();
            }

            // A background equal to the default color means there is no highlight, so the item
            // offers to highlight; any other color offers removal.
            if (colorBase == defaultColor) {
                setColorItem.setTitle(getResources().getText(Strings.highlight));
            } else {
                setColorItem.setTitle(getResources().getText(Strings.removeHighlight));
            }
        }


    }


    /**
     * Shows the favorites options menu with group dividers. The strong and video items appear only
     * when their features are available, and the delete item is always hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuCompat.setGroupDividerEnabled(menu, true);

        getMenuInflater().inflate(Menus.favoritesOptions, menu);

        MenuItem deleteAllItem = menu.findItem(Ids.menuDelete);

        MenuItem strongItem = menu.findItem(Ids.menuStrong);

        MenuItem vidItem = menu.findItem(Ids.menuVideo);

        if (!tools.isAvailable(context, "str")) {
            strongItem.setVisible(false);
        }

        if (!tools.isAvailable(context, "vid")) {
            vidItem.setVisible(false);
        }

        deleteAllItem.setVisible(false);

        return true;


    }

    /**
     * Releases what the activity holds: it stops the executor, detaches the adapter and closes any
     * open dialogs. shutdown lets a load that is already running finish, and showVerses then
     * returns early because the activity is destroyed.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }

        if (verseAdapter != null) {

            verseAdapter = null;
        }

        if (recyclerView != null) {

            // Clearing the list's adapter drops the view's references to the adapters.
            recyclerView.setAdapter(null);
        }


        if (selectedHolder != null) {

            selectedHolder = null;
        }
        
        if (alertDialog != null) {
            // Dismissal is wrapped so that a failure while closing still lets the field be cleared
            // below.
            try {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog.cancel();
                }
            } catch (Exception ignored) {}
            alertDialog = null;
        }
        
        if (bottomSheet != null) {
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception ignored) {}
            bottomSheet = null;
        }
    }

    /**
     * Receives a new intent while this activity is running and applies a note change to the cache
     * and the visible row. A cndgTrasp value of 1 stores the note from hvaroneCjxyg, and 2 clears
     * it; any other value does nothing. Book, chapter and verse come from
     * derramadAhimelechColores, Chap and Ver, each defaulting to 1.
     */
    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);

        // IMPORTANT: update the activity's intent so getIntent() returns the latest
        setIntent(intent);

        // Now extract your extras
        Bundle extras = intent.getExtras();

        if (extras != null) {


            int accion = extras.getInt("cndgTrasp", 0);

            int iLibr = extras.getInt("derramadAhimelechColores", 1);

            int iCapt = extras.getInt("Chap", 1);

            int iVers = extras.getInt("Ver", 1);

            if (accion == 1) { // Nota actualizada

                String newNote = extras.getString("hvaroneCjxyg", "");

                NoteCache cache = NoteCache.wderraMisera;

                // This local currentNote shadows the field, so the record held for the context
                // menu is not replaced.
                UserItem currentNote = cache.get(iLibr, iCapt, iVers);

                if (currentNote != null) {

                    currentNote.setNote(newNote);

                } else {

                    // With no cached record, a new entry holding the new note is added.
                    cache.add(iLibr, iCapt, iVers, 0, true, newNote, "");

                }

                if (verses != null) {

                    // Linear search for the first row with the same book, chapter and verse; its
                    // index is also the adapter position to refresh.
                    for (int i = 0; i < verses.size(); i++) {

                        Verse verse = (Verse) verses.get(i);

                        if (verse.getBook() == iLibr && verse.getChapter() == iCapt && verse.getVerse() == iVers) {

                            verse.setNote(newNote);

                            if (verseAdapter != null) {
                                verseAdapter.notifyItemChanged(i);
                            }
                            break;
                        }
                    }
                }

                snackHelper.show(context, rootView , String.valueOf(getResources().getText(Strings.noteSaved)),"LONG",2);

            } else if (accion == 2) { // Nota eliminada

                // Only the row is cleared here; the cache is left unchanged.
                if (verses != null) {
                    for (int i = 0; i < verses.size(); i++) {

                        Verse verse = (Verse) verses.get(i);

                        if (verse.getBook() == iLibr && verse.getChapter() == iCapt && verse.getVerse() == iVers) {

                            verse.setNote("");

                            if (verseAdapter != null) {
                                verseAdapter.notifyItemChanged(i);
                            }
                            break;
                        }

                    }
                }

                snackHelper.show(context, rootView , String.valueOf(getResources().getText(Strings.noteDeleted)),"LONG",2);

            }
        }
    }

    /**
     * Opens other screens or features for the chosen options item. Each handled item returns true,
     * and other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {


        int itemId = item.getItemId();

        if (itemId == Ids.menuLugarDeclara)  {
            Intent intent = new Intent(this,LugarDeclara.class);
            utils.startActivitySafely(this,intent);

        } else if ( itemId == Ids.menuColor) {

            Intent intent = new Intent(this,CarneroDesier.class);

            utils.startActivitySafely(this,intent);


        }else if (itemId == Ids.menuContact) {

            try {

                Intent intent = new Intent(Intent.ACTION_SEND);
                // Builds an email intent with the contact address and a subject naming this app's
                // package; the message/rfc822 type limits the chooser to apps that handle that
                // type.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getResources().getString(Strings.contactEmail)});
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(Strings.feedbackSubject) + ": " + getPackageName());
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, context.getResources().getString(Strings.sendEmailVia)));

            } catch (android.content.ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } else if (itemId == Ids.menuSantifiJeremi) {

            Intent intent = new Intent(this, SantifiJeremi.class);
            utils.startActivitySafely(this,intent);

        } else if (itemId == Ids.menuStrong) {

            utils.openFeature(context, "str");

        } else if (itemId == Ids.menuVideo) {

            utils.openFeature(context, "vid");

        }
        else if(itemId == Ids.menuLomosGavilla){

            Intent intent = new Intent(this, LomosGavilla.class);

            // The search screen's last query is cleared before that screen starts.
            PrevalAltare.lastSearch = "";

            utils.startActivitySafely(this,intent);

        } else if (itemId == Ids.menuRemoveAds) {

            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Remove ads");
            }

            // The remove-ads screen opens only when a product id is set in resources.
            if (!context.getResources().getString(Strings.removeAdsId).isEmpty()) {

                Intent intent = new Intent(this, PersoBethe.class);
                utils.startActivitySafely(this,intent);
            }
        } else if( itemId == Ids.menuPosaroJerimot ){
            Intent intent = new Intent(this, PosaroJerimot.class);
            utils.startActivitySafely(this,intent);
        }
        else if(itemId == android.R.id.home){

           // Up uses the back dispatcher, so it runs the callback registered in onCreate.
           getOnBackPressedDispatcher().onBackPressed();

        }
        else return super.onOptionsItemSelected(item);

        return true;
    }


    /**
     * Saves the list scroll state and closes any open text dialog or color sheet, so neither is
     * showing when the user comes back.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Guardar estado de RecyclerView
        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
        }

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

    /**
     * Brings the screen up to date after returning. It rebuilds the search history suggestions,
     * clears nzimSnakg and applies a changed font. It recreates the activity when the accent color
     * changed, restores the scroll position and drops rows that the cache now marks as not
     * favorite.
     */
    @Override
    public void onResume() {
        super.onResume();

        themeContext = themedContext();

        if(prefs != null) {
            Set<String> storedHistory = prefs.getStringSet("hestenJurara", new LinkedHashSet<>());

            // Copied into a new set before use, since the set returned by getStringSet must not be
            // modified; LinkedHashSet keeps its iteration order.
            Set<String> history = new LinkedHashSet<>(storedHistory);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, history.toArray(new String[0]));

            if(searchView != null) {
                searchView.setAdapter(adapter);

                searchView.setOnItemClickListener((parent, view, position, id) -> {

                    onSuggestionClick(parent, view, position, id);

                });
            }

            prefs.edit().putString("nzimSnakg", "").apply();

            if (prefs.getBoolean("zardidesCondu", false)) {

                if(defaultPrefs == null){
                    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                }
            }
        }

        String currentFont = utils.getFontName(context);

        // Fonts are compared by name; a change restyles the adapter (when the typeface loaded) and
        // the header.
        if(!currentFont.equals(fontName)){

            fontName = currentFont;

            Typeface tf = utils.getTypeface(fontName);

            if(verseAdapter != null && tf != null) {

                verseAdapter.setTypeface(tf);

            }

            if(titleView != null){
                titleView.setTypeface(tf);
            }


        }

        // A new accent color rebuilds the whole activity, because colors are applied in onCreate.
        if(utils.getThemeColor(this, "htocanNaciese") != accentColor ){

            recreate();

        }


        if (layoutManager != null && listState != null) {

            layoutManager.onRestoreInstanceState(listState);

        }

        if(verses != null && !verses.isEmpty()){

            // Walks from the end so that removing index i leaves lower indices unchanged. For
            // example, with rows 0, 1 and 2 where rows 2 and 0 are no longer favorites, row 2 is
            // removed first and then row 0, and each notifyItemRemoved matches the list at that
            // moment.
            for(int i = verses.size() - 1; i >= 0 ; i--) {

                Verse verse = (Verse) verses.get(i);


                int iLibr = verse.getBook();

                int iCapt = verse.getChapter();

                int iVers = verse.getVerse();

                NoteCache cache = NoteCache.wderraMisera;

                // Only verses found in the cache are checked; all others stay in the list.
                if(cache.contains(iLibr,iCapt,iVers)) {
                    UserItem currentNote = cache.get(iLibr, iCapt, iVers);


                    if (currentNote != null && !currentNote.isFavorite()) {

                        verses.remove(i);

                        if (verseAdapter != null) {
                            verseAdapter.notifyItemRemoved(i);
                        }
                    }
                }
            }

            if(verses.isEmpty()){

                snackHelper.show(context, rootView , String.valueOf(getResources().getText(Strings.noFavorites)),"LONG",0);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each time the window gains focus, the status bar is set back to the non-light appearance,
     * which uses light icons; any failure is ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {

            WindowInsetsControllerCompat statusBarHelper = new WindowInsetsControllerCompat(getWindow(),getWindow().getDecorView());

            try{

                statusBarHelper.setAppearanceLightStatusBars(false);

            }catch(Exception ignored){}
        }
    }




    /**
     * Required by ResultCallback. This screen handles its verse actions through the menus
     * instead.
     */
    @Override
    public void onResult(int accion, String sNombreLibro, String sRefText) {

    }
}
