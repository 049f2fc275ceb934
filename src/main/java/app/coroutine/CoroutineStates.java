/*
 * Holds three shared h0_2 constants, each built from its own name string.
 */
package app.coroutine;

import be.h0_2;

public abstract class CoroutineStates {
    public static final h0_2 NULL = new h0_2("NULL");
    public static final h0_2 UNINITIALIZED = new h0_2("UNINITIALIZED");
    public static final h0_2 DONE = new h0_2("DONE");
}
