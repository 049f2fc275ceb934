/*
 * Holds a name, a count and a checked flag, and lets them travel through an Android Parcel via
 * CREATOR.
 */
package app.gallery;

import android.os.Parcel;
import android.os.Parcelable;

public class SavedItem implements Parcelable {

    public static final Creator<SavedItem> CREATOR = new Creator<SavedItem>() {
        @Override
        public SavedItem createFromParcel(Parcel in) {
            return new SavedItem(in);
        }

        @Override
        public SavedItem[] newArray(int size) {
            return new SavedItem[size];
        }
    };
    public String name;
    public int count;
    public boolean checked;

    /**
     * Reads the name, then checked as a byte, then count. writeToParcel writes the same order, and
     * the two must stay in step or fields get the wrong values.
     */
    protected SavedItem(Parcel in) {
        name = in.readString();
        checked = in.readByte() != 0;
        count = in.readInt();
    }

    public SavedItem(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * equals and hashCode cover all three fields, so changing count or checked through the setters
     * alters the hash of an item already stored in a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SavedItem that = (SavedItem) o;
        return this.checked == that.checked && this.count == that.count &&
                java.util.Objects.equals(this.name, that.name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.name, this.checked, this.count);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeByte((byte) (checked ? 1 : 0));
        out.writeInt(count);
    }
}
