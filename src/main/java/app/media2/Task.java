/*
 * A single callback with no arguments and no result.
 */
package app.media2;

public interface Task {
    void invoke();
}
