/*
 * Maps menu resource ids to the names the screens use.
 */
package core;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Menus {

    /**
     * favoritesOptions points at this same search options menu, so a change to it shows on both.
     */
    public static final int options = R.menu.search_options;
    // ManzanSubsist
    public static final int favoritesOptions = R.menu.search_options;
    public static final int verseContext = R.menu.marked_context;
}
