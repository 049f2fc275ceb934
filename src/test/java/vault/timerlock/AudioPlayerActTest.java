/*
 * Drives the audio player through an album screen and checks its track navigation, its mode
 * toggles and the cover loader. openTrack taps a grid cell on the album screen and starts whatever
 * activity that tap recorded. press taps a player button, lets the main looper run, and reads the
 * action bar title as the current track's name. One test walks next and previous around a
 * three-track playlist, including the wrap at both ends, then checks shuffle and repeat by their
 * toasts. The other checks that Glide puts the audio cover loader first for an audio path, and
 * that this loader reports a failure for a file with no art.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import loader.AudioThumbLoaderFactory;

/** Issue 6: the audio player over an album's playlist, and the cover loader. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActTest extends ViewersTestBase {

    private AudioPlayerAct openTrack(File dir, int cell) {
        // Every source the shadow player opens reports a 60000 ms duration and no preparation
        // delay, so a track can be prepared without real media. It is set before the tap so it
        // already covers the first track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ExploreAlbAct album = openAlbum(dir);
        clickCell(album, cell);
        // getNextStartedActivity pops the intent that the album's tap recorded on the shadow
        // application, and start builds the player from it.
        return start(AudioPlayerAct.class, shadowOf(app).getNextStartedActivity());
    }

    private static String press(AudioPlayerAct act, int button) {
        act.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the press animation
        // The title is read only after idling, so it names the track the click switched to.
        return act.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void nextPreviousShuffleAndRepeat() throws Exception {
        // n.txt is not audio and stays out of the playlist, which leaves three tracks; that is why
        // previous from a.mp3 lands on c.mp3.
        File dir = album("Music", "a.mp3", "b.mp3", "c.mp3", "n.txt");
        AudioPlayerAct act = openTrack(dir, 0);
        assertEquals("a.mp3", act.getSupportActionBar().getTitle().toString());
        assertEquals("b.mp3", press(act, ViewIds.audioNext));
        assertEquals("a.mp3", press(act, ViewIds.audioPrevious));
        assertEquals("c.mp3", press(act, ViewIds.audioPrevious));   // wraps to the last
        assertEquals("a.mp3", press(act, ViewIds.audioNext));   // and back to the first

        act.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionShuffle));
        assertEquals(app.getString(StringRes.shuffleOnMessage), ShadowToast.getTextOfLatestToast());
        // Replacing the player's random source makes shuffle predictable. nextInt(bound) returns
        // bound - 1, the last index, so with three tracks it returns 2, which is c.mp3.
        act.random = new Random() {
            @Override
            public int nextInt(int bound) {
                return bound - 1;
            }
        };
        // shuffle can pick the last track
        assertEquals("c.mp3", press(act, ViewIds.audioNext));
        // Each press of a menu item flips its mode, so two presses of the same item give the on
        // toast and then the off toast.
        act.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionShuffle));
        assertEquals(app.getString(StringRes.shuffleOffMessage), ShadowToast.getTextOfLatestToast());
        act.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionRepeat));
        assertEquals(app.getString(StringRes.repeatOnMessage), ShadowToast.getTextOfLatestToast());
        act.onOptionsItemSelected(new RoboMenuItem(ViewIds.actionRepeat));
        assertEquals(app.getString(StringRes.repeatOffMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coverLoaderGivesNoPictureForTrackWithoutArt() throws Exception {
        File dir = album("Plain", "a.mp3");
        String path = new File(dir, "a.mp3").getPath();
        // MyAppGlideModule puts the audio cover loader first for audio paths
        assertTrue(Glide.get(app).getRegistry().getModelLoaders(path).get(0).getClass().getName()
                .startsWith("loader.AudioThumbLoaderFactory"));

        // The factory is built outside Glide so the fetcher can be driven by hand; the assertion
        // after loadData relies on the callback having run before loadData returns.
        ModelLoader<String, ByteBuffer> loader = new AudioThumbLoaderFactory(app).build(null);
        // A jpg path is not claimed by this loader.
        assertFalse(loader.handles(new File(dir, "b.jpg").getPath()));
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The test passes only if onLoadFailed stores an exception; a call to onDataReady throws
        // and fails the test.
        loader.buildLoadData(path, 100, 100, new Options()).fetcher.loadData(Priority.NORMAL,
                new DataFetcher.DataCallback<ByteBuffer>() {
                    @Override
                    public void onDataReady(ByteBuffer data) {
                        throw new AssertionError("a picture from a file without art");
                    }

                    @Override
                    public void onLoadFailed(Exception e) {
                        failure.set(e);
                    }
                });
        assertNotNull(failure.get());
    }
}
