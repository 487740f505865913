/*
 * Aliases the highlights screen's titles, toasts, labels and keys to string resources of the app's
 * R, under the screen's own names.
 */
package base;

import biblia.de.estudio.reina.valera.R;

/** CarneroDesier's strings under the names it uses. */
public final class Strings {

    public static final int highlightsTitle = R.string.highlighted;
    public static final int emptyList = R.string.no_highlights;
    /**
     * secondaryDatabase is the resource_db string, which common.R names notes_filter and
     * common.Strings names resource_db.
     */
    public static final int secondaryDatabase = R.string.resource_db;
    public static final int markAdded = R.string.added_to_favorites;
    public static final int markRemoved = R.string.removed_from_favorites;
    /**
     * mark and unmark are the favourite labels; noColorTitle and clearColorTitle below carry the
     * highlight ones.
     */
    public static final int mark = R.string.add_favorite;
    public static final int unmark = R.string.remove_favorite;
    public static final int shareSubject = R.string.share_subject;
    public static final int shareVia = R.string.share_via;
    public static final int clipLabel = R.string.clip_label;
    public static final int copied = R.string.copied;
    public static final int highlightRemoved = R.string.highlight_removed;
    public static final int notesEnabled = R.string.notes_enabled_flag;
    public static final int notePlaceholder = R.string.note_placeholder;
    public static final int editNote = R.string.edit_note;
    public static final int copyNote = R.string.copy_note;
    public static final int noColorTitle = R.string.highlight;
    public static final int clearColorTitle = R.string.remove_highlight;
    /**
     * contactEmail, feedbackSubject and sendEmail are the same three strings common.R names
     * feedback_email, feedback_subject and send_email.
     */
    public static final int contactEmail = R.string.email;
    public static final int feedbackSubject = R.string.chapters_menu_feedback;
    public static final int sendEmail = R.string.email_chooser;
    /**
     * removeAdsKey is id_producto_sus, the same resource common.Strings names
     * subscriptionProductId.
     */
    public static final int removeAdsKey = R.string.id_producto_sus;
    public static final int noteSaved = R.string.note_saved;
    public static final int noteDeleted = R.string.note_deleted;
}
