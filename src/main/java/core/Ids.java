/*
 * Aliases view and menu ids for three groups of screens: the subscription and download screens
 * first, then the TreintaRaices and ManzanSubsist groups as marked. Many constants in different
 * groups resolve to the same resource. An id test written with one name therefore also matches a
 * click on an item reached through another.
 */
package core;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Ids {

    public static final int mycontainer = R.id.coordinator_layout;
    /**
     * appbar here is app_bar_layout, while appBar further down is search_app_bar; the two names
     * differ only in case.
     */
    public static final int appbar = R.id.app_bar_layout;
    public static final int toolbar = R.id.toolbar;
    /**
     * titulo and toolbarTitle both resolve to toolbar_title.
     */
    public static final int titulo = R.id.toolbar_title;
    public static final int precio = R.id.price_text;
    public static final int buybutton = R.id.buy_button;
    public static final int terms_text = R.id.terms_text;
    public static final int restorebutton = R.id.restore_button;
    public static final int closebutton = R.id.close_button;
    public static final int progressBar = R.id.progress_bar;
    /**
     * statusText is status_text, a different id from common.Ids.message_text.
     */
    public static final int statusText = R.id.status_text;
    public static final int percentText = R.id.percent_text;
    // TreintaRaices
    public static final int toolbarTitle = R.id.toolbar_title;
    public static final int searchInput = R.id.search_input;
    /**
     * radioExact aliases search_mode_any and radioContains aliases search_mode_word, so code
     * reading the chosen mode gets whichever resource these point at.
     */
    public static final int radioExact = R.id.search_mode_any;
    public static final int radioContains = R.id.search_mode_word;
    public static final int footer = R.id.search_footer;
    public static final int resultsText = R.id.search_status;
    public static final int searchButton = R.id.search_go;
    public static final int listView = R.id.search_list;
    public static final int coordinator = R.id.search_coordinator;
    public static final int appBar = R.id.search_app_bar;
    public static final int emptyIcon = R.id.search_empty_image;
    public static final int prevButton = R.id.search_prev;
    public static final int nextButton = R.id.search_next;
    public static final int overlay = R.id.search_overlay;
    /**
     * These menu ids are the options menu items that base.Ids and common.R also name.
     */
    public static final int menuHidden = R.id.search_hidden;
    public static final int menuStore = R.id.search_store;
    public static final int menuVideo = R.id.search_video;
    public static final int menuNotes = R.id.search_notes;
    public static final int menuFavorites = R.id.search_favorites;
    public static final int menuMarked = R.id.search_marked;
    public static final int menuFeedback = R.id.search_feedback;
    public static final int menuSettings = R.id.search_settings;
    public static final int menuRemoveAds = R.id.search_remove_ads;
    public static final int menuHome = R.id.search_home;
    // ManzanSubsist
    public static final int favoritesList = R.id.marked_list;
    /**
     * menuDelete is search_favorites, the item base.Ids calls bookmark, and menuColor is
     * search_marked, the same id as menuMarked above.
     */
    public static final int menuDelete = R.id.search_favorites;
    public static final int menuShare = R.id.marked_share;
    public static final int menuWhatsApp = R.id.marked_whatsapp;
    public static final int menuFacebook = R.id.marked_facebook;
    public static final int menuNote = R.id.marked_note;
    public static final int menuCopy = R.id.marked_copy;
    public static final int menuColor = R.id.search_marked;
    public static final int menuText = R.id.marked_text;
    public static final int menuVerse = R.id.marked_image;
    /**
     * menuPaste and menuDownload are the two marked_hidden items.
     */
    public static final int menuPaste = R.id.marked_hidden_first;
    public static final int menuDownload = R.id.marked_hidden_second;
    /**
     * menuStrong repeats menuStore's search_store id. menuLugarDeclara through menuPosaroJerimot
     * repeat the TreintaRaices notes, feedback, settings, hidden and home items.
     */
    public static final int menuStrong = R.id.search_store;
    public static final int menuLugarDeclara = R.id.search_notes;
    public static final int menuContact = R.id.search_feedback;
    public static final int menuSantifiJeremi = R.id.search_settings;
    public static final int menuLomosGavilla = R.id.search_hidden;
    public static final int menuPosaroJerimot = R.id.search_home;
    /**
     * Each bottom sheet action has a row id and an icon id; sheetVerse is the share-image row.
     */
    public static final int sheetFavorite = R.id.sheet_favorite;
    public static final int sheetFavoriteIcon = R.id.sheet_favorite_icon;
    public static final int sheetNote = R.id.sheet_note;
    public static final int sheetNoteIcon = R.id.sheet_note_icon;
    public static final int sheetCopy = R.id.sheet_copy;
    public static final int sheetCopyIcon = R.id.sheet_copy_icon;
    public static final int sheetShare = R.id.sheet_share;
    public static final int sheetShareIcon = R.id.sheet_share_icon;
    public static final int sheetVerse = R.id.sheet_share_image;
    public static final int sheetVerseIcon = R.id.sheet_share_image_icon;
}
