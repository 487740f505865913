/*
 * Three colour ids; highlight holds color_text, not search_highlight as Colors.highlight does, so
 * the two highlight fields hold different ids.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Colours under the names FornicaMiser uses. */
public final class RColor {

    public static final int background = R.color.color_background;
    public static final int highlight = R.color.color_text;
    public static final int disabled = R.color.color_disabled;
}
