/*
 * Tests the chapter grid screens of both sets: DerribSenta with a RecyclerView and AquestBichr
 * with a GridView. Each is opened for book 43 with its name and an origin value under the set's
 * own key. The tests check the chapter count from the sample, the reader intent and remembered
 * chapter after a tap, the menu targets, the search boxes seeded from stored past searches,
 * shortcut pinning, and switching books from the title's dialog. Started activities are taken one
 * at a time from the shadow, so each assertStarted checks the next start in order.
 */
package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import biblia.de.estudio.reina.valera.kqidjoab.DerribSenta;
import biblia.de.estudio.reina.valera.kqidjoab.FornicaMiser;
import biblia.de.estudio.reina.valera.kqidjoab.LomosGavilla;
import biblia.de.estudio.reina.valera.kqidjoab.ManzanSubsist;
import biblia.de.estudio.reina.valera.kqidjoab.PersoBethe;
import biblia.de.estudio.reina.valera.sepamoshjcv.AquestBichr;
import biblia.de.estudio.reina.valera.sepamoshjcv.CieloCorrien;
import biblia.de.estudio.reina.valera.sepamoshjcv.LibradoReban;
import biblia.de.estudio.reina.valera.sepamoshjcv.TreintaRaices;
import biblia.de.estudio.reina.valera.sepamoshjcv.XzjfdSephar;


