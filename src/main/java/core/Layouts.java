/*
 * Maps the app's layout resource ids to the names the screens use, and some names differ from the
 * resource they point at.
 */
package core;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Layouts {

    public static final int activity_subscription = R.layout.activity_subscription;
    public static final int dialog_thanks = R.layout.dialog_thanks;
    /**
     * activity_genti_atemori inflates activity_content.
     */
    public static final int activity_genti_atemori = R.layout.activity_content;
    public static final int activity_loading = R.layout.activity_loading;
    public static final int search = R.layout.activity_search_list;
    // ManzanSubsist
    public static final int activityFavorites = R.layout.activity_marked;
    public static final int colorSheet = R.layout.color_sheet;
}
