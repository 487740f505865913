/*
 * Reads books, chapters, verses, prefaces and parallel text from the Bible realms that
 * PrevalAltare opens by name, and reads and writes the user's marks (notes, highlights,
 * favourites) in the realm named user. Many public methods are second names that forward to one
 * worker. A realm passed in belongs to the caller and is left open; a realm opened here is closed
 * before the method returns. Every user row is keyed by book*1000000 + chapter*1000 + verse, which
 * mark, getNote and findNote all rely on.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import biblia.de.estudio.reina.valera.PrevalAltare;
import biblia.de.estudio.reina.valera.R;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import models.BibleItem;
import models.ExtraInfo;
import models.ExtraItem;
import models.UserItem;
import models.Verse;

import model.BookInfo;

/**
 * Data access over the Bible's Realms (database, repository, dataSource, dataLoader, bibleData,
 * bookRepository, dataManager, dataStore, ...).
 */
public enum BibleRepository {
    wderraMisera,
    pcompeRompie;

    /** The books of a home-screen tab: all, Old Testament or New Testament (by the tab's key). */
    public ArrayList<BookInfo> getBooks(Context context, String tabKey) {
        ArrayList<BookInfo> books = new ArrayList<>();
        // The Old Testament count comes from the oldTest string, with 39 passed as parseInt's
        // fallback; a book numbered up to that count is old, so with 39, book 39 is old and book
        // 40 is new.
        int oldTestament = UiHelper.wderraMisera.parseInt(context.getString(biblia.de.estudio.reina.valera.R.string.oldTest), 39);
        for (BookInfo book : readBooks(context)) {
            boolean old = book.getNumber() <= oldTestament;
            // Two tab keys select the Old Testament and two the New; any other key, including
            // null, keeps every book.
            if ("tturbaPregunt".equals(tabKey) || "kcontenBwjfz".equals(tabKey)) {
                if (old) books.add(book);
            } else if ("mlibrarePromes".equals(tabKey) || "vcalumnAnduvi".equals(tabKey)) {
                if (!old) books.add(book);
            } else {
                books.add(book);
            }
        }
        return books;
    }

    public ArrayList<BookInfo> loadBooks(Context context, String tabKey) {
        return getBooks(context, tabKey);
    }

    /** The book with this number (1-based), or null. */
    public BookInfo getBook(Context context, int number) {
        // Each call goes through readBooks, so the BibleInfo table is read again every time.
        for (BookInfo book : readBooks(context)) {
            if (book.getNumber() == number) return book;
        }
        return null;
    }

    /** After a change of translation the marker it left is cleared, so this runs once. */
    public void migrateSettings(Context context, SharedPreferences prefs) {
        prefs.edit().putString("mjechoniTreinta", "").apply();
    }

    /** The books of the Bible in use, from its realm (BibleInfo), by number. */
    private ArrayList<BookInfo> readBooks(Context context) {
        ArrayList<BookInfo> books = new ArrayList<>();
        // The realm named by default_realm is the version in use; when it cannot be opened the
        // list is empty rather than null.
        Realm realm = PrevalAltare.openRealm(context.getString(R.string.default_realm));
        if (realm == null) return books;
        try {
            int oldTestament = UiHelper.wderraMisera.parseInt(context.getString(R.string.oldTest), 39);
            for (models.BibleInfo info : realm.where(models.BibleInfo.class).sort("number").findAll()) {
                // Books come sorted by number, and each gets testament 1 when its number is within
                // the oldTest count and 2 otherwise.
                books.add(new BookInfo(info.getNumber(), info.getName(), info.getChapterCount(), info.getNumber() <= oldTestament ? 1 : 2));
            }
            return books;
        } finally {
            realm.close();
        }
    }

    // The chapter readers: a chapter's verses with the user's marks, its prefaces, and the marks
    // themselves, which go to the "user" realm.

    public int getChapterCount(Context context, int book) {
        BookInfo info = getBook(context, book);
        // An unknown book number gives 0 chapters.
        return info != null ? info.getChapterCount() : 0;
    }

