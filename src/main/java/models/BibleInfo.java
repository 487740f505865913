/*
 * Read-only Realm model: Realm fills the fields from the version's realm, and only getters are
 * exposed.
 */
package models;

import io.realm.RealmObject;

/** A book of a Bible version, in the version's realm: its number (1-66), name and chapter count. */
public class BibleInfo extends RealmObject {

    private int number;
    private String name;
    private int chapterCount;

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getChapterCount() {
        return chapterCount;
    }
}
