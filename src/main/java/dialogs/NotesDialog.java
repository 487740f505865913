/*
 * Opens an editor for the note on one verse, filled with the stored note, and saves the trimmed
 * text on Save. The result reaches a NoteListener screen directly; any other screen gets a new
 * intent to its own activity carrying the action, the verse and the text.
 */
package dialogs;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import biblia.de.estudio.reina.valera.R;
import callbacks.NoteListener;
import util.BibleRepository;

/**
 * Writes the user's note on a verse (editor.NoteEditor, favorites.FavoritesHelper, dialog.NoteDialog,
 * notes.NoteEditor, o3.NoteEditor, o3.NoteOpener); it is stored in the user realm and the screen gets
 * it back as a NoteListener (with the kind the screen passed, e.g. "Vers"), or else through its
 * onNewIntent (singleTop): the kqidjoab screens' "cndgTrasp" and the sepamoshjcv screens' "uvalenJuvqf" (int 1 saved, 2 deleted, an
 * empty note being a deleted one), book "derramadAhimelechColores", "Chap", "Ver", note "hvaroneCjxyg".
 */
public enum NotesDialog {
    pcompeRompie,
    wderraMisera;

    public void show(Context context, int book, int chapter, int verse, String kind) {
        BibleRepository repository = BibleRepository.wderraMisera;
        EditText input = new EditText(context);
        input.setHint(R.string.note_placeholder);
        String note = repository.getNote(book, chapter, verse);
        // A missing note leaves the field empty so the hint shows.
        if (note != null) input.setText(note);
        // The title reads edit only when a non-empty note is stored.
        new AlertDialog.Builder(context)
                .setTitle(note == null || note.isEmpty() ? R.string.add_note : R.string.edit_note)
                .setView(input)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // Trimming turns a whitespace-only entry into an empty note.
                    String text = input.getText().toString().trim();
                    repository.saveNote(book, chapter, verse, text);
                    if (context instanceof NoteListener) {
                        ((NoteListener) context).onNoteSaved(verse, text, kind);
                    } else {
                        // The lists (kind "Fav", "Note", "Mark") hear of it again: 1 saved, 2 deleted.
                        int action = text.isEmpty() ? 2 : 1;
                        // SINGLE_TOP hands the intent to onNewIntent of the screen on top instead
                        // of stacking a copy. The same action goes under both extra names so
                        // either set of screens can read it. For example, saving "  " gives action
                        // 2.
                        context.startActivity(new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .putExtra("cndgTrasp", action).putExtra("uvalenJuvqf", action)
                                .putExtra("derramadAhimelechColores", book).putExtra("Chap", chapter).putExtra("Ver", verse)
                                .putExtra("hvaroneCjxyg", text));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
