/*
 * Pairs an integer code with a message; only the message has a getter.
 */
package app.storage;

public class Failure {

    private final int code;

    private final String message;

    public Failure(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
