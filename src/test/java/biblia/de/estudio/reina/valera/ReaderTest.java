/*
 * Drives the two chapter readers on the sample Bible, installed before each test with
 * PrevalAltare.readingMode switched on. FornicaMiser lists verses in a RecyclerView and
 * LibradoReban in a ListView. Each is built from an intent made by chapter() and opened by
 * openFornicaMiser or openLibradoReban, which wait until the first verse row exists. Tests then
 * tap rows, use the verse sheet, long-press menus, the menu button's popup, search, swipes and the
 * speech engine. They check the toolbar title, row views, marks read straight from the user realm
 * with mark(), the clipboard or started intents. The helpers idle the main looper so posted work
 * runs before each assert.
 */
package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import biblia.de.estudio.reina.valera.hetheodesob.TratanVerdade;
import biblia.de.estudio.reina.valera.kqidjoab.FornicaMiser;
import biblia.de.estudio.reina.valera.kqidjoab.MandaAurora;
import biblia.de.estudio.reina.valera.sepamoshjcv.AbrieVienen;
import biblia.de.estudio.reina.valera.sepamoshjcv.LibradoReban;


import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;


import models.UserItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import util.BibleRepository;

/** The chapter readers of both sets (FornicaMiser, LibradoReban) on the sample Bible. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Before
    public void installSample() throws ReflectiveOperationException {
        TestRealms.installSample();
        // Set before every test, so each reader here is opened with reading mode on.
        PrevalAltare.readingMode = true;
    }

    /**
     * Idles before each sleep, up to 200 rounds of 10 ms, about two seconds. It idles once more
     * after the loop so work posted by the last check also runs.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds the intent a reader takes: book, book name, chapter, chapter count, verse 1, and
     * origin "Chap" under the package's own key. A plain Activity is set up only to give the
     * intent a context.
     */
    private static Intent chapter(Class<?> reader, String originKey, int book, String bookName, int chapter, int chapters) {
        return new Intent(Robolectric.setupActivity(Activity.class), reader).putExtra("Book", book).putExtra("BookName", bookName)
                .putExtra("Chap", chapter).putExtra("ChapQuant", chapters).putExtra("Ver", 1).putExtra(originKey, "Chap");
    }

    /**
     * Package-visible so other tests can open a reader. It waits for the adapter and for a holder
     * at position 1, the first verse after the title row at 0.
     */
    static FornicaMiser openFornicaMiser(int book, String bookName, int chapter, int chapters) throws InterruptedException {
        FornicaMiser reader = Robolectric.buildActivity(FornicaMiser.class,
                chapter(FornicaMiser.class, "cndgTrasp", book, bookName, chapter, chapters)).setup().get();
        RecyclerView list = reader.findViewById(R.id.verse_list);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        return reader;
    }

    static LibradoReban openLibradoReban(int book, String bookName, int chapter, int chapters) throws InterruptedException {
        LibradoReban reader = Robolectric.buildActivity(LibradoReban.class,
                chapter(LibradoReban.class, "uvalenJuvqf", book, bookName, chapter, chapters)).setup().get();
        ListView list = reader.findViewById(R.id.verse_list);
        // More than one child means the header and at least one verse row have views.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
        return reader;
    }

    /** The row of the verse at this list position (the header row is position 0). */
    private static View row(ListView list, int position) {
        // ListView children are numbered from the first visible position, which is subtracted
        // here; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String title(Activity reader) {
        return String.valueOf(((TextView) reader.findViewById(R.id.toolbar_title)).getText());
    }

    /**
     * UserItem ids pack the reference as book * 1000000 + chapter * 1000 + verse, so Genesis 1:3
     * is 1001003. A null result means the verse has no mark.
     */
    private static UserItem mark(int book, int chapter, int verse) {
        try (Realm user = PrevalAltare.openRealm("user")) {
            return user.where(UserItem.class).equalTo("id", book * 1000000 + chapter * 1000 + verse).findFirst();
        }
    }

    /** The second Bible beside the sample: the same text but for Genesis 1:2, each verse's parallel text under it. */
    private static void installSecondBible() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The sample realm file is read as text lines of tab-separated fields. Dropping the lines
        // starting "1\t1\t2\t" removes Genesis 1:2, and the rest is written under the resource_db
        // name so initRealms loads it as the second Bible.
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), app.getPackageName() + ".muestra.realm").toPath());
        lines.removeIf(line -> line.startsWith("1\t1\t2\t"));
        Files.write(new File(app.getFilesDir(), app.getPackageName() + "." + app.getString(R.string.resource_db) + ".realm").toPath(), lines);
        TratanVerdade.wderraMisera.initRealms(app);
    }

    /** The sheet the tap opened: its action button is clicked. */
    private static void clickInSheet(int id) throws InterruptedException {
        // The tap opens the sheet through posted work, so the wait is for the latest dialog to be
        // a showing bottom sheet. After the click, idling runs what the button posted.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void kqidjoabShowsTheChapterOfItsExtras() throws Exception {
        // John chapter 1 of 21: the title joins the book name and chapter, and verse 1 is at
        // position 1.
        FornicaMiser reader = openFornicaMiser(43, "Juan", 1, 21);
        RecyclerView list = reader.findViewById(R.id.verse_list);
        TextView first = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.verse_text);
        assertEquals("Juan 1", title(reader));
        assertTrue(first.getText().toString().startsWith("El evangelio empieza"));
    }

    @Test
    public void sepamoshjcvShowsTheChapterOfItsExtras() throws Exception {
        LibradoReban reader = openLibradoReban(19, "Salmos", 23, 150);
        ListView list = reader.findViewById(R.id.verse_list);
        assertEquals("Salmos 23", title(reader));
        // The adapter count less two non-verse rows gives the six verses of Psalm 23 in the
        // sample.
        assertEquals(6, list.getAdapter().getCount() - 2);
        assertTrue(((TextView) row(list, 1).findViewById(R.id.verse_text)).getText().toString().startsWith("El salmista"));
    }

    @Test
    public void nextCrossesIntoTheNextBook() throws Exception {
        // Chapter 50 of 50 is the last of Genesis, so next opens Exodus 1 and stores book 2 as
        // lastBook.
        FornicaMiser reader = openFornicaMiser(1, "Génesis", 50, 50);
        reader.findViewById(R.id.next_chapter_button).performClick();
        waitFor(() -> title(reader).equals("Éxodo 1"));
        assertEquals(2, reader.getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE).getInt("lastBook", 0));
    }

    @Test
    public void prevCrossesIntoThePreviousBook() throws Exception {
        // From Exodus 1, prev goes back to the last chapter of Genesis, taken from its chapter
        // count of 50.
        LibradoReban reader = openLibradoReban(2, "Éxodo", 1, 40);
        reader.findViewById(R.id.prev_chapter_button).performClick();
        waitFor(() -> title(reader).equals("Génesis 50"));
    }

    @Test
    public void aTapColoursTheVerseInTheUserRealm() throws Exception {
        LibradoReban reader = openLibradoReban(1, "Génesis", 1, 50);
        ListView list = reader.findViewById(R.id.verse_list);
        // performItemClick with the row view, position 3 and id 3 acts as a tap on verse 3's row.
        list.performItemClick(row(list, 3), 3, 3);
        clickInSheet(R.id.highlight_color_3);
        assertEquals(0xFF90CAF9, mark(1, 1, 3).getColor());
    }

    @Test
    public void theSheetStoresFavouriteAndNoteAndCopies() throws Exception {
        FornicaMiser reader = openFornicaMiser(1, "Génesis", 1, 50);
        RecyclerView list = reader.findViewById(R.id.verse_list);
        // Position 2 is Genesis 1:2, because position 0 is the title row. Each sheet action below
        // is reached by a fresh tap.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        clickInSheet(R.id.sheet_favorite);
        assertTrue(mark(1, 1, 2).isFavorite());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        clickInSheet(R.id.sheet_copy);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Al comienzo la tierra"));

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        clickInSheet(R.id.sheet_note);
        // The note dialog's custom frame holds the text field as its first child, and the positive
        // button stores it on the verse.
        androidx.appcompat.app.AlertDialog notes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ((android.widget.FrameLayout) notes.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Mi nota");
        notes.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mi nota", mark(1, 1, 2).getNote());
    }

    @Test
    public void theSpeakerReadsTheChapter() throws Exception {
        LibradoReban reader = openLibradoReban(19, "Salmos", 23, 150);
        assertTrue(shadowOf(listen(reader)).getSpokenTextList().contains("lo lleva a descansar en pastos verdes y junto a aguas tranquilas."));
    }

    /** The reader's engine once its speaker button is tapped and the engine reports it is ready, as the device's speech service would. */
    private static TextToSpeech listen(Activity reader) throws InterruptedException {
        // The engine from before the tap is remembered so the wait ends only once the tap has made
        // a new one.
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        reader.findViewById(R.id.speaker_button).performClick();
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != before);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    @Test
    public void theCommentaryIsReadOnceAfterItsVerseOnlyWhenAsked() throws Exception {
        // The verse is matched in the spoken form, which starts in lower case, unlike the row
        // text.
        String verse = "dios manda que haya luz, y la luz aparece.", commentary = "La luz es lo primero que Dios crea.";
        // With the comments setting at its default, LibradoReban speaks the verse but not the
        // commentary.
        java.util.List<String> off = shadowOf(listen(openLibradoReban(1, "Génesis", 1, 50))).getSpokenTextList();
        assertTrue(off.contains(verse));
        assertFalse(off.contains(commentary));

        // The app fills in the settings' defaults on a worker at start-up; the setting is changed after that.
        waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE)
                .getBoolean("_has_set_default_values", false));
        // Written with commit() so the setting is on disk before the next reader reads it.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_audio_comments", true).commit();
        java.util.List<String> on = shadowOf(listen(openFornicaMiser(1, "Génesis", 1, 50))).getSpokenTextList();
        // With pref_audio_comments on, the commentary is spoken exactly once, and at the index
        // right after its verse.
        assertEquals(1, java.util.Collections.frequency(on, commentary));
        assertEquals(on.indexOf(verse) + 1, on.indexOf(commentary));
    }

    @Test
    public void aSenderReachingTheOpenReaderBringsTheNotice() throws Exception {
        ActivityController<FornicaMiser> controller = Robolectric.buildActivity(FornicaMiser.class,
                chapter(FornicaMiser.class, "cndgTrasp", 43, "Juan", 1, 21)).setup();
        // A new intent with the origin "Remember" reaches the open reader. The notice appears
        // after a delay, so the looper is advanced 400 ms.
        controller.newIntent(new Intent().putExtra("cndgTrasp", "Remember"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TextView notice = controller.get().findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(notice);
        assertEquals("Capítulo actualizado", String.valueOf(notice.getText()));
    }

    /**
     * Exact measure specs at 1080 wide and the given height. A short height such as 150 leaves
     * only a few rows attached, which the scroll tests rely on.
     */
    private static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** A long press on FornicaMiser's verse row at this list position opens its menu, where the item with this id is picked. */
    private static void longPressVerse(RecyclerView list, int position, int itemId) {
        // The list is laid out so the holder at this position exists. The long press opens a
        // platform AlertDialog listing MenuItems, and the one with a matching id is clicked.
        layout(list, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) items.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void kqidjoabPopupTogglesNumbersPicksAChapterAndSizesTheText() throws Exception {
        FornicaMiser reader = openFornicaMiser(43, "Juan", 1, 21);
        RecyclerView list = reader.findViewById(R.id.verse_list);
        // Popup position 4 toggles the verse numbers: its icon goes from on to off and the number
        // views become INVISIBLE.
        assertEquals(R.drawable.ic_numbers_on, popupIcon(reader, 4));
        popupItem(reader, 4);
        assertEquals(R.drawable.ic_numbers_off, popupIcon(reader, 4));
        layout(list, 1920);
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.verse_number).getVisibility());

        // Size step 12 gives 24 sp here and step 20 gives 32 sp in the sepamoshjcv test, so each
        // step adds 1 sp over 12.
        chooseTextSize(reader, 12);
        shadowOf(Looper.getMainLooper()).idle();
        layout(list, 1920);
        TextView verse = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.verse_text);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, reader.getResources().getDisplayMetrics()), verse.getTextSize(), 0.01f);

        // Position 0 opens the chapter list, and list item 4 is chapter 5.
        popupItem(reader, 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        waitFor(() -> title(reader).equals("Juan 5"));
    }

    @Test
    public void kqidjoabPickingAnotherVerseOfTheChapterScrollsToIt() throws Exception {
        FornicaMiser reader = openFornicaMiser(1, "Génesis", 1, 50);
        RecyclerView list = reader.findViewById(R.id.verse_list);
        // At 150 pixels tall only a few rows are attached. Position 8 has a holder only once
        // onChapterSelected has scrolled to verse 8 of the same chapter.
        layout(list, 150);
        reader.onChapterSelected("Génesis", 1, 1, 8, 50, 0, "Chap");
        layout(list, 150);
        assertNotNull(list.findViewHolderForAdapterPosition(8));
    }

    @Test
    public void kqidjoabExtrasItemTogglesTheExtrasWhenCommentsHaveNoItem() throws Exception {
        // commentsEnabled is static, so finally puts it back; otherwise it would carry into later
        // tests.
        PrevalAltare.commentsEnabled = true;
        try {
            FornicaMiser reader = openFornicaMiser(1, "Génesis", 1, 50);
            int extras = popupIcon(reader, 5);
            popupItem(reader, 5);
            assertNotEquals(extras, popupIcon(reader, 5));
        } finally {
            PrevalAltare.commentsEnabled = false;
        }
    }

    @Test
    public void kqidjoabSearchFieldFiltersTheChapter() throws Exception {
        FornicaMiser reader = openFornicaMiser(1, "Génesis", 1, 50);
        RecyclerView list = reader.findViewById(R.id.verse_list);
        // This count includes the title and footer rows, and is compared again once the search
        // closes.
        int whole = list.getAdapter().getItemCount();
        MenuItem search = ((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_item);
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();
        // Fewer than three letters leave the chapter whole; "luz" keeps its three verses (with the title and footer rows).
        field.setQuery("lu", false);
        assertEquals(whole, list.getAdapter().getItemCount());
        field.setQuery("luz", false);
        waitFor(() -> list.getAdapter().getItemCount() == 3 + 2);
        // Collapsing the search view brings back the whole chapter.
        search.collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(whole, list.getAdapter().getItemCount());
    }

    @Test
    public void kqidjoabSwipeAndFooterArrowsTurnTheChapter() throws Exception {
        FornicaMiser reader = openFornicaMiser(43, "Juan", 1, 21);
        RecyclerView list = reader.findViewById(R.id.verse_list);
        layout(list, 1920);
        // The swipe goes across the second verse: it turns the chapter and opens no sheet.
        float y = list.findViewHolderForAdapterPosition(2).itemView.getY() + 10;
        // The swipe runs across the list at the second verse's height plus 10 pixels.
        TestRealms.touch(list, 800, 200, y);
        waitFor(() -> title(reader).equals("Juan 2"));
        // No dialog was opened earlier in this test, so a null latest dialog shows the swipe
        // opened no sheet.
        assertNull(ShadowDialog.getLatestDialog());
        layout(list, 1920);
        // The footer is the last adapter position, and its previous arrow turns back to chapter 1.
        RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        footer.itemView.findViewById(R.id.footer_prev).performClick();
        waitFor(() -> title(reader).equals("Juan 1"));
    }

    @Test
    public void kqidjoabLongPressMenuMarksSharesAndReadsTheVerse() throws Exception {
        FornicaMiser reader = openFornicaMiser(1, "Génesis", 1, 50);
        RecyclerView list = reader.findViewById(R.id.verse_list);
        // Each action is reached by a fresh long press on position 3, Genesis 1:3.
        longPressVerse(list, 3, R.id.action_favorites);
        assertTrue(mark(1, 1, 3).isFavorite());

        longPressVerse(list, 3, R.id.action_share);
        // The share item starts a chooser, and the inner intent's text is the reference line
        // followed by the verse.
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Génesis 1:3\nDios manda que haya luz"));

        // The WhatsApp item shows once WhatsApp is installed.
        PackageInfo whatsapp = new PackageInfo();
        // A package of this name is installed in the shadow package manager so the menu offers its
        // item, whose intent targets that package.
        whatsapp.packageName = "com.whatsapp";
        shadowOf(reader.getPackageManager()).installPackage(whatsapp);
        longPressVerse(list, 3, R.id.action_whatsapp);
        assertEquals("com.whatsapp", shadowOf(reader).getNextStartedActivity().getPackage());

        // The image item starts MandaAurora with the verse number.
        longPressVerse(list, 3, R.id.action_share_image);
        Intent card = shadowOf(reader).getNextStartedActivity();
        assertEquals(MandaAurora.class.getName(), card.getComponent().getClassName());
        assertEquals(3, card.getIntExtra("v_number", 0));

        // The listen item makes a new engine. After onInit it speaks the reference as "Génesis 1
        // 3", then the verse.
        longPressVerse(list, 3, R.id.action_listen);
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(engine).getSpokenTextList().contains("Génesis 1 3"));
        assertTrue(shadowOf(engine).getSpokenTextList().contains("dios manda que haya luz, y la luz aparece."));
    }

    @Test
    public void kqidjoabReopensTheLastChapterWhereItWasLeft() throws Exception {
        ActivityController<FornicaMiser> reading = Robolectric.buildActivity(FornicaMiser.class,
                chapter(FornicaMiser.class, "cndgTrasp", 1, "Génesis", 1, 50)).setup();
        RecyclerView list = reading.get().findViewById(R.id.verse_list);
        // Genesis 1 has ten verses in the sample, so there are 12 items with the title and footer
        // rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12);
        // Position 6 is scrolled to the top of the 150 pixel list before the reader is destroyed,
        // and the reopened reader must come back to it.
        layout(list, 150);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(6, 0);
        layout(list, 150);
        reading.pause().stop().destroy();

        // As after the day/night switch, the home screen opens the last chapter read again.
        reading.get().getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE).edit()
                .putInt("lastBook", 1).putString("nzimSnakg", "Verses").commit();
        // The home screen starts the reader from posted work, so the started intent is polled for
        // up to 300 rounds of 10 ms.
        Robolectric.buildActivity(PosaroJerimot.class).setup();
        Intent again = null;
        for (int i = 0; i < 300 && again == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            again = shadowOf(reading.get()).getNextStartedActivity();
        }
        assertEquals(FornicaMiser.class.getName(), again.getComponent().getClassName());
        // The reopened intent carries the origin "acometerIrrem" under cndgTrasp.
        assertEquals("acometerIrrem", again.getStringExtra("cndgTrasp"));
        RecyclerView reopened = Robolectric.buildActivity(FornicaMiser.class, again).setup().get().findViewById(R.id.verse_list);
        waitFor(() -> reopened.getAdapter() != null && reopened.getAdapter().getItemCount() == 12);
        layout(reopened, 150);
        // The restored list shows one row above the one left at the top, so with 6 at the top
        // before, position 5 is now first visible.
        assertEquals(6 - 1, ((LinearLayoutManager) reopened.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void shareStartsTheShareIntent() throws Exception {
        LibradoReban reader = openLibradoReban(43, "Juan", 1, 21);
        ListView list = reader.findViewById(R.id.verse_list);
        // Position 2 is verse 2, so the shared text names Juan 1:2.
        list.performItemClick(row(list, 2), 2, 2);
        clickInSheet(R.id.sheet_share);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Juan 1:2"));
    }

    /** The first view of this type in the tree. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in child order, returning the first view of the type, or null.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The item at this position of the popup the menu button opens. */
    private static void popupItem(Activity reader, int position) {
        // The popup is found as the application's latest popup window, and its ListView item is
        // clicked by position.
        reader.findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        items.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The popup's text size dialog, its bar set to this step and accepted. */
    private static void chooseTextSize(Activity reader, int progress) {
        // Popup item 1 opens the size dialog, and the SeekBar step set here is applied by the
        // positive button.
        popupItem(reader, 1);
        androidx.appcompat.app.AlertDialog size = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(size.getWindow().getDecorView(), SeekBar.class).setProgress(progress);
        size.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The resource of the icon at this position of the popup the menu button opens, which is closed again. */
    private static int popupIcon(Activity reader, int position) {
        reader.findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        util.PopupItem item = (util.PopupItem) find(popup.getContentView(), ListView.class).getItemAtPosition(position);
        // The popup is dismissed so the next popupItem or popupIcon call opens a fresh one.
        popup.dismiss();
        // getCreatedFromResId gives the drawable resource the icon was loaded from, which is
        // compared with R.drawable ids.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** The item with this title in the long-press menu of the verse row at this list position. */
    private static void longPress(Activity reader, int position, int title) {
        ListView list = reader.findViewById(R.id.verse_list);
        // Unlike FornicaMiser's menu, whose items are matched by id, these context menu items are
        // matched by their title string.
        list.showContextMenuForChild(row(list, position));
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (reader.getString(title).equals(String.valueOf(items.getItemAtPosition(i)))) items.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sepamoshjcvPopupMenuSizesTheTextHidesTheNumbersAndPicksAChapter() throws Exception {
        LibradoReban reader = openLibradoReban(1, "Génesis", 1, 50);
        ListView list = reader.findViewById(R.id.verse_list);
        // Step 20 gives 32 sp, and popup item 4 then hides the verse numbers.
        chooseTextSize(reader, 20);
        popupItem(reader, 4);
        float size32 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, reader.getResources().getDisplayMetrics());
        assertEquals(size32, ((TextView) row(list, 1).findViewById(R.id.verse_text)).getTextSize(), 0.01f);
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.verse_number).getVisibility());
        popupItem(reader, 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Item 2 of the chapter dialog is chapter 3.
        waitFor(() -> title(reader).equals("Génesis 3"));
    }

    @Test
    public void sepamoshjcvSwipeAndTheTitleTurnTheChapterAndTheBooksButtonOpensHome() throws Exception {
        LibradoReban reader = openLibradoReban(1, "Génesis", 1, 50);
        ListView list = reader.findViewById(R.id.verse_list);
        // A horizontal drag on the list turns to the next chapter.
        TestRealms.touch(list, 800, 100, 500);
        waitFor(() -> title(reader).equals("Génesis 2"));
        // The title opens a chapter dialog, where item 4 is chapter 5.
        reader.findViewById(R.id.toolbar_title).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        waitFor(() -> title(reader).equals("Génesis 5"));
        // The books button starts LiberSinago.
        reader.findViewById(R.id.books_button).performClick();
        assertEquals(LiberSinago.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sepamoshjcvChapterSearchKeepsTheVersesWithTheWord() throws Exception {
        LibradoReban reader = openLibradoReban(1, "Génesis", 1, 50);
        ListView list = reader.findViewById(R.id.verse_list);
        android.view.MenuItem item = ((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("luz", false);
        // Three verses of Genesis 1 contain "luz", and positions 1 to 3 are checked to hold only
        // those.
        waitFor(() -> list.getAdapter().getCount() - 2 == 3);
        for (int position = 1; position <= 3; position++) {
            assertTrue(((models.Verse) list.getItemAtPosition(position)).getText().contains("luz"));
        }
        ((SearchView) item.getActionView()).setQuery("", false);
        // An empty query brings back all ten verses.
        waitFor(() -> list.getAdapter().getCount() - 2 == 10);
    }

    @Test
    public void sepamoshjcvLongPressClearsTheHighlightStoresAFavouriteAndCopies() throws Exception {
        // The colour is seeded so the long-press menu offers the remove-highlight item. Each later
        // action needs its own long press.
        BibleRepository.wderraMisera.setHighlight(1, 1, 3, 0xFF90CAF9);
        LibradoReban reader = openLibradoReban(1, "Génesis", 1, 50);
        longPress(reader, 3, R.string.remove_highlight);
        assertEquals(0, mark(1, 1, 3).getColor());
        longPress(reader, 3, R.string.add_favorite);
        assertTrue(mark(1, 1, 3).isFavorite());
        longPress(reader, 3, R.string.copy);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Génesis 1:3\nDios manda que haya luz"));
    }

    @Test
    public void sepamoshjcvSheetStoresFavouriteAndNoteAndSharesAPicture() throws Exception {
        LibradoReban reader = openLibradoReban(1, "Génesis", 1, 50);
        ListView list = reader.findViewById(R.id.verse_list);
        list.performItemClick(row(list, 2), 2, 2);
        clickInSheet(R.id.sheet_favorite);
        assertTrue(mark(1, 1, 2).isFavorite());
        list.performItemClick(row(list, 2), 2, 2);
        clickInSheet(R.id.sheet_note);
        androidx.appcompat.app.AlertDialog notes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(notes.getWindow().getDecorView(), android.widget.EditText.class).setText("Mi nota");
        notes.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mi nota", mark(1, 1, 2).getNote());
        // The saved note also shows in the verse row's note view, without reopening the reader.
        assertEquals("Mi nota", ((TextView) row(list, 2).findViewById(R.id.verse_note)).getText().toString());
        list.performItemClick(row(list, 2), 2, 2);
        clickInSheet(R.id.sheet_share_image);
        Intent card = shadowOf(reader).getNextStartedActivity();
        // The picture goes to AbrieVienen with the verse's book, chapter and verse.
        assertEquals(AbrieVienen.class.getName(), card.getComponent().getClassName());
        assertEquals(2, card.getIntExtra("v_number", 0));
        assertEquals(1, card.getIntExtra("c_number", 0));
        assertEquals(1, card.getIntExtra("b_id", 0));
    }

    @Test
    public void theSpeakerGoesOnIntoTheNextBook() throws Exception {
        // Chapter 50 of 50, so carrying on after it leads into Exodus.
        LibradoReban reader = openLibradoReban(1, "Génesis", 50, 50);
        TextToSpeech engine = listen(reader);
        // The chapter (of the sample, without verses) is its title and a pause: the engine ends the pause.
        shadowOf(engine).getUtteranceProgressListener().onDone("Silence");
        // Idling three seconds runs the delayed move to the next chapter, whose title is then
        // spoken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> title(reader).equals("Éxodo 1"));
        assertTrue(shadowOf(engine).getSpokenTextList().contains("Éxodo 1"));
    }

    @Test
    public void sepamoshjcvTapOnAParallelTextClearsItsOwnRow() throws Exception {
        installSecondBible();
        // Every verse of Genesis 1 is coloured. Tapping verse 1's parallel text must clear only
        // verse 1 and leave rows 3 onward with the same background.
        for (int verse = 1; verse <= 10; verse++) BibleRepository.wderraMisera.setHighlight(1, 1, verse, 0xFF90CAF9);
        LibradoReban reader = openLibradoReban(1, "Génesis", 1, 50);
        ListView list = reader.findViewById(R.id.verse_list);
        // Row 3's colour is read before the tap, as the colour the other rows must keep.
        int marked = ((ColorDrawable) row(list, 3).getBackground()).getColor();
        row(list, 1).findViewById(R.id.verse_extra).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, mark(1, 1, 1).getColor());
        // Only rows up to the last visible one, and no further than verse 10, have views to check.
        for (int position = 3; position <= Math.min(list.getLastVisiblePosition(), 10); position++) {
            assertEquals(marked, ((ColorDrawable) row(list, position).getBackground()).getColor());
        }
    }

    @Test
    public void sepamoshjcvReusedRowHidesTheParallelTextItsVerseLacks() throws Exception {
        installSecondBible();
        LibradoReban reader = openLibradoReban(1, "Génesis", 1, 50);
        ListView list = reader.findViewById(R.id.verse_list);
        TextView extra = row(list, 1).findViewById(R.id.verse_extra);
        assertEquals(View.VISIBLE, extra.getVisibility());
        // The list hands verse 1's row to verse 2, as it does when it scrolls.
        list.getAdapter().getView(2, row(list, 1), list);
        // Verse 2 is missing from the second Bible, so binding it into verse 1's row must hide the
        // parallel text that row showed.
        assertEquals(View.GONE, extra.getVisibility());
    }
}
