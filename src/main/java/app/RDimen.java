/*
 * A single dimension id for hint text size, with no logic.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Dimensions under the names FornicaMiser uses. */
public final class RDimen {

    public static final int hintTextSize = R.dimen.hint_text_size;
}
