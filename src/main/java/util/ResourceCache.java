/*
 * Keeps one process-wide typeface. It starts as the system default, and load replaces it with the
 * typeface of the font name stored in the settings, which getTypeface returns until the next load.
 */
package util;

import android.content.Context;
import android.graphics.Typeface;

/** The reader's font, read once per adapter: the one chosen in the settings. */
public final class ResourceCache {

    private static final ResourceCache INSTANCE = new ResourceCache();

    private Typeface typeface = Typeface.DEFAULT;

    public static ResourceCache getInstance() {
        return INSTANCE;
    }

    public void load(Context context) {
        UiHelper helper = UiHelper.wderraMisera;
        typeface = helper.getTypeface(helper.getFontName(context));
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
