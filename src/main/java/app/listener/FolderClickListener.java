package app.listener;

import android.view.View;

/**
 * Told which folder row was tapped.
 */
public interface FolderClickListener {
    void onFolderClick(View view, int position);
}
