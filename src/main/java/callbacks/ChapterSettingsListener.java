/*
 * Its one callback passes the book name and number, chapter, verse, chapter count, daily mode and
 * origin.
 */
package callbacks;

/**
 * The screen that opened dialogs.TextSizeDialog is told to show the chapter again
 * (listeners.OnBookChangedListener).
 */
public interface ChapterSettingsListener {

    void onChapterSelected(String bookName, int chapter, int book, int verse, int chapterCount, int dailyMode, String origin);
}
