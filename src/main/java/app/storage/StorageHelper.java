/*
 * Entry points to the consent form held by StorageComponent. If the form is already satisfied,
 * requestAccess calls back at once with null. Otherwise it runs LoaderChecks.verify and loads the
 * form into a FormPresenter, sending load failures to the same onDismissed callback.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;

import app.storage.core.FormLoader;
import app.storage.core.FormPresenter;
import app.storage.core.LoaderChecks;
import app.storage.core.StorageComponent;

public abstract class StorageHelper {

    public static ConsentForm getConfig(Context context) {
        return StorageComponent.from(context).getConsentForm();
    }

    public static void requestAccess(Activity activity, AccessPrompt.DismissListener callback) {
        if (StorageComponent.from(activity).getConsentForm().isSatisfied()) {
            callback.onDismissed(null);
            return;
        }
        FormLoader form = StorageComponent.from(activity).getFormLoader();
        LoaderChecks.verify();
        form.load(new FormPresenter(activity, callback), callback::onDismissed);
    }

    public interface ResultCallback {
        void onResult(AccessPrompt callback);
    }

    public interface ErrorCallback {
        void onError(Failure failure);
    }
}
