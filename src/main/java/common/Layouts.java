/*
 * Names the layouts of the subscription screen and its thank-you dialog (dialog_thanks), and of
 * the download and web screens.
 */
package common;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Layouts {

    public static final int activitySubscription = R.layout.activity_subscription;
    public static final int dialogSubscriptionSuccess = R.layout.dialog_thanks;
    public static final int activity_download = R.layout.activity_download;
    public static final int activity_web = R.layout.activity_web;
}
