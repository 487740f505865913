package util;

import android.content.Context;
import android.graphics.Typeface;

import androidx.preference.PreferenceManager;

/** The reader's text settings, read once per adapter: the font chosen in the settings and the text size. */
public final class ResourceCache {

    private static final ResourceCache INSTANCE = new ResourceCache();

    private Typeface typeface = Typeface.DEFAULT;
    private int textSize = 18;

    public static ResourceCache getInstance() {
        return INSTANCE;
    }

    public void load(Context context) {
        UiHelper helper = UiHelper.wderraMisera;
        typeface = helper.getTypeface(helper.getFontName(context));
        textSize = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_text_size", 18);
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getTextSize() {
        return textSize;
    }
}
