package common;

/** DelitGabao's resource ids under the names it uses (the app's R). */
public final class R {

    public static final class layout {
        public static final int activity_notes = biblia.de.estudio.reina.valera.R.layout.activity_marked_list;
        public static final int bottom_sheet_colors = biblia.de.estudio.reina.valera.R.layout.bottom_sheet_verse;
    }

    public static final class id {
        public static final int coordinator = biblia.de.estudio.reina.valera.R.id.search_coordinator;
        public static final int app_bar = biblia.de.estudio.reina.valera.R.id.search_app_bar;
        public static final int toolbar = biblia.de.estudio.reina.valera.R.id.toolbar;
        public static final int toolbar_title = biblia.de.estudio.reina.valera.R.id.toolbar_title;
        public static final int search_input = biblia.de.estudio.reina.valera.R.id.search_input;
        public static final int search_button = biblia.de.estudio.reina.valera.R.id.search_go;
        public static final int list = biblia.de.estudio.reina.valera.R.id.marked_list;
        public static final int favorite = biblia.de.estudio.reina.valera.R.id.search_favorites;
        public static final int mark = biblia.de.estudio.reina.valera.R.id.search_marked;
        public static final int whatsapp = biblia.de.estudio.reina.valera.R.id.marked_whatsapp;
        public static final int notes = biblia.de.estudio.reina.valera.R.id.marked_note;
        public static final int translate_bible = biblia.de.estudio.reina.valera.R.id.marked_hidden_first;
        public static final int translate_bible_easy = biblia.de.estudio.reina.valera.R.id.marked_hidden_second;
        public static final int share = biblia.de.estudio.reina.valera.R.id.marked_share;
        public static final int facebook = biblia.de.estudio.reina.valera.R.id.marked_facebook;
        public static final int copy = biblia.de.estudio.reina.valera.R.id.marked_copy;
        public static final int share_image = biblia.de.estudio.reina.valera.R.id.marked_image;
        public static final int info = biblia.de.estudio.reina.valera.R.id.search_notes;
        public static final int store = biblia.de.estudio.reina.valera.R.id.search_store;
        public static final int video = biblia.de.estudio.reina.valera.R.id.search_video;
        public static final int feedback = biblia.de.estudio.reina.valera.R.id.search_feedback;
        public static final int settings = biblia.de.estudio.reina.valera.R.id.search_settings;
        public static final int search = biblia.de.estudio.reina.valera.R.id.search_hidden;
        public static final int remove_ads = biblia.de.estudio.reina.valera.R.id.search_remove_ads;
        public static final int go_home = biblia.de.estudio.reina.valera.R.id.search_home;
        public static final int color_button_1 = biblia.de.estudio.reina.valera.R.id.highlight_color_1;
        public static final int color_button_2 = biblia.de.estudio.reina.valera.R.id.highlight_color_2;
        public static final int color_button_3 = biblia.de.estudio.reina.valera.R.id.highlight_color_3;
        public static final int color_button_4 = biblia.de.estudio.reina.valera.R.id.highlight_color_4;
        public static final int color_button_5 = biblia.de.estudio.reina.valera.R.id.highlight_color_5;
        public static final int color_button_6 = biblia.de.estudio.reina.valera.R.id.highlight_color_6;
        public static final int color_button_7 = biblia.de.estudio.reina.valera.R.id.highlight_color_7;
        public static final int color_button_8 = biblia.de.estudio.reina.valera.R.id.highlight_color_8;
        public static final int color_button_9 = biblia.de.estudio.reina.valera.R.id.highlight_color_9;
        public static final int color_button_10 = biblia.de.estudio.reina.valera.R.id.highlight_color_10;
        public static final int sheet_favorite = biblia.de.estudio.reina.valera.R.id.sheet_favorite;
        public static final int sheet_notes = biblia.de.estudio.reina.valera.R.id.sheet_note;
        public static final int sheet_copy = biblia.de.estudio.reina.valera.R.id.sheet_copy;
        public static final int sheet_share = biblia.de.estudio.reina.valera.R.id.sheet_share;
        public static final int sheet_share_image = biblia.de.estudio.reina.valera.R.id.sheet_share_image;
    }

    public static final class string {
        public static final int notes_title = biblia.de.estudio.reina.valera.R.string.my_notes;
        public static final int no_notes = biblia.de.estudio.reina.valera.R.string.no_notes;
        public static final int notes_menu_enabled = biblia.de.estudio.reina.valera.R.string.notes_enabled_flag;
        public static final int notes_filter = biblia.de.estudio.reina.valera.R.string.resource_db;
        public static final int edit_note = biblia.de.estudio.reina.valera.R.string.edit_note;
        public static final int copy_note = biblia.de.estudio.reina.valera.R.string.copy_note;
        public static final int add_favorite = biblia.de.estudio.reina.valera.R.string.add_favorite;
        public static final int remove_favorite = biblia.de.estudio.reina.valera.R.string.remove_favorite;
        public static final int favorite_added = biblia.de.estudio.reina.valera.R.string.added_to_favorites;
        public static final int favorite_removed = biblia.de.estudio.reina.valera.R.string.removed_from_favorites;
        public static final int mark = biblia.de.estudio.reina.valera.R.string.highlight;
        public static final int unmark = biblia.de.estudio.reina.valera.R.string.remove_highlight;
        public static final int marked = biblia.de.estudio.reina.valera.R.string.highlight_added;
        public static final int mark_removed = biblia.de.estudio.reina.valera.R.string.highlight_removed;
        public static final int share_subject = biblia.de.estudio.reina.valera.R.string.share_subject;
        public static final int share_via = biblia.de.estudio.reina.valera.R.string.share_via;
        public static final int clipboard_label = biblia.de.estudio.reina.valera.R.string.clip_label;
        public static final int copied = biblia.de.estudio.reina.valera.R.string.copied;
        public static final int feedback_email = biblia.de.estudio.reina.valera.R.string.email;
        public static final int feedback_subject = biblia.de.estudio.reina.valera.R.string.chapters_menu_feedback;
        public static final int send_email = biblia.de.estudio.reina.valera.R.string.email_chooser;
        public static final int remove_ads_sku = biblia.de.estudio.reina.valera.R.string.id_producto_sus;
        public static final int note_saved = biblia.de.estudio.reina.valera.R.string.note_saved;
        public static final int note_deleted = biblia.de.estudio.reina.valera.R.string.note_deleted;
    }

    public static final class color {
        public static final int verse_background = biblia.de.estudio.reina.valera.R.color.color_background;
    }

    public static final class menu {
        public static final int context_verse = biblia.de.estudio.reina.valera.R.menu.marked_list_context;
        public static final int menu_notes = biblia.de.estudio.reina.valera.R.menu.search_options;
    }
}
