/*
 * Names the string ids the screens use. The block after the LugarDeclara marker repeats several
 * ids from the first block under other names, so both fields change together when the resource
 * changes.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Resource ids under the names the screens use. */
public final class Strings {

    public static final int defaultDatabase = R.string.default_translation;
    /**
     * Same id as secondaryNotes at the end; defaultDatabase above holds default_translation.
     */
    public static final int secondaryDatabase = R.string.resource_db;
    /**
     * searchModeExact holds search_mode_word, while searchModeContains holds search_mode_contains.
     */
    public static final int searchModeExact = R.string.search_mode_word;
    public static final int searchModeContains = R.string.search_mode_contains;
    public static final int queryTooShort = R.string.search_too_short;
    public static final int noResults = R.string.search_no_results;
    public static final int searchTitle = R.string.search_title;
    public static final int headerPrefix = R.string.search_header_prefix;
    public static final int headerSuffix = R.string.search_header_suffix;
    /**
     * extraMessage and extraMessageAlt hold note_saved and note_deleted, the same ids as noteSaved
     * and noteDeleted.
     */
    public static final int extraMessage = R.string.note_saved;
    public static final int extraMessageAlt = R.string.note_deleted;
    /**
     * feedbackEmail, feedbackSubject and chooserTitle hold email, chapters_menu_feedback and
     * email_chooser; chooserTitle equals sendEmail below.
     */
    public static final int feedbackEmail = R.string.email;
    public static final int feedbackSubject = R.string.chapters_menu_feedback;
    public static final int chooserTitle = R.string.email_chooser;
    /**
     * Same id as purchaseKey; the field holds a string id, so the product id itself is that
     * string's text.
     */
    public static final int removeAdsProductId = R.string.id_producto_sus;
    // LugarDeclara
    public static final int notesTitle = R.string.my_notes;
    public static final int noNotes = R.string.no_notes;
    public static final int addFavorite = R.string.add_favorite;
    public static final int removeFavorite = R.string.remove_favorite;
    public static final int favoriteAdded = R.string.added_to_favorites;
    public static final int favoriteRemoved = R.string.removed_from_favorites;
    /**
     * markColor through colorRemoved hold the highlight ids that RString names highlight,
     * removeHighlight, highlighted and highlightRemoved.
     */
    public static final int markColor = R.string.highlight;
    public static final int removeColor = R.string.remove_highlight;
    public static final int colorMarked = R.string.highlight_added;
    public static final int colorRemoved = R.string.highlight_removed;
    public static final int clipLabel = R.string.clip_label;
    public static final int copied = R.string.copied;
    public static final int copyNote = R.string.copy_note;
    public static final int editNote = R.string.edit_note;
    public static final int noteSaved = R.string.note_saved;
    public static final int noteDeleted = R.string.note_deleted;
    public static final int shareSubject = R.string.share_subject;
    public static final int shareWith = R.string.share_via;
    public static final int sendEmail = R.string.email_chooser;
    public static final int notesEnabled = R.string.notes_enabled_flag;
    public static final int purchaseKey = R.string.id_producto_sus;
    public static final int secondaryNotes = R.string.resource_db;
}
