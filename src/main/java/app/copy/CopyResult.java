/*
 * Outcomes of a copy run: completed, stopped by the user, or ended by an error.
 */
package app.copy;

public enum CopyResult {
    SUCCESS,
    CANCELLED,
    FAIL
}
