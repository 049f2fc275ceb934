/*
 * Answers the album picker for a download of a known url. A newly created folder is first passed
 * to MainAct.instance when it is set, and the task then takes names[0] as the file name, or no
 * name when names is null or empty. An existing album ignores names and derives the file name from
 * the url.
 */
package app.ui2;

import android.net.Uri;

import app.ui.DialogHelper;

import ellanex.surfer.Acts.DownsAct;

import vault.timerlock.MainAct;

class PathDownloadCallback implements DialogHelper.FolderPickListener {
    final BrowserFragment outer;
    final String url;
    final String[] names;

    PathDownloadCallback(
            BrowserFragment outer, String url, String[] names) {
        this.outer = outer; this.url = url; this.names = names;
    }

    @Override public void onFolderCreated(String absPath) {
        MainAct mainAct = MainAct.instance;
        if (mainAct != null) mainAct.onFolderCreated(absPath);
        if (names != null && names.length > 0) {
            new DownsAct.DownloadTask(url, absPath, names[0]);
        } else {
            new DownsAct.DownloadTask(url, absPath);
        }
    }

    @Override public void onItemSelected(String absPath) {
        // The last path segment, without the query; an address with no path gets the fallback.
        String last = Uri.parse(url).getLastPathSegment();
        String name = last == null || !last.contains(".")
                ? System.currentTimeMillis() + ".jpg"
                : last.replace("%20", " ");
        new DownsAct.DownloadTask(url, absPath, name);
    }
}
