/*
 * Tests the verse card screens of both sets against the sample Bible that TestRealms installs,
 * using native graphics so the cards can render a real bitmap. Each card is built, measured and
 * laid out by hand, and then polled until its verse text appears. The tests check the quoted verse
 * and its reference, the reader intent a tap starts, and the chooser intent whose stream Uri goes
 * through FileProvider to a JPEG in the cache's images folder. Setup clears two process-wide
 * caches by reflection, so each test's share target and file root match its own fresh cache
 * folder.
 */
package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import biblia.de.estudio.reina.valera.kqidjoab.MandaAurora;
import biblia.de.estudio.reina.valera.sepamoshjcv.AbrieVienen;


import io.realm.Realm;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;


import models.BibleItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The verse cards of both sets (MandaAurora, AbrieVienen) on the sample Bible. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardTest {

    /**
     * This text matches verse 3 of Genesis 1 in the sample (DataTest checks the same string), so
     * the daily extras and the sample agree.
     */
    private static final String TEXT = "Dios manda que haya luz, y la luz aparece.";

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void installSample() throws Exception {
        TestRealms.installSample();
        // The static flag is set as it stands after a finished first run. forgetStartUp clears it
        // again so the next test class starts from false.
        PrevalAltare.readingMode = true;
        // An app that takes a shared picture, so the cards attach theirs.
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "com.example.sharer";
        sharer.activityInfo.name = "com.example.sharer.Share";
        // Without a resolvable target for ACTION_SEND with image/jpeg, the cards would not attach
        // a picture to the share.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), sharer);
        // MandaAurora keeps the apps it found, and the FileProvider its folders, for the whole
        // process; each test has a new cache folder.
        Field targets = MandaAurora.class.getDeclaredField("cachedShareTargets");
        targets.setAccessible(true);
        // Setting the field to null makes MandaAurora look up share targets again, so it finds
        // this test's sharer.
        targets.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void forgetStartUp() {
        PrevalAltare.readingMode = false;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about 5 seconds, and idles the main looper between
        // checks so work posted from other threads reaches the views. The final assert fails the
        // test if the condition never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The card, once its verse is shown. */
    private <T extends Activity> T open(Class<T> screen, Intent intent, int verseId) throws InterruptedException {
        T card = Robolectric.buildActivity(screen, intent).setup().get();
        View decor = card.getWindow().getDecorView();
        // The decor is measured at exactly 1080x1920 so the card has a real height, because the
        // verse's text size is derived from that height.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        TextView verse = card.findViewById(verseId);
        waitFor(() -> verse.getText().length() > 0);
        return card;
    }

    /** Genesis 1:3 of the sample, as the daily verse record hands it to the card. */
    private Intent daily(Class<?> screen, String modeKey) {
        // Models the daily verse record: mode "Daily" under the screen's own key, book 1, chapter
        // 1, verse 3, a count of 50 chapters, and a background extra.
        return new Intent(app, screen).putExtra(modeKey, "Daily").putExtra("v_text", TEXT).putExtra("b_name", "Génesis")
                .putExtra("v_number", 3).putExtra("c_number", 1).putExtra("b_id", 1).putExtra("ChapQuant", 50).putExtra("imgBg", 4);
    }

    private void assertShowsGivenVerseAndOpensIt(Activity card, int verseId, int referenceId, String reader, String modeKey) {
        TextView verse = card.findViewById(verseId);
        TextView reference = card.findViewById(referenceId);
        // The card wraps the verse in double quotes and builds the reference as "book
        // chapter:verse" from the extras, here "Génesis 1:3".
        assertEquals("\"" + TEXT + "\"", verse.getText().toString());
        assertEquals("Génesis 1:3", reference.getText().toString());
        // The text size follows the card's height, not the view's default.
        assertNotEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, app.getResources().getDisplayMetrics()),
                verse.getTextSize(), 0.01f);
        // Tapping the verse starts the set's reader with Book, Chap and Ver taken from the extras,
        // ChapQuant passed on, and the mode value copied under the same key.
        verse.performClick();
        Intent started = shadowOf(card).getNextStartedActivity();
        assertEquals(reader, started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("Book", 0));
        assertEquals(1, started.getIntExtra("Chap", 0));
        assertEquals(3, started.getIntExtra("Ver", 0));
        assertEquals(50, started.getIntExtra("ChapQuant", 0));
        assertEquals("Génesis", started.getStringExtra("BookName"));
        assertEquals("Daily", started.getStringExtra(modeKey));
    }

    /** Share starts a chooser whose intent carries the card as a JPEG, the type it declares, that the receiving app can read. */
    private void assertSharesPicture(Activity card, int shareId) throws Exception {
        card.findViewById(shareId).performClick();
        // The picture is rendered off the main thread, so the test polls until the chooser has
        // been started and only then takes it.
        waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Génesis 1:3"));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(picture);
        // The content resolver asks FileProvider for the type, and it must match the type the send
        // intent declares.
        assertEquals(send.getType(), app.getContentResolver().getType(picture));
        String name;
        long size;
        // Querying the Uri gives the display name and size. The file is then read directly from
        // cacheDir/images by that name, so its length must equal the reported size.
        try (Cursor file = app.getContentResolver().query(picture, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            name = file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            size = file.getLong(file.getColumnIndex(OpenableColumns.SIZE));
        }
        byte[] jpeg = Files.readAllBytes(new File(new File(app.getCacheDir(), "images"), name).toPath());
        assertEquals(size, jpeg.length);
        // Checking the leading bytes and also decoding the whole file with BitmapFactory shows it
        // is a complete picture, not just a file with a picture's name.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, Arrays.copyOf(jpeg, 3));
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }

    /** Without extras the card shows a verse of the sample with its own reference. */
    private void assertShowsSampleVerse(Activity card, int verseId, int referenceId) {
        TextView verse = card.findViewById(verseId);
        TextView reference = card.findViewById(referenceId);
        String shown = verse.getText().toString();
        assertTrue(shown, shown.startsWith("\"") && shown.endsWith("\""));
        Realm bible = PrevalAltare.openRealm(app.getString(R.string.default_realm));
        try {
            // The surrounding quotes are stripped and the sample is searched for a row whose
            // acordeisHermanos field equals the text. This proves the random verse came from the
            // sample realm.
            BibleItem row = bible.where(BibleItem.class).equalTo("acordeisHermanos", shown.substring(1, shown.length() - 1)).findFirst();
            assertNotNull(shown, row);
            String name = util.BibleRepository.wderraMisera.getBook(app, row.getBook()).getName();
            // The expected reference is built from that row's book name, as returned by
            // BibleRepository, plus its chapter:verse. The realm is closed in finally even when an
            // assert fails.
            assertEquals(name + " " + row.getChapter() + ":" + row.getVerse(), reference.getText().toString());
        } finally {
            bible.close();
        }
    }

    @Test
    public void kqidjoab_showsTheDailyVerseSharesItAsAPictureAndOpensItsChapter() throws Exception {
        MandaAurora card = open(MandaAurora.class, daily(MandaAurora.class, "cndgTrasp"), R.id.verse_card_text);
        assertShowsGivenVerseAndOpensIt(card, R.id.verse_card_text, R.id.verse_card_reference,
                "biblia.de.estudio.reina.valera.kqidjoab.FornicaMiser", "cndgTrasp");
        // The reader intent was already taken by getNextStartedActivity above, so the next started
        // activity must be the chooser.
        assertSharesPicture(card, R.id.verse_card_share_all);
    }

    @Test
    public void kqidjoab_withoutExtrasShowsARandomVerse() throws Exception {
        // Without extras the card has to pick its own verse from the sample.
        MandaAurora card = open(MandaAurora.class, new Intent(app, MandaAurora.class), R.id.verse_card_text);
        assertShowsSampleVerse(card, R.id.verse_card_text, R.id.verse_card_reference);
    }

    /** On Android 9, with the storage permission denied, the card is still shared, without storage. */
    @Test
    public void kqidjoab_aDeniedStoragePermissionStillShares() throws Exception {
        MandaAurora card = open(MandaAurora.class, daily(MandaAurora.class, "cndgTrasp"), R.id.verse_card_text);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overridden by reflection so the card takes its Android 9 path. It is restored
        // in finally because the field is static and later tests in the same process read it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            card.onWritePermissionDenied(12);
            waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(card).getNextStartedActivity().getAction());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void sepamoshjcv_showsTheDailyVerseSharesItAsAPictureAndOpensItsChapter() throws Exception {
        // This set uses its own view ids, its own mode key and its own reader class; the checks
        // are otherwise the same.
        AbrieVienen card = open(AbrieVienen.class, daily(AbrieVienen.class, "uvalenJuvqf"), R.id.verse_image_text);
        assertShowsGivenVerseAndOpensIt(card, R.id.verse_image_text, R.id.verse_image_reference,
                "biblia.de.estudio.reina.valera.sepamoshjcv.LibradoReban", "uvalenJuvqf");
        assertSharesPicture(card, R.id.verse_image_share_all_icon);
    }

    @Test
    public void sepamoshjcv_withoutExtrasShowsARandomVerse() throws Exception {
        AbrieVienen card = open(AbrieVienen.class, new Intent(app, AbrieVienen.class), R.id.verse_image_text);
        assertShowsSampleVerse(card, R.id.verse_image_text, R.id.verse_image_reference);
    }
}
