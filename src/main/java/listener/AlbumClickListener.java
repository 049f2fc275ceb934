package listener;

/**
 * Asks the album screen to show the options of the album at position.
 */
public interface AlbumClickListener {
    void showItemOptions(int position);
}
