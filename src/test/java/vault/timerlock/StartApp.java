/*
 * Walks a fresh install through its first screens. It resolves the package's launcher entry,
 * starts the clock activity through that alias and follows the intent it starts to the intro. It
 * then clicks next until the intro starts another activity, which it opens through
 * LockTestSupport.startClock. Each screen is let settle, its visible text is printed by walking
 * the view tree, and its decor view is drawn into a PNG numbered by the shot counter. Native
 * graphics mode is what makes the drawn bitmaps hold real pixels.
 */
package vault.timerlock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches the app from its launcher alias on a fresh install, prints what
 * each screen shows and writes target/start-N-Screen.png; presses the intro's Done and shows the
 * clock that follows. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Counts the screens shown in this run, starting at 1; it numbers both the printed heading and
     * the picture file.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("vault.timerlock");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // The first resolved launcher activity is used, and the printout shows both the alias name
        // and the activity it targets.
        ResolveInfo entry = found.get(0);
        System.out.println("launcher: " + entry.activityInfo.name + " -> " + entry.activityInfo.targetActivity);
        launcher.setClassName("vault.timerlock", entry.activityInfo.name);
        ActivityController<ClockAct> clock = Robolectric.buildActivity(ClockAct.class, launcher).setup();
        // The launcher screen starts the next activity straight away, so that intent is taken
        // before the clock is torn down.
        Intent next = shadowOf(clock.get()).getNextStartedActivity();
        clock.pause().stop().destroy(); // it finished at once: it goes, as on a device
        Activity intro = show(Robolectric.buildActivity(IntroActivity.class, next).setup().get());
        Intent toClock = null;
        while (toClock == null) { // next, next, then Done on the last slide
            intro.findViewById(com.chyrta.onboarder.OnboarderIds.nextButton).performClick();
            // Only the click on the last slide starts an activity; earlier clicks leave the
            // started-activity queue empty, so the loop ends at Done.
            toClock = shadowOf(intro).getNextStartedActivity();
        }
        show(LockTestSupport.startClock(toClock));
    }

    private Activity show(Activity activity) throws Exception {
        // The screen is let settle with LockTestSupport.idle before its views are read and drawn.
        LockTestSupport.idle(2000);
        View root = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        System.out.println("== screen " + (++shot) + ": " + name);
        print(root);
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the file lands under the working directory the test runs in.
        String file = "target/start-" + shot + "-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
        return activity;
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views with non-empty text are printed, indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
