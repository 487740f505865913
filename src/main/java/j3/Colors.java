/*
 * Colour resource ids for those screens; both names resolve to the same colour resource.
 */
package j3;

import biblia.de.estudio.reina.valera.R;

/** The colours of CieloCorrien and EfesoCuaren under the names they use: the plain row. */
public final class Colors {

    public static final int listBackground = R.color.color_background;
    public static final int mark = R.color.color_background;
}
