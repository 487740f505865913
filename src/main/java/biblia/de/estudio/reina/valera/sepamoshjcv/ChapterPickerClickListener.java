/*
 * Opens the chapters dialog for the reader's current book when its view is clicked. It reads the
 * context, book number and book name from the LibradoReban it was built with.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.view.View;

import dialogs.ChaptersDialog;

class ChapterPickerClickListener implements View.OnClickListener {

    final LibradoReban reader;

    ChapterPickerClickListener(LibradoReban reader) {

        this.reader = reader;

    }

    public void onClick(View v) {

        // Opens the chapter picker of the current book, by number and name.
        ChaptersDialog.pcompeRompie.show(reader.context,
                LibradoReban.bookNumberOf(reader), LibradoReban.bookNameOf(reader));

    }

}
