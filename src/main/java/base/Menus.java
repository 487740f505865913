/*
 * Gives CarneroDesier the search screen's options menu as main and the marked list's context menu
 * as verseContext.
 */
package base;

import biblia.de.estudio.reina.valera.R;

/** CarneroDesier's menus under the names it uses. */
public final class Menus {

    public static final int main = R.menu.search_options;
    public static final int verseContext = R.menu.marked_context;
}
