/*
 * Its one callback passes the verse number, the note text and an extra string.
 */
package callbacks;

/** The screen that opened dialogs.NotesDialog gets the saved note (listeners.OnVerseUpdatedListener). */
public interface NoteListener {

    void onNoteSaved(int verse, String note, String extra);
}
