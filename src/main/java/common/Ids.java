/*
 * Names the ids of the subscription, download and web screens: frame, toolbar, buttons, progress
 * views and web view.
 */
package common;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Ids {

    public static final int coordinatorLayout = R.id.coordinator_layout;
    public static final int appBar = R.id.app_bar_layout;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarTitle = R.id.toolbar_title;
    public static final int priceText = R.id.price_text;
    public static final int subscribeButton = R.id.buy_button;
    /**
     * manageSubscriptions and acceptButton alias restore_button and close_button, which core.Ids
     * names restorebutton and closebutton.
     */
    public static final int manageSubscriptions = R.id.restore_button;
    public static final int acceptButton = R.id.close_button;
    public static final int progress_bar = R.id.progress_bar;
    public static final int message_text = R.id.message_text;
    public static final int percent_text = R.id.percent_text;
    public static final int web_view = R.id.web_view;
    /**
     * root_layout and main are two names for the same root_layout id.
     */
    public static final int root_layout = R.id.root_layout;
    public static final int main = R.id.root_layout;
}
