/*
 * View ids of a verse's text, reference and background views.
 */
package res;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Ids {

    public static final int verseText = R.id.verse_text;
    public static final int verseReference = R.id.verse_reference;
    public static final int verseBackground = R.id.verse_background;
}
