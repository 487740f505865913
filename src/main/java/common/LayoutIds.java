/*
 * Names the swatch widget, list item and verse image layouts.
 */
package common;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class LayoutIds {

    public static final int colorSwatchWidget = R.layout.color_swatch_widget;
    /**
     * choiceListItem and checkedListItem both resolve to choice_list_item, so both kinds of row
     * share one layout.
     */
    public static final int choiceListItem = R.layout.choice_list_item;
    public static final int checkedListItem = R.layout.choice_list_item;
    public static final int verseActivity = R.layout.verse_image;
}
