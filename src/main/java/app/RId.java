/*
 * Gathers the view, menu-group and menu-item ids that FornicaMiser looks up. Several field names
 * differ from the id they hold, so when tracing a view, search by value as well as by name. The
 * sheet fields hold the same ids as the sheet-prefixed fields of app.Ids.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** View and menu ids under the names FornicaMiser uses. */
public final class RId {

    public static final int searchItem = R.id.search_item;
    public static final int moreButton = R.id.more_options;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarTitle = R.id.toolbar_title;
    /**
     * homeButton holds books_button and popupButton holds menu_button; the field names do not
     * follow the ids.
     */
    public static final int homeButton = R.id.books_button;
    public static final int popupButton = R.id.menu_button;
    public static final int speakButton = R.id.speaker_button;
    public static final int prevChapter = R.id.prev_chapter_button;
    public static final int nextChapter = R.id.next_chapter_button;
    public static final int coordinator = R.id.coordinator;
    public static final int appBar = R.id.app_bar;
    /**
     * contentFrame holds bottom_bar, and loadingLayout below holds header_layout.
     */
    public static final int contentFrame = R.id.bottom_bar;
    public static final int verseList = R.id.verse_list;
    public static final int loadingLayout = R.id.header_layout;
    public static final int adContainer = R.id.ad_container;
    /**
     * bannerLayout holds native_ad_layout, a separate id from adContainer.
     */
    public static final int bannerLayout = R.id.native_ad_layout;
    public static final int footerPrev = R.id.footer_prev;
    public static final int footerNext = R.id.footer_next;
    public static final int footerTop = R.id.footer_top;
    public static final int sheetFavoriteIcon = R.id.sheet_favorite_icon;
    public static final int sheetFavoriteButton = R.id.sheet_favorite;
    public static final int sheetCopyIcon = R.id.sheet_copy_icon;
    public static final int sheetCopyButton = R.id.sheet_copy;
    public static final int sheetNotesIcon = R.id.sheet_note_icon;
    public static final int sheetNotesButton = R.id.sheet_note;
    public static final int sheetShareIcon = R.id.sheet_share_icon;
    public static final int sheetShareButton = R.id.sheet_share;
    public static final int sheetImageIcon = R.id.sheet_share_image_icon;
    public static final int sheetImageButton = R.id.sheet_share_image;
    public static final int verseComment = R.id.verse_comment;
    public static final int verseFootnote = R.id.verse_footnote;
    /**
     * groupDisplay holds group_view and groupApp holds group_settings; the other two group fields
     * match their ids.
     */
    public static final int groupNavigation = R.id.group_navigation;
    public static final int groupDisplay = R.id.group_view;
    public static final int groupTools = R.id.group_tools;
    public static final int groupApp = R.id.group_settings;
    /**
     * Most menu fields hold action_ ids, but menuShowComments, menuShowNotes and menuShowNumbers
     * hold menu_show_ ids.
     */
    public static final int menuHome = R.id.action_home;
    public static final int menuFavorites = R.id.action_favorites;
    public static final int menuNotesList = R.id.action_notes;
    public static final int menuHighlight = R.id.action_highlight;
    public static final int menuChapters = R.id.action_chapters;
    /**
     * menuSearch holds action_search_all, while searchItem at the top holds search_item; they are
     * different ids.
     */
    public static final int menuSearch = R.id.action_search_all;
    public static final int menuListen = R.id.action_listen;
    public static final int menuShowComments = R.id.menu_show_comments;
    public static final int menuShowNotes = R.id.menu_show_notes;
    public static final int menuShowNumbers = R.id.menu_show_numbers;
    public static final int menuDaily = R.id.action_daily;
    public static final int menuRandom = R.id.action_random;
    public static final int menuTextSize = R.id.action_text_size;
    public static final int menuRemoveAds = R.id.action_remove_ads;
    public static final int menuSettings = R.id.action_settings;
    public static final int menuMode = R.id.action_mod_type;
    public static final int menuWhatsapp = R.id.action_whatsapp;
    /**
     * menuNotes holds action_note, while menuNotesList above holds action_notes; the two ids
     * differ by one letter.
     */
    public static final int menuNotes = R.id.action_note;
    public static final int menuCopyComment = R.id.action_copy_commentary;
    public static final int menuViewText = R.id.action_view_text;
    public static final int menuShare = R.id.action_share;
    public static final int menuFacebook = R.id.action_facebook;
    public static final int menuCopy = R.id.action_copy;
    public static final int menuShareImage = R.id.action_share_image;
    /**
     * A separate id from menuCopy and menuCopyComment despite the shared copy prefix.
     */
    public static final int menuCopyLabel = R.id.action_copy_label;
}
