/*
 * Handles the end of a file move started from the player screen. When the move ends,
 * onCopyFinished resets the shared FileUtils.rootPath to the locker directory. On success it also
 * passes the player's itemIndex to ExploreAlbAct.instance, if that screen is open. It then closes
 * the player and may show an interstitial.
 */
package vault.timerlock;

import com.precacheAds.AdManager;

import app.copy.CopyListener;
import app.copy.CopyResult;

import java.util.ArrayList;

import app.media2.MediaUtils;

class ImportCallback implements CopyListener {
    /**
     * The player that started the move, and the screen this callback finishes.
     */
    final MoviePlayerAct owner;

    ImportCallback(MoviePlayerAct owner) {
        this.owner = owner;
    }

    @Override
    public void onCopyStarted() {
    }

    @Override
    public void onFileCopied(String srcPath) {
    }

    @Override
    public void onCopyFinished(CopyResult copyResult, int copiedCount, int failedCount, ArrayList restrictedPaths, ArrayList copiedPaths) {
        FileUtils.rootPath = MediaUtils.getLockerDirectory();
        if (copyResult == CopyResult.SUCCESS) {
            ExploreAlbAct explore = ExploreAlbAct.instance;
            if (explore != null) {
                explore.onItemRestored(this.owner.itemIndex);
            }
        }
        // The player closes whatever the result, after a failed or partial move too.
        this.owner.finish();
        AdManager.showInterstitialWithInterval(this.owner, null);
    }
}
