package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.core.content.ContextCompat;

import biblia.de.estudio.reina.valera.R;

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
     if (LibradoReban.speechReference() != null && LibradoReban.speechReference().get() != null && ((TextToSpeech) LibradoReban.speechReference().get()).isSpeaking()) {

         ((TextToSpeech) LibradoReban.speechReference().get()).stop();

         // Both flags are reset and the rows redrawn so nothing still shows as being spoken.
         LibradoReban.setSpeaking(this$0, false);
         LibradoReban.setSpeakingVerse(this$0, false);

         LibradoReban.speakerIconOf(this$0).setColorFilter(ContextCompat.getColor(this$0.context, R.color.color_icon));
         if (LibradoReban.adapterOf(this$0) != null) {
             LibradoReban.adapterOf(this$0).notifyDataSetChanged();

         }
         return;
     }

     if(LibradoReban.ttsAvailableOf(this$0)){

         // When the engine is available the verses are spoken at once. Otherwise startTtsFor is
         // called with empty strings.
         LibradoReban.speakChapter(this$0, LibradoReban.versesOf(this$0));
     }
     else{
         LibradoReban.startSpeech(this$0,1,"","");
     }

     }
}
