/*
 * Layout ids for the screens; colorSheet is the same layout id as RLayout.bottomSheet, and
 * activityNotes points at activity_marked.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Layouts {

    public static final int activitySearch = R.layout.activity_search;
    public static final int searchFooter = R.layout.search_footer;
    // LugarDeclara
    public static final int activityNotes = R.layout.activity_marked;
    public static final int colorSheet = R.layout.color_sheet;
}
