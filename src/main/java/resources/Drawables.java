/*
 * Maps the notification's small and large icon drawables to the names the screens use.
 */
package resources;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Drawables {

    public static final int notificationIcon = R.drawable.ic_notification;
    public static final int largeIcon = R.drawable.large_icon;
}
