// Stand-in for Play Core's in-app update (AppUpdateManagerFactory). There is never an update.
package update;

import android.content.Context;

public class UpdateManagerFactory {
    public static UpdateManager create(Context context) {
        return new UpdateManager();
    }
}
