/*
 * A CancellationException with a fixed message that carries the token of whoever aborted the flow.
 * FlowAborts compares that token to decide whether to rethrow.
 */
package app.coroutine;

import java.util.concurrent.CancellationException;

import zd.c_2;

public final class FlowAbortException extends CancellationException {
    /**
     * transient keeps the token out of any serialized form.
     */
    public final transient c_2 token;

    public FlowAbortException(c_2 abortToken) {
        super("Flow was aborted, no more elements needed");
        this.token = abortToken;
    }

    @Override // java.lang.Throwable
    public Throwable fillInStackTrace() {
        // The call stack is not captured and the trace is left empty, which keeps throwing this
        // exception cheap.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
