/*
 * Shows a single-choice dialog of book names from BibleRepository and passes the picked book's
 * number and name back to the calling screen. The screen is found by testing the context's class,
 * so the dialog must be shown from a DerribSenta or AquestBichr context. With any other context
 * the dialog still appears, but the pick is dropped when it closes.
 */
package reading;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import biblia.de.estudio.reina.valera.R;
import biblia.de.estudio.reina.valera.kqidjoab.DerribSenta;
import biblia.de.estudio.reina.valera.sepamoshjcv.AquestBichr;
import model.BookInfo;
import util.BibleRepository;

/**
 * The book chooser of the chapter grids (DerribSenta's ReadingHelper, AquestBichr's BookPicker):
 * the books of the Bible in use, the shown one checked; the picked one goes back to the screen
 * (DerribSenta.setBook, AquestBichr.selectBook).
 */
public enum ReadingHelper {
    wderraMisera;

    public void showBook(Context context, int currentBook) {
        ArrayList<BookInfo> books = BibleRepository.wderraMisera.getBooks(context, "");
        String[] names = new String[books.size()];
        // Stays -1, leaving no row checked, when currentBook is not among the books.
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = books.get(i).getName();
            // Matches by book number, not list index: currentBook 40 checks whichever row holds
            // book 40.
            if (books.get(i).getNumber() == currentBook) checked = i;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.chapters_books_title)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    // which indexes names, which mirrors books one to one, so it picks the
                    // matching BookInfo.
                    BookInfo book = books.get(which);
                    if (context instanceof DerribSenta) {
                        ((DerribSenta) context).setBook(book.getNumber(), book.getName());
                    } else if (context instanceof AquestBichr) {
                        ((AquestBichr) context).selectBook(book.getNumber(), book.getName());
                    }
                })
                .show();
    }
}
