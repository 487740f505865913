/*
 * Read-only Realm model. @RealmClass(name) fixes the table name apart from the Java class name, so
 * the class can be renamed but the annotation value must match the stored table.
 */
package models;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * The introduction of a chapter, in a version's extras realm; chapter 0 holds the book's. Its
 * table is named FaraonTiempo, the name the chapter screens ask the extras realm for.
 */
@RealmClass(name = "FaraonTiempo")
public class ExtraInfo extends RealmObject {

    private int book;
    private int chapter;
    private String text;

    public int getBook() {
        return book;
    }

    public int getChapter() {
        return chapter;
    }

    public String getText() {
        return text;
    }
}
