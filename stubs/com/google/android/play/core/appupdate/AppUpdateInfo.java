// Stand-in for Play Core's in-app update (AppUpdateInfo): no update available.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    public int updateAvailability() {
        return 1;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return false;
    }
}
