// Stand-in for Play Core's in-app update (AppUpdateInfo): no update available.
package update;

public class UpdateInfo {
    public int updateAvailability() {
        return 1;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return false;
    }
}
