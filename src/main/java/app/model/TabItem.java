package app.model;

import android.graphics.Bitmap;

/**
 * One browser tab. The id is the view id of the tab's BrowserWebView; startPage tells that the tab
 * still shows the start page (set on a new tab, cleared once a url is loaded).
 */
public class TabItem {
    private int id;
    private String url;
    private boolean bookmarked;
    private boolean startPage;
    private Bitmap thumbnail;
    private Bitmap favicon;

    public int getId() {
        return id;
    }

    public int getTabId() {
        return id;
    }

    public int getWebViewId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(Boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isStartPage() {
        return startPage;
    }

    public boolean isHomeTab() {
        return startPage;
    }

    public void setStartPage(boolean startPage) {
        this.startPage = startPage;
    }

    public void setCurrent(Boolean startPage) {
        this.startPage = startPage;
    }

    public void setActive(boolean startPage) {
        this.startPage = startPage;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Bitmap getFavicon() {
        return favicon;
    }

    public void setFavicon(Bitmap favicon) {
        this.favicon = favicon;
    }
}
