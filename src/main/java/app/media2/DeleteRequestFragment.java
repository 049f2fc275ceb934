package app.media2;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class DeleteRequestFragment extends DialogFragment {

    /**
     * Told once whether the originals were deleted.
     */
    public interface ResultListener {
        void onComplete(boolean deleted);
    }

    /**
     * The list is expected to hold Uri values; it is cast at the API 29 delete loop.
     */
    private final ArrayList uris;

    private final ResultListener onResult;

    private ActivityResultLauncher launcher;

    private DeleteRequestFragment(ArrayList uris, ResultListener onResult) {
        this.onResult = onResult;
        this.uris = uris;
    }

    /**
     * The system re-creates a shown fragment after a configuration change; that copy holds no
     * request and closes itself.
     */
    public DeleteRequestFragment() {
        this(new ArrayList(), deleted -> { });
    }

    // Blocks until the user has answered the delete request; false on any error.
    public static boolean requestDelete(FragmentActivity activity, ArrayList uris) {
        // If the task produces no value, orDefault makes the result false.
        return (boolean) Maybe.create((MaybeEmitter<Boolean> emitter) -> {
            DeleteRequestFragment.startDelete(uris, activity, emitter);
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).defaultIfEmpty(Boolean.FALSE).blockingGet();
    }

    /**
     * Completion can come from handleResult, the direct API 29 path or the error path. The
     * isClosed check keeps a second completion away from the emitter.
     */
    private static void completeOnce(MaybeEmitter<Boolean> emitter, boolean value) {
        if (!emitter.isDisposed()) {
            emitter.onSuccess(value);
        }
    }

    private static void startDelete(ArrayList uris, FragmentActivity activity, MaybeEmitter<Boolean> emitter) {
        try {
            new DeleteRequestFragment(uris, (value) -> {
                completeOnce(emitter, value);
            }).show(activity.getSupportFragmentManager(), null);
        } catch (Exception e) {
            if (!emitter.isDisposed()) {
                emitter.onError(e);
            }
        }
    }

    private void handleResult(ActivityResult result) {
        // On API 29 an approval only grants access to that file, so the deletes run again and
        // may ask for the next one.
        if (Build.VERSION.SDK_INT == 29 && result.getResultCode() == -1) {
            deleteEach(requireContext().getContentResolver());
            return;
        }
        // -1 is Activity.RESULT_OK. Any other code, including a cancel, is reported as not
        // deleted.
        dismiss();
        onResult.onComplete(result.getResultCode() == -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty host view is enough; the fragment only launches the system request.
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The launcher is registered here, before the fragment is started, as
        // registerForActivityResult requires.
        launcher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), (var result) -> {
            handleResult(result);
        });
        if (uris.isEmpty()) {
            dismiss();
            return;
        }
        try {
            ContentResolver resolver = requireContext().getContentResolver();
            // From API 30, a single system confirmation covers every URI in the list.
            if (Build.VERSION.SDK_INT >= 30) {

                PendingIntent pendingIntent = MediaStore.createDeleteRequest(resolver, uris);
                IntentSenderRequest.Builder builder = new IntentSenderRequest.Builder(pendingIntent);
                launcher.launch(builder.build());
            } else if (Build.VERSION.SDK_INT == 29) {
                deleteEach(resolver);
            }
        } catch (Exception e) {
            // Any other failure dismisses the fragment and reports false.
            dismiss();
            onResult.onComplete(false);
        }
    }

    /**
     * API 29 deletes one Uri at a time; a file of another app asks the user first, and an
     * approval comes back through handleResult, which runs this again.
     */
    private void deleteEach(ContentResolver resolver) {
        try {
            for (Uri uri : (ArrayList<Uri>) uris) resolver.delete(uri, null, null);
            dismiss();
            onResult.onComplete(true);
        } catch (RecoverableSecurityException e) {
            PendingIntent intent = e.getUserAction().getActionIntent();
            IntentSenderRequest.Builder builder = new IntentSenderRequest.Builder(intent);
            launcher.launch(builder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed without an answer, e.g. by a rotation: the waiting caller hears "not deleted".
        // After an answer the emitter is done and this changes nothing.
        onResult.onComplete(false);
    }

}
