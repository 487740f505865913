/*
 * Names the overlay colour, which core.Colors also exposes as overlay.
 */
package common;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Colors {

    public static final int overlayBackground = R.color.overlay;
}
