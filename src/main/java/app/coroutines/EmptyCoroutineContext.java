/*
 * Singleton context holding no elements: adding a context yields that context unchanged, removing
 * a key or folding changes nothing, and every lookup finds nothing.
 */
package app.coroutines;

import java.io.Serializable;

import functions.CoroutineBody;

import internal.Intrinsics;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    /**
     * The private constructor makes this the only instance of the type.
     */
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");

        return context;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");

        return this;
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");

        return null;
    }

    /**
     * The empty context hashes to 0, and since equals is not overridden, comparison is by
     * identity.
     */
    @Override public int hashCode() { return 0; }

    @Override public Object fold(Object initial, CoroutineBody operation) {
        Intrinsics.checkNotNullParameter(operation, "operation");

        // With no elements, the operation is never called and the initial value comes back as is.
        return initial;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }

    private EmptyCoroutineContext() { }
}
