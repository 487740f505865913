/*
 * Points CarneroDesier's highlights screen at the activity_marked layout.
 */
package base;

import biblia.de.estudio.reina.valera.R;

/** CarneroDesier's layout under the name it uses. */
public final class Layouts {

    public static final int activityHighlights = R.layout.activity_marked;
}
