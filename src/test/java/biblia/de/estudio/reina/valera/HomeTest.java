/*
 * Robolectric tests that start the two sets of splash and home activities on the sample Bible and
 * check which screen each starts next, with which extras and which saved preferences. Almost every
 * test calls installSample first; the first-run tests instead set readingMode false, and @After
 * resets everything. The helpers share the application's started-activity queue: waitFor advances
 * the paused main looper and real time together, nextStarted pops intents off that queue in start
 * order, and nextStarted(Class) throws away the ones in between. configServer points the app's
 * config address at a local HttpServer and records what was posted to it.
 */
package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import biblia.de.estudio.reina.valera.kqidjoab.CarneroDesier;
import biblia.de.estudio.reina.valera.kqidjoab.DerribSenta;
import biblia.de.estudio.reina.valera.kqidjoab.FornicaMiser;
import biblia.de.estudio.reina.valera.kqidjoab.HeredaLlama;
import biblia.de.estudio.reina.valera.kqidjoab.LomosGavilla;
import biblia.de.estudio.reina.valera.kqidjoab.LugarDeclara;
import biblia.de.estudio.reina.valera.kqidjoab.MandaAurora;
import biblia.de.estudio.reina.valera.kqidjoab.ManzanSubsist;
import biblia.de.estudio.reina.valera.kqidjoab.PersoBethe;
import biblia.de.estudio.reina.valera.kqidjoab.RecibirOfrecer;
import biblia.de.estudio.reina.valera.kqidjoab.SantifiJeremi;
import biblia.de.estudio.reina.valera.kqidjoab.SempitOfrece;
import biblia.de.estudio.reina.valera.sepamoshjcv.AbrieVienen;
import biblia.de.estudio.reina.valera.sepamoshjcv.AcostoCspwd;
import biblia.de.estudio.reina.valera.sepamoshjcv.AquestBichr;
import biblia.de.estudio.reina.valera.sepamoshjcv.CieloCorrien;
import biblia.de.estudio.reina.valera.sepamoshjcv.DelitGabao;
import biblia.de.estudio.reina.valera.sepamoshjcv.EfesoCuaren;
import biblia.de.estudio.reina.valera.sepamoshjcv.GentiAtemori;
import biblia.de.estudio.reina.valera.sepamoshjcv.LibradoReban;
import biblia.de.estudio.reina.valera.sepamoshjcv.SeguidlAument;
import biblia.de.estudio.reina.valera.sepamoshjcv.TreintaRaices;
import biblia.de.estudio.reina.valera.sepamoshjcv.ValleBraza;
import biblia.de.estudio.reina.valera.sepamoshjcv.XzjfdSephar;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;


