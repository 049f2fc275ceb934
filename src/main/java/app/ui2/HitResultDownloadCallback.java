/*
 * Answers the album picker for a download started from a WebView hit test. A newly created folder
 * is first reported to MainAct.instance when it is set. Both answers then build a
 * DownsAct.DownloadTask from the hit's extra, the chosen folder and names[0], so names must hold
 * at least one entry.
 */
package app.ui2;

import android.webkit.WebView;

import app.ui.DialogHelper;

import ellanex.surfer.Acts.DownsAct;

import vault.timerlock.MainAct;

class HitResultDownloadCallback implements DialogHelper.FolderPickListener {
    final BrowserFragment outer;
    final WebView.HitTestResult result;
    final String[] names;

    HitResultDownloadCallback(
            BrowserFragment outer,
            WebView.HitTestResult result, String[] names) {
        this.outer = outer; this.result = result; this.names = names;
    }

    @Override public void onFolderCreated(String absPath) {
        MainAct mainAct = MainAct.instance;
        if (mainAct != null) mainAct.onFolderCreated(absPath);
        new DownsAct.DownloadTask(result.getExtra(), absPath, names[0]);
    }

    @Override public void onItemSelected(String absPath) {
        new DownsAct.DownloadTask(result.getExtra(), absPath, names[0]);
    }
}
