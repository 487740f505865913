/*
 * Holds the single drawable resource id the verse card shows.
 */
package w2;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the verse card (MandaAurora) uses. */
public final class Drawables {

    public static final int dailyVerseIcon = R.drawable.card_daily;
}
