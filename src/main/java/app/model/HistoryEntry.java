package app.model;

/**
 * One visited page. The history rows show number (the page title) over text (the url).
 */
public class HistoryEntry {
    public String number;
    public String text;
    public String url;

    public HistoryEntry(String title, String url) {
        this.number = title;
        this.text = url;
        this.url = url;
    }
}
