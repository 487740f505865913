/*
 * Names the colour swatch view and the views of the verse image screen: the root, the ad
 * container, the verse and reference text, a package label and the row of share controls.
 */
package common;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class ViewIds {

    public static final int colorSwatch = R.id.color_swatch;
    public static final int root = R.id.verse_image_root;
    public static final int adContainer = R.id.verse_image_ad;
    public static final int verse = R.id.verse_image_text;
    public static final int reference = R.id.verse_image_reference;
    /**
     * packageName is a view id, the verse_image_package view, not an application id.
     */
    public static final int packageName = R.id.verse_image_package;
    public static final int controls = R.id.verse_image_controls;
    /**
     * Each control comes as an icon id and a label id: next, Facebook, WhatsApp, Instagram, share
     * all and more.
     */
    public static final int nextIcon = R.id.verse_image_next_icon;
    public static final int nextLabel = R.id.verse_image_next_label;
    public static final int facebookIcon = R.id.verse_image_facebook_icon;
    public static final int facebookLabel = R.id.verse_image_facebook_label;
    public static final int whatsappIcon = R.id.verse_image_whatsapp_icon;
    public static final int whatsappLabel = R.id.verse_image_whatsapp_label;
    public static final int instagramIcon = R.id.verse_image_instagram_icon;
    public static final int instagramLabel = R.id.verse_image_instagram_label;
    public static final int shareAllIcon = R.id.verse_image_share_all_icon;
    public static final int shareAllLabel = R.id.verse_image_share_all_label;
    public static final int moreIcon = R.id.verse_image_more_icon;
    public static final int moreLabel = R.id.verse_image_more_label;
}