import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The splash screens and home screens of both sets, from their launchers on the sample Bible. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static void installSample() throws ReflectiveOperationException {
        // Installs the sample Bible through TestRealms, then sets readingMode true. With
        // readingMode false the splashes start RecibirOfrecer or ValleBraza instead of home, as
        // the first-run tests show.
        TestRealms.installSample();
        PrevalAltare.readingMode = true;
    }

    /** The next test's Application sets its own night mode: AppCompat would recreate this test's screens in it. */
    @After
    public void forgetTheOpenScreens() throws ReflectiveOperationException {
        // JUnit runs this even after a failed test, so a failing test's screens do not carry over
        // into the next one.
        TestRealms.reset();
    }

    private static SharedPreferences prefs() {
        // The app's own preferences file. Tests fill it before a screen starts and poll it for
        // what the app saved, so this name has to stay the one the app uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 800 rounds, each moving the main looper's clock on by 10 ms and sleeping 10 ms of
        // real time so worker threads progress too: about 8 s of each clock at most. A condition
        // that is already true returns at once without idling.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Fails the test when time runs out rather than returning quietly, so callers can use the
        // awaited state right away.
        assertTrue(done.getAsBoolean());
    }

    /** The next screen the app starts, waited for while the main looper and the workers run. */
    private static Intent nextStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Intent> next = new AtomicReference<>();
        // Each poll pops at most one intent. When next is still null, compareAndSet always
        // succeeds and stores whatever was popped, which may be null. Once an intent is held, the
        // first test short-circuits, so the final check in waitFor does not pop and lose a second
        // intent.
        waitFor(() -> next.get() != null || next.compareAndSet(null, shadowOf(app).getNextStartedActivity()) && next.get() != null);
        return next.get();
    }

    private static void assertStarts(Class<?> screen, Intent intent) {
        // Matches by class name because an intent's component carries names, not classes. An
        // implicit intent has no component, so use nextStarted(Class) where one may come first.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** A local config server (the address the app asks, pointed at it) that answers json and keeps what was posted. */
    private static HttpServer configServer(String json, AtomicReference<String> posted) throws java.io.IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default,
        // so tests never clash on a fixed port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The app's config address is set to this server's root with the chosen port, and the
        // context below is the path its request must reach.
        NotifyTest.LocalAddresses.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/biblia.de.estudio.reina.valera.json", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // Stores "METHOD body" after reading the whole request body, so callers can check
                // the prefix "POST request=".
                posted.set(exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count; every config string
            // here is ASCII, so for them the two are equal.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The handler runs on the server's own thread, which is why callers poll posted and the
        // preferences instead of reading them once.
        server.start();
        return server;
    }

    /**
     * The two tests that use configServer run with NotifyTest.LocalAddresses as a shadow, and
     * configServer sets that class's url field.
     */
    @Test
    @Config(shadows = NotifyTest.LocalAddresses.class)
    public void kqidjoabSplashFetchesTheConfigAndOpensHome() throws Exception {
        installSample();
        AtomicReference<String> posted = new AtomicReference<>();
        HttpServer server = configServer("{\"splash\":1,\"store\":1,\"video\":0,\"exit_ad\":0}", posted);
        try {
            // The splash is built only once getRequestQueue() is non-null. The request it then
            // makes is checked through what the server recorded.
            waitFor(() -> PrevalAltare.getRequestQueue() != null);
            Robolectric.buildActivity(SempitOfrece.class).setup();
            Intent home = nextStarted();
            assertStarts(PosaroJerimot.class, home);
            // The same "cndgTrasp" value is what the notification-permission test passes to make
            // home behave as if the splash opened it.
            assertEquals("nizquierSunit", home.getStringExtra("cndgTrasp"));
            // Polled, because home can be started before the config's "store":1 is written to
            // preferences.
            waitFor(() -> prefs().getInt("store", 0) == 1);
            assertTrue(posted.get().startsWith("POST request="));
        } finally {
            // In finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void kqidjoabSplashSendsTheFirstRunToTheLoader() throws Exception {
        // No sample is installed and readingMode is false, so the splash must start
        // RecibirOfrecer, not home.
        PrevalAltare.readingMode = false;
        Robolectric.buildActivity(SempitOfrece.class).setup();
        assertStarts(RecibirOfrecer.class, nextStarted());
    }

    @Test
    public void kqidjoabDeepLinkOpensItsChapter() throws Exception {
        installSample();
        // Book 43 chapter 3 arrives as Juan 3, and the reader also gets ChapQuant 21, that book's
        // chapter count in the sample.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("biblia.de.estudio.reina.valera://R?B=43&C=3"));
        Robolectric.buildActivity(SempitOfrece.class, link).setup();
        Intent home = nextStarted();
        assertStarts(PosaroJerimot.class, home);
        // The reader is started by home, not by the splash, so the link has to reach home through
        // its intent.
        ActivityController<PosaroJerimot> running = Robolectric.buildActivity(PosaroJerimot.class, home).setup();
        Intent reader = nextStarted();
        assertStarts(FornicaMiser.class, reader);
        assertEquals(43, reader.getIntExtra("Book", 0));
        assertEquals(3, reader.getIntExtra("Chap", 0));
        assertEquals(21, reader.getIntExtra("ChapQuant", 0));
        assertEquals("Juan", reader.getStringExtra("BookName"));

        // A link while the home screen is open under the reader: the splash brings that same screen back.
        running.pause().stop();
        Robolectric.buildActivity(SempitOfrece.class, link.setData(Uri.parse("biblia.de.estudio.reina.valera://R?B=19&C=23"))).setup();
        // Home is restarted, given the intent the new splash started for it, then resumed. The
        // reader that follows must open Salmos 23 (19, 23) from the second link, not Juan 3 from
        // the first.
        running.restart().newIntent(nextStarted(PosaroJerimot.class)).resume();
        reader = nextStarted(FornicaMiser.class);
        assertEquals(19, reader.getIntExtra("Book", 0));
        assertEquals(23, reader.getIntExtra("Chap", 0));
    }

    @Test
    public void sepamoshjcvSplashOpensHomeThenThePendingScreen() throws Exception {
        installSample();
        // The reminder as its alarm saves it: book|group|chapter|verse| |chapters|name| .
        prefs().edit().putString("rememberVerse", "19|1|23|1| |150|Salmos| ").commit();
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), AcostoCspwd.class).putExtra("Action", "Remember");
        // The "Remember" action travels through home: the reader receives it as "uvalenJuvqf".
        Robolectric.buildActivity(AcostoCspwd.class, notification).setup();
        Intent home = nextStarted();
        assertStarts(LiberSinago.class, home);
        assertEquals("niniquiMalda", home.getStringExtra("uvalenJuvqf"));
        Robolectric.buildActivity(LiberSinago.class, home).setup();
        // Skips anything home starts first, such as the notification-permission request.
        Intent reader = nextStarted(LibradoReban.class);
        assertEquals(19, reader.getIntExtra("Book", 0));
        assertEquals(23, reader.getIntExtra("Chap", 0));
        // 150 and "Salmos" come from the sixth and seventh fields of the saved string.
        assertEquals(150, reader.getIntExtra("ChapQuant", 0));
        assertEquals("Salmos", reader.getStringExtra("BookName"));
        assertEquals("Remember", reader.getStringExtra("uvalenJuvqf"));

        // The day/night switch starts the splash again to reopen the last chapter read.
        prefs().edit().putInt("lastBook", 8).putString("lastRut", "2").commit();
        // With "htenedUzziel" true the splash reopens the last chapter: lastBook 8 with "2" under
        // "lastRut" (the tests key the chapter as "last" plus the book name, as "lastJuan" below)
        // must give Rut 2, whose book has 4 chapters.
        Robolectric.buildActivity(AcostoCspwd.class, new Intent(RuntimeEnvironment.getApplication(), AcostoCspwd.class)
                .putExtra("Action", "Verses").putExtra("htenedUzziel", true)).setup();
        Robolectric.buildActivity(LiberSinago.class, nextStarted(LiberSinago.class)).setup();
        reader = nextStarted(LibradoReban.class);
        assertEquals(List.of(8, 2, 4), List.of(reader.getIntExtra("Book", 0), reader.getIntExtra("Chap", 0), reader.getIntExtra("ChapQuant", 0)));
        assertEquals("Rut", reader.getStringExtra("BookName"));
    }

    @Test
    public void bothSplashesOpenHomeWhenPausedAndResumedBeforeTheirCheck() throws Exception {
        installSample();
        // Each splash is paused and resumed straight after setup, and each must still start its
        // own home: PosaroJerimot for one set, LiberSinago for the other.
        Robolectric.buildActivity(SempitOfrece.class).setup().pause().resume();
        assertStarts(PosaroJerimot.class, nextStarted());
        Robolectric.buildActivity(AcostoCspwd.class).setup().pause().resume();
        assertStarts(LiberSinago.class, nextStarted());
    }

    @Test
    public void bothWebPagesShowTheNextPageAfterAFailedOne() throws Exception {
        installSample();
        // The proxy answers true to isForMainFrame, so the error counts as one in the page itself.
        // The error object passed with it is null.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> "isForMainFrame".equals(method.getName()));
        // Both web screens are run through the same sequence.
        for (Class<? extends Activity> screen : List.of(HeredaLlama.class, SeguidlAument.class)) {
            Intent page = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("whoUrl", "https://example.org/a");
            WebView web = Robolectric.buildActivity(screen, page).setup().get().findViewById(R.id.web_view);
            WebViewClient client = shadowOf(web).getWebViewClient();
            client.onPageStarted(web, "https://example.org/a", null);
            client.onReceivedError(web, mainFrame, null);
            client.onPageFinished(web, "https://example.org/a");
            // A page whose main frame failed stays hidden even after it finishes loading.
            assertEquals(View.INVISIBLE, web.getVisibility());
            // A new page start clears the earlier failure, so page b is shown once it finishes.
            client.onPageStarted(web, "https://example.org/b", null);
            client.onPageFinished(web, "https://example.org/b");
            assertEquals(View.VISIBLE, web.getVisibility());
        }
    }

    @Test
    public void kqidjoabReaderDayNightSwitchReopensTheSameChapterInTheDark() throws Exception {
        installSample();
        // Juan 1 is the last chapter read, as the home screen and the chapter grid store it; its verse 2 is highlighted.
        prefs().edit().putInt("lastBook", 43).putString("lastJuan", "1").commit();
        // An opaque highlight colour on book 43, chapter 1, verse 2. The rows checked at the end
        // must come out dark even with it set.
        util.BibleRepository.wderraMisera.setColor(43, 1, 2, 0xFFFFF59D, null);
        // Kept as a controller so home can be torn down after the splash appears, as the day/night
        // switch does.
        ActivityController<PosaroJerimot> home = Robolectric.buildActivity(PosaroJerimot.class).setup();
        Intent chapter = new Intent(RuntimeEnvironment.getApplication(), FornicaMiser.class).putExtra("Book", 43)
                .putExtra("BookName", "Juan").putExtra("Chap", 1).putExtra("ChapQuant", 21).putExtra("cndgTrasp", "Chap");
        FornicaMiser reader = Robolectric.buildActivity(FornicaMiser.class, chapter).setup().get();
        // Opens the popup menu. Idling lets it show before its list is looked up.
        reader.findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(com.skydoves.powermenu.R.id.power_menu_listView);
        // Clicks the row at index 2 of the popup list. The test expects this to switch to night
        // mode.
        items.performItemClick(null, 2, 2);
        // AppCompat recreates the open screens in the new mode before the splash comes up.
        shadowOf(Looper.getMainLooper()).idle();
        // Only created here, so home can be destroyed between the splash's create and its start.
        ActivityController<SempitOfrece> splash = Robolectric.buildActivity(SempitOfrece.class, nextStarted(SempitOfrece.class)).create();
        // The task the splash replaced is torn down once the splash is up.
        home.pause().stop().destroy();
        // postCreate(null) passes no saved state, as for a new launch.
        splash.start().postCreate(null).resume().visible();
        Robolectric.buildActivity(PosaroJerimot.class, nextStarted(PosaroJerimot.class)).setup();
        Intent again = nextStarted(FornicaMiser.class);
        assertEquals(List.of(43, 1), List.of(again.getIntExtra("Book", 0), again.getIntExtra("Chap", 0)));
        RecyclerView list = Robolectric.buildActivity(FornicaMiser.class, again).setup().get().findViewById(R.id.verse_list);
        // The adapter fills later, so this waits until the row at position 2 exists before reading
        // rows 1 and 2.
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(2) != null);
        // A plain verse and a highlighted one: light text on a dark background.
        for (int position : new int[]{1, 2}) {
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            int background = ((ColorDrawable) row.getBackground()).getColor();
            // A luminance below 0.2 counts as a dark background, and 4.5:1 is the usual minimum
            // contrast for body text.
            assertTrue(ColorUtils.calculateLuminance(background) < 0.2);
            assertTrue(ColorUtils.calculateContrast(((TextView) row.findViewById(R.id.verse_text)).getCurrentTextColor(), background) >= 4.5);
        }
    }

    /** The daily verse as its alarm saves it: book|group|chapter|verse|picture|chapters|name|text|flag. */
    private static final String DAILY = "43|4|1|3|2|21|Juan|En ella hay vida, y esa vida es luz para la gente.|0";

    /** The verse card of the saved daily verse (John 1:3 on picture 2). */
    private static void assertDailyCard(Intent card) {
        assertStarts(AbrieVienen.class, card);
        // Each value comes from a field of DAILY: 43 is the first field (book), 1 the third
        // (chapter), 3 the fourth (verse), 21 the sixth (chapters) and 2 the fifth (picture).
        assertEquals(List.of(43, 1, 3, 21, 2), List.of(card.getIntExtra("b_id", 0), card.getIntExtra("c_number", 0),
                card.getIntExtra("v_number", 0), card.getIntExtra("ChapQuant", 0), card.getIntExtra("imgBg", 0)));
        assertEquals("Juan", card.getStringExtra("b_name"));
        assertEquals("En ella hay vida, y esa vida es luz para la gente.", card.getStringExtra("v_text"));
    }

    /** The next start of this screen (the notification-permission request may come first). */
    private static Intent nextStarted(Class<?> screen) throws InterruptedException {
        // Loops until the screen matches. Each nextStarted either returns an intent or fails after
        // waitFor's limit, so a screen that never starts ends in a failed assert, not a hang.
        // Skipped intents are gone for good.
        for (Intent next = nextStarted(); ; next = nextStarted()) {
            // Implicit intents, such as the permission request, have no component and are skipped
            // here.
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) return next;
        }
    }

    @Test
    public void sepamoshjcvSavedDailyVerseOpensTheCardFromEachScreen() throws Exception {
        installSample();
        Application app = RuntimeEnvironment.getApplication();
        prefs().edit().putString("ienvieLejos", DAILY).commit();
        // With the "Daily" action, home opens the card by itself. The card is then reached again
        // from home's menu, the chapter grid's menu and the reader's context menu.
        Robolectric.buildActivity(AcostoCspwd.class, new Intent(app, AcostoCspwd.class).putExtra("Action", "Daily")).setup();
        LiberSinago home = Robolectric.buildActivity(LiberSinago.class, nextStarted(LiberSinago.class)).setup().get();
        assertDailyCard(nextStarted(AbrieVienen.class));
        shadowOf(home).clickMenuItem(R.id.menuVersiculoDia);
        assertDailyCard(nextStarted(AbrieVienen.class));
        AquestBichr grid = Robolectric.buildActivity(AquestBichr.class, new Intent(app, AquestBichr.class).putExtra("Book", 43)
                .putExtra("BookName", "Juan")).setup().get();
        shadowOf(grid).clickMenuItem(R.id.docenaCincoEngranajodoce);
        assertDailyCard(nextStarted(AbrieVienen.class));
        LibradoReban reader = Robolectric.buildActivity(LibradoReban.class, new Intent(app, LibradoReban.class).putExtra("Book", 43)
                .putExtra("BookName", "Juan").putExtra("Chap", 1).putExtra("ChapQuant", 21)).setup().get();
        // The reader adds its more_options view later, so this waits for it before opening the
        // menu.
        waitFor(() -> reader.findViewById(R.id.more_options) != null);
        reader.openContextMenu(reader.findViewById(R.id.more_options));
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // The context menu is shown as an AlertDialog list. Rows are matched by their
            // daily_verse label, not by position, so reordering the menu does not break this.
            if (reader.getString(R.string.daily_verse).equals(String.valueOf(items.getItemAtPosition(i)))) items.performItemClick(null, i, i);
        }
        assertDailyCard(nextStarted(AbrieVienen.class));
    }

    @Test
    @Config(shadows = NotifyTest.LocalAddresses.class)
    public void sepamoshjcvSplashStoresTheRemoteConfig() throws Exception {
        installSample();
        AtomicReference<String> posted = new AtomicReference<>();
        HttpServer server = configServer("{\"natives\":2,\"inters\":3,\"exits\":4,\"toolbar\":1,\"nat\":5,\"store\":1,\"video\":1,\"shortcut\":0,"
                + "\"call_prompt\":0,\"first_inter\":6,\"other_inter\":7,\"splash\":0,\"remember\":8,\"shop\":0,\"rate_nativo\":9,"
                + "\"listado\":0,\"rsabemosConsej\":11,\"exit_ad\":1}", posted);
        try {
            waitFor(() -> PrevalAltare.getRequestQueue() != null);
            Robolectric.buildActivity(AcostoCspwd.class).setup();
            assertStarts(LiberSinago.class, nextStarted());
            // "rsabemosConsej":11 is stored as "wsentarHabla". The test waits on that value before
            // reading the other keys.
            waitFor(() -> prefs().getInt("wsentarHabla", 0) == 11);
            // In the list below, every default passed to getInt is the opposite of the expected
            // value (canbuy 1 against 0, store 0 against 1, remember 0 against 8), so a key that
            // was never written fails rather than passing on its default.
            assertTrue(posted.get().startsWith("POST request="));
            // "shop", "listado" and "rsabemosConsej" are kept under other names.
            assertEquals(List.of(0, 0, 1, 0, 8), List.of(prefs().getInt("canbuy", 1), prefs().getInt("las_biblias", 1),
                    prefs().getInt("store", 0), prefs().getInt("splash", 1), prefs().getInt("remember", 0)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sepamoshjcvSplashSendsTheFirstRunThroughTheLoaderToHome() throws Exception {
        // Starts from reset state with nothing installed, so the splash takes its first-run path.
        TestRealms.reset();
        PrevalAltare.readingMode = false;
        ActivityController<AcostoCspwd> splash = Robolectric.buildActivity(AcostoCspwd.class).setup();
        Intent loader = nextStarted();
        assertStarts(ValleBraza.class, loader);
        // The splash is put in the background while the loader runs over it.
        splash.pause().stop();
        Activity loading = Robolectric.buildActivity(ValleBraza.class, loader).setup().get();
        // The loader finishes itself once its work is done.
        waitFor(loading::isFinishing);
        // Only when the splash comes back after the loader does it go on to home.
        splash.restart().resume();
        assertStarts(LiberSinago.class, nextStarted());
    }

    @Test
    public void sepamoshjcvHomeSwipesBetweenTabsAndItsExitDialogShowsTheAdSlotAndLeaves() throws Exception {
        installSample();
        LiberSinago home = Robolectric.buildActivity(LiberSinago.class).setup().get();
        GridView grid = home.findViewById(R.id.d_maintenance);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 66);
        // Laid out first so the touches land on the grid's children.
        layout(grid);
        // A right-to-left fling changes the tab (66 books down to 27), and the left-to-right fling
        // brings all 66 back.
        fling(grid, 800, 100);
        waitFor(() -> grid.getAdapter().getCount() == 27);
        fling(grid, 100, 800);
        waitFor(() -> grid.getAdapter().getCount() == 66);
        // The flings went across books: none of them opens.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Back opens the exit dialog rather than leaving. Idling lets the dialog fill its ad slot.
        home.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, exit.findViewById(R.id.adFrame_dialog_alert).getVisibility());
        // The pending check is set right after the dialog opens and cleared within 100 ms of
        // looper time.
        assertNotNull(LiberSinago.getPendingDialogCheck(home));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(LiberSinago.getPendingDialogCheck(home));
        // Close only dismisses the dialog; home stays. The second back press below reopens it.
        exit.findViewById(R.id.close).performClick();
        assertFalse(exit.isShowing());

        home.getOnBackPressedDispatcher().onBackPressed();
        // contRate opens the R.string.cms address as ACTION_VIEW and finishes home.
        ShadowDialog.getLatestDialog().findViewById(R.id.contRate).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(home.getString(R.string.cms), page.getDataString());
        assertTrue(home.isFinishing());
    }

    /** The list laid out on 1080 x 1920 pixels, so that a touch at (800, 500) is on a book. */
    private static void layout(View list) {
        // EXACTLY specs force the list to 1080 x 1920 whatever its layout params ask for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** A fling across the view, from x to x (pixels): as a finger makes it, it rests a moment before it goes. */
    private static void fling(View view, float fromX, float toX) {
        // All three events share this down time. Their event times are offsets from it.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        // 150 ms of looper time pass with the finger down: the rest before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // For fling(800, 100), the move is at x 450 at 170 ms and the lift at x 100 at 190 ms: 700
        // pixels in 40 ms, with y drifting only 10 pixels so the gesture reads as horizontal.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 170, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 505, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 190, MotionEvent.ACTION_UP, toX, 510, 0));
    }

    @Test
    public void kqidjoabHomeShowsTheBooksByTabAndOpensThem() throws Exception {
        installSample();
        PosaroJerimot home = Robolectric.buildActivity(PosaroJerimot.class).setup().get();
        RecyclerView list = home.findViewById(R.id.bookList);
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 66);
        // Tab 2 shows 27 books and tab 1 shows 39, which together make the 66 of the first tab.
        tabs.getTabAt(2).select();
        waitFor(() -> list.getAdapter().getItemCount() == 27);
        tabs.getTabAt(1).select();
        waitFor(() -> list.getAdapter().getItemCount() == 39);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // A tap: the finger goes down and up on the first book.
        TestRealms.touch(list, 300, 300, 10);
        Intent chapters = nextStarted();
        assertStarts(DerribSenta.class, chapters);
        // The first book of tab 1 is book 1, with 50 chapters. "Main" in "cndgTrasp" marks the
        // start from home.
        assertEquals(1, chapters.getIntExtra("Book", 0));
        assertEquals(50, chapters.getIntExtra("ChapQuant", 0));
        assertEquals("Main", chapters.getStringExtra("cndgTrasp"));

        // Pairs each menu id with the screen it must start. Daily and Random share MandaAurora,
        // and Store and Video share HeredaLlama. Each click consumes exactly one started intent,
        // so the order of the pairs does not matter.
        Object[][] menu = {{R.id.actionFavorites, ManzanSubsist.class}, {R.id.actionNotes, LugarDeclara.class},
            {R.id.actionMarked, CarneroDesier.class}, {R.id.actionSearch, LomosGavilla.class}, {R.id.actionDaily, MandaAurora.class},
            {R.id.actionRandom, MandaAurora.class}, {R.id.actionSettings, SantifiJeremi.class}, {R.id.actionRemoveAds, PersoBethe.class},
            {R.id.actionStore, HeredaLlama.class}, {R.id.actionVideo, HeredaLlama.class}};
        for (Object[] item : menu) {
            shadowOf(home).clickMenuItem((Integer) item[0]);
            assertStarts((Class<?>) item[1], nextStarted());
        }

        home.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The exit button finishes home; the close button of the other set's dialog does not.
        exit.findViewById(R.id.exitButton).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void kqidjoabHomeSwipesBetweenTabsAndSearchesFromItsBox() throws Exception {
        installSample();
        // One saved search, "amor", which the box must offer as its first suggestion.
        prefs().edit().putStringSet("hestenJurara", Collections.singleton("amor")).commit();
        PosaroJerimot home = Robolectric.buildActivity(PosaroJerimot.class).setup().get();
        RecyclerView list = home.findViewById(R.id.bookList);
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 66);
        layout(list);
        // An 800-to-200 fling moves to tab 2 (27 books), and the reverse fling returns to tab 0
        // (66).
        fling(list, 800, 200);
        waitFor(() -> tabs.getSelectedTabPosition() == 2 && list.getAdapter().getItemCount() == 27);
        fling(list, 200, 800);
        waitFor(() -> tabs.getSelectedTabPosition() == 0 && list.getAdapter().getItemCount() == 66);
        // The flings went across books: none of them opens.
        assertNull(shadowOf(home).getNextStartedActivity());

        AutoCompleteTextView box = home.findViewById(R.id.searchText);
        assertEquals("amor", box.getAdapter().getItem(0));
        box.setText(" luz ");
        // Searching with the padded text " luz " must leave "luz" in lastSearch, trimmed.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertStarts(LomosGavilla.class, nextStarted());
        assertEquals("luz", PrevalAltare.lastSearch);
    }

    @Test
    public void kqidjoabHomeFromTheSplashAsksForNotificationsUntilRefused() throws Exception {
        installSample();
        Intent fromSplash = new Intent(RuntimeEnvironment.getApplication(), PosaroJerimot.class).putExtra("cndgTrasp", "nizquierSunit");
        // With "fneciameHinchi" at 3, home makes no permission request. Set to 0, it asks for
        // POST_NOTIFICATIONS.
        prefs().edit().putInt("fneciameHinchi", 3).commit();
        PosaroJerimot refused = Robolectric.buildActivity(PosaroJerimot.class, fromSplash).setup().get();
        // A full second of looper time lets any delayed request happen before asserting that none
        // came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(refused).getLastRequestedPermission());

        prefs().edit().putInt("fneciameHinchi", 0).commit();
        PosaroJerimot home = Robolectric.buildActivity(PosaroJerimot.class, fromSplash).setup().get();
        waitFor(() -> shadowOf(home).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // A refusal must set "festrecRompere" to 1, which is written later, hence the poll.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> prefs().getInt("festrecRompere", 0) == 1);
    }

    @Test
    public void sepamoshjcvHomeShowsTheBooksByTabAndOpensThem() throws Exception {
        installSample();
        LiberSinago home = Robolectric.buildActivity(LiberSinago.class).setup().get();
        GridView grid = home.findViewById(R.id.d_maintenance);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 66);
        // This tab leaves 27 books, and its fourth item (index 3) is Juan: book 43, 21 chapters.
        home.findViewById(R.id.tab_mainBibleList_fav).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 27);
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        Intent chapters = nextStarted();
        assertStarts(AquestBichr.class, chapters);
        assertEquals(43, chapters.getIntExtra("Book", 0));
        assertEquals("Juan", chapters.getStringExtra("BookName"));
        assertEquals(21, chapters.getIntExtra("ChapQuant", 0));

        ((TextView) home.findViewById(R.id.item_mainBibleList_autoCompleteTextView_searchComplete)).setText("amor");
        // The search starts TreintaRaices, and the typed term ends up in packageSuffix.
        home.findViewById(R.id.item_mainBibleList_search).performClick();
        assertStarts(TreintaRaices.class, nextStarted());
        assertEquals("amor", PrevalAltare.packageSuffix);
        // Parallel arrays: items[i] must start screens[i], so both have to keep the same length
        // and order.
        int[] items = {R.id.menuFavoritos, R.id.menuNotas, R.id.menuDestacados, R.id.menuBuscar, R.id.menuAzar,
                R.id.menuConfiguracion, R.id.menuRemoveAds};
        Class<?>[] screens = {CieloCorrien.class, DelitGabao.class, EfesoCuaren.class, TreintaRaices.class, AbrieVienen.class,
                GentiAtemori.class, XzjfdSephar.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            assertStarts(screens[i], nextStarted());
        }

        home.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.no_tap).performClick();
        // Idling lets the dismissal take effect before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!exit.isShowing());
    }

    @Test
    public void theFontChosenInTheSettingsShowsInBothHomesBookListsAndBothReadersVerses() throws Exception {
        installSample();
        // The app fills in the settings' defaults on a worker at start-up; the font is chosen after that.
        waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE)
                .getBoolean("_has_set_default_values", false));
        // Written to the default preferences the settings use, only after their defaults are in,
        // so the defaults cannot overwrite it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_font_type", "serif").commit();
        Typeface serif = Typeface.create("serif", Typeface.NORMAL);
        RecyclerView books = Robolectric.buildActivity(PosaroJerimot.class).setup().get().findViewById(R.id.bookList);
        waitFor(() -> books.getAdapter() != null && books.getAdapter().getItemCount() == 66);
        books.measure(1080, 1920);
        books.layout(0, 0, 1080, 1920);
        // Each row of the book list is itself the TextView.
        assertEquals(serif, ((TextView) books.findViewHolderForAdapterPosition(0).itemView).getTypeface());
        GridView grid = Robolectric.buildActivity(LiberSinago.class).setup().get().findViewById(R.id.d_maintenance);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 66);
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        assertEquals(serif, ((TextView) grid.getChildAt(0)).getTypeface());

        // Opens Génesis 1 of 50 in each reader through ReaderTest's helpers.
        RecyclerView verses = ReaderTest.openFornicaMiser(1, "Génesis", 1, 50).findViewById(R.id.verse_list);
        assertEquals(serif, ((TextView) verses.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.verse_text)).getTypeface());
        // LibradoReban styles the verse (italic or not) after the adapter: the font is on the text, over that style.
        TextView verse = ((ListView) ReaderTest.openLibradoReban(1, "Génesis", 1, 50).findViewById(R.id.verse_list)).getChildAt(1).findViewById(R.id.verse_text);
        // Reads the family from the first TypefaceSpan of the text, not from the view's typeface.
        // Text without such a span makes index 0 throw and fails the test.
        assertEquals("serif", ((Spanned) verse.getText()).getSpans(0, verse.length(), TypefaceSpan.class)[0].getFamily());
    }
}
