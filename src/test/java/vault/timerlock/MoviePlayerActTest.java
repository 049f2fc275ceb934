package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import app.access.StoragePermissions;
import app.media2.MediaUtils;
import gesture.TimeFormat;

/** Issue 6: the video player over an album's videos: next, restore, swipes. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActTest extends ViewersTestBase {

    private MoviePlayerAct openVideo(File dir, int cell) {
        // on a device the public folders lie on the external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(app).grantPermissions(StoragePermissions.mediaPermissions);
        ExploreAlbAct album = openAlbum(dir);
        clickCell(album, cell);
        return start(MoviePlayerAct.class, shadowOf(app).getNextStartedActivity());
    }

    private Player player(MoviePlayerAct act) {
        return ((PlayerView) act.findViewById(ViewIds.playerView)).getPlayer();
    }

    @Test
    public void playsListItemNextThenRestoresCurrentVideo() throws Exception {
        File dir = album("Clips", "a.jpg", "b.mp4", "c.mp4");
        MoviePlayerAct act = openVideo(dir, 1);
        TextView title = act.findViewById(ViewIds.titleText);
        assertEquals("b.mp4", title.getText().toString());
        assertTrue(player(act).isPlaying());

        player(act).seekToNextMediaItem();   // the controller's "next"
        assertEquals("c.mp4", title.getText().toString());
        assertEquals(1, act.itemIndex);

        act.findViewById(ViewIds.restoreButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> act.isFinishing());
        assertTrue(act.isFinishing());
        assertFalse(new File(dir, "c.mp4").exists());
        assertTrue(new File(dir, "b.mp4").exists());
        assertTrue(new File(MediaUtils.getLockerDirectory(), "c.mp4").exists());
        assertEquals(2, ExploreAlbAct.instance.adapter.getItemCount());
    }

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
        File dir = album("Swipe", "v.mp4");
        ShadowMediaMetadataRetriever.addMetadata(new File(dir, "v.mp4").getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "600000");
        MoviePlayerAct act = openVideo(dir, 0);
        Player player = player(act);
        player.pause();
        player.seekTo(0L);
        act.screenWidth = 1000;
        act.screenHeight = 1000;
        View surface = act.findViewById(ViewIds.playerView);

        // half the width to the right: +30 s
        swipe(surface, 100, 500, 600, 500);
        assertEquals(30000L, player.getCurrentPosition());
        assertEquals("00:30 /+00:30", ((TextView) act.findViewById(ViewIds.progressText)).getText().toString());
        swipe(surface, 900, 500, 100, 500);   // -48 s, clamped at 0
        assertEquals(0L, player.getCurrentPosition());

        // left half upwards: full brightness; right half downwards: silence
        swipe(surface, 200, 900, 200, 300);
        assertEquals(1.0f, act.getWindow().getAttributes().screenBrightness, 0.001f);
        AudioManager audio = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        swipe(surface, 800, 300, 800, 900);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0L, player.getCurrentPosition());   // vertical swipes don't seek

        assertEquals("01:15", TimeFormat.format(75000L, false));
        assertEquals("1:02:03", TimeFormat.format(3723000L, false));
        assertEquals("0:00:05", TimeFormat.format(5000L, true));
        assertEquals("00:00", TimeFormat.format(-5L, false));
    }
}
