/*
 * Exposes the expanded notification layout and the two collapsed notification layouts as
 * constants, under the names the screens refer to.
 */
package resources;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Layouts {

    public static final int notificationExpanded = R.layout.notification_expanded;
    public static final int notificationCollapsed = R.layout.notification_collapsed;
    public static final int notificationCollapsedS = R.layout.notification_collapsed_s;
}