import java.util.Collections;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The chapter grids of both sets (DerribSenta, AquestBichr) on the sample Bible. */
@RunWith(RobolectricTestRunner.class)
public class ChaptersTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void installSample() throws Exception {
        TestRealms.installSample();
        // The static flag is set as it stands after a finished first run, and forgetStartUp clears
        // it afterwards.
        PrevalAltare.readingMode = true;
    }

    @After
    public void forgetStartUp() {
        PrevalAltare.readingMode = false;
    }

    /** John (book 43) opened from the home screen without a chapter count: the sample's 21 chapters. */
    private <T extends Activity> T open(Class<T> screen, String originKey) {
        // No ChapQuant extra is passed, so the 21 chapters the grids show must come from the
        // sample itself.
        Intent intent = new Intent(app, screen).putExtra("Book", 43).putExtra("BookName", "Juan").putExtra(originKey, "Main");
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // A measure and layout pass lets the RecyclerView bind the view holders that
        // findViewHolderForAdapterPosition returns; without it the lookup finds nothing to click.
        activity.getWindow().getDecorView().measure(1080, 1920);
        activity.getWindow().getDecorView().layout(0, 0, 1080, 1920);
        return activity;
    }

    private static void assertStarted(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls check
        // consecutive starts.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private void assertOpensChapter(Activity grid, Class<?> reader, String originKey) {
        Intent started = shadowOf(grid).getNextStartedActivity();
        assertEquals(reader.getName(), started.getComponent().getClassName());
        assertEquals(43, started.getIntExtra("Book", 0));
        assertEquals(3, started.getIntExtra("Chap", 0));
        assertEquals(21, started.getIntExtra("ChapQuant", 0));
        assertEquals("Juan", started.getStringExtra("BookName"));
        assertEquals("Chap", started.getStringExtra(originKey));
        // Opening chapter 3 stores "3" as a string under "last" followed by the book name, here
        // lastJuan.
        assertEquals("3", app.getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE).getString("lastJuan", null));
    }

    @Test
    public void kqidjoab_gridShowsTheChaptersAndATapOpensTheReader() {
        DerribSenta grid = open(DerribSenta.class, "cndgTrasp");
        RecyclerView list = grid.findViewById(R.id.book_chapters_list);
        assertEquals(21, list.getAdapter().getItemCount());
        // Adapter position 2 is chapter 3, the chapter assertOpensChapter expects.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertOpensChapter(grid, FornicaMiser.class, "cndgTrasp");
    }

    @Test
    public void kqidjoab_openedFromHomeOffersTheShortcut() throws InterruptedException {
        open(DerribSenta.class, "cndgTrasp");
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Polls up to 200 times at 10 ms each without idling the looper, then expects exactly one
        // pinned shortcut and the shorcutInstalled key to be present.
        for (int i = 0; i < 200 && shortcuts.getPinnedShortcuts().isEmpty(); i++) Thread.sleep(10);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertTrue(app.getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE).contains("shorcutInstalled"));
    }

    @Test
    public void sepamoshjcv_gridShowsTheChaptersAndATapOpensTheReader() {
        AquestBichr grid = open(AquestBichr.class, "uvalenJuvqf");
        GridView cells = grid.findViewById(R.id.chapterGrid);
        assertEquals(21, cells.getAdapter().getCount());
        // The grid counts from 0, so position 2 with id 3 is chapter 3.
        cells.performItemClick(cells.getChildAt(2), 2, 3);
        assertOpensChapter(grid, LibradoReban.class, "uvalenJuvqf");
    }

    /** Started with no extras (no book), the grid screen still opens and stays. */
    @Test
    public void sepamoshjcv_withoutExtrasTheScreenOpens() {
        // The screen is built with no book extras at all and must not finish itself.
        AquestBichr grid = Robolectric.buildActivity(AquestBichr.class, new Intent(app, AquestBichr.class)).setup().get();
        assertFalse(grid.isFinishing());
    }

    @Test
    public void kqidjoab_menuStartsItsScreens() {
        DerribSenta grid = open(DerribSenta.class, "cndgTrasp");
        // clickMenuItem goes through the activity's own menu handling, just as a real tap on the
        // item would.
        shadowOf(grid).clickMenuItem(R.id.favorites);
        assertStarted(grid, ManzanSubsist.class);
        shadowOf(grid).clickMenuItem(R.id.ads);
        assertStarted(grid, PersoBethe.class);
    }

    @Test
    public void sepamoshjcv_menuStartsItsScreens() {
        AquestBichr grid = open(AquestBichr.class, "uvalenJuvqf");
        shadowOf(grid).clickMenuItem(R.id.docenaCincoNueveb);
        assertStarted(grid, CieloCorrien.class);
        shadowOf(grid).clickMenuItem(R.id.docenaCuatrod);
        assertStarted(grid, XzjfdSephar.class);
    }

    @Test
    public void kqidjoab_searchBoxOffersThePastSearchesAndOpensTheSearch() {
        app.getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE).edit()
                .putStringSet("hestenJurara", Collections.singleton("amor")).commit();
        DerribSenta grid = open(DerribSenta.class, "cndgTrasp");
        AutoCompleteTextView box = grid.findViewById(R.id.search_auto_complete);
        assertEquals("amor", box.getAdapter().getItem(0));
        // The IME search action runs the search. The surrounding spaces are trimmed, so
        // PrevalAltare.lastSearch holds "luz".
        box.setText(" luz ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertStarted(grid, LomosGavilla.class);
        assertEquals("luz", PrevalAltare.lastSearch);
    }

    @Test
    public void sepamoshjcv_searchBoxOffersThePastSearchesAndOpensTheSearch() {
        app.getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE).edit()
                .putStringSet("hdisceTfeov", Collections.singleton("amor")).commit();
        AquestBichr grid = open(AquestBichr.class, "uvalenJuvqf");
        AutoCompleteTextView box = grid.findViewById(R.id.fichorEnganchesprimero);
        assertEquals("amor", box.getAdapter().getItem(0));
        box.setText("luz");
        // This set runs its search from a separate button and keeps the query in
        // PrevalAltare.packageSuffix.
        grid.findViewById(R.id.choAquelMeanscuatro).performClick();
        assertStarted(grid, TreintaRaices.class);
        assertEquals("luz", PrevalAltare.packageSuffix);
    }

    @Test
    public void sepamoshjcv_titlePicksAnotherBook() {
        AquestBichr grid = open(AquestBichr.class, "uvalenJuvqf");
        grid.findViewById(R.id.tituloSoloSiete).performClick();
        ListView books = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 7 in the dialog's book list is Rut. The title and the grid update in place, and
        // the grid shows the sample's 4 chapters.
        books.performItemClick(null, 7, 7);
        assertEquals("Rut", ((TextView) grid.findViewById(R.id.tituloSoloSiete)).getText().toString());
        assertEquals(4, ((GridView) grid.findViewById(R.id.chapterGrid)).getAdapter().getCount());
    }
}
