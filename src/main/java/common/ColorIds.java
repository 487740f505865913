/*
 * Names the unchecked tint and default accent colour resources for the screens.
 */
package common;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class ColorIds {

    public static final int uncheckedTint = R.color.unchecked_tint;
    public static final int defaultAccent = R.color.defaultAccent;
}
