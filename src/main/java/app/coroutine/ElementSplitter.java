/*
 * Abstract pair of operations: test an element, or split an error into a d_2 array.
 */
package app.coroutine;

import app.coroutines.d_2;

public abstract class ElementSplitter {
    public abstract boolean matches(Object element);

    public abstract d_2[] split(Object error);
}
