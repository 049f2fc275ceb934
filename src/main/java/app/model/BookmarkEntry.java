/*
 * Plain data holder for one start-page tile: an id, an icon path, a title, a url, a color and the
 * add-tile flag.
 */
package app.model;

/**
 * A start-page tile: a stored bookmark, or the trailing "add" tile (addTile, also called pinned
 * or folder).
 */
public class BookmarkEntry {
    private int id;
    private String path;
    public String title;
    private String url;
    private int color;
    private boolean addTile;

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Writes the same field as setPath, so the last of the two calls wins.
     */
    public void setIconPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isAddTile() {
        return addTile;
    }

    public boolean isFolder() {
        return addTile;
    }

    public void setAddTile(boolean addTile) {
        this.addTile = addTile;
    }

    /**
     * The Boolean is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public void setPinned(Boolean addTile) {
        this.addTile = addTile;
    }
}
