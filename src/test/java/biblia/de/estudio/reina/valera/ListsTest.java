/*
 * Exercises the favourites, notes and highlights list screens of the kqidjoab and sepamoshjcv
 * packages against the sample Bible, which is installed again before each test. Each test seeds a
 * mark on Genesis 1:3 through BibleRepository and opens a screen with open(). That helper waits
 * until the background load has filled the list or shown the empty notice, then lays out the
 * window so row views exist. The rows are then driven in two ways: row() hands back the
 * RecyclerView holder of a kqidjoab screen, and item() builds a context-menu item carrying row
 * info for a sepamoshjcv ListView. Results are read back from the repository, from the clipboard
 * through clip(), or from the next started intent.
 */
package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import adapters.NoteAdapter;

import biblia.de.estudio.reina.valera.kqidjoab.CarneroDesier;
import biblia.de.estudio.reina.valera.kqidjoab.FornicaMiser;
import biblia.de.estudio.reina.valera.kqidjoab.LugarDeclara;
import biblia.de.estudio.reina.valera.kqidjoab.ManzanSubsist;
import biblia.de.estudio.reina.valera.sepamoshjcv.CieloCorrien;
import biblia.de.estudio.reina.valera.sepamoshjcv.DelitGabao;
import biblia.de.estudio.reina.valera.sepamoshjcv.EfesoCuaren;
import biblia.de.estudio.reina.valera.sepamoshjcv.LibradoReban;
import biblia.de.estudio.reina.valera.sepamoshjcv.TreintaRaices;


import java.util.List;
import java.util.function.BooleanSupplier;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import util.BibleRepository;

