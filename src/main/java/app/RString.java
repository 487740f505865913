/*
 * Names every string id FornicaMiser shows or reads. Several fields hold the same id as a field of
 * app.Strings, among them addFavorite, removeFavorite, copied, clipLabel, shareSubject and
 * editNote. Editing one of those string resources therefore changes the text seen through both
 * classes.
 */
package app;

import biblia.de.estudio.reina.valera.R;

/** Strings under the names FornicaMiser uses. */
public final class RString {

    /**
     * appTitle holds default_realm, not an id with title in its name.
     */
    public static final int appTitle = R.string.default_realm;
    public static final int search = R.string.search;
    public static final int searchIn = R.string.search_in;
    public static final int more = R.string.more_options;
    public static final int chapters = R.string.chapters;
    public static final int textSize = R.string.text_size;
    public static final int modeLabel = R.string.mod_type;
    public static final int modeLabelAlt = R.string.mod_type_alt;
    public static final int showComments = R.string.show_comments;
    public static final int hideComments = R.string.hide_comments;
    public static final int showNotes = R.string.show_notes;
    public static final int hideNotes = R.string.hide_notes;
    public static final int showNumbers = R.string.show_numbers;
    public static final int hideNumbers = R.string.hide_numbers;
    public static final int showExtras = R.string.show_extras;
    public static final int hideExtras = R.string.hide_extras;
    public static final int listen = R.string.listen_verse;
    public static final int listenChapter = R.string.listen_chapter;
    public static final int stopListening = R.string.stop_listening;
    /**
     * tapToStop holds speech_started_hint and pleaseWait holds loading_voice; the field names and
     * the ids differ.
     */
    public static final int tapToStop = R.string.speech_started_hint;
    public static final int pleaseWait = R.string.loading_voice;
    public static final int highlight = R.string.highlight;
    public static final int removeHighlight = R.string.remove_highlight;
    public static final int highlighted = R.string.highlight_added;
    public static final int highlightRemoved = R.string.highlight_removed;
    /**
     * addFavorite through removedFromFavorites hold the same ids as Strings.addFavorite,
     * removeFavorite, favoriteAdded and favoriteRemoved.
     */
    public static final int addFavorite = R.string.add_favorite;
    public static final int removeFavorite = R.string.remove_favorite;
    public static final int addedToFavorites = R.string.added_to_favorites;
    public static final int removedFromFavorites = R.string.removed_from_favorites;
    public static final int addNote = R.string.add_note;
    public static final int editNote = R.string.edit_note;
    public static final int notesUnavailable = R.string.notes_unavailable;
    public static final int copied = R.string.copied;
    public static final int clipLabel = R.string.clip_label;
    public static final int shareSubject = R.string.share_subject;
    public static final int shareVia = R.string.share_via;
    /**
     * intentNotice and intentNoticeAlt hold the primary and secondary notice ids.
     */
    public static final int intentNotice = R.string.intent_notice_primary;
    public static final int intentNoticeAlt = R.string.intent_notice_secondary;
    /**
     * adInterval, copyCommentEnabled and notesEnabledFlag hold string ids, not numbers or flags;
     * whatever reads them gets text and has to interpret it itself.
     */
    public static final int adInterval = R.string.ad_interval;
    public static final int copyCommentEnabled = R.string.comments_enabled_flag;
    public static final int notesEnabledFlag = R.string.notes_enabled_flag;
    /**
     * defaultNote holds note_placeholder, and notesSource below holds extra_verses_label.
     */
    public static final int defaultNote = R.string.note_placeholder;
    public static final int defaultTtsLanguage = R.string.default_tts_language;
    public static final int notesSource = R.string.extra_verses_label;
}
