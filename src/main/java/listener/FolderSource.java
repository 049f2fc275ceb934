package listener;

import android.view.View;

/**
 * Told when the folder row at position is tapped.
 */
public interface FolderSource {
    void onItemClick(int position, View view);
}
