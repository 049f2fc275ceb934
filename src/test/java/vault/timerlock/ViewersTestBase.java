/*
 * Helpers for Robolectric tests of the album viewer. album() writes small files into a folder
 * under the app's files directory, openAlbum() starts ExploreAlbAct on that folder, and
 * clickCell() lays out its media grid so a cell can be tapped. idle() and waitFor() run the main
 * looper so that posted work lands. drainStarted() empties the queue of started activities, so a
 * test sees only the ones it causes. Each test begins with an empty FileProvider root cache and
 * ends with ExploreAlbAct's statics reset, so state does not carry between tests.
 */
package vault.timerlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Album folders made by the viewers' tests, and the album screen as MainAct opens it. */
abstract class ViewersTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    File album(String name, String... files) throws Exception {
        File dir = new File(app.getFilesDir(), "lockerVault/" + name);
        dir.mkdirs();
        for (String f : files) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, f))) {
                // Each file's text carries its own name ("data of a.jpg"), so files in one album
                // have different contents.
                out.write(("data of " + f).getBytes());
            }
        }
        return dir;
    }

    ExploreAlbAct openAlbum(File dir) {
        Intent intent = new Intent(app, ExploreAlbAct.class).putExtra("path", dir.getPath()).putExtra("fromFake", false);
        ExploreAlbAct act = Robolectric.buildActivity(ExploreAlbAct.class, intent).setup().get();
        idle();
        // Anything started while the album opened is thrown away, so getNextStartedActivity later
        // returns only what the test triggers.
        drainStarted();
        return act;
    }

    void clickCell(ExploreAlbAct act, int position) {
        RecyclerView grid = act.findViewById(ViewIds.mediaGrid);
        // Laying the grid out at 1080x1920 creates holders for the visible cells; without a
        // holder, findViewHolderForAdapterPosition gives null and the click throws.
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    void drainStarted() {
        // Each call removes one queued intent, and the loop ends once the queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Work handed to AsyncTask's pool finishes on its own threads, then posts back. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This gives up to 1000 tries of 20 ms, about 20 seconds, and then returns without error,
        // so the caller must still assert the result.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Before
    public void freshFileProviderRoots() throws Exception {
        clearFileProviderRoots();
    }

    /** FileProvider keeps its roots per authority for the whole process; each test has new folders. */
    static void clearFileProviderRoots() throws Exception {
        // The private static field is found by name; if it is absent, getDeclaredField throws and
        // every test fails in @Before.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        // These statics outlive the activity, so a value left by one test would reach the next.
        ExploreAlbAct.instance = null;
        ExploreAlbAct.layoutMode = 0;
    }

    static <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // the looper is drained.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c.get();
    }
}
