/*
 * Names the strings for subscriptions, translation downloads and the web screen.
 */
package common;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Strings {

    public static final int priceFormat = R.string.price_template;
    public static final int subscriptionTitle = R.string.removeads;
    /**
     * subscriptionProductId is the same id_producto_sus string that base.Strings names
     * removeAdsKey.
     */
    public static final int subscriptionProductId = R.string.id_producto_sus;
    public static final int billingError = R.string.purchase_error;
    public static final int translation_changed = R.string.translation_changed;
    /**
     * resource_db is the string base.Strings names secondaryDatabase.
     */
    public static final int resource_db = R.string.resource_db;
    public static final int default_translation = R.string.default_translation;
    public static final int download_complete = R.string.load_complete;
    public static final int download_complete_detail = R.string.load_continue;
    public static final int download_error = R.string.load_error;
    /**
     * web_base_url and base_url are two names for one web_base_url string.
     */
    public static final int web_base_url = R.string.web_base_url;
    public static final int base_url = R.string.web_base_url;
    public static final int no_connection = R.string.no_connection;
}
