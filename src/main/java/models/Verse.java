/*
 * Plain, non-stored verse value: its place and text are fixed at construction, and the marks,
 * commentary, parallel text and extra are set later by whoever builds it. Several getters return
 * the same field. getVerse, getNumber and verseNumber give the verse number; getBook, getBookId
 * and bookId give the book; getText, text and getExtraText give the text.
 */
package models;

/**
 * A verse as the readers show it (model.Verse): its text from the Bible, the title and commentary
 * from the extras, and the user's marks (highlight colour, favourite, note). Not a stored row:
 * util.BibleRepository builds it from the realms.
 */
public class Verse {

    private final int book;
    private final int chapter;
    private final int verse;
    private final String text;
    /**
     * A CharSequence, so styled commentary keeps its spans.
     */
    private CharSequence footnote;
    /**
     * The mutable fields are null, 0 or false until their setters run.
     */
    private String note;
    private int highlight;
    private boolean favorite;
    private String altText;
    private String extra;

    public Verse(int book, int chapter, int verse, String text) {
        this.book = book;
        this.chapter = chapter;
        this.verse = verse;
        this.text = text;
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

    public int getNumber() {
        return verse;
    }

    public int getBookId() {
        return book;
    }

    // The names AbrieVienen's verse card reads.

    public int bookId() {
        return book;
    }

    public int chapterNumber() {
        return chapter;
    }

    public int verseNumber() {
        return verse;
    }

    public String text() {
        return text;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the verse text itself, not the extra field that getExtra returns.
     */
    public String getExtraText() {
        return text;
    }

    /**
     * The verse's title, read before it. A verse built from the realms carries none, as no realm
     * holds verse titles (BibleRepository.getComments finds none either).
     */
    public String getComment() {
        return null;
    }

    /** The commentary on the verse, read after it. */
    public CharSequence getFootnote() {
        return footnote;
    }

    public void setFootnote(CharSequence footnote) {
        this.footnote = footnote;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /** The highlight colour (ARGB), 0 when the verse is not highlighted. */
    public int getHighlight() {
        return highlight;
    }

    public void setHighlight(int highlight) {
        this.highlight = highlight;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /** The parallel text shown under the verse, when there is one. */
    public String getAltText() {
        return altText;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
