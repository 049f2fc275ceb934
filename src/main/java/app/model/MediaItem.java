/*
 * Plain holder for one media entry, with public and package-visible fields. Each constructor fills
 * a different subset of fields and leaves the rest at Java defaults: null, 0 or false.
 */
package app.model;

import android.net.Uri;

public class MediaItem {
    public boolean selected;
    public String title;
    Uri uri;
    public String path;
    private String album;
    public String artist;
    int duration;
    private boolean favorite;
    public boolean enabled;

    /**
     * Sets title, path and uri. Album, artist, duration and favorite stay unset, and selected and
     * enabled start false.
     */
    public MediaItem(String title, String path, Uri uri) {
        this.title = title;
        this.uri = uri;
        this.path = path;
    }

    public String getAlbum() {
        return this.album;
    }

    public int getDuration() {
        return this.duration;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public String getPath() {
        return this.path;
    }

    public Uri getUri() {
        return this.uri;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * uri stays null here, so getUri gives null for items built this way.
     */
    public MediaItem(String album, String title, String artist, String path, int duration, boolean favorite) {
        this.path = path;
        this.album = album;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.favorite = favorite;
    }

    /**
     * Only enabled is set; title, path and uri stay null.
     */
    public MediaItem(boolean enabled) {
        this.enabled = enabled;
    }
}
