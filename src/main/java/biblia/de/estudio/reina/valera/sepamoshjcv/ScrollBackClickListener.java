package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.view.View;

class ScrollBackClickListener implements View.OnClickListener {

    final LibradoReban this$0;

    ScrollBackClickListener(LibradoReban this$0) {

        this.this$0 = this$0;

    }

    public void onClick(View v) {

        // A new popup is built on every click and replaces the stored one.
        LibradoReban.setPopupMenu(this$0, LibradoReban.buildPopupMenu(this$0));
        // Dropped below the menu button and shifted 370 pixels to the left.
        LibradoReban.popupMenuOf(this$0).showAsDropDown(LibradoReban.menuButtonOf(this$0), -370, 0);

    }
}
