package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.content.Intent;
import android.view.View;

import biblia.de.estudio.reina.valera.LiberSinago;

class OpenLibraryClickListener implements View.OnClickListener {

    final LibradoReban this$0;

    OpenLibraryClickListener(LibradoReban this$0) {

        this.this$0 = this$0;

    }

    public void onClick(View v) {

        // Speech is stopped with mode 0 before the library screen opens.
        final Intent intent = new Intent(this$0, LiberSinago.class);
        this$0.stopSpeech(0);
        this$0.utils.openActivity(this$0, intent);

    }
}
