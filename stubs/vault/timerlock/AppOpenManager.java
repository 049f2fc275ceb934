/*
 * Stand-in for the app-open ad manager (Google Mobile Ads). Ads are an outside service: this one
 * never has an ad, so it always reports that nothing was shown.
 */
package vault.timerlock;

import android.app.Activity;

import java.util.function.Consumer;

public class AppOpenManager {
    public void showAdIfAvailable(Activity activity, Consumer<Boolean> onShown) {
        onShown.accept(false);
    }
}
