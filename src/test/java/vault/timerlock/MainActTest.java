/*
 * Tests the albums screen MainAct against real folders under the app's files directory: listing
 * and sorting albums, creating, renaming, deleting and moving them, importing picked or shared
 * files, the recovery e-mail prompt, setting a cover behind the premium flag, and the decoy vault.
 * setUp clears FileProvider roots, marks the rate and setup prompts as done, resets the premium
 * flag and grants the notification permission, so no dialog opens unless a test asks for it;
 * tearDown resets the premium flag again. Helpers create files with set times, poll the main
 * looper until work from other threads shows its result, and drive dialogs by finding an EditText
 * or ListView in their view tree. Every album list starts with a header row at index 0 whose name
 * is empty, which is why the expected lists begin with "[, ".
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.access.PurchaseStatus;
import app.db.AlbumDatabase;
import app.db.MediaPathDatabase;
import app.model.NamedItem;

/** Issue 4: the albums screen as ClockAct opens it, and the rules its jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActTest {
    private Context ctx;
    private SharedPreferences prefs;
    /**
     * The real vault root; the decoy session uses the sibling folder FVault instead.
     */
    private File vault;

    @Before
    public void setUp() throws Exception {
        ViewersTestBase.clearFileProviderRoots();
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Keeps the 1.5 s rate prompt and the one-time setup prompt out of the way unless a test
        // wants them.
        prefs.edit().putInt("CountOfRates", 1).putBoolean("isSetupComplete", true).apply();
        vault = new File(ctx.getFilesDir(), "lockerVault");
        // False by default, so Set cover goes to the purchase screen until a test turns premium
        // on.
        PurchaseStatus.plusPurchased.setValue(false);
        // The notification prompt was answered before, and no request is left open by another test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        vaultPermission.PermissionRequester.cancelOngoing();
    }

    @After
    public void tearDown() {
        PurchaseStatus.plusPurchased.setValue(false);
    }

    /**
     * Creates the folder if needed and writes the file's own name as its content, so every file is
     * non-empty, then sets its last-modified time to the given milliseconds.
     */
    static File file(File dir, String name, long time) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(name.getBytes());
        }
        f.setLastModified(time);
        return f;
    }

    /**
     * Polls at most 1000 times, 10 ms apart (about 10 s), running pending main-looper tasks each
     * time so that results posted from other threads land. A last idle follows, and the assertion
     * fails with "timed out" if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Starts MainAct with the extras the clock passes; fromFake true selects the FVault decoy
     * vault, as decoySessionUsesFVault checks. It returns only once albumAdapter is set, that is,
     * once the album list has loaded.
     */
    MainAct start(boolean fromFake) throws Exception {
        Intent intent = new Intent(ctx, MainAct.class);
        intent.putExtra("value", true);
        intent.putExtra("fromFake", fromFake);
        MainAct act = Robolectric.buildActivity(MainAct.class, intent).setup().get();
        waitFor(() -> act.albumAdapter != null);
        return act;
    }

    /**
     * Collects each row's value; the header row's value is empty, which gives the leading empty
     * entry in the expected strings.
     */
    static ArrayList<String> names(MainAct act) {
        ArrayList<String> names = new ArrayList<>();
        for (NamedItem item : act.albums) names.add(item.value);
        return names;
    }

    /**
     * Depth-first search that returns the first view of the given type, root included, or null
     * when there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog's only text field and presses OK. */
    static void answer(String text) {
        // Fills the first EditText found in the latest dialog; when a name is rejected the same
        // dialog stays on top, so the next answer types into it again.
        AlertDialog d = dialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the options of the album at position and taps the entry with that label. */
    static void option(MainAct act, int position, int label) {
        // Looks up the option by its shown text against the label's string, so the match holds in
        // any locale, and fails with an AssertionError when no row has that text.
        act.showItemOptions(position);
        ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (((app.model.TextValue) list.getItemAtPosition(i)).getText().equals(act.getString(label))) {
                list.performItemClick(list, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no option " + act.getString(label));
    }

    @Test
    public void albumListCreateRenameDelete() throws Exception {
        // Three folders: beach and Camera with one file each, and empty with none.
        file(new File(vault, "beach"), "beach.jpg", 1000);
        file(new File(vault, "Camera"), "b.jpg", 2000);
        new File(vault, "empty").mkdirs();
        // Sort mode 1 orders by name ignoring case, as albumSortOrders shows, giving beach,
        // Camera, empty.
        prefs.edit().putInt("sortAlbumsBy", 1).apply();
        MainAct act = start(false);
        assertEquals(vault.getPath(), FileUtils.currentVaultPath);
        assertEquals("[, beach, Camera, empty]", names(act).toString());
        assertEquals(4, act.albumAdapter.getItemCount());
        // getIndex holds the album's file count: beach has one file here, and after the import
        // test adds one it reads 2.
        assertEquals(1, act.albums.get(1).getIndex());
        assertEquals(View.GONE, act.findViewById(ViewIds.emptyText).getVisibility());

        // New album: the name rules keep the dialog open, a good name opens the new album.
        shadowOf(act).clickMenuItem(ViewIds.actionAddAlbum);
        // The empty name, a name containing '/', and an existing album name each give their own
        // toast and keep the dialog open.
        answer("");
        assertEquals(act.getString(StringIds.emptyName), ShadowToast.getTextOfLatestToast());
        answer("a/b");
        assertEquals(act.getString(StringIds.invalidName), ShadowToast.getTextOfLatestToast());
        answer("beach");
        assertEquals(act.getString(StringIds.albumExists), ShadowToast.getTextOfLatestToast());
        // A valid name creates the folder and opens ExploreAlbAct on its absolute path.
        answer("Trip");
        assertTrue(new File(vault, "Trip").isDirectory());
        Intent explore = shadowOf(act).getNextStartedActivity();
        assertEquals(ExploreAlbAct.class.getName(), explore.getComponent().getClassName());
        assertEquals(new File(vault, "Trip").getAbsolutePath(), explore.getStringExtra("path"));
        assertEquals("[, beach, Camera, empty, Trip]", names(act).toString());

        // Rename moves the folder and the cover row (not the file's own name); the list row follows.
        AlbumDatabase.getInstance(ctx).insertAlbum("beach", new File(vault, "beach/beach.jpg").getPath());
        // Position 1 is beach, just after the header row.
        option(act, 1, StringIds.rename);
        answer("sea");
        // Only the album's own folder changes, also under a name that a folder above it has.
        option(act, 1, StringIds.rename);
        answer("files");
        option(act, 1, StringIds.rename);
        answer("sea");
        // After the three renames only sea is left: the file moved with the folder, the cover row
        // follows the new name, and the list row's value and key point at the new folder.
        assertTrue(new File(vault, "sea/beach.jpg").exists());
        assertFalse(new File(vault, "beach").exists());
        assertEquals(new File(vault, "sea/beach.jpg").getPath(), AlbumDatabase.getInstance(ctx).getCoverPath("sea"));
        assertEquals("sea", act.albums.get(1).value);
        assertEquals(new File(vault, "sea").getAbsolutePath(), act.albums.get(1).key);

        // An empty album goes at once.
        option(act, 3, StringIds.delete);
        assertFalse(new File(vault, "empty").exists());
        assertEquals("[, sea, Camera, Trip]", names(act).toString());

        // A full one needs the confirmation, whose button waits five seconds.
        MediaPathDatabase.getInstance(ctx).insertPath("b.jpg", "/sdcard/DCIM");
        // Position 2 is Camera, which holds b.jpg, so the confirmation dialog appears.
        option(act, 2, StringIds.delete);
        AlertDialog confirm = dialog();
        assertFalse(confirm.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        // Running the looper 5100 ms passes the five-second wait on the delete button.
        ShadowLooper.idleMainLooper(5100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(confirm.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The deletion finishes off the main thread, so the test waits for the folder to be gone
        // and for the list to be down to header, sea and Trip.
        waitFor(() -> !new File(vault, "Camera").exists() && act.albums.size() == 3);
        // Deleting the album also removes the saved original path of b.jpg; the lookup then
        // answers the text "null".
        assertEquals("null", MediaPathDatabase.getInstance(ctx).getRealPath("b.jpg"));
    }

    @Test
    public void emptyVaultSortToggleSettingsAndExit() throws Exception {
        // With an empty vault only the header row is loaded.
        MainAct act = start(false);
        // E2: only the header row is left, so the empty views show.
        assertEquals(View.VISIBLE, act.findViewById(ViewIds.emptyText).getVisibility());

        // The view toggle switches the grid to one column and saves viewType as true.
        shadowOf(act).clickMenuItem(ViewIds.actionViewToggle);
        assertEquals(1, ((GridLayoutManager) act.albumList.getLayoutManager()).getSpanCount());
        assertTrue(prefs.getBoolean("viewType", false));

        shadowOf(act).clickMenuItem(ViewIds.actionSort);
        // 300 ms of looper time lets the sort popup show before its radio button is clicked.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((RadioButton) popup.getContentView().findViewById(ViewIds.sortByName)).performClick();
        // Choosing sort by name is saved at once as mode 2.
        assertEquals(2, prefs.getInt("sortAlbumsBy", 0));

        shadowOf(act).clickMenuItem(ViewIds.actionSettings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        // Back does not finish at once; it shows an exit dialog whose confirm button finishes the
        // activity.
        act.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.exitConfirm).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void decoySessionUsesFVault() throws Exception {
        // Both vaults hold an album, but a decoy session switches the current vault to FVault and
        // lists only its albums.
        file(new File(ctx.getFilesDir(), "FVault/decoy"), "x.jpg", 1000);
        file(new File(vault, "real"), "y.jpg", 1000);
        MainAct act = start(true);
        assertEquals(new File(ctx.getFilesDir(), "FVault").getPath(), FileUtils.currentVaultPath);
        assertEquals("[, decoy]", names(act).toString());
    }

    /** Taps the header's import button and answers the pick with a content:// Uri, as a picker does. */
    static void pick(MainAct act, File source) {
        // Measuring and laying out the RecyclerView makes it create its rows; without this
        // getChildAt(0) would be null.
        act.albumList.measure(1000, 2000);
        act.albumList.layout(0, 0, 1000, 2000);
        act.albumList.getChildAt(0).findViewById(R.id.importButton).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(21324, pick.requestCode);
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(androidx.core.content.FileProvider.getUriForFile(act, "vault.timerlock.MoviePlayerAct", source)));
    }

    /** Waits for the copy dialog's summary, checks that one item was copied, and presses Done. */
    static void finishCopy(Activity act) throws Exception {
        // The copy is done when the dialog's cancel button shows the copyDone text.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.cancelButton) != null
                && act.getString(StringRes.copyDone).equals(((android.widget.TextView)
                ShadowDialog.getLatestDialog().findViewById(ViewIds.cancelButton)).getText().toString()));
        // The summary reads as "1", the item word, then the wordSome string, for a single copied
        // file.
        assertEquals("1 " + act.getString(StringRes.itemWord) + " " + act.getString(StringRes.wordSome),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.messageText)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(ViewIds.cancelButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void importIntoNewAndExistingAlbumThenRecoveryEmail() throws Exception {
        file(new File(vault, "beach"), "old.jpg", 1000);
        File source = file(new File(ctx.getFilesDir(), "incoming"), "pic.jpg", 5000);
        MainAct act = start(false);

        // The header's button starts the pick whose result MainAct imports.
        prefs.edit().putBoolean("isSetupComplete", false).apply();
        pick(act, source);

        // The picker: existing album.
        AlertDialog picker = dialog();
        ListView list = picker.getListView();
        // The picker's first row creates a new folder and the albums follow, so row 1 is beach.
        assertEquals(act.getString(R.string.vault_new_folder), list.getItemAtPosition(0));
        assertEquals("beach", list.getItemAtPosition(1));
        list.performItemClick(list, 1, 1);
        finishCopy(act);
        assertTrue(new File(vault, "beach/pic.jpg").exists());
        // a picked content Uri names no folder to restore the file to
        assertEquals("null", MediaPathDatabase.getInstance(ctx).getRealPath("pic.jpg"));
        assertEquals(act.getString(StringIds.importDone), ShadowToast.getTextOfLatestToast());
        // beach now holds two files: old.jpg and the imported pic.jpg.
        assertEquals(2, act.albums.get(1).getIndex());

        // The recovery e-mail prompt follows a local import, once.
        AlertDialog account = dialog();
        assertTrue(prefs.getBoolean("isSetupComplete", false));
        // OK stays disabled until the e-mail, question and answer are filled in.
        assertFalse(account.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) account.findViewById(ViewIds.emailInput)).setText("me@example.com");
        ((EditText) account.findViewById(ViewIds.questionInput)).setText("pet?");
        ((EditText) account.findViewById(ViewIds.answerInput)).setText("cat");
        // The first OK opens a confirmation, and that dialog's OK saves the three values.
        account.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("me@example.com", prefs.getString("regEmail", null));
        assertEquals("pet?", prefs.getString("question", null));
        assertEquals("cat", prefs.getString("answer", null));

        // The account picker path saves without the confirmation.
        act.showAccountDialog(false);
        dialog().findViewById(ViewIds.pickAccount).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "picked@example.com"));
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("picked@example.com", prefs.getString("regEmail", null));

        // New folder from the picker: the album row appears once the files land.
        File second = file(new File(ctx.getFilesDir(), "incoming"), "two.jpg", 6000);
        pick(act, second);
        ListView list2 = dialog().getListView();
        // Row 0 is the new-folder entry; its name prompt is answered with "Fresh", and the album
        // row appears once the copy ends.
        list2.performItemClick(list2, 0, 0);
        answer("Fresh");
        finishCopy(act);
        assertTrue(new File(vault, "Fresh/two.jpg").exists());
        assertTrue(names(act).contains("Fresh"));
    }

    @Test
    public void moveAlbumOutOfTheVault() throws Exception {
        file(new File(vault, "trip"), "1.jpg", 1000);
        file(new File(vault, "trip"), "2.jpg", 2000);
        MainAct act = start(false);
        FileUtils.rootPath = null;
        option(act, 1, StringIds.move);
        AlertDialog move = dialog();
        // The move dialog shows the locker directory as its destination, and the files must land
        // there under the album's folder name.
        String locker = app.media2.MediaUtils.getLockerDirectory();
        assertEquals(locker, ((android.widget.TextView) move.findViewById(ViewIds.firstPath)).getText().toString());
        move.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // E1: the chosen destination is the one MoveFilesTask writes to, keeping the album folder.
        waitFor(() -> new File(locker, "trip/1.jpg").exists() && new File(locker, "trip/2.jpg").exists());
        // The source folder goes after the move, leaving only the header row.
        waitFor(() -> !new File(vault, "trip").exists());
        waitFor(() -> act.albums.size() == 1);
    }

    @Test
    public void setCoverNeedsPremium() throws Exception {
        File pic = file(new File(vault, "trip"), "1.jpg", 1000);
        MainAct act = start(false);
        option(act, 1, StringIds.setCover);
        // Without premium, Set cover opens the purchase screen instead of the cover picker.
        assertEquals(PremiumPurchaseActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        // Premium observed true (a purchase granted by this test) opens the cover picker.
        PurchaseStatus.plusPurchased.setValue(true);
        ShadowLooper.idleMainLooper();
        Intent cover = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(new File(vault, "trip").getAbsolutePath(), cover.getStringExtra("albumPath"));

        SetCoverActivity picker = Robolectric.buildActivity(SetCoverActivity.class, cover).setup().get();
        androidx.recyclerview.widget.RecyclerView grid = picker.findViewById(ViewIds.coverGrid);
        waitFor(() -> grid.getAdapter() != null);
        // The grid is laid out so it has rows to click; the first row is the only picture in the
        // album.
        grid.measure(600, 600);
        grid.layout(0, 0, 600, 600);
        grid.getChildAt(0).performClick();
        assertEquals(pic.getPath(), AlbumDatabase.getInstance(ctx).getCoverPath("trip"));
        assertEquals(act.getString(StringRes.coverUpdated), ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(picker).getResultIntent();
        // Handing the picker's result back to MainAct makes the album row's note the new cover
        // path.
        shadowOf(act).receiveResult(cover, Activity.RESULT_OK, result);
        assertEquals(pic.getPath(), act.albums.get(1).getNote());

        // with face-down on, the picker sends the user home on each visit
        prefs.edit().putBoolean("faceDown", true).apply();
        // The accelerometer must exist before the picker is built, since face-down screens look
        // for it when they are created.
        LockTestSupport.addAccelerometer();
        LockTestSupport.faceDownGoesHomeOnEachVisit(Robolectric.buildActivity(SetCoverActivity.class, cover).setup());
    }

    @Test
    public void newIntruderOpensTrespassers() throws Exception {
        // isNew makes MainAct open TrespassersAct at once, with isNewIntru set.
        prefs.edit().putBoolean("isNew", true).apply();
        MainAct act = start(false);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(TrespassersAct.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isNewIntru", false));
    }

    @Test
    public void albumSortOrders() throws Exception {
        file(new File(vault, "b"), "x", 3000);
        file(new File(vault, "A"), "x", 1000);
        file(new File(vault, "c"), "x", 2000);
        // Folder times are set after the files are written, because writing a file changes its
        // folder's last-modified time.
        new File(vault, "b").setLastModified(3000);
        new File(vault, "A").setLastModified(1000);
        new File(vault, "c").setLastModified(2000);
        // With times b 3000, c 2000 and A 1000: mode 0 is newest first (b, c, A), mode 1 is name
        // ascending ignoring case (A, b, c), mode 2 is name descending (c, b, A), and mode 3 is
        // oldest first (A, c, b).
        String[] expected = {"[, b, c, A]", "[, A, b, c]", "[, c, b, A]", "[, A, c, b]"};
        for (int mode = 0; mode < 4; mode++) {
            prefs.edit().putInt("sortAlbumsBy", mode).apply();
            // Each mode gets a new MainAct, which reads the saved sort mode when it loads.
            assertEquals("mode " + mode, expected[mode], names(start(false)).toString());
        }
    }
    @Test
    public void shareIntoTheVault() throws Exception {
        File shared = file(ctx.getExternalFilesDir(null), "shared.jpg", 1000);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        // The share screen copies the file into the GalleryPictures album and then finishes.
        GallerShareAct act = Robolectric.buildActivity(GallerShareAct.class, send).setup().get();
        finishCopy(act);
        assertTrue(new File(vault, "GalleryPictures/shared.jpg").exists());
        assertTrue(act.isFinishing());

        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
        assertTrue(Robolectric.buildActivity(GallerShareAct.class, many).setup().get().isFinishing());
        assertEquals(ctx.getString(StringRes.unsupportedShareType), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyKeepsBothFilesOnANameClash() throws Exception {
        file(new File(vault, "beach"), "pic.jpg", 1000);
        File source = file(new File(ctx.getFilesDir(), "incoming"), "pic.jpg", 2000);
        MainAct act = start(false);
        ArrayList<String> sources = new ArrayList<>();
        sources.add(source.getPath());
        // Calling FolderPickCallback directly copies into beach without going through the picker
        // dialog.
        new FolderPickCallback(act, sources, false).onItemSelected(new File(vault, "beach").getPath());
        finishCopy(act);
        String[] names = new File(vault, "beach").list();
        java.util.Arrays.sort(names);
        assertEquals(2, names.length);
        assertEquals("pic.jpg", names[0]);
        // The clashing copy is named pic_ plus one to three digits. Sorting puts pic.jpg first
        // because '.' (46) comes before '_' (95).
        assertTrue(names[1], names[1].matches("pic_\\d{1,3}\\.jpg"));
    }
}