/**
 * The favourites, notes and highlights lists of both sets on the sample Bible, with the marks
 * stored in the user realm as the readers store them (Genesis 1:3).
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * The sample's text of book 1, chapter 1, verse 3, the verse every test marks; row text and
     * copied text are compared against it.
     */
    private static final String LIGHT = "Dios manda que haya luz, y la luz aparece.";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Marks are seeded and checked through this static repository, so each assertion reads what
     * the screens wrote to the user realm.
     */
    private final BibleRepository repository = BibleRepository.wderraMisera;

    @Before
    public void installSample() throws Exception {
        // The realms are replaced with the sample before every test, so a mark left by one test
        // never shows up in the next.
        TestRealms.installSample();
    }

    @After
    public void forgetSearch() {
        // The notes test's search stores its query in this static field, and it is reset here so
        // the next test does not inherit it.
        PrevalAltare.packageSuffix = "";
    }

    /**
     * Polls up to 300 times with a 10 ms sleep, about three seconds in all. Each round idles the
     * main looper, so work that background threads posted back gets to run. The final assert fails
     * the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Measures and lays out the whole window at 1080 by 1920. Until a layout happens the lists
     * build no row views, so row() and getChildAt would find nothing.
     */
    private static void layout(Activity screen) {
        screen.getWindow().getDecorView().measure(1080, 1920);
        screen.getWindow().getDecorView().layout(0, 0, 1080, 1920);
    }

    /** The screen once its background load is done: the list holds its rows, or the empty notice shows. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, boolean empty) throws InterruptedException {
        // setup() takes the screen through create, start, resume and visible in one call.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        T activity = controller.get();
        // The view is a ListView on the sepamoshjcv screens and a RecyclerView on the kqidjoab
        // ones, so the wait below checks for an adapter according to its runtime type.
        View list = activity.findViewById(R.id.marked_list);
        // For an empty set the wait looks for any text in the window that begins with "Aún no";
        // otherwise it waits for the list to get its adapter.
        waitFor(empty ? () -> shows(activity.getWindow().getDecorView(), "Aún no")
                : () -> list instanceof ListView ? ((ListView) list).getAdapter() != null : ((RecyclerView) list).getAdapter() != null);
        // Layout comes after the wait so the rows are built from the loaded data rather than from
        // an empty list.
        layout(activity);
        return controller;
    }

    /** Row 1 of a kqidjoab list (row 0 is the title). */
    private static NoteAdapter.NoteHolder row(Activity screen) {
        // findViewHolderForAdapterPosition returns null when position 1 has no bound view, so
        // callers must have laid the screen out first.
        return (NoteAdapter.NoteHolder) ((RecyclerView) screen.findViewById(R.id.marked_list)).findViewHolderForAdapterPosition(1);
    }

    /** The long-press menu's item on row 1 of a sepamoshjcv list. */
    private static MenuItem item(Activity screen, int id) {
        ListView list = screen.findViewById(R.id.marked_list);
        // The screen's onContextItemSelected reads the row from getMenuInfo. The anonymous
        // RoboMenuItem therefore returns this info, built for child 1 at position 1 with id 0.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, 0);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /**
     * A depth-first search of the view tree for a TextView whose text starts with the prefix.
     * Matching on a prefix lets the empty notice be found from its first words alone.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private String clip() {
        // Reads the first item of the primary clip. If nothing has been copied, getPrimaryClip
        // gives null and this fails, so it is only called after a copy action.
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Checks that the next started intent targets the given reader at book 1, chapter 1, verse 3.
     * It also checks the origin value under the key that package uses, for example "Mark" under
     * cndgTrasp for the kqidjoab highlights. A missing int extra reads 0 and fails these checks.
     */
    private static void assertOpensVerse(Activity list, Class<?> reader, String originKey, String origin) {
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(reader.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("Book", 0));
        assertEquals(1, started.getIntExtra("Chap", 0));
        assertEquals(3, started.getIntExtra("Ver", 0));
        assertEquals(origin, started.getStringExtra(originKey));
    }

    /** The note editor: the text typed in and saved; the screen hears of it through onNewIntent. */
    private static void editNote(ActivityController<?> screen, String text) {
        // The latest dialog is the note editor that the context item just opened. Its first
        // EditText gets the text, and the positive button saves it.
        Dialog editor = ShadowDialog.getLatestDialog();
        findEditText(editor.getWindow().getDecorView()).setText(text);
        ((AlertDialog) editor).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the save posted, including starting the intent the screen sends to
        // itself.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started activities but does not deliver them, so the recorded intent
        // is handed to newIntent here to play the relaunch.
        screen.newIntent(shadowOf(screen.get()).getNextStartedActivity());
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void favourites() throws Exception {
        // toggleFavorite flips the flag, so one call on the fresh sample marks the verse as a
        // favourite.
        repository.toggleFavorite(1, 1, 3);
        ManzanSubsist k = open(ManzanSubsist.class, false).get();
        assertEquals(LIGHT, row(k).verseView.getText().toString());
        // The row is clicked before the context items are selected, because these RoboMenuItems
        // carry no menu info of their own.
        row(k).itemView.performClick();
        k.onContextItemSelected(new RoboMenuItem(R.id.marked_copy));
        assertTrue(clip().contains(LIGHT));
        // On this screen the search_favorites item removes the favourite, as the assert that
        // follows checks.
        k.onContextItemSelected(new RoboMenuItem(R.id.search_favorites));
        assertFalse(repository.getVerseNote(1, 1, 3).isFavorite());
        // The options item starts CarneroDesier, the screen the highlights test opens.
        shadowOf(k).clickMenuItem(R.id.search_marked);
        assertEquals(CarneroDesier.class.getName(), shadowOf(k).getNextStartedActivity().getComponent().getClassName());

        // With the favourite just removed, the sepamoshjcv favourites screen must show the empty
        // notice. Only then is the mark set again for the next screen.
        open(CieloCorrien.class, true);
        repository.toggleFavorite(1, 1, 3);
        ActivityController<CieloCorrien> sc = open(CieloCorrien.class, false);
        CieloCorrien s = sc.get();
        ((ListView) s.findViewById(R.id.marked_list)).getChildAt(1).findViewById(R.id.marked_reference).performClick();
        assertOpensVerse(s, LibradoReban.class, "uvalenJuvqf", "Fav");
        // On this screen search_marked opens the colour dialog instead of removing anything.
        // Colour 2 is picked and the stored colour is read back.
        s.onContextItemSelected(item(s, R.id.search_marked));
        ShadowDialog.getLatestDialog().findViewById(R.id.highlight_color_2).performClick();
        assertEquals(0xFFC5E1A5, repository.getVerseNote(1, 1, 3).getColor());
        // The note editor's result comes back through onNewIntent, its kind as an int: 1 saved.
        s.onContextItemSelected(item(s, R.id.marked_note));
        // The earlier screens of this test left their snackbars queued; this notice is not to wait behind them.
        TestRealms.forgetSnackbars();
        editNote(sc, "la luz primera");
        // Idle once more so the snackbar raised by the new intent is on screen before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("la luz primera", repository.getNote(1, 1, 3));
        // The saved notice is a Material snackbar, found through the library's text id inside the
        // screen's window.
        TextView notice = s.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.note_saved), String.valueOf(notice.getText()));
    }

    @Test
    public void notes() throws Exception {
        // The note sits on 1:1:3, so LugarDeclara lists it at row 1, below its title row.
        repository.saveNote(1, 1, 3, "la primera luz");
        ActivityController<LugarDeclara> k = open(LugarDeclara.class, false);
        assertEquals("la primera luz", row(k.get()).noteView.getText().toString());
        row(k.get()).itemView.performClick();
        // After the row click, marked_note opens the editor that editNote fills in and saves.
        k.get().onContextItemSelected(new RoboMenuItem(R.id.marked_note));
        editNote(k, "luz del primer día");
        assertEquals("luz del primer día", repository.getNote(1, 1, 3));
        // The screen rebuilds its list after the new intent, and a fresh layout binds the rows so
        // row() sees the edited text.
        layout(k.get());
        assertEquals("luz del primer día", row(k.get()).noteView.getText().toString());

        // DelitGabao is opened on the same note. Its editor is reached through item(), which
        // supplies the row.
        ActivityController<DelitGabao> s = open(DelitGabao.class, false);
        s.get().onContextItemSelected(item(s.get(), R.id.marked_note));
        // Saving empty text clears the note, so the wait below expects the list's adapter to drop
        // to a single item.
        editNote(s, "");
        assertEquals("", repository.getNote(1, 1, 3));
        ListView list = s.get().findViewById(R.id.marked_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        ((AutoCompleteTextView) s.get().findViewById(R.id.search_input)).setText("luz");
        // With "luz" typed in the field, the go button starts TreintaRaices and leaves the query
        // in PrevalAltare.packageSuffix, which the after-hook clears.
        s.get().findViewById(R.id.search_go).performClick();
        assertEquals(TreintaRaices.class.getName(), shadowOf(s.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("luz", PrevalAltare.packageSuffix);
    }

    @Test
    public void highlights() throws Exception {
        // The colour is seeded so the kqidjoab highlights screen has one row, painted with that
        // colour as a ColorDrawable background.
        repository.setHighlight(1, 1, 3, 0xFFFFF59D);
        CarneroDesier k = open(CarneroDesier.class, false).get();
        assertEquals(0xFFFFF59D, ((ColorDrawable) row(k).itemView.getBackground()).getColor());
        // The reference view opens FornicaMiser at the verse, with the origin "Mark" under
        // cndgTrasp.
        row(k).itemView.findViewById(R.id.marked_reference).performClick();
        assertOpensVerse(k, FornicaMiser.class, "cndgTrasp", "Mark");
        // After a row click, search_marked clears the colour to 0 on this screen.
        row(k).itemView.performClick();
        k.onContextItemSelected(new RoboMenuItem(R.id.search_marked));
        assertEquals(0, repository.getVerseNote(1, 1, 3).getColor());
        // Only one item remains, the title row that row() skips, so the verse's row is gone.
        assertEquals(1, ((RecyclerView) k.findViewById(R.id.marked_list)).getAdapter().getItemCount());

        // The highlight is set again for the sepamoshjcv screen, which copies the verse and then
        // clears the mark through item().
        repository.setHighlight(1, 1, 3, 0xFFFFF59D);
        EfesoCuaren s = open(EfesoCuaren.class, false).get();
        s.onContextItemSelected(item(s, R.id.marked_copy));
        assertTrue(clip().contains(LIGHT));
        s.onContextItemSelected(item(s, R.id.search_marked));
        assertEquals(0, repository.getVerseNote(1, 1, 3).getColor());
    }

    @Test
    public void theSetKNotesSheetMakesThePictureOfTheVersesBook() throws Exception {
        // The note is on book 43 so that the b_id of the picture intent can be told apart from
        // book 1 and from the default 0.
        repository.saveNote(43, 1, 3, "la luz verdadera");
        LugarDeclara k = open(LugarDeclara.class, false).get();
        row(k).itemView.performClick();
        // Here search_marked opens a sheet, and idling lets it show before its share-image button
        // is clicked.
        k.onContextItemSelected(new RoboMenuItem(R.id.search_marked));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.sheet_share_image).performClick();
        assertEquals(43, shadowOf(k).getNextStartedActivity().getIntExtra("b_id", 0));
    }

    @Test
    public void aNoticeThatComesBeforeTheListIsLoadedIsSkipped() throws Exception {
        // Both marks are set so that each of the two screens has a row to load.
        repository.setHighlight(1, 1, 3, 0xFFFFF59D);
        repository.toggleFavorite(1, 1, 3);
        for (Class<? extends Activity> screen : List.of(EfesoCuaren.class, CieloCorrien.class)) {
            // Only create() is run, so the new intent with origin 1 arrives before start and
            // resume, while the list is still loading.
            ActivityController<? extends Activity> s = Robolectric.buildActivity(screen).create();
            s.newIntent(new Intent(app, screen).putExtra("uvalenJuvqf", 1));
            ListView list = s.start().resume().visible().get().findViewById(R.id.marked_list);
            // The test passes when each screen still gets its adapter after the early notice.
            waitFor(() -> list.getAdapter() != null);
        }
    }
}
