/*
 * Aliases CarneroDesier's layout, toolbar and menu item ids to ids in the app's generated R. The
 * constants are compile-time copies, so a screen comparing a clicked item's id matches whatever
 * resource each one points at.
 */
package base;

import biblia.de.estudio.reina.valera.R;

/** CarneroDesier's resource ids under the names it uses. */
public final class Ids {

    /**
     * coordinator, appBar and searchGo point at the search screen's frame ids, the same ones
     * core.Ids lists.
     */
    public static final int coordinator = R.id.search_coordinator;
    public static final int appBar = R.id.search_app_bar;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarTitle = R.id.toolbar_title;
    public static final int searchInput = R.id.search_input;
    public static final int searchGo = R.id.search_go;
    public static final int recyclerView = R.id.marked_list;
    /**
     * bookmark and clearColor reuse the search screen's search_favorites and search_marked menu
     * items.
     */
    public static final int bookmark = R.id.search_favorites;
    public static final int share = R.id.marked_share;
    public static final int whatsApp = R.id.marked_whatsapp;
    public static final int facebook = R.id.marked_facebook;
    public static final int note = R.id.marked_note;
    public static final int copy = R.id.marked_copy;
    public static final int clearColor = R.id.search_marked;
    public static final int viewText = R.id.marked_text;
    public static final int openVerse = R.id.marked_image;
    /**
     * dictionary and strongs take the two marked_hidden items, which core.Ids names menuPaste and
     * menuDownload.
     */
    public static final int dictionary = R.id.marked_hidden_first;
    public static final int strongs = R.id.marked_hidden_second;
    public static final int lugarDeclara = R.id.search_notes;
    public static final int lomosGavilla = R.id.search_hidden;
    public static final int santifiJeremi = R.id.search_settings;
    public static final int contact = R.id.search_feedback;
    public static final int posaroJerimot = R.id.search_home;
    public static final int removeAds = R.id.search_remove_ads;
    public static final int strItem = R.id.search_store;
    public static final int vidItem = R.id.search_video;
}
