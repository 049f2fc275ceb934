package gallery;

import app.gallery.SavedItem;

/**
 * One page of the photo pager: the album item, its index in the whole album and its index among
 * the pages.
 */
public class PagerItem {
    private final SavedItem item;
    private final int index;
    private final int pagerIndex;
    private final boolean selected;

    public PagerItem(SavedItem item, int index, int pagerIndex, boolean selected) {
        this.item = item;
        this.index = index;
        this.pagerIndex = pagerIndex;
        this.selected = selected;
    }

    public SavedItem getItem() {
        return item;
    }

    /**
     * Index of the item in the album grid.
     */
    public int getIndex() {
        return index;
    }
}