    public int countChapters(Context context, int book) {
        return getChapterCount(context, book);
    }

    /** The number of books of the Bible in use: the number of its last book. */
    public int getBookTotal(Context context) {
        // Counts the rows readBooks returns, so a version whose realm cannot open reports 0.
        return readBooks(context).size();
    }

    /**
     * The verses of a chapter, each with its comment and the user's marks. A chapter load passes
     * the realms and its own name; the reader's search passes its words and no realm, and gets the
     * verses whose text holds them, from realms opened here.
     */
    public ArrayList<Verse> getVerses(Context context, int book, int chapter, String query, Realm bible, Realm extras, Realm user) {
        // A null bible switches to search mode: the version in use is opened here, and rows are
        // filtered by the query, matched case-insensitively in the field acordeisHermanos.
        boolean search = bible == null;
        Realm text = search ? PrevalAltare.openRealm(context.getString(R.string.default_realm)) : bible;
        // Marks come from the given user realm or from one opened here; when no user realm is
        // available, the verses are simply left unmarked.
        Realm marks = user != null ? user : PrevalAltare.openRealm("user");
        ArrayList<Verse> verses = new ArrayList<>();
        try {
            if (text == null) return verses;
            RealmQuery<BibleItem> rows = text.where(BibleItem.class).equalTo("book", book).equalTo("chapter", chapter);
            if (search) rows = rows.contains("acordeisHermanos", query, Case.INSENSITIVE);
            // Without an extras realm the footnote map is empty, so every verse's footnote is set
            // to null.
            Map<Integer, String> comments = extras != null ? textsOf(extras.where(ExtraItem.class).equalTo("book", book)
                    .equalTo("chapter", chapter).findAll()) : new HashMap<>();
            Map<Integer, UserItem> userItems = new HashMap<>();
            if (marks != null) {
                // Loading the marks into a map first lets each verse find its row without one
                // query per verse.
                for (UserItem item : marks.where(UserItem.class).equalTo("book", book).equalTo("chapter", chapter).findAll()) {
                    userItems.put(item.getVerse(), item);
                }
            }
            // Verses come sorted by number; in search mode only matching verses appear, so list
            // positions need not follow verse numbers.
            for (BibleItem row : rows.sort("verse").findAll()) {
                Verse verse = new Verse(row.getBook(), row.getChapter(), row.getVerse(), row.getText());
                verse.setFootnote(comments.get(row.getVerse()));
                UserItem item = userItems.get(row.getVerse());
                if (item != null) {
                    verse.setNote(item.getNote());
                    verse.setHighlight(item.getColor());
                    verse.setFavorite(item.isFavorite());
                    verse.setExtra(item.getExtra());
                }
                verses.add(verse);
            }
            return verses;
        } finally {
            // Only realms opened here are closed: the text realm in search mode and the user realm
            // when none was passed, while the caller's realms stay open.
            if (search && text != null) text.close();
            if (user == null && marks != null) marks.close();
        }
    }

    public ArrayList<Verse> queryVerses(Context context, int book, int chapter, String query, Realm bible, Realm extras, Realm user) {
        return getVerses(context, book, chapter, query, bible, extras, user);
    }

    /**
     * Maps verse number to text; a later item for the same verse replaces an earlier one.
     */
    private static Map<Integer, String> textsOf(java.util.List<ExtraItem> items) {
        Map<Integer, String> texts = new HashMap<>();
        for (ExtraItem item : items) {
            texts.put(item.getVerse(), item.getText());
        }
        return texts;
    }

    /** The introduction of a chapter (chapter 0: of the book) from the extras realm, or null. */
    public String getPreface(int book, int chapter, Realm extras) {
        if (extras == null) return null;
        // When several ExtraInfo rows exist for one chapter, only the first one found is used.
        ExtraInfo info = extras.where(ExtraInfo.class).equalTo("book", book).equalTo("chapter", chapter).findFirst();
        return info != null ? info.getText() : null;
    }

    public String getChapterHeader(int book, int chapter, Realm extras) {
        return getPreface(book, chapter, extras);
    }

