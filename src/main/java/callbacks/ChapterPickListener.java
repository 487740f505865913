/*
 * The callback carries only the chapter number, with no book or verse.
 */
package callbacks;

/** The screen that opened dialogs.ChaptersDialog gets the picked chapter (listeners.OnChapterSelectedListener). */
public interface ChapterPickListener {

    void onChapterPicked(int chapter);
}
