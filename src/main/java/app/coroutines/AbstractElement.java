/*
 * Gives a coroutine context element a fixed key and routes plus, minusKey, get and fold to the
 * default implementations in CoroutineContext.Element.DefaultImpls, passing itself as the element,
 * so subclasses only supply the key.
 */
package app.coroutines;

import functions.CoroutineBody;

import internal.Intrinsics;

public abstract class AbstractElement implements CoroutineContext.Element {
    private final CoroutineContext.Key key;

    /**
     * The key is checked for null once here, so getKey never returns null.
     */
    public AbstractElement(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext.Key getKey() {
        return key;
    }

    @Override
    public Object fold(Object initial, CoroutineBody operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }
}
