/*
 * Covers the intruder screens. The list of captured photos is built from SelfieDatabase, and the
 * single-photo screen has delete and copy-to-album menu actions; the premium-only selfie switch,
 * the wrong-try count and the face-down rule are covered too. Photos are real three-byte files
 * under the app's files directory, registered in SelfieDatabase with a name and the app label
 * Clock. Before each test the static instance fields of both database classes are nulled, and the
 * purchase flag and FileUtils.currentVaultPath are reset.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import app.access.PurchaseStatus;
import app.db.MediaPathDatabase;
import app.db.SelfieDatabase;

/** Issue 7: the intruder list, one intruder's photo (delete, copy into an album). */
@RunWith(RobolectricTestRunner.class)
public class TrespassersTest {

    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // singletons outlive one test's application
        for (Class<?> c : new Class<?>[]{SelfieDatabase.class, MediaPathDatabase.class}) {
            // The private static instance field is nulled by reflection, so getInstance builds a
            // fresh database for this test's context; renaming that field would make setup fail
            // with NoSuchFieldException.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        PurchaseStatus.plusPurchased.setValue(false);
        // FileUtils.currentVaultPath is static as well and is cleared along with the databases.
        FileUtils.currentVaultPath = null;
    }

    @After
    public void reset() {
        PurchaseStatus.plusPurchased.setValue(false);
    }

