package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.view.View;

import dialogs.ChaptersDialog;

class ShareVerseClickListener implements View.OnClickListener {

    final LibradoReban this$0;

    ShareVerseClickListener(LibradoReban this$0) {

        this.this$0 = this$0;

    }

    public void onClick(View v) {

        // Opens the chapter picker of the current book, by number and name.
        ChaptersDialog.pcompeRompie.show(this$0.context,
                LibradoReban.bookNumberOf(this$0), LibradoReban.bookNameOf(this$0));

    }

}
