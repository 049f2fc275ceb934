/*
 * Empty abstract class; it defines no members or behavior at all.
 */
package customfloating;

public abstract class FloatingListener {
}
