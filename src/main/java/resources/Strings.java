/*
 * Exposes the string ids of the app name, notification texts and channel name as constants, so
 * screens reach them without naming R directly.
 */
package resources;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Strings {

    public static final int appName = R.string.app_name;
    public static final int notificationCodes = R.string.notification_codes;
    public static final int notificationTitle = R.string.notification_title;
    public static final int channelName = R.string.notification_channel;
}
