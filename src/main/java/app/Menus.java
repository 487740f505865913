/*
 * Menu ids for the screens; searchMenu and optionsNotes both hold search_options, so both name the
 * same menu.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Menus {

    public static final int searchMenu = R.menu.search_options;
    // LugarDeclara
    public static final int contextNotes = R.menu.marked_context;
    public static final int optionsNotes = R.menu.search_options;
}
