/*
 * Maps string resource ids to the names each group of screens uses; several names share one
 * resource, so changing that resource changes every name on it.
 */
package core;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Strings {

    public static final int price_template = R.string.price_template;
    public static final int removeads = R.string.removeads;
    /**
     * This is the same resource as removeAdsId further down.
     */
    public static final int product_id = R.string.id_producto_sus;
    public static final int purchase_error = R.string.purchase_error;
    public static final int screen_title = R.string.screen_title;
    public static final int message_title = R.string.link_message;
    public static final int stop_notice = R.string.download_cancelled;
    public static final int default_archive_name = R.string.default_archive_name;
    public static final int load_error = R.string.load_error;
    public static final int load_complete = R.string.load_complete;
    /**
     * The name is restart, but it shows the load_continue text.
     */
    public static final int restart = R.string.load_continue;
    // TreintaRaices
    public static final int searchTitle = R.string.search_title;
    /**
     * These are the search screen names; defaultBible and secondaryBible hold resource ids, so the
     * version names themselves come from getString.
     */
    public static final int searchModeAny = R.string.search_mode_contains;
    public static final int searchModeWord = R.string.search_mode_word;
    public static final int queryTooShort = R.string.search_too_short;
    public static final int noResults = R.string.search_no_results;
    public static final int resultsLabel = R.string.search_results_label;
    public static final int defaultBible = R.string.default_translation;
    /**
     * secondaryBible and secondaryVersion both point at resource_db.
     */
    public static final int secondaryBible = R.string.resource_db;
    /**
     * feedbackEmail and contactEmail share email, and feedbackChooser and sendEmailVia share
     * email_chooser.
     */
    public static final int feedbackEmail = R.string.email;
    public static final int feedbackSubject = R.string.chapters_menu_feedback;
    public static final int feedbackChooser = R.string.email_chooser;
    public static final int removeAdsId = R.string.id_producto_sus;
    /**
     * noticeModeOne and noticeModeOther reuse the note saved and note deleted texts, the same
     * resources as noteSaved and noteDeleted.
     */
    public static final int noticeModeOne = R.string.note_saved;
    public static final int noticeModeOther = R.string.note_deleted;
    // ManzanSubsist
    public static final int favoritesTitle = R.string.favorites;
    /**
     * These are the names for the favorites list and its verse menu; favorite and highlight each
     * have an added and a removed message, and notes have a saved and a deleted one.
     */
    public static final int noFavorites = R.string.no_favorites;
    public static final int clipLabel = R.string.clip_label;
    public static final int copied = R.string.copied;
    public static final int copyNote = R.string.copy_note;
    public static final int editNote = R.string.edit_note;
    public static final int emptyNote = R.string.note_placeholder;
    public static final int favoriteAdded = R.string.added_to_favorites;
    public static final int favoriteRemoved = R.string.removed_from_favorites;
    public static final int removeFavorite = R.string.remove_favorite;
    public static final int highlight = R.string.highlight;
    public static final int removeHighlight = R.string.remove_highlight;
    public static final int colorApplied = R.string.highlight_added;
    public static final int colorRemoved = R.string.highlight_removed;
    public static final int noteSaved = R.string.note_saved;
    public static final int noteDeleted = R.string.note_deleted;
    public static final int shareSubject = R.string.share_subject;
    public static final int shareVia = R.string.share_via;
    public static final int sendEmailVia = R.string.email_chooser;
    /**
     * notes_enabled_flag is a string resource, so readers get its text through getString, not a
     * boolean.
     */
    public static final int notesEnabled = R.string.notes_enabled_flag;
    public static final int secondaryVersion = R.string.resource_db;
    public static final int contactEmail = R.string.email;
}
