/*
 * Receives the result of the single-file move started by PicPlayerAct. When the move finishes it
 * closes the viewer, on success tells the album screen, and lets AdManager show an interstitial;
 * the start and per-file callbacks do nothing.
 */
package vault.timerlock;

import app.copy.CopyListener;
import app.copy.CopyResult;
import app.gallery.SavedItem;
import app.media2.MediaUtils;

import com.precacheAds.AdManager;

import java.util.ArrayList;

class ResultCallback implements CopyListener {

    final PicPlayerAct picPlayer;
    final SavedItem savedItem;

    ResultCallback(PicPlayerAct picPlayer, SavedItem savedItem) {
        this.picPlayer = picPlayer;
        this.savedItem = savedItem;
    }

    @Override
    public void onCopyStarted() {

    }

    @Override
    public void onFileCopied(String path) {

    }

    @Override
    public void onCopyFinished(CopyResult result, int copiedCount, int failedCount,
                           ArrayList restrictedPaths, ArrayList copiedPaths) {
        // The shared root path is reset to the locker directory whatever the result, undoing the
        // destination applyDestination stored there.
        FileUtils.rootPath = MediaUtils.getLockerDirectory();
        picPlayer.finish();

        if (result == CopyResult.SUCCESS) {
            ExploreAlbAct explore = ExploreAlbAct.instance;
            if (explore != null) {
                explore.onItemRemoved(picPlayer.currentIndex, savedItem);
            }
        }
        AdManager.showInterstitialWithInterval(picPlayer, null);
    }
}