    /**
     * The parallel text shown under each verse: the same chapter in the second Bible (the
     * resource database), when one is installed beside the Bible being read; else none.
     */
    public ArrayList<Verse> getExtraVerses(int book, int chapter, String label, Realm bible) {
        ArrayList<Verse> verses = new ArrayList<>();
        // The parallel realm is opened only when PrevalAltare.resourceDbEnabled is set, and it is
        // closed before returning, so the returned verses are plain copies.
        Realm parallel = PrevalAltare.resourceDbEnabled
                ? PrevalAltare.openRealm(PrevalAltare.getAppContext().getString(R.string.resource_db)) : null;
        if (parallel == null) return verses;
        try {
            for (BibleItem row : parallel.where(BibleItem.class).equalTo("book", book).equalTo("chapter", chapter).sort("verse").findAll()) {
                verses.add(new Verse(row.getBook(), row.getChapter(), row.getVerse(), row.getText()));
            }
        } finally {
            parallel.close();
        }
        return verses;
    }

    public ArrayList<Verse> getNotesList(Context context, int book, int chapter, String label, Realm bible) {
        return getExtraVerses(book, chapter, label, bible);
    }

    /**
     * The titles of a chapter's verses, which the readers read before each verse. No realm of the
     * version holds verse titles (the extras' comments are the verses' footnotes, read after them
     * when asked), so a chapter has none.
     */
    public Map<Integer, String> getVerseTitles(int book, int chapter, Realm extras) {
        return new HashMap<>();
    }

    /** The comments of a chapter by verse, from the extras realm (opened here when none is given). */
    private Map<Integer, String> readComments(int book, int chapter, Realm extras) {
        // A passed extras realm is used and left open; otherwise the realm named extras is opened
        // and then closed here.
        Realm realm = extras != null ? extras : PrevalAltare.openRealm("extras");
        if (realm == null) return new HashMap<>();
        try {
            return textsOf(realm.where(ExtraItem.class).equalTo("book", book).equalTo("chapter", chapter).findAll());
        } finally {
            if (extras == null) realm.close();
        }
    }

    public Map<Integer, String> getComments(int book, int chapter, Realm extras) {
        return getVerseTitles(book, chapter, extras);
    }

    public Map<Integer, String> getNotesOverrides(int book, int chapter) {
        // Always opens the extras realm itself and returns the comment of every verse that has
        // one.
        return readComments(book, chapter, null);
    }

    public String getVerseTitle(int book, int chapter, int verse, Realm extras) {
        return getVerseTitles(book, chapter, extras).get(verse);
    }

    public String getComment(int book, int chapter, int verse) {
        return getVerseTitle(book, chapter, verse, null);
    }

    /** Whether the user has written any note. */
    public boolean hasUserData(Realm user) {
        Realm realm = user != null ? user : PrevalAltare.openRealm("user");
        if (realm == null) return false;
        try {
            // isNotEmpty skips both null and empty notes, so a cleared note does not count.
            return realm.where(UserItem.class).isNotEmpty("note").count() > 0;
        } finally {
            if (user == null) realm.close();
        }
    }

    public boolean hasNotes() {
        return hasUserData(null);
    }

    /**
     * The change applied to a verse's user row inside mark's transaction.
     */
    private interface Mark {
        void apply(UserItem item);
    }

    /** Changes the user's row of a verse (made when missing) in one transaction of the user realm. */
    private UserItem mark(int book, int chapter, int verse, Mark mark) {
        Realm realm = PrevalAltare.openRealm("user");
        if (realm == null) return null;
        try {
            realm.beginTransaction();
            // The id packs the verse: book 43, chapter 3, verse 16 gives 43003016; this stays
            // unique only while chapter and verse are below 1000.
            UserItem item = realm.where(UserItem.class).equalTo("id", book * 1000000 + chapter * 1000 + verse).findFirst();
            // A verse without marks gets its row here, inside the same transaction, so the first
            // change to a verse creates its row.
            if (item == null) item = realm.copyToRealm(new UserItem(book, chapter, verse));
            mark.apply(item);
            realm.commitTransaction();
            // The cache is updated only after the commit, so it never holds a change that failed
            // to be written.
            NoteCache.wderraMisera.update(item);
            return item;
        } finally {
            realm.close();
        }
    }

