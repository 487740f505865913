/*
 * Shows a list of a book's chapters, labelled from 1, and hands the chosen chapter number back to
 * the host screen.
 */
package dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import biblia.de.estudio.reina.valera.R;
import callbacks.ChapterPickListener;
import util.BibleRepository;

/** The chapters of a book to pick from (ChapterDialog); the screen gets the pick as a ChapterPickListener. */
public enum ChaptersDialog {
    pcompeRompie,
    wderraMisera;

    public void show(Context context, int book, String bookName) {
        // Both constants read the count from the same repository, and a count of zero gives an
        // empty list.
        int count = BibleRepository.wderraMisera.getChapterCount(context, book);
        String[] chapters = new String[count];
        for (int i = 0; i < count; i++) {
            chapters[i] = context.getString(R.string.chapter_label, i + 1);
        }
        // The row index is zero-based, so the second row reports chapter 2; the context must
        // implement ChapterPickListener or the cast fails.
        new AlertDialog.Builder(context)
                .setTitle(bookName)
                .setItems(chapters, (dialog, which) -> ((ChapterPickListener) context).onChapterPicked(which + 1))
                .show();
    }
}
