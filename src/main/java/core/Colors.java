/*
 * Names the overlay, accent and item background colours, plus the search screen's highlight,
 * disabled and selector colours, grouped by the screen that uses them.
 */
package core;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Colors {

    public static final int overlay = R.color.overlay;
    // TreintaRaices
    public static final int accent = R.color.defaultAccent;
    public static final int highlightBackground = R.color.search_highlight;
    public static final int disabled = R.color.color_disabled;
    public static final int listSelector = R.color.color_selector;
    // ManzanSubsist
    public static final int itemBackground = R.color.color_background;
}
