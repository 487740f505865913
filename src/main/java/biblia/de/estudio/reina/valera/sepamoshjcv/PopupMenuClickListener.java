/*
 * Opens the LibradoReban reader's popup menu from a click, going only through the reader's static
 * accessors to build, store and anchor it.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.view.View;

class PopupMenuClickListener implements View.OnClickListener {

    final LibradoReban reader;

    PopupMenuClickListener(LibradoReban reader) {

        this.reader = reader;

    }

    public void onClick(View v) {

        // A new popup is built on every click and replaces the stored one.
        LibradoReban.setPopupMenu(reader, LibradoReban.buildPopupMenu(reader));
        // Dropped below the menu button and shifted 370 pixels to the left.
        LibradoReban.popupMenuOf(reader).showAsDropDown(LibradoReban.menuButtonOf(reader), -370, 0);

    }
}
