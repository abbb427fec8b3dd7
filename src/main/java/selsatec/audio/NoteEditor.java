/*
 * Loads one verse's note from BibleDatabase into an EditText and shows it in an AlertDialog. On
 * Save, the trimmed text is written back. The database is opened and closed twice: once around the
 * read before the dialog appears, and again inside the Save handler. So no connection stays open
 * while the dialog waits for the user.
 */
package selsatec.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

/**
 * Dialog to write, change or clear the note of one verse. A save reloads the calling screen's
 * list (loader 112 in every screen that shows notes).
 */
public class NoteEditor {

    /**
     * Builds the dialog and its text field. In the Save handler it is also checked and cast to act
     * as the loader host.
     */
    private final Context context;

    public NoteEditor(Context context) {
        this.context = context;
    }

    public void editNote(final int verseId) {
        final BibleDatabase database = new BibleDatabase(context);
        database.open();
        final EditText noteText = new EditText(context);
        noteText.setHint(R.string.note_hint);
        String note = database.getVerseNote(verseId);
        // A verse with no stored note gets an empty field rather than null text.
        noteText.setText(note == null ? "" : note);
        database.close();

        new AlertDialog.Builder(context)
                .setTitle(R.string.note_title)
                .setView(noteText)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty text clears the note.
                        database.open();
                        // Trimming means input made only of spaces or line breaks is stored as an
                        // empty string.
                        database.setNote(verseId, noteText.getText().toString().trim());
                        database.close();
                        // Only a host that implements the loader callbacks gets its list reloaded;
                        // any other context just gets the database write. The cast expects such a
                        // host to also be a FragmentActivity.
                        if (context instanceof LoaderManager.LoaderCallbacks)
                            LoaderManager.getInstance((FragmentActivity) context).restartLoader(112, null, (LoaderManager.LoaderCallbacks) context);
                    }
                })
                .show();
    }
}
