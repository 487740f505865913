/*
 * Tests the data layer. On a first run, the loader screens of both sets copy the sample files into
 * the files directory under the package name plus ".muestra", set readingMode and the
 * "fsatisfVeras" flag, and then finish. Other tests check ordered chapter queries and accent-free
 * search in the version realm, an error shown for a missing asset, user notes surviving a new
 * Realm instance, and a broken user realm file being dropped. Loaders work on their own thread, so
 * every check first goes through waitFor, which idles the main looper until the screen finishes or
 * shows the expected text.
 */
package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.TextView;

import biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade;
import biblia.de.estudio.reina.valera.kqidjoab.RecibirOfrecer;
import biblia.de.estudio.reina.valera.sepamoshjcv.ValleBraza;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.function.BooleanSupplier;

import models.BibleItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import util.BibleRepository;

/** The data layer: first-run loaders, the sample Bible in its realm, the user realm. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE);
    /**
     * Every installed file starts with this prefix, followed by ".realm", ".txt" or
     * ".extras.realm".
     */
    private final String prefix = app.getPackageName() + ".muestra";

    @Before
    public void freshStart() throws Exception {
        TestRealms.reset();
        // Both the realms and the static flag start fresh, so each loader runs a full first run.
        PrevalAltare.readingMode = false;
    }

    @After
    public void forgetStartUp() {
        PrevalAltare.readingMode = false;
    }

    @Test
    public void kqidjoab_firstRunInstallsTheSampleAndGoesOn() throws Exception {
        Activity screen = Robolectric.buildActivity(RecibirOfrecer.class).setup().get();
        waitFor(screen::isFinishing);
        assertInstalled();
        // Once loading is done, the status reads load_complete, a blank line and load_continue,
        // and the percent text reads 100%.
        assertEquals(app.getString(R.string.load_complete) + "\n\n" + app.getString(R.string.load_continue),
                ((TextView) screen.findViewById(R.id.status_text)).getText().toString());
        assertEquals("100%", ((TextView) screen.findViewById(R.id.percent_text)).getText().toString());
    }

    @Test
    public void sepamoshjcv_firstRunInstallsTheSampleAndGoesOn() throws Exception {
        Activity screen = Robolectric.buildActivity(ValleBraza.class).setup().get();
        waitFor(screen::isFinishing);
        assertInstalled();
        assertEquals(app.getString(R.string.load_complete) + "\n\n" + app.getString(R.string.load_continue),
                ((TextView) screen.findViewById(R.id.message_text)).getText().toString());
    }

    /** Turned while it loads, ValleBraza stays the one screen with its one install, and goes on. */
    @Test
    public void sepamoshjcv_aRotationKeepsTheLoader() throws Exception {
        ActivityController<ValleBraza> loader = Robolectric.buildActivity(ValleBraza.class).setup();
        Activity screen = loader.get();
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // ActivityController recreates the activity on a configuration change unless the activity
        // handles that change itself. assertSame therefore shows ValleBraza kept the same instance
        // and with it a single running install.
        loader.configurationChange(turned);
        assertSame(screen, loader.get());
        waitFor(screen::isFinishing);
        assertInstalled();
    }

    @Test
    public void aMissingAssetStopsTheLoaderWithItsName() throws Exception {
        // Pointing this key at a name with no asset makes the loader look for the package name
        // plus ".ausente.realm". It must show load_error with that file name and stay open, and
        // leave readingMode and fsatisfVeras false.
        prefs.edit().putString("wazitSvdjo", "ausente").commit();
        Activity screen = Robolectric.buildActivity(RecibirOfrecer.class).setup().get();
        TextView status = screen.findViewById(R.id.status_text);
        String expected = app.getString(R.string.load_error) + " " + app.getPackageName() + ".ausente.realm";
        waitFor(() -> status.getText().toString().equals(expected));
        // waitFor asserts nothing itself, so the result is checked here after the polling ends.
        assertEquals(expected, status.getText().toString());
        assertFalse(screen.isFinishing());
        assertFalse(PrevalAltare.readingMode);
        assertFalse(prefs.getBoolean("fsatisfVeras", false));
    }

    @Test
    public void theVersionRealmGivesAChapterInOrderAndFindsAWord() throws Exception {
        install();
        Realm bible = PrevalAltare.openRealm(app.getString(R.string.default_translation));
        assertNotNull(bible);
        try {
            RealmResults<BibleItem> chapter = bible.where(BibleItem.class).equalTo("book", 1).equalTo("chapter", 1)
                    .sort("verse").findAll();
            // Sorted by verse, Genesis 1 in the sample gives verses 1 to 10 with no gaps. Index 2
            // is verse 3.
            assertEquals(10, chapter.size());
            for (int i = 0; i < chapter.size(); i++) assertEquals(i + 1, chapter.get(i).getVerse());
            assertEquals("Dios manda que haya luz, y la luz aparece.", chapter.get(2).getText());
            // An accent-free query finds the accented word ("Señor") in the plain-text field.
            RealmResults<BibleItem> found = bible.where(BibleItem.class)
                    .contains("acordeisHermanos", "senor", Case.INSENSITIVE).or()
                    .contains("tinajaSoliai", "senor", Case.INSENSITIVE).findAll();
            // The lowercase, accent-free query, matched against either text field and ignoring
            // case, finds three rows, and the first of them is in book 19.
            assertEquals(3, found.size());
            assertEquals(19, found.get(0).getBook());
        } finally {
            bible.close();
        }
        // The extras realm copied by the loader must contain this entry.
        assertTrue(TratanVerdade.wderraMisera.hasEntry("extras", "FaraonTiempo"));
    }

    @Test
    public void aNoteInTheUserRealmIsThereAfterANewInstance() {
        // saveNote and getNote each work with their own Realm instance, so the note has to come
        // back from the stored file.
        BibleRepository.wderraMisera.saveNote(43, 1, 4, "Leer otra vez");
        // Every instance is closed, so the next one reads the file again.
        assertEquals("Leer otra vez", BibleRepository.wderraMisera.getNote(43, 1, 4));
    }

    @Test
    public void aBrokenUserRealmIsDroppedAndTheNextOpenStartsItAgain() throws Exception {
        File file = new File(PrevalAltare.getFilesDirPath(), app.getPackageName() + ".user.realm");
        // Ten bytes are not a usable realm file. openRealm must return null and delete the file,
        // and the next call then creates a new realm that opens.
        java.nio.file.Files.write(file.toPath(), new byte[10]);
        assertEquals(null, PrevalAltare.openRealm("user"));
        assertFalse(file.exists());
        Realm user = PrevalAltare.openRealm("user");
        assertNotNull(user);
        user.close();
    }

    private void install() throws Exception {
        Activity screen = Robolectric.buildActivity(RecibirOfrecer.class).setup().get();
        waitFor(screen::isFinishing);
    }

    private void assertInstalled() {
        // Each of the three installed files must exist and be non-empty; File.length returns 0 for
        // a missing file.
        for (String name : new String[]{".realm", ".txt", ".extras.realm"}) {
            assertTrue(name, new File(app.getFilesDir(), prefix + name).length() > 0);
        }
        assertTrue(PrevalAltare.readingMode);
        assertTrue(prefs.getBoolean("fsatisfVeras", false));
        // The daily realm the device makes for itself opens too.
        Realm daily = PrevalAltare.openRealm("daily");
        assertTrue(daily != null && !daily.isClosed());
        daily.close();
    }

    /** Lets the loader's thread run and its posts reach the screen. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times at 10 ms each, about 4 seconds, idling the main looper between
        // checks. Unlike the polling in CardTest it never fails by itself, so callers assert
        // afterwards.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
