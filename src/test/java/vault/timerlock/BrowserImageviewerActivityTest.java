/*
 * Writes a solid-colour PNG to the app's files directory and opens the browser image viewer with
 * its path in the "filePath" extra. It then checks that the action bar shows the file's name and
 * that the image view comes to show a bitmap whose centre pixel has that colour. Native graphics
 * mode makes the PNG really encode and decode, so real pixels can be compared.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Issue 6: the browser's image viewer shows the file it is given. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserImageviewerActivityTest extends ViewersTestBase {

    /**
     * The viewer may set a cross-fade TransitionDrawable, whose layer 1 is the image faded in, so
     * that layer is unwrapped. Any drawable that is not a bitmap yields null, so waitFor keeps
     * polling.
     */
    private static Bitmap shown(ImageView view) {
        Drawable d = view.getDrawable();
        if (d instanceof TransitionDrawable) {
            d = ((TransitionDrawable) d).getDrawable(1);
        }
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void showsTheFileFromFilePath() throws Exception {
        File file = new File(app.getFilesDir(), "pic.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // One colour over the whole bitmap means any scaling in the viewer keeps the centre pixel
        // the same.
        bitmap.eraseColor(Color.rgb(0x20, 0x90, 0x40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BrowserImageviewerActivity act = start(BrowserImageviewerActivity.class,
                new Intent(app, BrowserImageviewerActivity.class).putExtra("filePath", file.getPath()));
        assertEquals("pic.png", act.getSupportActionBar().getTitle().toString());
        // The image view is taken as the content root's first child, so the viewer must put it
        // there.
        ImageView view = (ImageView) ((android.view.ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        // The image loads asynchronously, so the test polls until a bitmap is in place with the
        // right colour. The centre is read from the shown bitmap's own size; for an unscaled 40x30
        // image that is pixel (20, 15).
        waitFor(() -> shown(view) != null && shown(view).getPixel(shown(view).getWidth() / 2, shown(view).getHeight() / 2) == Color.rgb(0x20, 0x90, 0x40));
        Bitmap b = shown(view);
        assertEquals(Color.rgb(0x20, 0x90, 0x40), b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }
}
