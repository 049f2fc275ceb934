package app.model;

/**
 * A picture url that a page reported, with the view id of the tab it came from.
 */
public class LinkItem {
    public String url;
    public int tabId;
    public boolean selected;

    public LinkItem(String url, int tabId) {
        this.url = url;
        this.tabId = tabId;
    }
}
