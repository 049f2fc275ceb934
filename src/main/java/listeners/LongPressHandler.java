package listeners;

/**
 * Told of a long press on a grid cell outside selection mode.
 */
public interface LongPressHandler {
    void onLongPress(int position);
}
