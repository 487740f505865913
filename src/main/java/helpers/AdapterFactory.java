/*
 * Builds each list screen's adapter: each method passes the screen's items and origin to that
 * adapter's constructor. Every method takes the same five arguments, so all screens call with one
 * shape. Only the note adapters receive the second list, and none of them receives the loading
 * view.
 */
package helpers;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import adapter.VerseAdapter;
import adapters.ResultsAdapter;
import model.VerseItem;
import util.UiHelper;

/**
 * The list screens' adapters, each built from (context, items, second list or null, the screen's
 * loading view, origin). The screens take their loading view away themselves.
 */
public enum AdapterFactory {
    /**
     * The three constants share these methods and hold no state, so any of them builds the same
     * adapters.
     */
    wderraMisera,
    pcompeRompie,
    INSTANCE;

    /** LomosGavilla's search hits. */
    public ResultsAdapter createResultsAdapter(Context context, ArrayList<VerseItem> items, ArrayList<?> extra, RelativeLayout progress,
            String origin) {
        return new ResultsAdapter(context, items, UiHelper.wderraMisera, origin);
    }

    /** TreintaRaices' search hits. */
    public VerseAdapter create(Context context, ArrayList<VerseItem> items, ArrayList<?> extra, RelativeLayout progress, String origin) {
        return new VerseAdapter(context, items, origin);
    }

    /** The favourites ("Fav"), notes ("Note") and highlights ("Mark") lists of ManzanSubsist, LugarDeclara and CarneroDesier, with the second version's verses or null. */
    public adapters.NoteAdapter createNoteAdapter(Context context, ArrayList items, ArrayList extra, RelativeLayout progress, String origin) {
        // m3.VerseAdapter builds its own NoteAdapter with UiHelper.pcompeRompie, so the two
        // families of note lists differ in that constant and in the row wrapper.
        return new adapters.NoteAdapter(context, items, extra, origin, UiHelper.wderraMisera);
    }

    /** The favourites, notes and highlights lists of CieloCorrien, DelitGabao and EfesoCuaren. */
    public m3.VerseAdapter createVerseAdapter(Context context, ArrayList items, ArrayList extra, RelativeLayout progress, String origin) {
        return new m3.VerseAdapter(context, items, extra, origin);
    }
}