    /** Stores the highlight colour (0 clears it); true when the verse is highlighted now. */
    public boolean setHighlight(int book, int chapter, int verse, int color, Realm user) {
        // mark returns null without applying anything when the user realm cannot be opened.
        mark(book, chapter, verse, item -> item.setColor(color));
        // The result comes from the requested colour alone: 0 gives false and any other colour
        // gives true.
        return color != 0;
    }

    public void setHighlight(int book, int chapter, int verse, int color) {
        setHighlight(book, chapter, verse, color, null);
    }

    /** Adds the verse to the favourites or takes it out; true when it is a favourite now. */
    public boolean toggleFavorite(int book, int chapter, int verse, Realm user) {
        // Each call inverts the stored flag inside the transaction.
        UserItem item = mark(book, chapter, verse, row -> row.setFavorite(!row.isFavorite()));
        return item != null && item.isFavorite();
    }

    public void toggleFavorite(int book, int chapter, int verse) {
        toggleFavorite(book, chapter, verse, null);
    }

    /** The user's note on the verse, or null. */
    public String getNote(int book, int chapter, int verse) {
        Realm realm = PrevalAltare.openRealm("user");
        if (realm == null) return null;
        try {
            // A read-only lookup: no row is created, so an unmarked verse gives null.
            UserItem item = realm.where(UserItem.class).equalTo("id", book * 1000000 + chapter * 1000 + verse).findFirst();
            return item != null ? item.getNote() : null;
        } finally {
            realm.close();
        }
    }

    public void saveNote(int book, int chapter, int verse, String note) {
        // The note is stored as given, and the row stays even when it no longer holds any mark.
        mark(book, chapter, verse, item -> item.setNote(note));
    }

    // The verse of the day (the notification receivers, the verse card).

    /** The verse book chapter:verse of the Bible realm, or null. */
    public Verse getVerse(int book, int chapter, int verse, String label, Realm bible) {
        // The caller owns bible, which must not be null; a missing verse gives null.
        BibleItem row = bible.where(BibleItem.class).equalTo("book", book).equalTo("chapter", chapter)
                .equalTo("verse", verse).findFirst();
        return row != null ? new Verse(row.getBook(), row.getChapter(), row.getVerse(), row.getText()) : null;
    }

    /**
     * A verse of the Bible realm picked at random (of the version in use, opened here, when none is
     * given), or null when it has none. Every caller passes null and a flag that change nothing here.
     */
    public Verse getVerse(Context context, Realm bible, Object filter, boolean flag) {
        Realm text = bible != null ? bible : PrevalAltare.openRealm(context.getString(R.string.default_realm));
        if (text == null) return null;
        try {
            java.util.List<BibleItem> rows = text.where(BibleItem.class).findAll();
            if (rows.isEmpty()) return null;
            // Each row is equally likely, and the returned Verse copies its fields, so it stays
            // usable after a realm opened here is closed.
            BibleItem row = rows.get(new java.util.Random().nextInt(rows.size()));
            return new Verse(row.getBook(), row.getChapter(), row.getVerse(), row.getText());
        } finally {
            if (bible == null) text.close();
        }
    }

    /** A random verse, as above, for AbrieVienen's verse card (it passes no context). */
    public Verse getVerse(Realm bible, Object filter, boolean flag) {
        return getVerse(PrevalAltare.getAppContext(), bible, filter, flag);
    }
    // The favourites, notes and highlights lists (ManzanSubsist, LugarDeclara, CarneroDesier and
    // CieloCorrien, DelitGabao, EfesoCuaren): the verses the user marked, with their text.

    private static final int FAVORITES = 0, NOTES = 1, HIGHLIGHTS = 2;

