/*
 * Toggles reading aloud from a single button, using LibradoReban's static accessors for the shared
 * speech engine and reader state. A click while the engine is speaking stops it, clears both
 * speaking flags, recolors the speaker icon and refreshes the verse list. Otherwise it speaks the
 * chapter's verses when text-to-speech is available, or asks startSpeech to set it up.
 */
package biblia.de.estudio.reina.valera.sepamoshjcv;

import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.core.content.ContextCompat;

import biblia.de.estudio.reina.valera.R;

class SpeechToggleClickListener implements View.OnClickListener {

    final LibradoReban reader;

     SpeechToggleClickListener(LibradoReban reader) {

        this.reader = reader;

    }

 public void onClick(View v) {
     // If already speaking, stop the speech
     if (LibradoReban.speechReference() != null && LibradoReban.speechReference().get() != null && ((TextToSpeech) LibradoReban.speechReference().get()).isSpeaking()) {

         ((TextToSpeech) LibradoReban.speechReference().get()).stop();

         // Both flags must be cleared so that the next click starts speech again rather than
         // resuming a verse.
         LibradoReban.setSpeaking(reader, false);
         LibradoReban.setSpeakingVerse(reader, false);

         LibradoReban.speakerIconOf(reader).setColorFilter(ContextCompat.getColor(reader.context, R.color.color_icon));
         if (LibradoReban.adapterOf(reader) != null) {
             // Refreshes the list so rows redraw using the cleared speaking flags.
             LibradoReban.adapterOf(reader).notifyDataSetChanged();

         }
         return;
     }

     if(LibradoReban.ttsAvailableOf(reader)){

         LibradoReban.speakChapter(reader, LibradoReban.versesOf(reader));
     }
     else{
         // Mode 1 with empty strings is the fallback taken whenever text-to-speech is not yet
         // available.
         LibradoReban.startSpeech(reader,1,"","");
     }

     }
}
