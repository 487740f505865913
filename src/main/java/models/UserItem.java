/*
 * Realm row for one verse's user data. Its key is derived from the verse's place, so lookups and
 * upserts go straight to the row. Note, colour, favourite and extra can be changed; book, chapter
 * and verse are fixed once built.
 */
package models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The reader's own data on one verse, in the "user" realm: note, highlight colour, favourite.
 * The screens also call it model.Note, model.VerseNote, models.VerseRecord (notes screen),
 * r3.VerseEntry, r3.VerseNote and models.VerseState; they read the note as getText, the colour as
 * getHighlight and the favourite flag as isMarked.
 */
public class UserItem extends RealmObject {

    /** book * 1000000 + chapter * 1000 + verse, so a stored row never has id 0. */
    @PrimaryKey
    private int id;
    private int book;
    private int chapter;
    private int verse;
    private String note;
    /** Highlight colour; 0 = none. */
    private int color;
    private boolean favorite;
    /** The verse's extra text, kept with the row by the caches that hold these rows. */
    private String extra;

    /**
     * Realm needs a public no-argument constructor; a row built with it has id 0 and no place.
     */
    public UserItem() {
    }

    public UserItem(int book, int chapter, int verse) {
        // Book 43, chapter 3, verse 16 gives 43003016. Chapter and verse must stay below 1000 or
        // ids collide; book numbers up to 66 stay well within int range.
        this.id = book * 1000000 + chapter * 1000 + verse;
        this.book = book;
        this.chapter = chapter;
        this.verse = verse;
    }

    public int getId() {
        return id;
    }

    public int getBook() {
        return book;
    }

    public int getChapter() {
        return chapter;
    }

    public int getVerse() {
        return verse;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Reads the same field as getColor, under another name.
     */
    public int getHighlight() {
        return color;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
