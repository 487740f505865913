package biblia.de.estudio.reina.valera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import biblia.de.estudio.reina.valera.kqidjoab.FornicaMiser;
import biblia.de.estudio.reina.valera.sepamoshjcv.LibradoReban;

import helpers.DataDownloader;

import io.realm.Realm;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import listeners.DownloadListener;

import models.UserItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The chapter readers of both sets (FornicaMiser, LibradoReban) on the sample Bible. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Before
    public void installSample() throws ReflectiveOperationException {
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

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static Intent chapter(Class<?> reader, String originKey, int book, String bookName, int chapter, int chapters) {
        return new Intent(Robolectric.setupActivity(Activity.class), reader).putExtra("Book", book).putExtra("BookName", bookName)
                .putExtra("Chap", chapter).putExtra("ChapQuant", chapters).putExtra("Ver", 1).putExtra(originKey, "Chap");
    }

    private static FornicaMiser openK(int book, String bookName, int chapter, int chapters) throws InterruptedException {
        FornicaMiser reader = Robolectric.buildActivity(FornicaMiser.class,
                chapter(FornicaMiser.class, "cndgTrasp", book, bookName, chapter, chapters)).setup().get();
        RecyclerView list = reader.findViewById(R.id.verse_list);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        return reader;
    }

    private static LibradoReban openS(int book, String bookName, int chapter, int chapters) throws InterruptedException {
        LibradoReban reader = Robolectric.buildActivity(LibradoReban.class,
                chapter(LibradoReban.class, "uvalenJuvqf", book, bookName, chapter, chapters)).setup().get();
        ListView list = reader.findViewById(R.id.verse_list);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
        return reader;
    }

    /** The row of the verse at this list position (the header row is position 0). */
    private static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String title(Activity reader) {
        return String.valueOf(((TextView) reader.findViewById(R.id.toolbar_title)).getText());
    }

    private static UserItem mark(int book, int chapter, int verse) {
        try (Realm user = PrevalAltare.openRealm("user")) {
            return user.where(UserItem.class).equalTo("id", book * 1000000 + chapter * 1000 + verse).findFirst();
        }
    }

    /** The sheet the tap opened: its action button is clicked. */
    private static void clickInSheet(int id) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setKShowsTheChapterOfItsExtras() throws Exception {
        FornicaMiser reader = openK(43, "Juan", 1, 21);
        RecyclerView list = reader.findViewById(R.id.verse_list);
        TextView first = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.verse_text);
        assertEquals("Juan 1", title(reader));
        assertTrue(first.getText().toString().startsWith("El evangelio empieza"));
    }

    @Test
    public void setSShowsTheChapterOfItsExtras() throws Exception {
        LibradoReban reader = openS(19, "Salmos", 23, 150);
        ListView list = reader.findViewById(R.id.verse_list);
        assertEquals("Salmos 23", title(reader));
        assertEquals(6, list.getAdapter().getCount() - 2);
        assertTrue(((TextView) row(list, 1).findViewById(R.id.verse_text)).getText().toString().startsWith("El salmista"));
    }

    @Test
    public void nextCrossesIntoTheNextBook() throws Exception {
        FornicaMiser reader = openK(1, "Génesis", 50, 50);
        reader.findViewById(R.id.next_chapter_button).performClick();
        waitFor(() -> title(reader).equals("Éxodo 1"));
        assertEquals(2, reader.getSharedPreferences("oqueriaEnsenar", Context.MODE_PRIVATE).getInt("lastBook", 0));
    }

    @Test
    public void prevCrossesIntoThePreviousBook() throws Exception {
        LibradoReban reader = openS(2, "Éxodo", 1, 40);
        reader.findViewById(R.id.prev_chapter_button).performClick();
        waitFor(() -> title(reader).equals("Génesis 50"));
    }

    @Test
    public void aTapColoursTheVerseInTheUserRealm() throws Exception {
        LibradoReban reader = openS(1, "Génesis", 1, 50);
        ListView list = reader.findViewById(R.id.verse_list);
        list.performItemClick(row(list, 3), 3, 3);
        clickInSheet(R.id.highlight_color_3);
        assertEquals(0xFF90CAF9, mark(1, 1, 3).getColor());
    }

    @Test
    public void theSheetStoresFavouriteAndNoteAndCopies() throws Exception {
        FornicaMiser reader = openK(1, "Génesis", 1, 50);
        RecyclerView list = reader.findViewById(R.id.verse_list);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        clickInSheet(R.id.sheet_favorite);
        assertTrue(mark(1, 1, 2).isFavorite());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        clickInSheet(R.id.sheet_copy);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Al comienzo la tierra"));

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        clickInSheet(R.id.sheet_note);
        androidx.appcompat.app.AlertDialog notes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ((android.widget.FrameLayout) notes.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Mi nota");
        notes.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mi nota", mark(1, 1, 2).getNote());
    }

    @Test
    public void theSpeakerReadsTheChapter() throws Exception {
        LibradoReban reader = openS(19, "Salmos", 23, 150);
        reader.findViewById(R.id.speaker_button).performClick();
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine reports it is ready, as the device's speech service would.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(engine).getSpokenTextList().contains("lo lleva a descansar en pastos verdes y junto a aguas tranquilas."));
    }

    @Test
    public void aSenderReachingTheOpenReaderBringsTheNotice() throws Exception {
        ActivityController<FornicaMiser> controller = Robolectric.buildActivity(FornicaMiser.class,
                chapter(FornicaMiser.class, "cndgTrasp", 43, "Juan", 1, 21)).setup();
        controller.newIntent(new Intent().putExtra("cndgTrasp", "Remember"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TextView notice = controller.get().findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(notice);
        assertEquals("Capítulo actualizado", String.valueOf(notice.getText()));
    }

    @Test
    public void shareStartsTheShareIntent() throws Exception {
        LibradoReban reader = openS(43, "Juan", 1, 21);
        ListView list = reader.findViewById(R.id.verse_list);
        list.performItemClick(row(list, 2), 2, 2);
        clickInSheet(R.id.sheet_share);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Juan 1:2"));
    }
}
