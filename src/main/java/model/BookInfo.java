/*
 * Immutable value for one book, with two naming styles for the same fields: getNumber, getId and
 * id all return the number, and getName and name return the name.
 */
package model;

/** A book of the Bible as the lists show it: its number (1-based), name, chapter count and testament. */
public class BookInfo {

    private final int number;
    private final String name;
    private final int chapterCount;
    /**
     * Despite its name, holds the testament value that getPosition returns (1 or 2).
     */
    private final int position;

    /**
     * Every field is set once here; there are no setters.
     */
    public BookInfo(int number, String name, int chapterCount, int position) {
        this.number = number;
        this.name = name;
        this.chapterCount = chapterCount;
        this.position = position;
    }

    public int getNumber() {
        return number;
    }

    /** The book's key in the verse tables (the readers' bookId): its number. */
    public int getId() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The names AbrieVienen's verse card reads. */
    public String name() {
        return name;
    }

    public int id() {
        return number;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    /** The testament the book belongs to: 1 Old, 2 New. */
    public int getPosition() {
        return position;
    }
}
