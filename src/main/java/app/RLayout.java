/*
 * Layout ids; bottomSheet holds color_sheet, the same layout as Layouts.colorSheet, and footerNav
 * holds chapter_footer.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Layouts under the names FornicaMiser uses. */
public final class RLayout {

    public static final int activityVerses = R.layout.activity_verses;
    public static final int footerNav = R.layout.chapter_footer;
    public static final int bottomSheet = R.layout.color_sheet;
    public static final int moreAction = R.layout.menu_more_button;
}
