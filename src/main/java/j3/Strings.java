/*
 * Maps the names these screens read to string resource ids. Many names are aliases of one
 * resource, so editing a string changes every name bound to it. Renaming a name here means
 * renaming it at every screen that reads it.
 */
package j3;

import biblia.de.estudio.reina.valera.R;

/** The strings of CieloCorrien and EfesoCuaren under the names they use. */
public final class Strings {

    public static final int favoritesTitle = R.string.favorites;
    public static final int noFavorites = R.string.no_favorites;
    /**
     * notesFilter and markFilter both hold resource_db, the string res.AppStrings exposes as
     * resourceDbName.
     */
    public static final int notesFilter = R.string.resource_db;
    public static final int favoriteRemoved = R.string.removed_from_favorites;
    public static final int favoriteAdded = R.string.added_to_favorites;
    /**
     * listReloaded and primaryNotice share note_saved; favoriteSaved and secondaryNotice share
     * note_deleted.
     */
    public static final int listReloaded = R.string.note_saved;
    public static final int favoriteSaved = R.string.note_deleted;
    /**
     * markRemoved and markUpdated share highlight_removed; markVerse and addMark share highlight.
     */
    public static final int markRemoved = R.string.highlight_removed;
    public static final int markApplied = R.string.highlight_added;
    public static final int shareSubject = R.string.share_subject;
    public static final int shareVia = R.string.share_via;
    public static final int clipLabel = R.string.clip_label;
    public static final int copied = R.string.copied;
    public static final int markVerse = R.string.highlight;
    public static final int unmarkVerse = R.string.remove_highlight;
    public static final int editNote = R.string.edit_note;
    public static final int copyNote = R.string.copy_note;
    public static final int removeFavorite = R.string.remove_favorite;
    /**
     * Bound to the same resource as notesEnabled; emptyNote and noteDefault likewise share
     * note_placeholder.
     */
    public static final int notesFeature = R.string.notes_enabled_flag;
    public static final int emptyNote = R.string.note_placeholder;
    public static final int feedbackEmail = R.string.email;
    public static final int feedbackSubject = R.string.chapters_menu_feedback;
    public static final int sendEmail = R.string.email_chooser;
    /**
     * removeAdsKey and purchaseProductId both hold id_producto_sus.
     */
    public static final int removeAdsKey = R.string.id_producto_sus;
    public static final int marksTitle = R.string.highlighted;
    public static final int noMarks = R.string.no_highlights;
    public static final int markFilter = R.string.resource_db;
    public static final int notesEnabled = R.string.notes_enabled_flag;
    public static final int noteDefault = R.string.note_placeholder;
    public static final int addFavorite = R.string.add_favorite;
    public static final int removeMark = R.string.remove_highlight;
    public static final int addMark = R.string.highlight;
    public static final int shareChooserTitle = R.string.share_via;
    public static final int copiedMessage = R.string.copied;
    public static final int markUpdated = R.string.highlight_removed;
    public static final int feedbackChooserTitle = R.string.email_chooser;
    public static final int purchaseProductId = R.string.id_producto_sus;
    public static final int primaryNotice = R.string.note_saved;
    public static final int secondaryNotice = R.string.note_deleted;
}
