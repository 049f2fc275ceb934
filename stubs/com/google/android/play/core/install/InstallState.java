// Stand-in for Play Core's in-app update (InstallState).
package com.google.android.play.core.install;

public class InstallState {
    public int installStatus() {
        return 0;
    }
}
