/*
 * Read-only Realm model of a comment keyed by book, chapter and verse; Realm fills the fields, and
 * only getters are exposed.
 */
package models;

import io.realm.RealmObject;

/** A comment on one verse, in a version's extras realm ("<version>.extras"). */
public class ExtraItem extends RealmObject {

    private int book;
    private int chapter;
    private int verse;
    private String text;

    public int getBook() {
        return book;
    }

    public int getChapter() {
        return chapter;
    }

    public int getVerse() {
        return verse;
    }

    public String getText() {
        return text;
    }
}
