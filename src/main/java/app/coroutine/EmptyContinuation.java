/*
 * A single shared d_2 whose c ignores its argument and whose getContext returns h_2.n, which is
 * read once in the static initializer.
 */
package app.coroutine;

import app.coroutines.d_2;
import app.coroutines.g_2;
import app.coroutines.h_2;

public final class EmptyContinuation implements d_2 {
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    private static final g_2 context;

    public void c(Object obj) {
    }

    public g_2 getContext() {
        return context;
    }

    private EmptyContinuation() {
    }

    static {
        context = h_2.n;
    }
}
