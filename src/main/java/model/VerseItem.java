/*
 * Mutable holder filled by setters while search hits are built, then read by the results adapters.
 * text keeps the HTML and spanned its displayed form. Nothing keeps the two in step, so whoever
 * sets text must set spanned as well.
 */
package model;

import android.text.Spanned;

/** A search hit: the verse's place, its text with the matches marked in HTML, and that text as shown. */
public class VerseItem {

    private int book;
    private int chapter;
    private int verse;
    private String text;
    /**
     * Null until setSpanned is called.
     */
    private Spanned spanned;

    public int getBook() {
        return book;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getVerse() {
        return verse;
    }

    public void setVerse(int verse) {
        this.verse = verse;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Spanned getSpanned() {
        return spanned;
    }

    public void setSpanned(Spanned spanned) {
        this.spanned = spanned;
    }
}
