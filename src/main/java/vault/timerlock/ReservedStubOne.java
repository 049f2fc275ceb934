/*
 * Empty abstract class that declares no fields, methods or constructors.
 */
package vault.timerlock;

public abstract class ReservedStubOne {
}
