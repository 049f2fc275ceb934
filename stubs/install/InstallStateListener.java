// Stand-in for Play Core's in-app update (InstallStateUpdatedListener).
package install;

import com.google.android.play.core.install.InstallState;

public interface InstallStateListener {
    void onStateUpdate(InstallState state);
}
