/*
 * Click handler that builds an intent for LiberSinago, stops the reader's speech in mode 0 and
 * opens that screen through the reader's utils.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.content.Intent;
import android.view.View;

import biblia.de.estudio.reina.valera.LiberSinago;

class OpenLibraryClickListener implements View.OnClickListener {

    final LibradoReban reader;

    OpenLibraryClickListener(LibradoReban reader) {

        this.reader = reader;

    }

    public void onClick(View v) {

        final Intent intent = new Intent(reader, LiberSinago.class);
        reader.stopSpeech(0);
        reader.utils.openActivity(reader, intent);

    }
}
