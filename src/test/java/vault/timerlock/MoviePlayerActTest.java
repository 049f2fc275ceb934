/*
 * Robolectric tests for MoviePlayerAct, the media3 video screen, driven through its real views and
 * dialogs. Each test builds an album of copied MP4 clips with the ViewersTestBase helpers. It then
 * opens a video from the album grid through openVideo, or directly from a file path, and acts on
 * the PlayerView, the screen's buttons and its AlertDialogs. ExoPlayer loads on its own thread, so
 * playUntil alternates real sleeps with advances of the main looper until a condition holds. The
 * screen field keeps the controller so that closeScreen can tear the activity down after each
 * test.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.access.StoragePermissions;
import app.media2.MediaUtils;
import gesture.TimeFormat;

/** Issue 6 and 14: the video player over an album's videos, on media3's ExoPlayer and PlayerView. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActTest extends ViewersTestBase {

    /** A real video (H.264 in MP4, 90 s, 16x16, made with ffmpeg) under the given name. */
    private static void video(File dir, String name) throws Exception {
        // The clip is read from the test classpath and written under the new name; Files.copy
        // without options throws if that name already exists in the folder.
        try (InputStream in = MoviePlayerActTest.class.getResourceAsStream("/media/video.mp4")) {
            Files.copy(in, new File(dir, name).toPath());
        }
    }

    /**
     * Set by openVideo and by the browser test, and read only by closeScreen; it stays null in a
     * test that never opens the screen.
     */
    private ActivityController<MoviePlayerAct> screen;

    /**
     * The cell is a position in the album grid, so the caller must know the album's order, for
     * example cell 1 for b.mp4 after a.jpg. Media permissions are granted first, and the public
     * folders are pointed at the external storage root.
     */
    private MoviePlayerAct openVideo(File dir, int cell) {
        // on a device the public folders lie on the external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(app).grantPermissions(StoragePermissions.mediaPermissions);
        ExploreAlbAct album = openAlbum(dir);
        clickCell(album, cell);
        // The grid click only records the intent it started; building the activity from that same
        // intent hands the player the extras that the album chose.
        screen = Robolectric.buildActivity(MoviePlayerAct.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        return screen.get();
    }

    /** The screen closes, so its player stops: a running one moves Robolectric's clock in later tests. */
    @After
    public void closeScreen() {
        if (screen != null) screen.pause().stop().destroy();
    }

    /**
     * The player is read from the PlayerView rather than from the activity, so the test sees
     * whatever player the screen attached to the view.
     */
    private Player player(MoviePlayerAct act) {
        return ((PlayerView) act.findViewById(ViewIds.playerView)).getPlayer();
    }

    /** The clock moves while the player's own thread reads the file and plays. */
    private static void playUntil(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds are run, about 10 s of real sleep and 40 s of virtual clock. The
        // condition is checked before each round, so an already-true condition costs nothing.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Reaching the round limit without the condition fails the test here, not later on a
        // confusing assertion.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void playsTheAlbumsVideosThroughTheControllerThenRestoresCurrentVideo() throws Exception {
        File dir = album("Clips", "a.jpg");
        video(dir, "b.mp4");
        video(dir, "c.mp4");
        // Cell 0 is a.jpg, so cell 1 opens b.mp4; the image is left out of the playlist, which
        // leaves two media items.
        MoviePlayerAct act = openVideo(dir, 1);
        TextView title = act.findViewById(ViewIds.titleText);
        assertEquals("b.mp4", title.getText().toString());
        Player player = player(act);
        assertEquals(2, player.getMediaItemCount());
        playUntil(() -> player.isPlaying() && player.getCurrentPosition() > 500);
        // The clip lasts 90 s, so the duration must be 90000 ms within 100 ms.
        assertEquals(90000, player.getDuration(), 100);

        // PlayerView's own controller: pause, play, next
        PlayerView view = act.findViewById(ViewIds.playerView);
        // The same control toggles playWhenReady, so the first click pauses and the second
        // resumes.
        view.findViewById(androidx.media3.ui.R.id.exo_play_pause).performClick();
        assertFalse(player.getPlayWhenReady());
        view.findViewById(androidx.media3.ui.R.id.exo_play_pause).performClick();
        assertTrue(player.getPlayWhenReady());
        view.findViewById(androidx.media3.ui.R.id.exo_next).performClick();
        playUntil(() -> "c.mp4".equals(title.getText().toString()) && player.isPlaying());
        // itemIndex follows the player to its second and last item, c.mp4.
        assertEquals(1, act.itemIndex);

        // Restoring asks for two confirmations in turn, and the second dialog exists only after
        // the looper runs, hence the idle between the clicks.
        act.findViewById(ViewIds.restoreButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> act.isFinishing());
        assertTrue(act.isFinishing());
        // After the restore, the current video c.mp4 sits in the locker directory and not in the
        // album, while b.mp4 stays. The grid drops to two items.
        assertFalse(new File(dir, "c.mp4").exists());
        assertTrue(new File(dir, "b.mp4").exists());
        assertTrue(new File(MediaUtils.getLockerDirectory(), "c.mp4").exists());
        assertEquals(2, ExploreAlbAct.instance.adapter.getItemCount());
    }

    @Test
    public void unreadableVideoOffersTheOutsidePlayer() throws Exception {
        // The album helper creates bad.mp4 for this test, and the player must fail to read it.
        File dir = album("Broken", "bad.mp4");
        MoviePlayerAct act = openVideo(dir, 0);
        // the first video screen also shows its intro, a plain Dialog
        playUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts a chooser for a result, and the real ACTION_VIEW intent
        // travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        // The outside app gets a content URI under the activity's own authority, not a file path.
        assertEquals("content://vault.timerlock.MoviePlayerAct/vault/lockerVault/Broken/bad.mp4", view.getDataString());
    }

    /**
     * A single touch gesture runs from DOWN through a midpoint MOVE and the end MOVE to UP over
     * 150 ms, sent straight to the view's registered OnTouchListener.
     */
    private static void swipe(View view, float x0, float y0, float x1, float y1) {
        View.OnTouchListener touch = shadowOf(view).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        touch.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        touch.onTouch(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        touch.onTouch(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        touch.onTouch(view, MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void swipesSeekAndSetBrightnessAndVolume() throws Exception {
        File dir = album("Swipe");
        video(dir, "v.mp4");
        MoviePlayerAct act = openVideo(dir, 0);
        Player player = player(act);
        playUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        player.pause();
        player.seekTo(0L);
        // A 1000 by 1000 screen makes swipe lengths round fractions: a 500 px move is half the
        // width.
        act.screenWidth = 1000;
        act.screenHeight = 1000;
        View surface = act.findViewById(ViewIds.playerView);

        // half the width to the right: +30 s
        swipe(surface, 100, 500, 600, 500);
        // A half-width swipe from position 0 seeks +30 s, so a full width is worth 60 s.
        assertEquals(30000L, player.getCurrentPosition());
        // The text shows the new position, then the signed change of the swipe.
        assertEquals("00:30 /+00:30", ((TextView) act.findViewById(ViewIds.progressText)).getText().toString());
        // 800 px leftward is 0.8 of the width, or -48 s. From 30 s that gives -18 s, which the
        // screen holds at 0.
        swipe(surface, 900, 500, 100, 500);   // -48 s, clamped at 0
        assertEquals(0L, player.getCurrentPosition());

        // left half upwards: full brightness; right half downwards: silence
        swipe(surface, 200, 900, 200, 300);
        assertEquals(1.0f, act.getWindow().getAttributes().screenBrightness, 0.001f);
        AudioManager audio = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 5, so reaching 0 proves the downward swipe in the right half changed
        // it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        swipe(surface, 800, 300, 800, 900);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0L, player.getCurrentPosition());   // vertical swipes don't seek

        // These fix TimeFormat's output: 75 s is "01:15", one hour or more adds an hour field
        // (1:02:03), and true forces that hour field even for 5 s. A negative time prints as zero.
        assertEquals("01:15", TimeFormat.format(75000L, false));
        assertEquals("1:02:03", TimeFormat.format(3723000L, false));
        assertEquals("0:00:05", TimeFormat.format(5000L, true));
        assertEquals("00:00", TimeFormat.format(-5L, false));
    }

    @Test
    public void browserVideoShowsItsOwnDetails() throws Exception {
        // The clip lies in the app's files folder rather than an album, and the intent names it by
        // path with fromBrowser set.
        video(app.getFilesDir(), "clip.mp4");
        screen = Robolectric.buildActivity(MoviePlayerAct.class, new Intent(app, MoviePlayerAct.class)
                .putExtra("fromBrowser", true).putExtra("currentPath", new File(app.getFilesDir(), "clip.mp4").getPath())).setup();
        idle();
        screen.get().findViewById(ViewIds.infoButton).performClick();
        TextView details = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The details dialog lists the file's name.
        assertTrue(details.getText().toString().contains("Name: clip.mp4"));
        // the video plays on once the details close, and once a restore is cancelled
        Player player = player(screen.get());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Closing the details resumes playback, and cancelling the restore dialog does the same
        // below.
        playUntil(player::isPlaying);
        screen.get().findViewById(ViewIds.restoreButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        playUntil(player::isPlaying);
    }
}
