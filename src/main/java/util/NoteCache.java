/*
 * Holds, in one process-wide map, the colour, favourite, note and extra marks of verses whose
 * marks changed, keyed by book, chapter and verse. List screens put or add entries, and the
 * repository calls update after storing marks. A reader checks hasChanges, then get or contains,
 * and removes what it has applied. The ConcurrentHashMap lets these calls come from different
 * threads.
 */
package util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import models.UserItem;

/**
 * The user's marks of the verses the list screens (favourites, notes, highlights) looked at or
 * changed, which an open reader applies when it comes back (helpers.VerseSyncCache,
 * helpers.NoteCache, util.NotesCache). BibleRepository brings an entry up to date whenever it
 * stores that verse's marks.
 */
public enum NoteCache {
    wderraMisera;

    /**
     * Keys are "book:chapter:verse". Values can never be null, because ConcurrentHashMap rejects
     * null.
     */
    private final Map<String, UserItem> changes = new ConcurrentHashMap<>();

    public boolean hasChanges() {
        return !changes.isEmpty();
    }

    /** The changed marks of a verse, or null when it was not changed. */
    public UserItem get(int book, int chapter, int verse) {
        // Book 1, chapter 2, verse 3 looks up key "1:2:3". The colons keep apart verses whose
        // joined digits would otherwise match, such as 1:23:4 and 12:3:4.
        return changes.get(book + ":" + chapter + ":" + verse);
    }
    public boolean contains(int book, int chapter, int verse) {
        return changes.containsKey(book + ":" + chapter + ":" + verse);
    }

    public void put(int book, int chapter, int verse, UserItem marks) {
        // A later put for the same verse replaces the earlier entry.
        changes.put(book + ":" + chapter + ":" + verse, marks);
    }

    /** An entry made from the given marks. */
    public void add(int book, int chapter, int verse, int color, boolean favorite, String note, String extra) {
        // The entry is a new UserItem, so it shares no object with the caller.
        UserItem marks = new UserItem(book, chapter, verse);
        marks.setColor(color);
        marks.setFavorite(favorite);
        marks.setNote(note);
        marks.setExtra(extra);
        put(book, chapter, verse, marks);
    }

    public void remove(int book, int chapter, int verse) {
        changes.remove(book + ":" + chapter + ":" + verse);
    }

    /** The stored marks of a verse, copied into its entry (made when missing); no note reads as "". */
    void update(UserItem stored) {
        String note = stored.getNote() != null ? stored.getNote() : "";
        // An existing entry is changed in place, so anyone already holding it sees the new marks
        // without another get.
        UserItem marks = get(stored.getBook(), stored.getChapter(), stored.getVerse());
        if (marks == null) {
            add(stored.getBook(), stored.getChapter(), stored.getVerse(), stored.getColor(), stored.isFavorite(), note, stored.getExtra());
        } else {
            marks.setColor(stored.getColor());
            marks.setFavorite(stored.isFavorite());
            marks.setNote(note);
            marks.setExtra(stored.getExtra());
        }
    }
}
