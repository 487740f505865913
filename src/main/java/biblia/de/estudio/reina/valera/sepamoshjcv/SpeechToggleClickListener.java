package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.core.content.ContextCompat;

import core.Colors;

class SpeechToggleClickListener implements View.OnClickListener {

    final LibradoReban this$0;

     SpeechToggleClickListener(LibradoReban this$0) {

        this.this$0 = this$0;

    }

 /**
  * Toggles speech: a second tap while speaking stops it instead of starting again.
  */
 public void onClick(View v) {
     // If already speaking, stop the speech
     if (LibradoReban.getSpeechRef() != null && LibradoReban.getSpeechRef().get() != null && ((TextToSpeech) LibradoReban.getSpeechRef().get()).isSpeaking()) {

         ((TextToSpeech) LibradoReban.getSpeechRef().get()).stop();

         // Both flags are reset and the rows redrawn so nothing still shows as being spoken.
         LibradoReban.setSpeaking(this$0, false);
         LibradoReban.setSpeakingVerse(this$0, false);

         LibradoReban.getSpeakerIcon(this$0).setColorFilter(ContextCompat.getColor(this$0.context, Colors.icon_idle));
         if (LibradoReban.getAdapter(this$0) != null) {
             LibradoReban.getAdapter(this$0).notifyDataSetChanged();

         }
         return;
     }

     if(LibradoReban.isTtsAvailable(this$0)){

         // When the engine is available the verses are spoken at once. Otherwise startTtsFor is
         // called with empty strings.
         LibradoReban.speakVerseItems(this$0, LibradoReban.getVerses(this$0));
     }
     else{
         LibradoReban.startTtsFor(this$0,1,"","");
     }

     }
}
