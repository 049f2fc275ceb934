/*
 * Opens album screens over real files and checks how taps are routed, selection, deletion, grid
 * sizing and moving files out. A tap records an intent that depends on the file's kind: a picture
 * opens PicPlayerAct with the folder and index, a video opens MoviePlayerAct with the whole item
 * list, audio opens AudioPlayerAct through its static playlist, and text opens NotepadAct with the
 * path. A long press starts selection mode, after which taps toggle cells and menu actions work on
 * the selected paths. The static fields FileUtils.currentFolder, ExploreAlbAct.layoutMode and
 * AudioPlayerAct.playlist carry state between the screen, the viewers and the tests.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import app.access.StoragePermissions;
import app.gallery.SavedItem;

/** Issue 5: the album screen lists the album's files and opens each kind in its viewer. */
@RunWith(RobolectricTestRunner.class)
public class ExploreAlbActTest extends ViewersTestBase {

    @Test
    public void opensEachKindInItsViewer() throws Exception {
        File dir = album("Trip", "a.jpg", "b.mp4", "c.mp3", "d.txt", "e.mp3");
        ExploreAlbAct act = openAlbum(dir);
        // All five files are listed, the text file included.
        assertEquals(5, act.adapter.getItemCount());
        assertEquals(dir.getPath(), FileUtils.currentFolder);

        clickCell(act, 0);
        Intent pic = shadowOf(app).getNextStartedActivity();
        assertEquals(PicPlayerAct.class.getName(), pic.getComponent().getClassName());
        assertEquals(dir.getPath(), pic.getStringExtra("currentPath"));
        // "p" carries the tapped cell's grid index, 0 here.
        assertEquals(0, pic.getIntExtra("p", -1));

        clickCell(act, 1);
        Intent movie = shadowOf(app).getNextStartedActivity();
        assertEquals(MoviePlayerAct.class.getName(), movie.getComponent().getClassName());
        // "index" is the grid position 1, and the list holds all five items, not only the videos.
        assertEquals(1, movie.getIntExtra("index", -1));
        ArrayList<SavedItem> list = movie.getParcelableArrayListExtra("list");
        assertEquals(5, list.size());

        clickCell(act, 4);
        Intent audio = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayerAct.class.getName(), audio.getComponent().getClassName());
        // the playlist holds the album's audio files only; "position" indexes it
        assertEquals(2, AudioPlayerAct.playlist.size());
        // e.mp3 sits at grid position 4 but is the second audio file after c.mp3, so its playlist
        // position is 1.
        assertEquals(1, audio.getIntExtra("position", -1));

        clickCell(act, 3);
        Intent note = shadowOf(app).getNextStartedActivity();
        assertEquals(NotepadAct.class.getName(), note.getComponent().getClassName());
        assertEquals(new File(dir, "d.txt").getPath(), note.getStringExtra("filePath"));
    }

    @Test
    public void selectionCountsAndDelete() throws Exception {
        File dir = album("Sel", "a.jpg", "b.jpg", "c.mp4");
        ExploreAlbAct act = openAlbum(dir);
        RecyclerView grid = act.findViewById(ViewIds.mediaGrid);
        clickCell(act, 1);
        // The first tap opened a viewer. Its intent is drained so the later null check sees only
        // what happens after it.
        drainStarted();
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        idle();
        assertTrue(act.adapter.isInSelectionMode());
        // The title shows the selected count over the total: one of three.
        assertEquals("1 / 3 selected", act.getSupportActionBar().getTitle().toString());
        // in selection mode a tap toggles the cell instead of opening it
        clickCell(act, 2);
        // null means the tap recorded no intent.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(2, act.adapter.getSelectedPaths().size());

        act.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionSelectAll));
        assertEquals(3, act.adapter.getSelectedPaths().size());
        // Select all works as a toggle: from a partial selection it selects all three, and pressed
        // again it clears to zero while selection mode stays on.
        act.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionSelectAll));
        assertEquals(0, act.adapter.getSelectedPaths().size());

        clickCell(act, 0);   // still selecting: the tap checks the cell
        act.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionDelete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion and the list refresh run on the main looper; selection mode
        // ends once the delete is done.
        idle();
        assertFalse(new File(dir, "a.jpg").exists());
        assertEquals(2, act.adapter.getItemCount());
        assertFalse(act.adapter.isInSelectionMode());

        // the video player reports its video-only index: the one video goes
        new File(dir, "c.mp4").delete();
        // Index 0 is the video's place among the videos, not its grid position 2. The screen still
        // drops c.mp4, which leaves only b.jpg.
        act.onItemRestored(0);
        assertEquals(1, act.adapter.getItemCount());
        assertEquals(new File(dir, "b.jpg").getPath(), ((SavedItem) act.adapter.getItems().get(0)).name);
    }

    @Test
    public void layoutModeSizesCells() throws Exception {
        File dir = album("Modes", "a.jpg", "b.jpg");
        // layoutMode is static and is set before opening, so the grid is built in this mode.
        ExploreAlbAct.layoutMode = 4;
        ExploreAlbAct act = openAlbum(dir);
        RecyclerView grid = act.findViewById(ViewIds.mediaGrid);
        clickCell(act, 0);
        View cell = grid.findViewHolderForAdapterPosition(0).itemView;
        android.graphics.Point size = new android.graphics.Point();
        act.getWindowManager().getDefaultDisplay().getSize(size);
        // In this mode cells are square, a third of the display width less 9 pixels; on a display
        // 320 pixels wide that is 106 - 9 = 97.
        assertEquals(size.x / 3 - 9, cell.getLayoutParams().width);
        assertEquals(size.x / 3 - 9, cell.getLayoutParams().height);
        assertEquals(View.GONE, cell.findViewById(ViewIds.overlay).getVisibility());
    }

    @Test
    public void movingOutReportsTheFileThatFailed() throws Exception {
        // on a device the public folders lie on the external storage root
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(
                android.os.Environment.getExternalStorageDirectory().toPath());
        // Media permissions are granted so the move can go ahead without asking for them.
        shadowOf(app).grantPermissions(StoragePermissions.mediaPermissions);
        File dir = album("Out", "a.jpg", "b.jpg");
        ExploreAlbAct act = openAlbum(dir);
        RecyclerView grid = act.findViewById(ViewIds.mediaGrid);
        // The long press selects a.jpg, and the tap that follows adds b.jpg to the selection.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        clickCell(act, 1);
        new File(dir, "b.jpg").delete(); // gone before the move, so it cannot move
        act.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionMove));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The move reports asynchronously. The test polls until the summary text exists and no
        // longer shows the in-progress string.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.summaryText) != null
                && !((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.summaryText)).getText()
                .toString().equals(act.getString(StringRes.operationInProgress)));
        android.widget.TextView summary = ShadowDialog.getLatestDialog().findViewById(ViewIds.summaryText);
        // a.jpg moved and b.jpg could not, so the summary counts one success and one failure,
        // worded "One file" and "1 file".
        assertEquals("One file " + act.getString(StringRes.succeeded) + "\n1 file " + act.getString(StringRes.failed),
                summary.getText().toString());
    }
}
