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
    wderraMisera,
    pcompeRompie,
    INSTANCE;

    /** Set K's search hits (LomosGavilla). */
    public ResultsAdapter createResultsAdapter(Context context, ArrayList<VerseItem> items, ArrayList<?> extra, RelativeLayout progress,
            String origin) {
        return new ResultsAdapter(context, items, UiHelper.wderraMisera, origin);
    }

    /** Set S's search hits (TreintaRaices). */
    public VerseAdapter create(Context context, ArrayList<VerseItem> items, ArrayList<?> extra, RelativeLayout progress, String origin) {
        return new VerseAdapter(context, items, origin);
    }

    /** Set K's favourites ("Fav"), notes ("Note") and highlights ("Mark") lists, with the second version's verses or null. */
    public adapters.NoteAdapter createNoteAdapter(Context context, ArrayList items, ArrayList extra, RelativeLayout progress, String origin) {
        return new adapters.NoteAdapter(context, items, extra, origin, UiHelper.wderraMisera);
    }

    /** Set S's favourites, notes and highlights lists. */
    public m3.VerseAdapter createVerseAdapter(Context context, ArrayList items, ArrayList extra, RelativeLayout progress, String origin) {
        return new m3.VerseAdapter(context, items, extra, origin);
    }
}
