/*
 * Click handler that stops the reader's speech in mode 1 and then moves the reader to the previous
 * chapter.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.view.View;

class PrevChapterClickListener implements View.OnClickListener {

    final LibradoReban reader;

    PrevChapterClickListener(LibradoReban reader) {

        this.reader = reader;

    }

    public void onClick(View v) {

        reader.stopSpeech(1);
        LibradoReban.changeChapter(reader, "prev");

    }
}
