/*
 * Gives the choice list row layout a name the screens use.
 */
package core;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class LayoutIds {

    public static final int choiceItem = R.layout.choice_list_item;
}