    /**
     * Writes a three-byte file into filesDir/selfieVault under the given name with a .jpg suffix,
     * then registers it for the app label Clock. It returns the file's path.
     */
    private String selfie(String name) throws IOException {
        File dir = new File(ctx.getFilesDir(), "selfieVault");
        dir.mkdirs();
        File f = new File(dir, name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        SelfieDatabase.getInstance(ctx).insertPicture(f.getPath(), name, "Clock");
        return f.getPath();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView laidOut(TrespassersAct act) {
        RecyclerView list = act.findViewById(R.id.intruderList);
        // Measuring and laying out at a fixed 1080 by 1920 gives the list bound child rows, so
        // getChildAt can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void listShowsNewestFirstAndOpensThePhoto() throws Exception {
        selfie("2024-01-01_10-00-00");
        String newest = selfie("2024-01-02_10-00-00");
        TrespassersAct act = Robolectric.buildActivity(TrespassersAct.class).setup().get();
        RecyclerView list = laidOut(act);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, act.findViewById(R.id.intruderEmptyState).getVisibility());
        // The photo inserted second is the first row, which is what the newest-first ordering
        // requires.
        View first = list.getChildAt(0);
        assertEquals("2024-01-02_10-00-00", ((TextView) first.findViewById(R.id.intruderTime)).getText().toString());
        assertEquals("Clock", ((TextView) first.findViewById(R.id.intruderApp)).getText().toString());

        first.performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(ViewTrespasserAct.class.getName(), open.getComponent().getClassName());
        assertEquals(newest, open.getStringExtra("path"));
        assertEquals("2024-01-02_10-00-00", open.getStringExtra("time"));
        assertEquals("Clock", open.getStringExtra("appName"));
        // The row's adapter position is passed as pos; the top row is 0.
        assertEquals(0, open.getIntExtra("pos", -1));

        ViewTrespasserAct view = Robolectric.buildActivity(ViewTrespasserAct.class, open).setup().get();
        assertEquals("2024-01-02_10-00-00", ((TextView) view.findViewById(R.id.intruderTimeText)).getText().toString());
        // The detail screen builds its app line from the appName extra.
        assertEquals("Tried to open Clock.", ((TextView) view.findViewById(R.id.intruderAppText)).getText().toString());

        // delete: the button unlocks after 5 s, then file, row and list entry go
        shadowOf(view).clickMenuItem(R.id.actionDeleteIntruder);
        idle();
        // idleFor moves the looper clock forward, so the timed enabling runs without a real wait.
        Button delete = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(delete.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(delete.isEnabled());
        delete.performClick();
        idle();
        // Deleting removes the file and its database row and updates the adapter of the list
        // screen, which is still open; it also finishes the detail screen, leaving one photo.
        assertFalse(new File(newest).exists());
        assertEquals(1, SelfieDatabase.getInstance(ctx).getAllPictures().size());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(view.isFinishing());
    }

    @Test
    public void emptyListSwitchAndTryCount() {
        TrespassersAct act = Robolectric.buildActivity(TrespassersAct.class).setup().get();
        // With no photos the empty state shows, together with the camera warning and, while
        // unpaid, the premium banner.
        assertEquals(View.VISIBLE, act.findViewById(R.id.intruderEmptyState).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.cameraWarning).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.premiumBanner).getVisibility());

        // selfie switch is premium
        act.findViewById(R.id.selfieRow).performClick();
        // Unpaid, the selfie row opens the purchase screen and leaves isSelfie unset.
        assertEquals(PremiumPurchaseActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.getBoolean("isSelfie", false));
        PurchaseStatus.plusPurchased.setValue(true);
        // The banner hides as soon as the flag is set, without rebuilding the screen.
        assertEquals(View.GONE, act.findViewById(R.id.premiumBanner).getVisibility());
        act.findViewById(R.id.selfieRow).performClick();
        assertTrue(((SwitchCompat) act.findViewById(R.id.selfieSwitch)).isChecked());
        assertTrue(prefs.getBoolean("isSelfie", false));
        assertEquals(act.getString(R.string.selfie_on_label), ((TextView) act.findViewById(R.id.selfieLabel)).getText().toString());

        TextView tries = act.findViewById(R.id.tryCountText);
        // The default try count is 3; index 0 stores 1 and the label switches to the singular
        // form.
        assertEquals("3 wrong tries", tries.getText().toString());
        act.findViewById(R.id.tryCountRow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(1, prefs.getInt("tryCount", 0));
        assertEquals("1 wrong try", tries.getText().toString());
    }

    /**
     * Depth-first search that returns the first EditText under v, or null if there is none; the
     * new-album prompt's field is reached this way rather than by id.
     */
    private static EditText firstEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = firstEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /**
     * Opens the detail screen for the path with fixed extras, picks Copy from the menu and
     * confirms, which leaves the album chooser as the newest dialog.
     */
    private ViewTrespasserAct openAndCopy(String path) {
        Intent open = new Intent(ctx, ViewTrespasserAct.class).putExtra("path", path)
                .putExtra("time", "t").putExtra("appName", "Clock").putExtra("pos", 0);
        ViewTrespasserAct view = Robolectric.buildActivity(ViewTrespasserAct.class, open).setup().get();
        shadowOf(view).clickMenuItem(R.id.actionCopyIntruder);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return view;
    }

    @Test
    public void copyIntoExistingAndNewAlbumRecordsTheOrigin() throws Exception {
        String path = selfie("2024-01-03_10-00-00");
        String name = new File(path).getName();
        // The origin recorded for a copied selfie is the public DCIM directory plus
        // IntruderSelfie, not the file's real location under selfieVault.
        String origin = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                + "/IntruderSelfie";
        File vault = new File(ctx.getFilesDir(), "lockerVault");
        // An existing album folder under filesDir/lockerVault; in the chooser it sits at index 1,
        // and index 0 creates a new album.
        new File(vault, "Holiday").mkdirs();

        openAndCopy(path);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertTrue(new File(vault, "Holiday/" + name).exists());
        assertEquals(ctx.getString(R.string.copySuccess), ShadowToast.getTextOfLatestToast());
        // The copy keeps the file name and records the origin path under that name in
        // MediaPathDatabase.
        assertEquals(origin, MediaPathDatabase.getInstance(ctx).getRealPath(name));

        // The origin record is removed so that the second copy has to record it again.
        MediaPathDatabase.getInstance(ctx).deletePath(name);
        openAndCopy(path);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        AlertDialog newAlbum = (AlertDialog) ShadowDialog.getLatestDialog();
        // The new album's name is typed into the prompt; confirming creates the folder and copies
        // the photo into it.
        firstEditText(newAlbum.getWindow().getDecorView()).setText("Caught");
        newAlbum.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(vault, "Caught/" + name).exists());
        assertEquals(origin, MediaPathDatabase.getInstance(ctx).getRealPath(name));
    }

    @Test
    public void faceDownSendsTheUserHomeOnEachVisit() {
        prefs.edit().putBoolean("faceDown", true).apply();
        LockTestSupport.addAccelerometer();
        // faceDown is stored and an accelerometer added before the build; the set-up controller is
        // then handed to the shared helper, which drives the repeated visits.
        LockTestSupport.faceDownGoesHomeOnEachVisit(Robolectric.buildActivity(TrespassersAct.class).setup());
    }
}
