/*
 * Layout resource ids: the favourites and marked screens share one layout, and the colour sheet is
 * the verse bottom sheet.
 */
package j3;

import biblia.de.estudio.reina.valera.R;

/** The layouts of CieloCorrien and EfesoCuaren under the names they use. */
public final class Layouts {

    public static final int favoritesScreen = R.layout.activity_marked_list;
    public static final int activityMarked = R.layout.activity_marked_list;
    public static final int colorSheet = R.layout.bottom_sheet_verse;
}
