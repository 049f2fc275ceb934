/*
 * Builds keys that can stand in for a base key: the constructor stores a cast function and the
 * root of the base key chain, and isKey and tryCast use them to match keys and narrow elements.
 */
package app.coroutines;

import functions.CastFunction;

import internal.Intrinsics;

public abstract class ContextKey implements CoroutineContext.Key {
    private final CoroutineContext.Key     topKey;
    private final CastFunction    safeCast;

    public ContextKey(CoroutineContext.Key baseKey, CastFunction safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.safeCast = safeCast;
        // Taking the base's own topKey flattens chains: if B's base is A and C's base is B, then
        // C's topKey is A, not B.
        this.topKey   = baseKey instanceof ContextKey
            ? ((ContextKey) baseKey).topKey
            : baseKey;
    }

    public final boolean isKey(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Matches either this exact key or the root key of its chain.
        return key == this || this.topKey == key;
    }

    public final CoroutineContext.Element tryCast(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return (CoroutineContext.Element) this.safeCast.invoke(element);
    }
}
