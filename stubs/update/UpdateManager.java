// Stand-in for Play Core's in-app update (AppUpdateManager). The update-info task never succeeds,
// so no update flow is ever started and no install state is ever reported.
package update;

import android.app.Activity;
import android.content.IntentSender;

import install.InstallStateListener;
import tasks.ResultTask;

public class UpdateManager {
    public ResultTask getAppUpdateInfo() {
        return new ResultTask();
    }

    public void registerListener(InstallStateListener listener) {
    }

    public boolean startUpdateFlowForResult(UpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        return false;
    }

    public void completeUpdate() {
    }
}
