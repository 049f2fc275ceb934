/*
 * Returns the RemoteAction carried by a RecoverableSecurityException, whose intent asks the user
 * for access.
 */
package app.media2;

import android.app.RecoverableSecurityException;
import android.app.RemoteAction;

public abstract class UserActionHelper {
    public static RemoteAction userActionOf(RecoverableSecurityException exception) {
        return exception.getUserAction();
    }

}
