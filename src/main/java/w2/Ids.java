/*
 * Maps the verse card's view names to generated R.id values, so code asks for views by these names
 * while the layout keeps its own ids. A layout id that is renamed or removed makes this class fail
 * to compile.
 */
package w2;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the verse card (MandaAurora) uses. */
public final class Ids {

    public static final int bannerContainer = R.id.verse_card_banner;
    public static final int progressBar = R.id.verse_card_progress;
    public static final int verseContainer = R.id.verse_card_container;
    public static final int verseCard = R.id.verse_card;
    public static final int verseText = R.id.verse_card_text;
    public static final int referenceText = R.id.verse_card_reference;
    public static final int appNameText = R.id.verse_card_app_name;
    public static final int adBar = R.id.verse_card_ad_bar;
    public static final int headerBar = R.id.verse_card_header;
    public static final int newVerseIcon = R.id.verse_card_new_icon;
    public static final int newVerseText = R.id.verse_card_new_text;
    /**
     * Each share and open target has a second field with the Land suffix that points at its own
     * _land id, so code that binds one must bind both.
     */
    public static final int shareAll = R.id.verse_card_share_all;
    public static final int shareAllLand = R.id.verse_card_share_all_land;
    public static final int shareFacebook = R.id.verse_card_share_facebook;
    public static final int shareFacebookLand = R.id.verse_card_share_facebook_land;
    public static final int shareWhatsapp = R.id.verse_card_share_whatsapp;
    public static final int shareWhatsappLand = R.id.verse_card_share_whatsapp_land;
    public static final int shareInstagram = R.id.verse_card_share_instagram;
    public static final int shareInstagramLand = R.id.verse_card_share_instagram_land;
    /**
     * openPosaro and its Land pair resolve to the verse_card_home ids, so these field names do not
     * follow the resource names.
     */
    public static final int openPosaro = R.id.verse_card_home;
    public static final int openPosaroLand = R.id.verse_card_home_land;
}
