/*
 * Text paired with an enabled flag. The one-argument constructor leaves the flag false, and
 * nothing in this class changes it afterwards.
 */
package app.model;

public class TextValue {
    private final String text;
    private boolean enabled;

    public TextValue(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public TextValue(String text, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
    }
}
