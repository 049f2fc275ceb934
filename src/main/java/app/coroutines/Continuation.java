/*
 * Callback interface exposing a coroutine's context and receiving its result.
 */
package app.coroutines;

public interface Continuation {

    public CoroutineContext getContext();

    public void resumeWith(Object result);
}
