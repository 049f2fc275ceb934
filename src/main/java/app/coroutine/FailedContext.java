/*
 * A g_2 that carries a Throwable in its public error field. Each of its four g_2 methods passes
 * straight to the wrapped context, so lookups and operations behave exactly as that context does.
 */
package app.coroutine;

import app.coroutines.g_2;
import ld.p_2;

public final class FailedContext implements g_2 {
    public final Throwable error;

    private final g_2 context;

    public FailedContext(Throwable error, g_2 context) {
        this.error = error;
        this.context = context;
    }

    public g_2 G0(g_2 operation) {
        return this.context.G0(operation);
    }

    public g_2 J0(g_2.c_2 element) {
        return this.context.J0(element);
    }

    public g_2.b_2 d(g_2.c_2 key) {
        return this.context.d(key);
    }

    public Object t(Object initial, p_2 operation) {
        return this.context.t(initial, operation);
    }

}
