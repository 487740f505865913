package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biblia.de.estudio.reina.valera.kqidjoab.DerribSenta;
import biblia.de.estudio.reina.valera.kqidjoab.FornicaMiser;
import biblia.de.estudio.reina.valera.kqidjoab.LomosGavilla;
import biblia.de.estudio.reina.valera.kqidjoab.LugarDeclara;
import biblia.de.estudio.reina.valera.kqidjoab.ManzanSubsist;
import biblia.de.estudio.reina.valera.kqidjoab.RecibirOfrecer;
import biblia.de.estudio.reina.valera.kqidjoab.SantifiJeremi;
import biblia.de.estudio.reina.valera.kqidjoab.SempitOfrece;
import biblia.de.estudio.reina.valera.sepamoshjcv.AcostoCspwd;
import biblia.de.estudio.reina.valera.sepamoshjcv.AquestBichr;
import biblia.de.estudio.reina.valera.sepamoshjcv.CieloCorrien;
import biblia.de.estudio.reina.valera.sepamoshjcv.GentiAtemori;
import biblia.de.estudio.reina.valera.sepamoshjcv.TreintaRaices;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import helpers.DataDownloader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import listeners.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The splash screens and home screens of both sets, from their launchers on the sample Bible. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static void installSample() throws ReflectiveOperationException {
        TestRealms.reset();
        DataDownloader.pcompeRompie.start(new DownloadListener() {
            public void onProgress(int percentage, String currentFile) {
            }

            public void onComplete() {
            }

            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        PrevalAltare.readingMode = true;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The next screen the app starts, waited for while the main looper and the workers run. */
    private static Intent nextStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Intent> next = new AtomicReference<>();
        waitFor(() -> next.get() != null || next.compareAndSet(null, shadowOf(app).getNextStartedActivity()) && next.get() != null);
        return next.get();
    }

    private static void assertStarts(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    @Config(shadows = NotifyTest.LocalAddresses.class)
    public void setKSplashFetchesTheConfigAndOpensHome() throws Exception {
        installSample();
        AtomicReference<String> posted = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        NotifyTest.LocalAddresses.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/biblia.de.estudio.reina.valera.json", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                posted.set(exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = "{\"splash\":1,\"store\":1,\"video\":0,\"exit_ad\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            waitFor(() -> PrevalAltare.getRemoteConfig() != null);
            Robolectric.buildActivity(SempitOfrece.class).setup();
            Intent home = nextStarted();
            assertStarts(PosaroJerimot.class, home);
            assertEquals("nizquierSunit", home.getStringExtra("cndgTrasp"));
            waitFor(() -> prefs().getInt("store", 0) == 1);
            assertTrue(posted.get().startsWith("POST request="));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setKSplashSendsTheFirstRunToTheLoader() throws Exception {
        PrevalAltare.readingMode = false;
        Robolectric.buildActivity(SempitOfrece.class).setup();
        assertStarts(RecibirOfrecer.class, nextStarted());
    }

    @Test
    public void setKDeepLinkOpensItsChapter() throws Exception {
        installSample();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("biblia.de.estudio.reina.valera://R?B=43&C=3"));
        Robolectric.buildActivity(SempitOfrece.class, link).setup();
        Intent home = nextStarted();
        assertStarts(PosaroJerimot.class, home);
        Robolectric.buildActivity(PosaroJerimot.class, home).setup();
        Intent reader = nextStarted();
        assertStarts(FornicaMiser.class, reader);
        assertEquals(43, reader.getIntExtra("Book", 0));
        assertEquals(3, reader.getIntExtra("Chap", 0));
        assertEquals(21, reader.getIntExtra("ChapQuant", 0));
        assertEquals("Juan", reader.getStringExtra("BookName"));
    }

    @Test
    public void setSSplashOpensHomeThenThePendingScreen() throws Exception {
        installSample();
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), AcostoCspwd.class).putExtra("Action", "Favorites");
        Robolectric.buildActivity(AcostoCspwd.class, notification).setup();
        Intent home = nextStarted();
        assertStarts(LiberSinago.class, home);
        assertEquals("niniquiMalda", home.getStringExtra("uvalenJuvqf"));
        Robolectric.buildActivity(LiberSinago.class, home).setup();
        assertStarts(CieloCorrien.class, nextStarted());
    }

    @Test
    public void setKHomeShowsTheBooksByTabAndOpensThem() throws Exception {
        installSample();
        PosaroJerimot home = Robolectric.buildActivity(PosaroJerimot.class).setup().get();
        RecyclerView list = home.findViewById(R.id.bookList);
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 66);
        tabs.getTabAt(2).select();
        waitFor(() -> list.getAdapter().getItemCount() == 27);
        tabs.getTabAt(1).select();
        waitFor(() -> list.getAdapter().getItemCount() == 39);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chapters = nextStarted();
        assertStarts(DerribSenta.class, chapters);
        assertEquals(1, chapters.getIntExtra("Book", 0));
        assertEquals(50, chapters.getIntExtra("ChapQuant", 0));
        assertEquals("Main", chapters.getStringExtra("cndgTrasp"));

        shadowOf(home).clickMenuItem(R.id.actionFavorites);
        assertStarts(ManzanSubsist.class, nextStarted());
        shadowOf(home).clickMenuItem(R.id.actionNotes);
        assertStarts(LugarDeclara.class, nextStarted());
        shadowOf(home).clickMenuItem(R.id.actionSearch);
        assertStarts(LomosGavilla.class, nextStarted());
        shadowOf(home).clickMenuItem(R.id.actionSettings);
        assertStarts(SantifiJeremi.class, nextStarted());

        home.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertNotNull(exit.findViewById(R.id.exitButton));
    }

    @Test
    public void setSHomeShowsTheBooksByTabAndOpensThem() throws Exception {
        installSample();
        LiberSinago home = Robolectric.buildActivity(LiberSinago.class).setup().get();
        GridView grid = home.findViewById(R.id.d_maintenance);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 66);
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
        home.findViewById(R.id.item_mainBibleList_search).performClick();
        assertStarts(TreintaRaices.class, nextStarted());
        assertEquals("amor", PrevalAltare.packageSuffix);
        shadowOf(home).clickMenuItem(R.id.menuConfiguracion);
        assertStarts(GentiAtemori.class, nextStarted());

        home.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.no_tap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!exit.isShowing());
    }
}
