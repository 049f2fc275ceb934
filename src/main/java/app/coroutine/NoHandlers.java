/*
 * A single shared zero-length d_2 array that callers can reuse.
 */
package app.coroutine;

import app.coroutines.d_2;

public abstract class NoHandlers {
    public static final d_2[] EMPTY = new d_2[0];
}
