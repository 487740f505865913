/*
 * Writes the book-count stamp that the chapter grids compare with. run, on its own thread, or a
 * direct call to clear builds "realm name@book total" from the string resource and
 * BibleRepository. The same value is then stored under both grid keys in the app's preferences.
 */
package util;

import android.content.Context;

import biblia.de.estudio.reina.valera.PrevalAltare;
import core.BaseActivity;

/**
 * The book-count check of the chapter grids (DerribSenta's SyncTask, AquestBichr's CacheCleaner).
 * The books are read from the Bible's realm each time, so there is no copy of them to rebuild: the
 * task stores the count the screens compare with ("ljudeaSalid" DerribSenta, "fochentExpzq" AquestBichr, as
 * name@count), so it runs again only when the Bible in use has another number of books.
 */
public class CacheCleaner extends Thread {

    @Override
    public void run() {
        clear();
    }

    public void clear() {
        Context context = PrevalAltare.getAppContext();
        // With a realm name X and 66 books the stamp is "X@66". A grid whose stored stamp differs
        // from this runs its check again.
        String stamp = context.getString(biblia.de.estudio.reina.valera.R.string.default_realm) + "@"
                + BibleRepository.wderraMisera.getBookTotal(context);
        context.getSharedPreferences(BaseActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("ljudeaSalid", stamp).putString("fochentExpzq", stamp).apply();
    }
}
