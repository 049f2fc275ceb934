/*
 * A key and value pair with an optional note and index, ordered by key and then by value, both
 * descending.
 */
package app.model;

public class NamedItem implements Comparable {
    private int index;
    private String note;
    public String key;
    public String value;

    public NamedItem(String key, String value) {
        this.index = -1;
        this.note = null;
        this.key = key;
        this.value = value;
    }


    /**
     * An argument of any other type makes the cast fail with ClassCastException.
     */
    public int compareTo(Object o) {
        return compareLabels((NamedItem) o);
    }

    /**
     * Compares the argument against this, which reverses the order. With keys "a" and "b",
     * "a".compareLabels(b) gives "b".compareTo("a") > 0, so "a" sorts after "b". A null key or
     * value throws.
     */
    public int compareLabels(NamedItem first) {
        if (first.key.equals(this.key)) {
            return first.value.compareTo(this.value);
        } else {
            return first.key.compareTo(this.key);
        }
    }

    public String getNote() {
        return this.note;
    }

    public int getIndex() {
        return this.index;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public NamedItem(String key, String value, String note, int index) {
        this.key = key;
        this.value = value;
        this.note = note;
        this.index = index;
    }
}
