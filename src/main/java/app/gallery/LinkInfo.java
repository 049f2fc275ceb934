/*
 * Holds a link's title, subtitle and URL; the constructor takes them in the order title, subtitle,
 * url.
 */
package app.gallery;

public class LinkInfo {
    String title;
    String url;
    String subtitle;

    public LinkInfo(String title, String subtitle, String url) {
        this.subtitle = subtitle;
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }
}
