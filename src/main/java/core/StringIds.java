/*
 * Names the choose-option string so the screens can use it as a dialog title.
 */
package core;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class StringIds {

    public static final int dialogTitle = R.string.choose_option;
}
