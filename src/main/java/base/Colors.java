/*
 * Gives CarneroDesier's item background the app's color_background resource.
 */
package base;

import biblia.de.estudio.reina.valera.R;

/** CarneroDesier's colours under the names it uses. */
public final class Colors {

    public static final int itemBackground = R.color.color_background;
}
