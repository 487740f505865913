/*
 * Two menu ids; topMenu holds chapter_options and verseMenu holds verse_menu.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Menus under the names FornicaMiser uses. */
public final class RMenu {

    public static final int topMenu = R.menu.chapter_options;
    public static final int verseMenu = R.menu.verse_menu;
}
