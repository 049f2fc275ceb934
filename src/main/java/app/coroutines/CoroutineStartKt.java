/*
 * Starts a coroutine body with a receiver value by creating it through CoroutineFactory without
 * interception, wrapping that through CoroutineFactory.intercepted, and then resuming it once with
 * a Unit result so the body begins running.
 */
package app.coroutines;

import intrinsics.CoroutineFactory;

import functions.CoroutineBody;

import internal.Intrinsics;

import core.Result;
import core.Unit;

public abstract class CoroutineStartKt {
    public static final void startCoroutine(CoroutineBody       receiver , Object value, Continuation completion) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");

        final Continuation coroutine = CoroutineFactory.intercepted(CoroutineFactory.createCoroutineUnintercepted(receiver, value, completion));
        final Result.Companion c = Result.Companion;

        final Object unit = Unit.INSTANCE;

        coroutine.resumeWith(Result.of(unit));
    }
}
