/*
 * Maps each view and menu id the screens look up to a field name, with no logic of its own.
 * Because the fields are plain copies, several names hold the same id. A lookup or a menu-item
 * comparison through one of them therefore matches the other. When a field of R's id set changes,
 * check every alias that copies it.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Ids {

    public static final int toolbar = R.id.toolbar;
    public static final int toolbarTitle = R.id.toolbar_title;
    public static final int searchInput = R.id.search_input;
    /**
     * The field names and the ids differ here: wordsRadio holds search_mode_any and phraseRadio
     * holds search_mode_word.
     */
    public static final int wordsRadio = R.id.search_mode_any;
    public static final int phraseRadio = R.id.search_mode_word;
    public static final int resultsContainer = R.id.search_results;
    public static final int statusText = R.id.search_status;
    public static final int searchIcon = R.id.search_go;
    public static final int emptyImage = R.id.search_empty_image;
    public static final int prevButton = R.id.search_prev;
    public static final int nextButton = R.id.search_next;
    public static final int recyclerView = R.id.search_list;
    public static final int coordinator = R.id.search_coordinator;
    public static final int appBar = R.id.search_app_bar;
    public static final int overlay = R.id.search_overlay;
    public static final int footerPrev = R.id.search_footer_prev;
    public static final int footerNext = R.id.search_footer_next;
    public static final int footerTop = R.id.search_footer_top;
    public static final int menuNotes = R.id.search_notes;
    public static final int menuFavorites = R.id.search_favorites;
    public static final int menuMarked = R.id.search_marked;
    public static final int menuFeedback = R.id.search_feedback;
    public static final int menuSettings = R.id.search_settings;
    public static final int menuStore = R.id.search_store;
    public static final int menuVideo = R.id.search_video;
    public static final int menuRemoveAds = R.id.search_remove_ads;
    public static final int menuHome = R.id.search_home;
    /**
     * Holds search_hidden, the same id as the field search further down, so matching a selected
     * item against either gives the same result.
     */
    public static final int menuHouseAds = R.id.search_hidden;
    // LugarDeclara
    public static final int coordinatorLayout = R.id.search_coordinator;
    public static final int appBarLayout = R.id.search_app_bar;
    public static final int searchButton = R.id.search_go;
    /**
     * From here to wordInversion the ids carry the marked_ names rather than the search_ ones.
     */
    public static final int notesList = R.id.marked_list;
    public static final int favorites = R.id.search_favorites;
    public static final int share = R.id.marked_share;
    public static final int whatsapp = R.id.marked_whatsapp;
    public static final int facebook = R.id.marked_facebook;
    public static final int note = R.id.marked_note;
    public static final int copy = R.id.marked_copy;
    public static final int marked = R.id.search_marked;
    public static final int showText = R.id.marked_text;
    public static final int verseImage = R.id.marked_image;
    public static final int bibleInversion = R.id.marked_hidden_first;
    public static final int wordInversion = R.id.marked_hidden_second;
    /**
     * notesEntry through home repeat ids already held by menuNotes, menuStore, menuVideo,
     * menuFeedback, menuSettings, menuHouseAds, menuRemoveAds and menuHome.
     */
    public static final int notesEntry = R.id.search_notes;
    public static final int store = R.id.search_store;
    public static final int video = R.id.search_video;
    public static final int feedback = R.id.search_feedback;
    public static final int settings = R.id.search_settings;
    public static final int search = R.id.search_hidden;
    public static final int removeAds = R.id.search_remove_ads;
    public static final int home = R.id.search_home;
    /**
     * Each sheet action has a button id and an icon id, in the order favourite, note, copy, share,
     * share as image; RId holds the same ten ids under sheet-prefixed names.
     */
    public static final int favoriteButton = R.id.sheet_favorite;
    public static final int favoriteIcon = R.id.sheet_favorite_icon;
    public static final int noteButton = R.id.sheet_note;
    public static final int noteIcon = R.id.sheet_note_icon;
    public static final int copyButton = R.id.sheet_copy;
    public static final int copyIcon = R.id.sheet_copy_icon;
    public static final int shareButton = R.id.sheet_share;
    public static final int shareIcon = R.id.sheet_share_icon;
    public static final int imageButton = R.id.sheet_share_image;
    public static final int imageIcon = R.id.sheet_share_image_icon;
}
