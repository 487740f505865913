/*
 * Three colour ids for the screens; itemBackground and muted hold the same values as
 * RColor.background and RColor.disabled.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Colors {

    public static final int muted = R.color.color_disabled;
    public static final int highlight = R.color.search_highlight;
    // LugarDeclara
    public static final int itemBackground = R.color.color_background;
}
