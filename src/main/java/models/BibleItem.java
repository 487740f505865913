package models;

import io.realm.RealmObject;

/**
 * A verse of a Bible version, in the version's realm. The search screens call it
 * model.VerseEntity and model.VerseRecord and query its two text fields by name.
 */
public class BibleItem extends RealmObject {

    /**
     * Realm queries address fields by name, so renaming acordeisHermanos or tinajaSoliai breaks
     * the stored schema and the search queries.
     */
    private int book;
    private int chapter;
    private int verse;
    /** The verse text as shown. */
    private String acordeisHermanos;
    /** The same text lower-cased, without accents or punctuation, for whole-word search. */
    private String tinajaSoliai;

    public int getBook() {
        return book;
    }

    public int getChapter() {
        return chapter;
    }

    public int getVerse() {
        return verse;
    }

    /**
     * Returns the displayed text only; the search field has no getter.
     */
    public String getText() {
        return acordeisHermanos;
    }
}
