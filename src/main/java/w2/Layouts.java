/*
 * Holds the layout resource id the verse card inflates.
 */
package w2;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the verse card (MandaAurora) uses. */
public final class Layouts {

    public static final int activityVerse = R.layout.activity_verse_card;
}
