/*
 * Holds one popup-menu row as an icon and a title, both fixed at construction and read back
 * through the two getters.
 */
package util;

import android.graphics.drawable.Drawable;

/** One row of the readers' popup menu (helpers.PopupItem): an icon and a title. */
public class PopupItem {

    private final Drawable icon;
    private final String title;

    public PopupItem(Drawable icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
