/*
 * Rethrows an abort unless its token is the very same object as owner.
 */
package app.coroutine;

import zd.c_2;

public abstract class FlowAborts {
    public static final void checkToken(FlowAbortException error, c_2 owner) {
        // Tokens are compared by identity, not by equals.
        if (error.token != owner) {
            throw error;
        }
    }
}
