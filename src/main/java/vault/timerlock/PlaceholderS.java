/*
 * Declares an empty abstract class with no fields, methods or state.
 */
package vault.timerlock;

public abstract class PlaceholderS {
}
