package listeners;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Opens the item at a grid position when its cell is tapped outside selection mode.
 */
public interface ItemOpener {
    void openItem(Context context, FrameLayout container, ImageView thumbnail, int position);
}
