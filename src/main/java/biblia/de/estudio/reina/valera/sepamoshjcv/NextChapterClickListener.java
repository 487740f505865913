/*
 * Click handler that stops the reader's speech in mode 1 and then moves the reader to the next
 * chapter.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.view.View;

class NextChapterClickListener implements View.OnClickListener {

    final LibradoReban reader;

    NextChapterClickListener(LibradoReban reader) {

        this.reader = reader;

    }

    public void onClick(View v) {

        reader.stopSpeech(1);
        LibradoReban.changeChapter(reader, "next");

    }
}
