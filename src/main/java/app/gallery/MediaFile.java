/*
 * Holds a file's path, name, size and selection flag; uri stays null until setUri is called.
 */
package app.gallery;

import android.net.Uri;

public class MediaFile {

    public boolean selected;
    public String name;
    public String path;
    public Uri uri;
    public long size;

    public MediaFile(String path, String name, long size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }

    public void setUri(Uri u) {
        this.uri = u;
    }
}
