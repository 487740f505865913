package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.view.View;

class NextChapterClickListener implements View.OnClickListener {

    final LibradoReban this$0;

    NextChapterClickListener(LibradoReban this$0) {

        this.this$0 = this$0;

    }

    public void onClick(View v) {

        // Speech is stopped before the chapter changes so the old chapter is not read on.
        this$0.stopSpeech(1);
        LibradoReban.changeChapter(this$0, "next");

    }
}
