/*
 * Robolectric tests that run downloads end to end: a local MockWebServer serves the bytes, and a
 * DownloadEntry reaches DownloadService either through the browser's download dialog or through a
 * direct service start. The assertions then read back the HistoryDatabase rows, the vault
 * Downloads folder, the notifications and the threads. setUp drops the database singleton so the
 * next getInstance builds one for this test's application, and it starts the server on a free
 * local port. tearDown unregisters the download receiver and stops the server. The helpers build
 * entries, poll until background work settles, and look rows up by id.
 */
package ellanex.surfer.Acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.model.DownloadEntry;
import app.browser.tabs.DownloadsAdapter;
import app.ui2.BrowserFragment;
import app.ui2.ClosedTabsFragment;
import app.ui2.DownloadsFragment;
import app.util.HistoryDatabase;
import ellanex.surfer.service.DownloadService;
import vault.timerlock.StringRes;
import vault.timerlock.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Robolectric gives each test its own application, so files, preferences and system-service
     * shadows do not carry over from one test to the next.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test enqueues responses in the order the client will ask for them; the server answers
     * requests strictly from that queue.
     */
    MockWebServer server = new MockWebServer();
    /**
     * The vault's download directory, where finished files are expected to land; tests that write
     * into it call mkdirs first.
     */
    File folder;

    @Before
    public void setUp() throws Exception {
        // Clears the private static singleton by reflection so that getInstance on the next lines
        // builds an instance bound to this test's application instead of reusing one from an
        // earlier test.
        Field f = HistoryDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        HistoryDatabase.getInstance(app);
        // Port 0 lets the system pick a free port; server.url(...) then returns the real address
        // to put in entries.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        folder = new File(app.getFilesDir(), "lockerVault/Downloads");
        // the vault folder exists once the vault has been opened
        new File(app.getFilesDir(), "lockerVault").mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        // the downloads screen of a test is never paused: its receiver leaves with the test
        ellanex.surfer.service.DownloadReceiver.unregister(app);
        server.shutdown();
    }

    /**
     * Fills n bytes with the index cast to byte, so the values run 0..127, -128..-1 and repeat
     * every 256; for example, bytes(3) is {0, 1, 2}.
     */
    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) i;
        return b;
    }

    /**
     * A response typed video/mp4 whose body is the whole array.
     */
    static MockResponse body(byte[] data) {
        return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(data));
    }

    /** Lets background threads and the main looper run until check holds (at most 15 s). */
    static void until(java.util.function.BooleanSupplier check) throws InterruptedException {
        // 300 passes of a 50 ms sleep give the 15 s ceiling; each pass also idles through
        // BrowMainActTest.idle so that callbacks posted by worker threads run, and the final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 300 && !check.getAsBoolean(); i++) {
            Thread.sleep(50);
            BrowMainActTest.idle();
        }
        assertTrue(check.getAsBoolean());
    }

    /** The service start that DownloadTask asked for, run as the system would. */
    DownloadService runStartedService() throws Exception {
        // Robolectric only records started services, so this waits for the request, removes that
        // intent from the queue, and runs create then onStartCommand (flags 0, startId 1) by hand.
        until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    }

    HistoryDatabase db() {
        return HistoryDatabase.getInstance(app);
    }

    @Test
    public void pageDownloadLandsInTheVaultAndTheDatabase() throws Exception {
        // 3 * 1024 * 1024 bytes, so the size text reads 3.00M once finished; M here is 1024 *
        // 1024.
        byte[] data = bytes(3 * 1024 * 1024);
        server.enqueue(body(data));
        server.enqueue(body(data));
        BrowMainAct act = BrowMainActTest.start();
        String url = server.url("/media/clip.mp4").toString();
        android.webkit.WebView tab = (android.webkit.WebView) BrowserFragment.current.webContainer.findViewById(act.currentTabId);
        // Fires the tab's download listener as a page link would, with user agent "ua", no content
        // disposition, the mime type and the length.
        shadowOf(tab).getDownloadListener().onDownloadStart(url, "ua", null, "video/mp4", data.length);
        ListView options = ShadowDialog.getLatestDialog().findViewById(ViewIds.optionsList);
        // Picks the option at list position 1 in the dialog that the download opened.
        shadowOf(options).performItemClick(1);

        // The entry first shows among the rows that getDownloads(true) returns, at 0.00M of 3.00M,
        // before any byte has arrived.
        until(() -> db().getDownloads(true).size() == 1);
        assertEquals("0.00M/3.00M", db().getDownloads(true).get(0).getSizeText());
        // Without running the requested start by hand, no service would run and the row would
        // never leave the first list.
        runStartedService();
        until(() -> db().getDownloads(false).size() == 1);
        DownloadEntry done = db().getDownloads(false).get(0);
        assertEquals("clip.mp4", done.getFileName());
        assertEquals(folder.getAbsolutePath(), done.getFolder());
        assertEquals(data.length, new File(folder, "clip.mp4").length());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The service must create the channel "741" and leave exactly one notification posted.
        assertNotNull(nm.getNotificationChannel("741"));
        assertEquals(1, shadowOf(nm).size());
    }

    /**
     * Inserts the row before starting, so the service and find see the same id, then passes the
     * entry under "DownloadInfo" just as the browser flow does.
     */
    DownloadService startService(DownloadEntry entry) {
        db().insert(entry);
        Intent intent = new Intent(app, DownloadService.class).putExtra("DownloadInfo", entry);
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void partialFileResumesWithARange() throws Exception {
        // 4000 bytes in total; only the first 1000 are written, which stands for a download that
        // stopped partway.
        byte[] data = bytes(4000);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "clip.mp4"))) {
            out.write(data, 0, 1000);
        }
        byte[] rest = java.util.Arrays.copyOfRange(data, 1000, 4000);
        // A 206 Partial Content response carrying bytes 1000..3999.
        server.enqueue(body(rest).setResponseCode(206));
        // Status 7 is what a resume click hands to the service (see the downloads-screen test);
        // the id is 7001.
        DownloadEntry entry = entry(7, server.url("/clip.mp4").toString());
        db().insert(entry);
        Intent intent = new Intent(app, DownloadService.class).putExtra("DownloadInfo", entry);
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        until(() -> db().getDownloads(false).size() == 1);
        // The resume must ask for the range starting at the partial file's length, 1000.
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        // 1000 kept plus 3000 received gives 4000.
        assertEquals(4000, new File(folder, "clip.mp4").length());

        // a server that ignores the range sends the whole file, which replaces the partial one
        try (FileOutputStream out = new FileOutputStream(new File(folder, "clip.mp4"))) {
            out.write(data, 0, 1000);
        }
        // A plain 200 with all 4000 bytes: appending it would give 5000, so the length of 4000
        // checked below shows that the file was replaced.
        server.enqueue(body(data));
        DownloadEntry again = entry(3, server.url("/clip.mp4").toString());
        startService(again);
        // Ids differ by status (3001 here), so this row is separate from the 7001 row above;
        // status 4 is the value that moves a row to the finished page.
        until(() -> find(again.getId()) != null && find(again.getId()).getStatus() == 4);
        assertEquals(4000, new File(folder, "clip.mp4").length());

        // a resume the server refuses (the file is already whole) keeps the file as it is
        server.enqueue(new MockResponse().setResponseCode(416));
        // Id 2001; a 416 must end at status 3, the paused state, and leave the 4000-byte file
        // untouched.
        DownloadEntry refused = entry(2, server.url("/clip.mp4").toString());
        startService(refused);
        until(() -> find(refused.getId()) != null && find(refused.getId()).getStatus() == 3);
        assertEquals(4000, new File(folder, "clip.mp4").length());
    }

    @Test
    public void brokenConnectionLeavesAPausedDownloadToResume() throws Exception {
        // 64 KiB sent in 1024-byte chunks, and the server drops the socket partway through the
        // body.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(bytes(64 * 1024)), 1024)
                .setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        folder.mkdirs();
        DownloadEntry entry = entry(7, server.url("/clip.mp4").toString());
        startService(entry);
        until(() -> find(entry.getId()) != null && find(entry.getId()).getStatus() == 3);
        // The bytes received before the break are kept on disk, so a resume can continue from
        // them.
        assertTrue(new File(folder, "clip.mp4").length() > 0);
    }

    /**
     * The id is status * 1000 + 1, so entries with different statuses never clash (status 3 gives
     * 3001, status 7 gives 7001), but two entries with the same status share an id.
     */
    DownloadEntry entry(int status, String url) {
        DownloadEntry e = new DownloadEntry();
        e.setId(status * 1000 + 1);
        e.setUrl(url);
        e.setFileName("clip.mp4");
        e.setFolder(folder.getAbsolutePath());
        e.setSizeText("0.00M/0.00M");
        e.setSpeed("0/kbps");
        e.setStatus(status);
        return e;
    }

    @Test
    public void downloadsScreenResumesRemovesAndMovesFinishedEntries() throws Exception {
        BrowMainActTest.start();
        // Port 1 on localhost is not the MockWebServer's port, so nothing is served there;
        // statuses 3, 2 and 7 are expected on the running page and 4 on the finished page.
        db().insert(entry(3, "http://127.0.0.1:1/a.mp4"));
        db().insert(entry(2, "http://127.0.0.1:1/b.mp4"));
        db().insert(entry(4, "http://127.0.0.1:1/c.mp4"));
        db().insert(entry(7, "http://127.0.0.1:1/d.mp4"));
        DownsAct downs = Robolectric.buildActivity(DownsAct.class, new Intent(app, DownsAct.class)).setup().get();
        BrowMainActTest.idle();
        RecyclerView running = DownloadsFragment.instance.recyclerView;
        RecyclerView finished = ClosedTabsFragment.instance.recyclerView;
        // Measuring and laying out creates the view holders that findViewHolderForAdapterPosition
        // needs; before layout it returns null.
        running.measure(1000, 2000);
        running.layout(0, 0, 1000, 2000);
        assertEquals(3, running.getAdapter().getItemCount());
        assertEquals(1, finished.getAdapter().getItemCount());

        // the paused row resumes: status 7 goes to the service
        int paused = 0;
        while (DownsAct.downloads.get(paused).getStatus() != 3) paused++;
        // The position comes from DownsAct.downloads, which is in the running list's order.
        DownloadsAdapter.ViewHolder row =
                (DownloadsAdapter.ViewHolder) running.findViewHolderForAdapterPosition(paused);
        assertEquals(DownloadEntry.actionText3, row.actionButton.getText().toString());
        row.actionButton.performClick();
        // The click starts the service with a copy of the entry whose status is 7;
        // getNextStartedService removes that intent.
        DownloadEntry sent = (DownloadEntry) shadowOf(app).getNextStartedService().getSerializableExtra("DownloadInfo");
        assertEquals(7, sent.getStatus());

        // the service reports the other one completed: it moves to the finished page
        DownloadEntry completed = entry(2, "http://127.0.0.1:1/b.mp4");
        // A status of 4 broadcast under DOWNLOADING_TEXT, with the entry under "object of info",
        // moves id 2001 out of both DownsAct.downloads and the running adapter and into the
        // finished one.
        completed.setStatus(4);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(DownloadEntry.DOWNLOADING_TEXT).putExtra("object of info", completed));
        BrowMainActTest.idle();
        assertEquals(2, running.getAdapter().getItemCount());
        assertEquals(2, DownsAct.downloads.size());
        assertEquals(2, finished.getAdapter().getItemCount());

        // one scrolled out of sight completes too: it moves all the same
        running.layout(0, 0, 1000, 0);
        // With the list laid out at zero height, no row is bound, so the move must not depend on a
        // visible view holder.
        completed = entry(7, "http://127.0.0.1:1/d.mp4");
        completed.setStatus(4);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(DownloadEntry.DOWNLOADING_TEXT).putExtra("object of info", completed));
        BrowMainActTest.idle();
        assertEquals(1, DownsAct.downloads.size());
        assertEquals(3, finished.getAdapter().getItemCount());

        // remove the remaining row
        running.layout(0, 0, 1000, 2000);
        ((DownloadsAdapter.ViewHolder) running.findViewHolderForAdapterPosition(0)).cancelButton.performClick();
        // Cancel on the last row (3001, status 3) empties the list and deletes the database row.
        assertEquals(0, running.getAdapter().getItemCount());
        assertNull(find(3001));
    }

    /**
     * Searches the rows from getDownloads(true) first, then those from getDownloads(false);
     * returns null when the id is in neither.
     */
    DownloadEntry find(int id) {
        for (DownloadEntry e : db().getDownloads(true)) if (e.getId() == id) return e;
        for (DownloadEntry e : db().getDownloads(false)) if (e.getId() == id) return e;
        return null;
    }

    @Test
    public void notificationCancelStopsTheDownload() throws Exception {
        byte[] data = bytes(64 * 1024);
        // Throttled to 4096 bytes per second, 64 KiB takes about 16 s, so the download is still
        // running when the cancel arrives.
        server.enqueue(body(data).throttleBody(4096, 1, TimeUnit.SECONDS));
        folder.mkdirs();
        DownloadEntry entry = entry(7, server.url("/clip.mp4").toString());
        db().insert(entry);
        Intent intent = new Intent(app, DownloadService.class).putExtra("DownloadInfo", entry);
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        // Waits for the first bytes, so the cancel hits a transfer that is in progress.
        until(() -> new File(folder, "clip.mp4").length() > 0);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size());

        // the notification's Cancel action
        app.sendBroadcast(new Intent("STOP_ACTION").putExtra("Download_Id", entry.getId()));
        // The broadcast must delete the row and clear the notification straight away, without
        // waiting for the worker.
        BrowMainActTest.idle();
        assertNull(find(entry.getId()));
        assertEquals(0, shadowOf(nm).size());
        Thread worker = null;
        // The worker thread is found by its name: the entry id followed by the CANCEL string.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(entry.getId() + service.getString(StringRes.CANCEL))) worker = t;
        }
        assertNotNull(worker);
        // Shutting the server down ends the throttled response so the worker can finish; join
        // waits at most 10 s.
        server.shutdown();
        worker.join(10000);
        BrowMainActTest.idle();
        assertNull(find(entry.getId())); // the worker's late save does not bring it back
    }
}
