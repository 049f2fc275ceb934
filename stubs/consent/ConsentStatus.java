/*
 * Stand-in for Google's User Messaging Platform consent information. An outside service: the
 * update succeeds at once and no consent is required, so ads may be requested (the ad stand-ins
 * still show none).
 */
package consent;

import android.app.Activity;

import java.util.function.Consumer;

public class ConsentStatus {
    public void requestUpdate(Activity activity, ConsentParams params, Runnable onSuccess,
                              Consumer<String> onFailure) {
        onSuccess.run();
    }

    public boolean canRequestAds() {
        return true;
    }
}