    /**
     * The verses with that mark in the user realm, by book, chapter and verse, with their text in
     * the named version ("" = the one in use); empty when either realm can't be opened.
     */
    private ArrayList<Verse> markedVerses(Context context, String version, int kind) {
        ArrayList<Verse> verses = new ArrayList<>();
        Realm user = PrevalAltare.openRealm("user");
        // An empty version means the one in use; any other text is taken as a realm name.
        Realm bible = PrevalAltare.openRealm(version.isEmpty() ? context.getString(R.string.default_realm) : version);
        try {
            // Both realms are opened before this check, so the finally block can close whichever
            // one did open.
            if (user == null || bible == null) return verses;
            RealmQuery<UserItem> marks = user.where(UserItem.class);
            // Favourites need the flag set, notes need a non-empty note, and highlights need a
            // colour other than 0.
            if (kind == FAVORITES) marks = marks.equalTo("favorite", true);
            else if (kind == NOTES) marks = marks.isNotEmpty("note");
            else marks = marks.notEqualTo("color", 0);
            // Sorting by the packed id orders the rows by book, then chapter, then verse.
            for (UserItem item : marks.sort("id").findAll()) {
                BibleItem row = bible.where(BibleItem.class).equalTo("book", item.getBook()).equalTo("chapter", item.getChapter())
                        .equalTo("verse", item.getVerse()).findFirst();
                // A mark whose verse is missing from the chosen version still appears, with empty
                // text.
                Verse verse = new Verse(item.getBook(), item.getChapter(), item.getVerse(), row != null ? row.getText() : "");
                verse.setNote(item.getNote());
                verse.setHighlight(item.getColor());
                verse.setFavorite(item.isFavorite());
                verses.add(verse);
            }
            return verses;
        } finally {
            if (user != null) user.close();
            if (bible != null) bible.close();
        }
    }

    public ArrayList<Verse> getFavorites(Context context, String version) {
        return markedVerses(context, version, FAVORITES);
    }

    /** The sepamoshjcv screens' call: the version is the filter, and the realms (callers pass none) are opened here. */
    public ArrayList<Verse> getFavorites(String version, Realm bible, Realm user) {
        return getFavorites(PrevalAltare.getAppContext(), version);
    }

    public ArrayList<Verse> getNotes(Context context, String version) {
        return markedVerses(context, version, NOTES);
    }

    public ArrayList<Verse> getNotes(String version, Realm bible, Realm user) {
        return getNotes(PrevalAltare.getAppContext(), version);
    }

    public ArrayList<Verse> getMarkedVerses(Context context, String version) {
        return markedVerses(context, version, HIGHLIGHTS);
    }

    public ArrayList<Verse> queryVerses(String version, Realm bible, Realm user) {
        return getMarkedVerses(PrevalAltare.getAppContext(), version);
    }

    /** The user's marks of a verse as a copy (a missing note reads as ""), or null when it has none. */
    public UserItem getVerseNote(int book, int chapter, int verse) {
        return findNote(book, chapter, verse, null);
    }

    /** The same, read from the given user realm (opened here when null). */
    public UserItem findNote(int book, int chapter, int verse, Realm user) {
        Realm realm = user != null ? user : PrevalAltare.openRealm("user");
        if (realm == null) return null;
        try {
            UserItem item = realm.where(UserItem.class).equalTo("id", book * 1000000 + chapter * 1000 + verse).findFirst();
            if (item == null) return null;
            // The copy is detached, so it stays readable after a realm opened here is closed.
            UserItem copy = new UserItem(book, chapter, verse);
            copy.setNote(item.getNote() != null ? item.getNote() : "");
            copy.setColor(item.getColor());
            copy.setFavorite(item.isFavorite());
            copy.setExtra(item.getExtra());
            return copy;
        } finally {
            if (user == null) realm.close();
        }
    }

    /** The sepamoshjcv screens' highlight toggle: a verse without one takes the colour (true), a highlighted one loses it (false). */
    public boolean setColor(int book, int chapter, int verse, int color, Realm user) {
        // Example: a verse with colour 0 takes the given colour and true is returned; a verse with
        // any colour is cleared to 0, even when the colours differ, and false is returned.
        UserItem item = mark(book, chapter, verse, row -> row.setColor(row.getColor() == 0 ? color : 0));
        return item != null && item.getColor() != 0;
    }
}
