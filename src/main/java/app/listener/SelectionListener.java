package app.listener;

/**
 * Told of selection changes in a media grid: the new count, and a long press that starts a
 * selection.
 */
public interface SelectionListener {
    void onSelectionChanged(int selectionCount);

    void onItemLongClick(int position);
}
