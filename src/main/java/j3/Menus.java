/*
 * Menu resource ids: a verse row's context menu uses the marked-list menu, and both options menus
 * use the search options menu.
 */
package j3;

import biblia.de.estudio.reina.valera.R;

/** The menus of CieloCorrien and EfesoCuaren under the names they use. */
public final class Menus {

    public static final int verseContext = R.menu.marked_list_context;
    public static final int favoritesOptions = R.menu.search_options;
    public static final int mainOptions = R.menu.search_options;
}
