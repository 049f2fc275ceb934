/*
 * Robolectric tests for PicPlayerAct, the image viewer opened on an album folder at a position
 * "p". Most tests first open the album screen with openAlbum, because the viewer finishes when
 * ExploreAlbAct.instance is null. The viewer pages through the album's images only, runs a timed
 * slideshow, and offers Info, Delete and Move in a popup menu. Delete and Move finish with the
 * file gone from the folder and one item fewer in the album's grid. Native graphics mode lets the
 * real PNGs decode, so the Info dialog reports their true size.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;

import app.access.StoragePermissions;
import app.media2.MediaUtils;


/** Issue 5: the photo viewer over an album's images: pager, slideshow and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // images are decoded as on a device
public class PicPlayerActTest extends ViewersTestBase {

    /**
     * p is a position in the whole album listing, not among its images only.
     */
    private PicPlayerAct openViewer(File dir, int p) {
        return start(PicPlayerAct.class, new Intent(app, PicPlayerAct.class)
                .putExtra("currentPath", dir.getPath()).putExtra("p", p));
    }

    @Test
    public void viewerWithoutItsAlbumCloses() throws Exception {
        // The album screen is reached through a static field, so clearing it stands for a viewer
        // created with no album behind it.
        ExploreAlbAct.instance = null; // e.g. recreated after the album screen is gone
        assertTrue(openViewer(album("Gone", "a.jpg"), 0).isFinishing());
    }

    @Test
    public void pagerShowsImagesOnlyAndSlideshowAdvancesEveryTick() throws Exception {
        // a.jpg is only a placeholder, while b.jpg and c.png are written below as real 40 by 30
        // images for the Info check.
        File dir = album("Pics", "0clip.mp4", "a.jpg", "b.jpg", "c.png");
        for (String image : new String[]{"b.jpg", "c.png"}) {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB),
                    "png", new File(dir, image));
        }
        openAlbum(dir);
        // The interval is stored as a count of 800 ms steps, as the sleeps below show: 4 means
        // 3200 ms a slide.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("interval", 4).apply();
        PicPlayerAct act = openViewer(dir, 2);
        ViewPager pager = act.findViewById(ViewIds.viewPager);
        // "p" indexes the whole album: b.jpg is the second image
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", ((TextView) act.findViewById(ViewIds.pageCounter)).getText().toString());

        // a finger swipe to the left shows the next image; its Info gives the real resolution
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // The pager needs a real size before touches can page it.
        pager.layout(0, 0, 1080, 1920);
        Thread.sleep(500); // Glide decodes the pages on its own threads
        idle();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Eleven events move the finger from x = 900 to x = 100, 80 px every 10 ms, a fast 800
            // px leftward fling that turns one page.
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, 900 - i * 80, 960, 0);
            pager.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/3", ((TextView) act.findViewById(ViewIds.pageCounter)).getText().toString());
        act.findViewById(ViewIds.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(ViewIds.actionInfo));
        TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The resolution comes from the decoded c.png, 40 by 30.
        assertTrue(info.getText().toString(), info.getText().toString().contains("Resolution(w*h): 40*30"));

        pager.setCurrentItem(0);
        act.findViewById(ViewIds.playButton).performClick();
        // From page 0, 4000 ms covers one 3200 ms tick but not two, so the pager is on page 1.
        Thread.sleep(4000);   // interval 4 x 800 ms
        idle();
        assertEquals(1, pager.getCurrentItem());
        // 7200 ms in total passes the second tick at 6400 ms, which reaches page 2, the last
        // image.
        Thread.sleep(3200);
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/3", ((TextView) act.findViewById(ViewIds.pageCounter)).getText().toString());
        // A second click stops the slideshow, so no timer keeps running after the test.
        act.findViewById(ViewIds.playButton).performClick();   // stop
    }

    @Test
    public void controlBarStaysBelowTheTopBarWithAdsOff() throws Exception {
        File dir = album("Bar", "a.jpg");
        openAlbum(dir);
        PicPlayerAct act = openViewer(dir, 0);
        View controls = act.findViewById(R.id.controlBar);
        controls.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2220, View.MeasureSpec.EXACTLY));
        // The tall 1080 by 2220 layout mirrors a device screen.
        controls.layout(0, 0, 1080, 2220);
        assertEquals(View.GONE, act.findViewById(R.id.adContainer).getVisibility());
        View bar = (View) act.findViewById(ViewIds.playButton).getParent();
        assertTrue(bar.getTop() >= act.findViewById(R.id.picTopBar).getBottom());
        // With ads off, the bar's bottom reaches the full 2220 px height of the control area.
        assertEquals(2220, bar.getBottom());
    }

    @Test
    public void deleteFromViewerRemovesFileAndGridItem() throws Exception {
        File dir = album("Del", "a.jpg", "b.jpg");
        ExploreAlbAct album = openAlbum(dir);
        PicPlayerAct act = openViewer(dir, 1);
        act.findViewById(ViewIds.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(ViewIds.actionDelete));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm button starts disabled and turns enabled only after 6 s of looper time.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> act.isFinishing());
        assertFalse(new File(dir, "b.jpg").exists());
        // The viewer was on b.jpg at p = 1, so b.jpg leaves the folder and the grid keeps a single
        // item.
        assertEquals(1, album.adapter.getItemCount());
    }

    @Test
    public void moveOutFromViewerTakesFileOutOfAlbum() throws Exception {
        File dir = album("Out", "a.jpg", "b.jpg");
        // on a device the public folders lie on the external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(app).grantPermissions(StoragePermissions.mediaPermissions);
        ExploreAlbAct album = openAlbum(dir);
        PicPlayerAct act = openViewer(dir, 1);
        act.findViewById(ViewIds.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(ViewIds.actionMove));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> act.isFinishing());
        assertTrue(act.isFinishing());
        assertFalse(new File(dir, "b.jpg").exists());
        // The file moves from the album into the locker directory, and the grid drops to one item.
        assertTrue(new File(MediaUtils.getLockerDirectory(), "b.jpg").exists());
        assertEquals(1, album.adapter.getItemCount());
    }
}
