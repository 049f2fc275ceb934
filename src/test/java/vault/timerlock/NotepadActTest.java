/*
 * Robolectric tests for NotepadAct, which opens the text file named by the filePath extra in an
 * EditText and saves it from the options menu. The first test checks loading, the title and a save
 * that finishes the screen. The second checks the two cases where saving leaves the screen open:
 * an empty note and a write that fails.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Issue 5: a text file of an album opened as a note, edited and saved. */
@RunWith(RobolectricTestRunner.class)
public class NotepadActTest extends ViewersTestBase {

    @Test
    public void loadsEditsAndSaves() throws Exception {
        File note = new File(album("Notes"), "todo.txt");
        Files.write(note.toPath(), "milk\neggs".getBytes());
        NotepadAct act = start(NotepadAct.class, new Intent(app, NotepadAct.class).putExtra("filePath", note.getPath()));
        EditText editor = act.findViewById(ViewIds.noteEditor);
        // Each loaded line ends with a newline, so "milk\neggs" reads back with one more "\n".
        assertEquals("milk\neggs\n", editor.getText().toString());
        // The title is the file name without its extension.
        assertEquals("todo", act.getSupportActionBar().getTitle().toString());

        editor.setText("bread");
        act.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionSave));
        // The file holds exactly the editor text, with no newline added on save.
        assertEquals("bread", new String(Files.readAllBytes(note.toPath())));
        assertTrue(act.isFinishing());
    }

    @Test
    public void emptyNoteAndFailedWriteKeepTheEditorOpen() throws Exception {
        File note = new File(album("Notes2"), "n.txt");
        NotepadAct act = start(NotepadAct.class, new Intent(app, NotepadAct.class).putExtra("filePath", note.getPath()));
        // Opening a path that does not exist yet creates the file.
        assertTrue(note.exists());
        act.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionSave));
        assertEquals(app.getString(StringRes.noteEmpty), ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());

        // the file cannot be written any more: the edits must stay on screen
        note.delete();
        // A directory under the note's name makes the next write fail, while the editor keeps its
        // text.
        note.mkdir();
        ((EditText) act.findViewById(ViewIds.noteEditor)).setText("keep me");
        act.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionSave));
        assertEquals(app.getString(StringRes.noteSaveFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
    }
}
