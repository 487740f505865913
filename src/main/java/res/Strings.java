/*
 * String ids for the default Bible version and the notification codes, title and channel.
 * defaultDatabase is the default_translation that DataDownloader.start falls back to.
 */
package res;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Strings {

    public static final int defaultDatabase = R.string.default_translation;
    public static final int notificationKeys = R.string.notification_codes;
    public static final int notificationTitle = R.string.notification_title;
    public static final int channelName = R.string.notification_channel;
}
