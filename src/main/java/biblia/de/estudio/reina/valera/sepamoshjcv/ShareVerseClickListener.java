package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.view.View;

import controllers.ShareController;

class ShareVerseClickListener implements View.OnClickListener {

    final LibradoReban this$0;

    ShareVerseClickListener(LibradoReban this$0) {

        this.this$0 = this$0;

    }

    public void onClick(View v) {

        // Shares the current book by number and name.
        ShareController.pcompeRompie.share(this$0.context,
                LibradoReban.getBookNumber(this$0), LibradoReban.getBookName(this$0));

    }

}
