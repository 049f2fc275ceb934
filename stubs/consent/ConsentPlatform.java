/*
 * Stand-in for Google's User Messaging Platform entry point. An outside service: no consent form
 * is ever required, so the callback hears at once that there was no error.
 */
package consent;

import android.app.Activity;

import java.util.function.Consumer;

public final class ConsentPlatform {
    private static final ConsentStatus STATUS = new ConsentStatus();

    private ConsentPlatform() {
    }

    public static ConsentStatus getConsentStatus(Activity activity) {
        return STATUS;
    }

    public static void showFormIfRequired(Activity activity, Consumer<String> onDismissed) {
        onDismissed.accept(null);
    }
}
