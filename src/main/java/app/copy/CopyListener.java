/*
 * Callback contract for a copy run: reports each copied file, the start, and the final tallies.
 */
package app.copy;

import java.util.ArrayList;

public interface CopyListener {
    void onFileCopied(String path);

    default void onFilesCopied(ArrayList copiedPaths) {
    }

    void onCopyStarted();

    void onCopyFinished(CopyResult copyResult, int copiedCount, int failedCount, ArrayList restrictedPaths, ArrayList copiedPaths);

}
