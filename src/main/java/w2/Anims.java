/*
 * Holds the single animation resource id the verse card plays.
 */
package w2;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the verse card (MandaAurora) uses. */
public final class Anims {

    public static final int verseAppear = R.anim.verse_appear;
}
