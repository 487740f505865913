/*
 * Robolectric tests that drive the two verse-search screens, LomosGavilla with a RecyclerView and
 * TreintaRaices with a ListView, against a sample Bible put in the files directory before every
 * test. Each test builds a screen and types a query, then fires the search key. It polls the main
 * looper until the list gets an adapter and lays the window out so hit rows exist as child views.
 * It then checks the highlighted text, the paging status and the intent a tap starts. Static
 * fields of PrevalAltare are shared by all tests in the JVM, so they are reset around each one.
 */
package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static biblia.de.estudio.reina.valera.TestRealms.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade;
import biblia.de.estudio.reina.valera.kqidjoab.LomosGavilla;
import biblia.de.estudio.reina.valera.sepamoshjcv.TreintaRaices;

import io.realm.Realm;


import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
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

/** The verse searches of both sets (LomosGavilla, TreintaRaices) on the sample Bible. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The application context, used for the files directory, package name, string resources and
     * shared preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void installSample() throws Exception {
        // The second-Bible test later copies the .muestra.realm file found in the files directory,
        // and installLongBible overwrites that same name, so both depend on this running first.
        TestRealms.installSample();
        // These PrevalAltare fields are static and outlive a test; clearing them keeps one test's
        // search mode, last query or suffix out of the next. The last test relies on packageSuffix
        // starting null, since it expects the search to set it to "día".
        PrevalAltare.readingMode = true;
        PrevalAltare.searchMode = null;
        PrevalAltare.lastSearch = null;
        PrevalAltare.packageSuffix = null;
    }

    @After
    public void forgetStartUp() {
        // Undoes the static flags so a state switched on during a test does not carry into later
        // test classes.
        PrevalAltare.readingMode = false;
        PrevalAltare.resourceDbEnabled = false;
    }

    /** Types the query (with its accent, as a reader would) and waits for the page. */
    private static <T extends Activity> T search(T screen, String query, BooleanSupplier shown) throws InterruptedException {
        AutoCompleteTextView box = screen.findViewById(R.id.search_input);
        box.setText(query);
        // onEditorAction with IME_ACTION_SEARCH plays the keyboard's search key, which is what
        // starts the search here.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return waitFor(screen, shown);
    }

    private static <T extends Activity> T waitFor(T screen, BooleanSupplier shown) throws InterruptedException {
        // Polls at most 500 rounds of about 10 ms, roughly five seconds; each round idles the main
        // looper so results posted back from other threads get delivered.
        for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the page never appeared within the polling limit.
        assertTrue(shown.getAsBoolean());
        // Measuring and laying out the decor view gives the lists a size, so they create child
        // rows; without it getChildCount stays 0 and the row helpers return nothing.
        screen.getWindow().getDecorView().measure(1080, 1920);
        screen.getWindow().getDecorView().layout(0, 0, 1080, 1920);
        return screen;
    }

    /** The place and text of each row, "Génesis 1:5 A la luz...", and checks each text marks its match. */
    private static List<String> rows(List<View> views) {
        List<String> rows = new ArrayList<>();
        for (View row : views) {
            // The cast fails unless the result text is a Spanned, so the highlight must come as
            // spans on the text itself.
            Spanned text = (Spanned) ((TextView) row.findViewById(R.id.result_text)).getText();
            BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
            assertTrue(marks.length > 0);
            // The first background-colour span must cover the query word in any case and with or
            // without its accent. For example, "Día" becomes "dia" after folding í and
            // lower-casing, so it passes.
            assertEquals("dia", text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString().replace('í', 'i').toLowerCase());
            // Builds e.g. "Génesis 1:5 A la luz..." as the reference, one space, then the verse
            // text.
            rows.add(((TextView) row.findViewById(R.id.result_reference)).getText() + " " + text);
        }
        return rows;
    }

    private static List<View> rows(RecyclerView list) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The RecyclerView's adapter may also show children from other adapters of its
            // ConcatAdapter, so only views holding a result_text count as hits.
            if (list.getChildAt(i).findViewById(R.id.result_text) != null) views.add(list.getChildAt(i));
        }
        return views;
    }

    private static List<View> rows(ListView list) {
        List<View> views = new ArrayList<>();
        // In the ListView every child is taken as a hit row.
        for (int i = 0; i < list.getChildCount(); i++) views.add(list.getChildAt(i));
        return views;
    }

    /** The Bible in use becomes one of 60 verses that all speak of light: two pages of hits. */
    private void installLongBible() throws IOException {
        // A tab-separated file whose first line names the columns. Each line that follows is book
        // 19, chapter 119, verse n, and carries "luz" in both text columns. That gives 60 hits for
        // "luz", which at 50 a page makes one full page and one of 10.
        StringBuilder realm = new StringBuilder("@BibleItem\tbook\tchapter\tverse\tacordeisHermanos\ttinajaSoliai\n");
        for (int verse = 1; verse <= 60; verse++) {
            realm.append("19\t119\t").append(verse).append("\tLa luz ").append(verse).append(".\tla luz ").append(verse).append('\n');
        }
        // Writes over the sample file under the same name, so the screen opened afterwards
        // searches these 60 verses instead.
        Files.write(new File(app.getFilesDir(), app.getPackageName() + ".muestra.realm").toPath(), realm.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.search_status)).getText().toString();
    }

    private void assertOpensGenesis(Activity screen, View row, String reader, String originKey) {
        // A click on the first hit must start the reader on Genesis 1:5 with 50 chapters. The
        // origin "Search" is stored under a key that differs per screen, hence originKey.
        row.performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("biblia.de.estudio.reina.valera." + reader, started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("Book", 0));
        assertEquals(1, started.getIntExtra("Chap", 0));
        assertEquals(5, started.getIntExtra("Ver", 0));
        assertEquals(50, started.getIntExtra("ChapQuant", 0));
        assertEquals("Génesis", started.getStringExtra("BookName"));
        assertEquals("Search", started.getStringExtra(originKey));
    }

    @Test
    public void kqidjoab_findsTheVersesMarkedKeepsTheQueryAndATapOpensTheReader() throws InterruptedException {
        LomosGavilla screen = Robolectric.buildActivity(LomosGavilla.class).setup().get();
        RecyclerView list = search(screen, "día", () -> ((RecyclerView) screen.findViewById(R.id.search_list)).getAdapter() != null)
                .findViewById(R.id.search_list);
        List<String> rows = rows(rows(list));
        // The sample has four verses containing "día"; they are listed in book order, Genesis
        // first.
        assertEquals(4, rows.size());
        assertEquals("Génesis 1:5 A la luz la llama día y a la oscuridad, noche; así termina el primer día.", rows.get(0));
        assertEquals("Génesis 1:7", rows.get(1).substring(0, 11));
        assertEquals("1-4 / 4", status(screen));
        assertOpensGenesis(screen, rows(list).get(0), "kqidjoab.FornicaMiser", "cndgTrasp");

        // A fresh screen after finishing must restore the last query into the box and offer it as
        // the first suggestion.
        screen.finish();
        LomosGavilla again = Robolectric.buildActivity(LomosGavilla.class).setup().get();
        waitFor(again, () -> ((RecyclerView) again.findViewById(R.id.search_list)).getAdapter() != null);
        AutoCompleteTextView box = again.findViewById(R.id.search_input);
        assertEquals("día", box.getText().toString());
        assertEquals("día", box.getAdapter().getItem(0));
    }

    @Test
    public void kqidjoab_exactWordLeavesOutLongerWords() throws InterruptedException {
        LomosGavilla screen = Robolectric.buildActivity(LomosGavilla.class).setup().get();
        RecyclerView list = search(screen, "día", () -> ((RecyclerView) screen.findViewById(R.id.search_list)).getAdapter() != null)
                .findViewById(R.id.search_list);
        // Clearing the adapter makes the wait below notice the new result rather than the one
        // already shown.
        list.setAdapter(null);
        screen.findViewById(R.id.search_mode_word).performClick();
        waitFor(screen, () -> list.getAdapter() != null);
        List<String> rows = rows(rows(list));
        // Exact-word mode drops two of the four hits from the plain search, keeping two, the
        // second of them in Juan.
        assertEquals(2, rows.size());
        assertEquals("Juan 1:8", rows.get(1).substring(0, 8));
    }

    @Test
    public void kqidjoab_searchesTheSecondBibleToo() throws Exception {
        File files = app.getFilesDir();
        // Copies the sample under the resource_db name so the second Bible holds the same verses.
        // After initRealms each Bible gives four hits, hence "1-8 / 8".
        Files.copy(new File(files, app.getPackageName() + ".muestra.realm").toPath(),
                new File(files, app.getPackageName() + "." + app.getString(R.string.resource_db) + ".realm").toPath());
        TratanVerdade.wderraMisera.initRealms(app);
        LomosGavilla screen = Robolectric.buildActivity(LomosGavilla.class).setup().get();
        search(screen, "día", () -> ((RecyclerView) screen.findViewById(R.id.search_list)).getAdapter() != null);
        assertEquals("1-8 / 8", status(screen));
    }

    @Test
    public void kqidjoab_showsFiftyHitsAPage() throws Exception {
        installLongBible();
        LomosGavilla screen = Robolectric.buildActivity(LomosGavilla.class).setup().get();
        RecyclerView list = search(screen, "luz", () -> ((RecyclerView) screen.findViewById(R.id.search_list)).getAdapter() != null)
                .findViewById(R.id.search_list);
        // 60 hits at 50 a page: the first page shows 1-50 and the next shows 51-60.
        assertEquals("1-50 / 60", status(screen));
        list.setAdapter(null);
        screen.findViewById(R.id.search_next).performClick();
        waitFor(screen, () -> list.getAdapter() != null);
        assertEquals("51-60 / 60", status(screen));
        // The hits live in the second adapter of the ConcatAdapter; on page two it holds the
        // remaining 10.
        assertEquals(10, ((ConcatAdapter) list.getAdapter()).getAdapters().get(1).getItemCount());

        // A swipe to the right across a hit turns back to the first page and opens nothing.
        touch(list, 100, 900, rows(list).get(0).getY() + 10);
        waitFor(screen, () -> status(screen).equals("1-50 / 60"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void sepamoshjcv_showsFiftyHitsAPage() throws Exception {
        installLongBible();
        TreintaRaices screen = Robolectric.buildActivity(TreintaRaices.class).setup().get();
        ListView list = search(screen, "luz", () -> ((ListView) screen.findViewById(R.id.search_list)).getAdapter() != null)
                .findViewById(R.id.search_list);
        // The ListView screen also pages by 50 but states the range as "label: a-b de total".
        assertEquals(50, list.getAdapter().getCount());
        list.setAdapter(null);
        screen.findViewById(R.id.search_next).performClick();
        waitFor(screen, () -> list.getAdapter() != null);
        assertEquals(app.getString(R.string.search_results_label) + ": 51-60 de 60", status(screen));
        assertEquals(10, list.getAdapter().getCount());

        // A swipe that starts on a hit turns the page either way and opens nothing; a tap opens the hit and selects its row.
        float y = list.getChildAt(0).getY() + 10;
        touch(list, 100, 900, y);
        waitFor(screen, () -> status(screen).endsWith(": 1-50 de 60"));
        // A swipe to the left goes forward again, back to page two.
        touch(list, 900, 100, y);
        waitFor(screen, () -> status(screen).endsWith(": 51-60 de 60"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        waitFor(screen, () -> list.getChildCount() > 0);
        // Equal start and end x makes a tap; idling for a second lets any delayed click handling
        // run before the intent is read.
        touch(list, 100, 100, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("biblia.de.estudio.reina.valera.sepamoshjcv.LibradoReban", started.getComponent().getClassName());
        // Verse 51 confirms the tap opened the first hit of page two rather than of page one.
        assertEquals(51, started.getIntExtra("Ver", 0));
        assertTrue(list.getChildAt(0).isSelected());
    }

    @Test
    public void sepamoshjcv_findsTheVersesMarkedAndATapOpensTheReader() throws InterruptedException {
        TreintaRaices screen = Robolectric.buildActivity(TreintaRaices.class).setup().get();
        ListView list = search(screen, "día", () -> ((ListView) screen.findViewById(R.id.search_list)).getAdapter() != null)
                .findViewById(R.id.search_list);
        List<String> rows = rows(rows(list));
        assertEquals(4, rows.size());
        assertEquals("Salmos 23:6", rows.get(2).substring(0, 11));
        assertEquals(app.getString(R.string.search_results_label) + ": 1-4 de 4", status(screen));
        assertOpensGenesis(screen, rows(list).get(0), "sepamoshjcv.LibradoReban", "uvalenJuvqf");
        // The query is kept in the "hdisceTfeov" string set of the "oqueriaEnsenar" preferences.
        assertTrue(app.getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE).getStringSet("hdisceTfeov", null).contains("día"));
        assertEquals("día", PrevalAltare.packageSuffix);
    }

    /** The main Bible realm the search screen has open now. */
    private static Realm realm(Activity screen) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the screen's own class, so both screens
        // must declare "realm" themselves or this throws NoSuchFieldException.
        Field realm = screen.getClass().getDeclaredField("realm");
        realm.setAccessible(true);
        return (Realm) realm.get(screen);
    }

    @Test
    public void aNewSearchAndLeavingCloseTheDatabasesOfTheSearchBefore() throws Exception {
        // Runs the same check on both screens; each one has its own controller so it can be driven
        // through destruction.
        for (Class<? extends Activity> type : List.of(LomosGavilla.class, TreintaRaices.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Activity screen = controller.get();
            android.view.View list = screen.findViewById(R.id.search_list);
            // The wait works for either list type by asking whichever adapter the view has.
            BooleanSupplier shown = () -> (list instanceof RecyclerView ? ((RecyclerView) list).getAdapter() : ((ListView) list).getAdapter()) != null;
            search(screen, "día", shown);
            Realm first = realm(screen);
            if (list instanceof RecyclerView) ((RecyclerView) list).setAdapter(null); else ((ListView) list).setAdapter(null);
            search(screen, "luz", shown);
            Realm second = realm(screen);
            controller.pause().stop().destroy();
            // The realm from the first search and the one from the second must both end up closed
            // once the screen is destroyed.
            waitFor(screen, () -> first.isClosed() && second.isClosed());
        }
    }

    @Test
    public void sepamoshjcv_wholeWordLeavesOutLongerWords() throws InterruptedException {
        TreintaRaices screen = Robolectric.buildActivity(TreintaRaices.class).setup().get();
        ListView list = search(screen, "día", () -> ((ListView) screen.findViewById(R.id.search_list)).getAdapter() != null)
                .findViewById(R.id.search_list);
        list.setAdapter(null);
        screen.findViewById(R.id.search_mode_word).performClick();
        waitFor(screen, () -> list.getAdapter() != null);
        List<String> rows = rows(rows(list));
        // Whole-word mode on this screen keeps the same two hits as exact-word mode on the other.
        assertEquals(2, rows.size());
        assertEquals("Juan 1:8", rows.get(1).substring(0, 8));
    }
}
