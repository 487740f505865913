/*
 * Lists the speech engine's voices for the stored audio language into two parallel arrays, and
 * tells the settings host by broadcasts under both its names when to start and end the engine.
 * request stores the language and sends state 0. prepare starts the engine, whose ready callback
 * fills the arrays, rebuilds the settings list and sends state 100. complete shuts the engine
 * down.
 */
package download;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.preference.PreferenceManager;

import biblia.de.estudio.reina.valera.PrevalAltare;

import fragment.ContentFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the settings' voice list (pref_audio_voices) with the speech engine's voices for the
 * chosen audio language (controllers.SpeechController is the same). The settings hosts' update
 * receivers drive it by PrevalAltare.lastState: 0 starts the engine, 100 (sent once the voices are
 * listed) ends it.
 */
public enum Updater {
    wderraMisera;

    private TextToSpeech speech;
    /** The voices listed last: their names and their stored forms. */
    public String[] voiceNames = new String[0];
    /**
     * Same index as voiceNames; both start empty, so before any listing the voice list shows no
     * entries.
     */
    public String[] voiceValues = new String[0];

    /** Asks the settings host for the voices of language (the update broadcast of both sets). */
    public void request(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_audio_lang", language).apply();
        PrevalAltare.lastState = 0;
        broadcast(context);
    }

    /** Starts the engine; when it is ready, the list on screen is built again with its voices. */
    public void prepare(Context context) {
        // One engine at a time: a repeated prepare is ignored until complete clears the engine.
        if (speech != null) return;
        Context app = context.getApplicationContext();
        String language = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_audio_lang", "es");
        speech = new TextToSpeech(app, status -> {
            List<String> names = new ArrayList<>();
            List<String> values = new ArrayList<>();
            // A failed start, or an engine already ended by complete, still leaves empty arrays
            // and sends state 100.
            if (status == TextToSpeech.SUCCESS && speech != null && speech.getVoices() != null) {
                for (Voice voice : speech.getVoices()) {
                    // Matching is on the language code alone, so with es, voices for es_ES and
                    // es_MX are both listed.
                    if (!voice.getLocale().getLanguage().equals(language)) continue;
                    names.add(voice.getName());
                    // The form the reading screens parse: name;locale;quality;latency;network;features
                    values.add(voice.getName() + ";" + voice.getLocale() + ";" + voice.getQuality() + ";"
                            + voice.getLatency() + ";" + voice.isNetworkConnectionRequired() + ";" + voice.getFeatures());
                }
            }
            voiceNames = names.toArray(new String[0]);
            voiceValues = values.toArray(new String[0]);
            ContentFragment fragment = ContentFragment.getCurrentfirstFragment();
            if (fragment != null) fragment.setUpInitReceiver(app);
            PrevalAltare.lastState = 100;
            broadcast(app);
        });
    }

    /** Ends the engine, then runs then (if any). */
    public void complete(Runnable then) {
        if (speech != null) {
            // Cleared so the next prepare builds a new engine.
            speech.shutdown();
            speech = null;
        }
        if (then != null) then.run();
    }

    private static void broadcast(Context context) {
        context.sendBroadcast(new Intent("fgtvsmSoleda").setPackage(context.getPackageName()));
        context.sendBroadcast(new Intent("tgalaciaInvesti").setPackage(context.getPackageName()));
    }
}
