/*
 * Declares an abstract class with no members, so it cannot be instantiated.
 */
package vault.timerlock;

public abstract class EmptyMarkerA {
}
