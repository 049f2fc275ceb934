/*
 * Hosts the browser screen: each tab is a BrowserWebView added to webContainer, given an id from
 * BrowMainAct.instance.tabIdCounter and recorded as a TabItem, and every action finds the active
 * view with findViewById(currentTabId). BrowserWebViewClient updates the URL field, bookmark star,
 * tab metadata and thumbnails as pages load, and sends media links to a three-row options dialog
 * (open, save to the app folder, save to a picked folder). The chrome client built in createWebTab
 * drives the progress bar, favicon, title, file chooser and pop-up windows, and collects image and
 * video URLs that the page script reports through alerts. Download state comes from
 * HistoryDatabase as 0 (downloaded), 1 (downloading) or 2 (unknown). State is shared with the
 * activity and BookmarksFragment through their static instance fields, and onCreateView must fill
 * the view fields before it calls createWebTab.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import ellanex.surfer.Acts.BrowMainAct;
import ellanex.surfer.Acts.DownsAct;

import app.ui.DialogHelper;
import app.util.HistoryDatabase;
import app.util.PrefsUtil;
import widgets.DisplayUtil;
import widgets.ShimmerProgressView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import androidx.palette.graphics.Palette;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.model.BookmarkEntry;
import app.model.DetectedVideo;
import app.model.DownloadEntry;
import app.model.LinkItem;
import app.model.TabItem;

import vault.timerlock.ArrayIds;
import vault.timerlock.AttrIds;
import vault.timerlock.AudioPlayerAct;
import vault.timerlock.BrowserImageviewerActivity;
import vault.timerlock.ColorIds;
import vault.timerlock.DrawableIds;
import vault.timerlock.MainAct;
import vault.timerlock.MoviePlayerAct;
import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.StringRes;
import vault.timerlock.StyleIds;
import vault.timerlock.ViewIds;

import app.web.BrowserWebView;
import ve.CustomWebChromeClient;

/**
 * Browser screen. Manages WebView tabs, bookmarks, the video download panel,
 * the navigation bar and full-screen mode.
 */
public class BrowserFragment extends Fragment implements View.OnClickListener {

    /**
     * Set to the fragment in onCreateView; the chrome client reads current.downloads and
     * onPageStarted writes current.pageFinished through it, so it points at the last fragment
     * whose view was created.
     */
    public static BrowserFragment current;

    // ---- Navigation toolbar ----
    public View reloadButton, stopButton;
    /**
     * Hidden by setFullscreen(true) and shown again on exit; also handed to every
     * CustomWebChromeClient together with the other layout views.
     */
    LinearLayout toolbarContainer;

    // ---- Tab / loading state ----
    public RelativeLayout webContainer;
    public View           loadingView;
    /**
     * Becomes true when the first non-100 progress update of a load jumps the bar to 79, and false
     * again when progress reaches 100, so the jump happens once per load.
     */
    public boolean loadingStarted = false;
    /**
     * Lets the branch for progress above 80 move the bar only once per load; it is reset together
     * with loadingStarted at 100.
     */
    public boolean progressDone   = false;
    /**
     * Cleared in onPageStarted and set when the current tab's progress reaches 100.
     */
    public boolean pageFinished   = false;
    /**
     * Title of the current tab from onReceivedTitle; addBookmark does nothing while it is still
     * null.
     */
    public String  pageTitle      = null;
    /**
     * When TRUE, the next start of a new URL plays the exit animation and hides the WebView after
     * 300 ms, then resets this to FALSE so it affects one load only.
     */
    public Boolean pendingHide    = Boolean.FALSE;
    /**
     * URL of the last page start that played an animation; a start with the same URL skips the
     * animation block.
     */
    String  lastUrl;

    // ---- Favicon and title ----
    public TextView   titleView;
    public ImageView  faviconView;
    /**
     * Last icon received for the current tab, or the default favicon; onReceivedIcon compares
     * incoming icons with it by reference, and addBookmark saves it as the bookmark's PNG.
     */
    Bitmap     favicon;

    // ---- UI ----
    public FloatingActionButton fab;
    public View                 rootView;
    /**
     * Inflated in onCreateView without a parent and passed to every CustomWebChromeClient.
     */
    public View                 popupView;
    /**
     * Shown on each page start; holds the 4 dp progress bar added in onCreateView.
     */
    public LinearLayout         progressContainer;
    /**
     * Played on the WebView of a tab opened from a link menu or a page pop-up.
     */
    Animation            slideAnimation;

    // ---- File upload callback ----
    private ValueCallback filePathCallback;
    /**
     * "file:" plus the absolute path of the temp file the camera writes to; onActivityResult
     * returns it when the result carries no data.
     */
    private String        cameraPhotoPath;
    private Uri           photoUri = null;

    // ---- Video / link tracking ----
    public ArrayList downloads = new ArrayList<>();
    HistoryDatabase   database;

    // ---- Download panel ----
    public DownloadListAdapter mAdapter;
    /**
     * Copies of the current tab's entries from downloads; the adapter holds this same list, so
     * radio choices land here and not in downloads, and the panel's buttons read the selection
     * from here.
     */
    public ArrayList           tabDownloads = new ArrayList<>();
    /**
     * Last value given to setProgress; the fill to 100 in onProgressChanged starts from it.
     */
    public int                 lastProgress = 0;
    /**
     * Stays null until showDownloads first runs; dismissDownloadDialog relies on that having
     * happened.
     */
    Dialog                     downloadDialog = null;

    // ---- Page load progress ----
    public ShimmerProgressView progressBar;

    // ---- WebView client ----
    private class BrowserWebViewClient extends WebViewClient {

        /** When set, the current tab's history is cleared once the page has finished loading. */
        private boolean clearHistoryOnLoad = false;

        @Override
        public void onLoadResource(WebView webView, String url) {
            super.onLoadResource(webView, url);
        }

        /**
         * Runs when a page finishes: it copies the final URL into the URL field, refreshes tab
         * thumbnails, turns images on and runs the media script whose results arrive in onJsAlert.
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            BrowMainAct.instance.urlField.setText(url);

            // The activity's flag is one-shot: it is reset right after clearing, so only the load
            // that set it loses its back history.
            if (BrowMainAct.instance.clearHistoryFlag) {
                webView.clearHistory();
                BrowMainAct.instance.clearHistoryFlag = Boolean.FALSE;
            }

            updateTabThumbnails();

            // This callback can arrive before progress reads 100; visibility is then left to
            // onProgressChanged, which shows the view when progress reaches 100.
            if (webView.getProgress() == 100) {
                webView.setVisibility(View.VISIBLE);
            }

            // createWebTab starts every tab with network images blocked and automatic image
            // loading off, so the first page draws its text first; these calls turn images on once
            // a page has finished, and they stay on for later loads.
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setLoadsImagesAutomatically(true);
            // the page reports its pictures and videos back through onJsAlert
            webView.evaluateJavascript(BrowserWebView.MEDIA_SCRIPT, null);

            if (clearHistoryOnLoad) {
                BrowserWebView currentWebView =
                        (BrowserWebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);
                clearHistoryOnLoad = false;
                currentWebView.clearHistory();
            }

            super.onPageFinished(webView, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap icon) {
            // The body touches views and resources, so it stops before the activity or fragment
            // views exist and while the fragment is detached, where getResources would fail.
            if (BrowMainAct.instance == null || faviconView == null) return;
            if (!isAdded()) return;

            current.pageFinished = false;

            // Reset to a blank state while loading
            faviconView.setImageBitmap(
                    BitmapFactory.decodeResource(getResources(), DrawableIds.defaultFavicon));

            // Update tab metadata
            for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                // Stops at the first tab with this WebView's id; tab ids come from the activity's
                // counter, one per createWebTab call.
                TabItem tab = BrowMainAct.instance.tabs.get(i);
                if (tab.getId() == webView.getId()) {
                    tab.setUrl(url);
                    break;
                }
            }

            // Restarting the same URL skips the animations and the hide below; only a change of
            // URL records the new lastUrl.
            if (!url.equals(lastUrl)) {
                if (pendingHide) {
                    pendingHide = Boolean.FALSE;
                    webContainer.startAnimation(BrowMainAct.instance.bottomExitAnim);
                    // The 300 ms delay lets the exit animation play before the view disappears.
                    new Handler().postDelayed(
                            () -> webView.setVisibility(View.GONE), 300L);
                } else {
                    webContainer.startAnimation(BrowMainAct.instance.overlayEnterAnim);
                    new Handler().postDelayed(() -> {
                        if (url.contains("www.")) {
                            webView.setVisibility(View.GONE);
                        }
                    }, 300L);
                }
                lastUrl = url;
            }

            // The stop button replaces reload while loading; onClick swaps them back when the user
            // stops or reloads.
            reloadButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);

            // Bookmark state is looked up by exact URL and written to every tab with this
            // WebView's id, since this loop does not stop at the first match.
            boolean isBookmarked = database.isBookmarkedStatus(url);

            for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                TabItem tab = BrowMainAct.instance.tabs.get(i);
                if (tab.getId() == webView.getId()) {
                    tab.setBookmarked(isBookmarked);
                }
            }

            if (isBookmarked) {
                BrowMainAct.instance.starIcon.setImageResource(DrawableIds.starFilled);
            } else {
                BrowMainAct.instance.starIcon.setImageResource(DrawableIds.starOutline);
            }

            progressContainer.setVisibility(View.VISIBLE);

            super.onPageStarted(webView, url, icon);
        }

        /**
         * Decides for each link whether the WebView loads it itself (false) or this code handles
         * it (true). tel: opens the dialer; data: URLs and names ending in .jpg are left to the
         * WebView; other non-http schemes go to ACTION_VIEW and are checked as media only if no
         * app takes them; http URLs go straight to the media checks. A media link opens the
         * options dialog or a toast, and any other link is loaded into the same WebView here,
         * which is why the method ends with true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.startsWith("tel:")) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                dialIntent.setData(Uri.parse(url));
                startActivity(dialIntent);

            } else {
                // Returning false lets the WebView show these itself, so an address ending in .jpg
                // is displayed rather than offered for download.
                if (url.startsWith("data:") || url.endsWith(".jpg")) {
                    return false;
                }

                if (!url.startsWith("http")) {
                    // startActivity throws when no installed app handles the scheme; the catch
                    // then treats the URL as a possible media file name.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        File filePath = new File(url);

                        // Reached only for non-http URLs that no app opened; the checks match the
                        // http branch below and use the last path segment as the file name.
                        if (isVideoFile(BrowMainAct.instance, filePath.getName())) {
                            // State 2 means the file is neither downloaded nor downloading, so the
                            // options dialog opens with 541, the mode that shows the video labels;
                            // states 1 and 0 only produce a toast.
                            if (getDownloadState(url) == 2) {
                                showDownloadOptionsDialog(url, 541);
                            } else if (getDownloadState(url) == 1) {
                                Toast.makeText(getActivity(), StringRes.alreadyDownloading, Toast.LENGTH_SHORT).show();
                            } else if (getDownloadState(url) == 0) {
                                Toast.makeText(getActivity(), StringRes.alreadyDownloaded, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }

                        // 64 selects the audio labels in showDownloadOptionsDialog.
                        if (isAudioFile(BrowMainAct.instance, filePath.getName())) {
                            if (getDownloadState(url) == 2) {
                                showDownloadOptionsDialog(url, 64);
                            } else if (getDownloadState(url) == 1) {
                                Toast.makeText(getActivity(), StringRes.alreadyDownloading, Toast.LENGTH_SHORT).show();
                            } else if (getDownloadState(url) == 0) {
                                Toast.makeText(getActivity(), StringRes.alreadyDownloaded, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }

                        // 342 selects the image labels in showDownloadOptionsDialog.
                        if (isImageFile(BrowMainAct.instance, filePath.getName())) {
                            if (getDownloadState(url) == 2) {
                                showDownloadOptionsDialog(url, 342);
                            } else if (getDownloadState(url) == 1) {
                                Toast.makeText(getActivity(), StringRes.alreadyDownloading, Toast.LENGTH_SHORT).show();
                            } else if (getDownloadState(url) == 0) {
                                Toast.makeText(getActivity(), StringRes.alreadyDownloaded, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }

                        if (isMp4File(url)) {
                            if (getDownloadState(url) == 2) {
                                showDownloadOptionsDialog(url, 541);
                            } else if (getDownloadState(url) == 1) {
                                Toast.makeText(getActivity(), StringRes.alreadyDownloading, Toast.LENGTH_SHORT).show();
                            } else if (getDownloadState(url) == 0) {
                                Toast.makeText(getActivity(), StringRes.alreadyDownloaded, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    }
                } else {
                    // URL starts with http
                    File filePath = new File(url);

                    if (isVideoFile(BrowMainAct.instance, filePath.getName())) {
                        if (getDownloadState(url) == 2) {
                            showDownloadOptionsDialog(url, 541);
                        } else if (getDownloadState(url) == 1) {
                            Toast.makeText(getActivity(), StringRes.alreadyDownloading, Toast.LENGTH_SHORT).show();
                        } else if (getDownloadState(url) == 0) {
                            Toast.makeText(getActivity(), StringRes.alreadyDownloaded, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    if (isAudioFile(BrowMainAct.instance, filePath.getName())) {
                        if (getDownloadState(url) == 2) {
                            showDownloadOptionsDialog(url, 64);
                        } else if (getDownloadState(url) == 1) {
                            Toast.makeText(getActivity(), StringRes.alreadyDownloading, Toast.LENGTH_SHORT).show();
                        } else if (getDownloadState(url) == 0) {
                            Toast.makeText(getActivity(), StringRes.alreadyDownloaded, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    if (isImageFile(BrowMainAct.instance, filePath.getName())) {
                        if (getDownloadState(url) == 2) {
                            showDownloadOptionsDialog(url, 342);
                        } else if (getDownloadState(url) == 1) {
                            Toast.makeText(getActivity(), StringRes.alreadyDownloading, Toast.LENGTH_SHORT).show();
                        } else if (getDownloadState(url) == 0) {
                            Toast.makeText(getActivity(), StringRes.alreadyDownloaded, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    // Matching ".mp4" anywhere lets URLs with a query after the extension still
                    // reach the video dialog.
                    if (isMp4File(url)) {
                        if (getDownloadState(url) == 2) {
                            showDownloadOptionsDialog(url, 541);
                        } else if (getDownloadState(url) == 1) {
                            Toast.makeText(getActivity(), StringRes.alreadyDownloading, Toast.LENGTH_SHORT).show();
                        } else if (getDownloadState(url) == 0) {
                            Toast.makeText(getActivity(), StringRes.alreadyDownloaded, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }

                // Non-media pages are loaded here in the same tab after updating the URL field and
                // thumbnails; the true returned below keeps the WebView from loading the URL a
                // second time.
                BrowMainAct.instance.urlField.setText(url);
                updateTabThumbnails();
                webView.loadUrl(url);
            }
            return true;
        }
    }

    // ---- Recycler-based download list adapter ----
    class DownloadListAdapter extends RecyclerView.Adapter {

        /**
         * Holds the very list given to the constructor; showDownloads passes tabDownloads, so
         * selection changes made here are what handleOpenClick and handlePlayClick see.
         */
        private final ArrayList items;

        DownloadListAdapter(ArrayList items) {
            this.items = items;
        }

        /**
         * Gives the list single choice with toggle-off: tapping a checked row clears every item,
         * and tapping an unchecked one selects every item whose path equals the tapped path and
         * clears the rest. Example with A, B, C and B selected: tapping C leaves only C selected,
         * and tapping C again leaves none.
         */
        private void onSelectChanged(
                DownloadViewHolder holder, DetectedVideo entry, View v) {

            if (holder.checkBox.isChecked()) {
                for (int i = 0; i < items.size(); i++) {
                    ((DetectedVideo) items.get(i)).setSelected(Boolean.FALSE);
                }
            } else {
                for (int i = 0; i < items.size(); i++) {
                    boolean match = ((DetectedVideo) items.get(i))
                            .getPath().equals(entry.getPath());
                    ((DetectedVideo) items.get(i)).setSelected(match);
                }
            }

            // Rebinds all rows so each radio button reflects the new flags; this goes through the
            // mAdapter field, which showDownloads set to this adapter.
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Each row shows the last path segment of the video path and its radio state; the click
         * area, not the radio itself, carries the listener.
         */
        public void bindItem(DownloadViewHolder holder, int position) {
            DetectedVideo entry = (DetectedVideo) items.get(position);
            // A null entry leaves the recycled row as it was.
            if (entry == null) return;

            holder.titleText.setText(new File(entry.getPath()).getName());
            holder.checkBox.setChecked(entry.isSelected());
            holder.clickArea.setOnClickListener(v ->
                    onSelectChanged(holder, entry, v));
        }

        @Override
        public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(ResourceIdsSetTwo.videoItem, parent, false);
            return new DownloadViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((DownloadViewHolder) holder, position);
        }

        class DownloadViewHolder extends RecyclerView.ViewHolder {
            TextView           titleText;
            TextView           subtitleText;
            AppCompatRadioButton checkBox;
            LinearLayout       clickArea;
            Context            context;

            DownloadViewHolder(View v) {
                super(v);
                titleText    = (TextView) v.findViewById(ViewIds.itemTitle);
                subtitleText = (TextView) v.findViewById(ViewIds.itemSubtitle);
                checkBox     = (AppCompatRadioButton) v.findViewById(ViewIds.itemRadio);
                clickArea    = (LinearLayout) v.findViewById(ViewIds.itemClickArea);
                context      = v.getContext();
            }
        }
    }

    // ---- Simple adapter for the options dialog list ----
    private static class OptionsAdapter extends BaseAdapter {

        /**
         * Entries are option labels; getView casts each to CharSequence.
         */
        ArrayList     items;
        LayoutInflater inflater;

        public OptionsAdapter(ArrayList items) {
            this.items    = items;
            // Inflates through BrowMainAct.instance, so the activity instance must be set before
            // this adapter is created.
            this.inflater = LayoutInflater.from(BrowMainAct.instance);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Click handling in onItemClick uses only the position, so this null has no effect
            // there.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OptionViewHolder holder;

            // Rows are recycled: a fresh row stores its holder in the view tag, and a reused row
            // gets it back from there.
            if (convertView == null) {
                holder = new OptionViewHolder();
                convertView = inflater.inflate(ResourceIdsSetTwo.optionItem, null);
                holder.titleView = (TextView) convertView.findViewById(ViewIds.titleText);
                convertView.setTag(holder);
            } else {
                holder = (OptionViewHolder) convertView.getTag();
            }

            holder.titleView.setText((CharSequence) items.get(position));
            return convertView;
        }

        static class OptionViewHolder { TextView titleView; }
    }

    /** Creates a temporary JPEG file for camera image capture. */
    private File createImageFile() throws IOException {
        // Seconds-precision timestamp prefix; createTempFile adds its own unique part, so two
        // photos in the same second still get different files in the public Pictures directory. It
        // throws IOException when the file cannot be made, and onShowFileChooser then leaves the
        // camera out.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return File.createTempFile(
                "JPEG_" + timeStamp + "_",
                ".jpg",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    /**
     * The extension is the text after the last dot, lower-cased, matched against a string-array
     * resource that is reloaded on each call. Example: "Song.MP3" yields "mp3"; a name with no
     * dot, such as "stream", is compared whole because lastIndexOf returns -1 and the substring
     * starts at 0.
     */
    public static boolean isAudioFile(Context context, String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        return new ArrayList<>(Arrays.asList(
                context.getResources().getStringArray(ArrayIds.audioExtensions))).contains(ext);
    }

    /**
     * Substring test, case-sensitive and anywhere in the text: "a.mp4?x=1" passes, "A.MP4" does
     * not.
     */
    public static boolean isMp4File(String fileName) {
        return fileName.contains(".mp4");
    }

    /**
     * Same extension rule as isAudioFile, against the image extension array.
     */
    public static boolean isImageFile(Context context, String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        return new ArrayList<>(Arrays.asList(
                context.getResources().getStringArray(ArrayIds.imageExtensions))).contains(ext);
    }

    /**
     * Same extension rule, against the video extension array; link handling, onJsAlert and
     * onCreateContextMenu all classify names through it.
     */
    public static boolean isVideoFile(Context context, String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        return new ArrayList<>(Arrays.asList(
                context.getResources().getStringArray(ArrayIds.videoExtensions))).contains(ext);
    }

    /**
     * Called by the WebView DownloadListener when a download is initiated.
     * Determines the media type and opens the download options dialog.
     */
    private void startDownload(
            String url, String useAgent,
            String contentDisposition, String mimeType, long contentLength) {

        // guessFileName builds the name from the URL, the Content-Disposition header and the MIME
        // type; the name is passed on so saving to the default folder keeps it.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

        // With no MIME type from the server, one is inferred from the file name; "" marks a name
        // that is neither video nor image.
        if (mimeType == null || mimeType.isEmpty()) {
            Context context = getActivity().getApplicationContext();
            if (isVideoFile(context, fileName)) {
                mimeType = "video";
            } else if (isImageFile(context, fileName)) {
                mimeType = "image";
            } else {
                mimeType = "";
            }
        }

        int extraId;
        // The MIME text picks the dialog mode by substring: "video/mp4" gives 541, "image/png"
        // gives 342, and every other type, "application/pdf" included, gives 64, the mode with the
        // audio labels.
        if (mimeType.contains("video")) {
            extraId = 541;
        } else if (mimeType.contains("image")) {
            extraId = 342;
        } else {
            extraId = 64;
        }

        showDownloadOptionsDialog(url, extraId, fileName);
    }

    /**
     * Adds or removes FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON as a pair with OR and AND-NOT, so
     * other window flags keep their values; entering also dims the system bars with
     * SYSTEM_UI_FLAG_LOW_PROFILE and hides the toolbar, and leaving clears the UI flags and shows
     * it again. CustomWebChromeClient calls this through the listener set in createWebTab.
     */
    private void setFullscreen(boolean enabled) {
        if (enabled) {
            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attributes);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE);
            toolbarContainer.setVisibility(View.GONE);
        } else {
            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
            attributes.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getActivity().getWindow().setAttributes(attributes);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
            toolbarContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by the delayed loads of new tabs, so the posted lambda needs only the view and the URL.
     */
    private static void loadUrlInView(BrowserWebView webView, String url) {
        webView.loadUrl(url);
    }

    // Handles context-menu actions on link / image targets
    private boolean handleContextMenuClick(
            WebView.HitTestResult hitTestResult,
            BrowserWebView webView,
            MenuItem item) {

        // Menu item ids come from onCreateContextMenu: 342, 64 and 541 save the target to the
        // app's Downloads folder, 123 opens it in this tab, 456, 987 and 789 ask for a folder
        // first, and 111 opens it in a new tab. Every path returns true, so the menu click counts
        // as handled.
        if (item.getItemId() == 342
                || item.getItemId() == 64
                || item.getItemId() == 541) {

            // The folder lives under the app's private files directory; MainAct is told when the
            // folder is first created, if its instance is set.
            String downloadImageFilePath =
                    BrowMainAct.instance.getFilesDir().getAbsolutePath()
                    + "/lockerVault/Downloads";
            File downloadFile = new File(downloadImageFilePath);
            if (!downloadFile.exists()) {
                downloadFile.mkdir();
                MainAct mainAct = MainAct.instance;
                if (mainAct != null) {
                    mainAct.onFolderCreated(downloadImageFilePath);
                }
            }
            String imagePath = hitTestResult.getExtra();
            // With no header or MIME type, the name is guessed from the URL alone.
            String fileName  = URLUtil.guessFileName(imagePath, null, null);
            String downloadPath = downloadImageFilePath;

            // The task receives the link target, the folder and the guessed name.
            new DownsAct.DownloadTask(imagePath, downloadPath, fileName);

        } else if (item.getItemId() == 123) {
            webView.loadUrl(hitTestResult.getExtra());

        } else if (item.getItemId() == 456
                || item.getItemId() == 987
                || item.getItemId() == 789) {

            String fileName = URLUtil.guessFileName(
                    hitTestResult.getExtra(), null, null);

            // Wrapped in a one-element array because HitResultDownloadCallback takes the names as
            // an array.
            String[] names = { fileName };

            // Hands the hit-test result and the guessed name to HitResultDownloadCallback together
            // with the folder picker.
            DialogHelper.showFolderPicker(BrowMainAct.instance, null,
                    false,
                    new HitResultDownloadCallback(this, hitTestResult, names),
                    null, false, false);

        } else if (item.getItemId() == 111) {
            // Open in a new tab
            webView.setVisibility(View.GONE);
            String openNewTab = webView.getHitTestResult().getExtra();

            // createWebTab makes the new tab current, so the lookup by currentTabId below finds
            // the new WebView, not the one that was long-pressed.
            createWebTab();

            BrowserWebView newWebView =
                    (BrowserWebView) rootView.findViewById(BrowMainAct.instance.currentTabId);

            webContainer.setBackgroundColor(getResources().getColor(ColorIds.newTabBackground));
            newWebView.setVisibility(View.VISIBLE);
            newWebView.startAnimation(slideAnimation);

            for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                TabItem tab = BrowMainAct.instance.tabs.get(i);
                if (BrowMainAct.instance.currentTabId == tab.getId()) {
                    tab.setCurrent(Boolean.FALSE);
                    tab.setUrl(openNewTab);
                }
            }

            // The 200 ms delay lets the slide animation start before the page begins loading in
            // the new view.
            Handler handler = new Handler();
            handler.postDelayed(() -> loadUrlInView(newWebView, openNewTab), 200L);
        }

        return true;
    }

    // Shows the options dialog for the selected video, or tells that it is already known or that nothing is selected.
    private void handleOpenClick(View v) {
        // Only the first selected item is examined. Without one, the toast says nothing is
        // selected; state 2 returns with no toast at all, while states 1 and 0 switch both the
        // toast text and its context to the fragment's activity.
        Activity context = BrowMainAct.instance;
        int message = StringRes.noSelection;
        for (int i = 0; i < tabDownloads.size(); i++) {
            DetectedVideo tab = (DetectedVideo) tabDownloads.get(i);
            if (tab.isSelected()) {
                if (getDownloadState(tab.getPath()) == 2) {
                    showDownloadOptionsDialog(tab.getPath(), 541);
                    dismissDownloadDialog();
                    return;
                } else if (getDownloadState(tab.getPath()) == 1) {
                    context = getActivity();
                    message = StringRes.alreadyDownloading;
                    break;
                } else if (getDownloadState(tab.getPath()) == 0) {
                    context = getActivity();
                    message = StringRes.alreadyDownloaded;
                    break;
                }
            }
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Plays the selected video in the movie player. */
    private void handlePlayClick(View v) {
        // Only the first selected video is played; MoviePlayerAct gets its path in "currentPath"
        // with the "fromBrowser" flag, and the panel closes.
        for (int i = 0; i < tabDownloads.size(); i++) {
            DetectedVideo tab = (DetectedVideo) tabDownloads.get(i);
            if (tab.isSelected()) {
                Intent intent = new Intent(getActivity(), MoviePlayerAct.class);
                intent.putExtra("fromBrowser", true);
                intent.putExtra("currentPath", tab.getPath());
                startActivity(intent);
                dismissDownloadDialog();
                return;
            }
        }
        Toast.makeText(BrowMainAct.instance, StringRes.noSelection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Confirmation callback for bookmark removal.
     * Deletes the current page's bookmark and its stored favicon file, if any, and refreshes the
     * bookmarks list.
     */
    private void onRemoveFile(DialogInterface dialog, int which) {
        BrowserWebView webView =
                (BrowserWebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);

        // The favicon path is read before the row is deleted, because both use the same URL as
        // key.
        String file = database.getBookmarkPath(webView.getUrl());
        File f = new File(file);
        database.deleteBookmark(webView.getUrl());

        // The star and the tab's flag are reset only when no favicon file remains afterwards,
        // either because none existed or because deletion succeeded.
        if (!f.exists() || f.delete()) {
            BrowMainAct.instance.starIcon.setBackground(null);
            BrowMainAct.instance.starIcon.setImageResource(DrawableIds.starOutline);
            for (int i2 = 0; i2 < BrowMainAct.instance.tabs.size(); i2++) {
                TabItem tab = BrowMainAct.instance.tabs.get(i2);
                if (tab.getId() == BrowMainAct.instance.currentTabId) {
                    tab.setBookmarked(Boolean.FALSE);
                }
            }
        }

        // Reloads the bookmarks list; BookmarksFragment.instance must already exist.
        BookmarksFragment.instance.loadBookmarks();
    }

    // Download option item-click handler
    private void onItemClick(
            Dialog dialog, int extraId, String url,
            String[] names, AdapterView parent, View v, int position, long id) {

        // The dialog closes before any action, so the viewer, picker or download below is not
        // stacked under it.
        dialog.dismiss();

        // Positions follow the row order built in showDownloadOptionsDialog: 0 opens the URL in
        // the viewer for the mode (342 image, 64 audio, 541 video), 1 saves to the app's Downloads
        // folder, 2 asks for a folder. Any other mode at position 0 does nothing.
        if (position == 0) {
            if (extraId == 342) {
                Intent intent = new Intent(
                        getActivity(), BrowserImageviewerActivity.class);
                intent.putExtra("filePath", url);
                startActivity(intent);
            } else if (extraId == 64) {
                Intent intent = new Intent(
                        getActivity(), AudioPlayerAct.class);
                intent.putExtra("fromBrowser", true);
                intent.putExtra("filePath", url);
                startActivity(intent);
            } else if (extraId == 541) {
                Intent intent = new Intent(getActivity(), MoviePlayerAct.class);
                intent.putExtra("fromBrowser", true);
                intent.putExtra("currentPath", url);
                startActivity(intent);
            }

        } else if (position == 1) {
            // Save to default downloads folder
            String downloadImageFilePath =
                    getActivity().getFilesDir().getAbsolutePath()
                    + "/lockerVault/Downloads";
            File downloadFile = new File(downloadImageFilePath);
            if (!downloadFile.exists()) {
                downloadFile.mkdir();
                if (MainAct.instance != null) {
                    MainAct.instance.onFolderCreated(downloadImageFilePath);
                }
            }
            // names carries the guessed file name when startDownload opened the dialog; from link
            // taps it is empty, and the task gets only the URL and the folder.
            if (names != null && names.length > 0) {
                new DownsAct.DownloadTask(url, downloadImageFilePath, names[0]);
            } else {
                new DownsAct.DownloadTask(url, downloadImageFilePath);
            }

        } else if (position == 2) {
            // Save to a custom path chosen by the user
            DialogHelper.showFolderPicker((FragmentActivity) getActivity(), null,
                    false,
                    new PathDownloadCallback(this, url, names),
                    null, false, false);
        }
    }

    private void showDeleteConfirmDialog() {
        // Builds a removal confirmation whose positive button calls onRemoveFile; the show
        // listener below delays that button.
        Dialog dialog = new MaterialAlertDialogBuilder(BrowMainAct.instance)
                .setTitle(StringRes.removeBookmark)
                .setPositiveButton(StringRes.removeBookmark, (d, i) -> onRemoveFile(d, i))
                .setMessage(StringRes.removeBookmarkMessage)
                .setNegativeButton(StringRes.cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final AlertDialog alertDialog = (AlertDialog) dialogInterface;
                final Button positiveButton =
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                // The button starts disabled for 5 seconds; its label is saved first so onFinish
                // can put it back.
                positiveButton.setEnabled(false);
                final CharSequence positiveText = positiveButton.getText();

                new CountDownTimer(5000L, 100L) {
                    @Override
                    public void onFinish() {
                        positiveButton.setEnabled(true);
                        positiveButton.setText(positiveText);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Each 100 ms tick shows the seconds left rounded up: 4950 ms gives 4 + 1
                        // = 5, and 50 ms gives 0 + 1 = 1, so the count never shows 0.
                        positiveButton.setText(
                                String.format(Locale.getDefault(), "%s (%d)",
                                        positiveText,
                                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1L));
                    }
                }.start();
            }
        });

        dialog.show();
    }

    /**
     * Builds three rows in a fixed order that onItemClick maps by position: open, download to the
     * default folder, download to a chosen folder. playMode 342 picks image labels, 64 audio
     * labels, and any other value video labels; names is passed through to the click handler
     * unchanged.
     */
    private void showDownloadOptionsDialog(
            String url, int playMode, String... names) {
        ArrayList items = new ArrayList<>();

        items.add(getString(
                playMode == 342 ? StringRes.openImage
                : playMode == 64  ? StringRes.openAudio
                : StringRes.openVideo));
        items.add(getString(
                playMode == 342 ? StringRes.downloadImage
                : playMode == 64  ? StringRes.downloadAudio
                : StringRes.downloadVideo));
        items.add(getString(
                playMode == 342 ? StringRes.downloadImageTo
                : playMode == 64  ? StringRes.downloadAudioTo
                : StringRes.downloadVideoTo));

        final Dialog options = new Dialog(BrowMainAct.instance, StyleIds.optionsDialog);
        View view = BrowMainAct.instance
                .getLayoutInflater().inflate(ResourceIdsSetTwo.optionsDialog, null);

        TextView titleView = (TextView) view.findViewById(ViewIds.titleText);
        titleView.setText(StringRes.chooseAction);

        ListView list = (ListView) view.findViewById(ViewIds.optionsList);
        list.setAdapter(new OptionsAdapter(items));
        list.setOnItemClickListener(
                (parent, v, position, id) ->
                        onItemClick(options, playMode, url, names, parent, v, position, id));

        options.setContentView(view);
        options.show();
    }

    // ---- Tab creation ----

    /**
     * Initializes a new browser tab: configures WebView settings,
     * attaches all listeners, and registers the tab with the activity.
     */
    public void createWebTab() {
        // The counter is bumped first and becomes both this WebView's id and the TabItem's id, so
        // every findViewById(currentTabId) lookup depends on the two staying equal.
        BrowMainAct.instance.tabIdCounter++;

        // Each new tab resets the shared favicon field and the toolbar icon to the default.
        favicon = BitmapFactory.decodeResource(
                BrowMainAct.instance.getResources(), DrawableIds.defaultFavicon);
        if (favicon != null) {
            ImageView favIcon = (ImageView) rootView.findViewById(ViewIds.favicon);
            favIcon.setImageBitmap(favicon);
        }

        BrowserWebView webView = new BrowserWebView(getActivity());
        // Images stay off until onPageFinished turns them on.
        webView.getSettings().setBlockNetworkImage(true);

        // Forces dark rendering only where the installed WebView supports it.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
        }

        webView.getSettings().setLoadsImagesAutomatically(false);
        webView.setLayoutParams(
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));

        WebSettings webSettings = webView.getSettings();

        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // With multiple windows on, target=_blank links and window.open reach onCreateWindow
        // below.
        webSettings.setSupportMultipleWindows(true);

        webView.setId(BrowMainAct.instance.tabIdCounter);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new BrowserWebViewClient());

        // Every file the WebView does not display itself goes through startDownload and the
        // options dialog.
        webView.setDownloadListener(
                (url, useAgent, contentDisposition, contentType, contentLength) ->
                        startDownload(url, useAgent, contentDisposition, contentType, contentLength));

        CustomWebChromeClient chromeClient =
                new CustomWebChromeClient(loadingView, toolbarContainer,
                        BrowMainAct.instance.toolbarLayout, BrowMainAct.instance.rootContainer,
                        popupView, webView) {

                    // Each update first refreshes thumbnails, and updates from background tabs
                    // stop there. The first non-100 update of a load steps the bar to 79 and
                    // returns; later updates below 100 return without change, except one step when
                    // the bar already shows more than 80; an update of 100 fills from lastProgress
                    // to 100, clears both flags and makes the view visible. Example: 10 sets 79,
                    // 60 does nothing, 100 steps 79 through 100.
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        updateTabThumbnails();

                        if (view.getId() != BrowMainAct.instance.currentTabId) return;

                        if (!loadingStarted) {
                            if (newProgress != 100) {
                                // Passing each value from 0 to 79 leaves the bar and lastProgress
                                // at 79.
                                for (int i = 0; i < 80; i++) {
                                    BrowserFragment.this.setProgress(i);
                                }
                                loadingStarted = true;
                                return;
                            }
                        } else {
                            if (progressBar.getProgress() > 80
                                    && newProgress != 100
                                    && newProgress > 80) {
                                if (!progressDone) {
                                    BrowserFragment.this.setProgress(newProgress);
                                    progressDone = true;
                                }
                                return;
                            }

                            if (newProgress == 100) {
                                pageFinished = true;
                                // The bound of 101 makes the fill end at exactly 100.
                                for (int n = lastProgress; n < 101; n++) {
                                    BrowserFragment.this.setProgress(n);
                                }
                                loadingStarted = false;
                                progressDone   = false;
                            } else {
                                return;
                            }
                        }

                        // Also reached when the first update of a load is already 100 with
                        // loadingStarted false; the bar is then left as it was.
                        view.setVisibility(View.VISIBLE);
                    }

                    // An icon that is the same object as the favicon field shows the default; a
                    // new icon is shown in the toolbar only for the current tab but stored on
                    // every TabItem with the view's id; null shows the default.
                    @Override
                    public void onReceivedIcon(WebView view, Bitmap icon) {
                        if (icon != null) {
                            if (icon == favicon) {
                                faviconView.setImageBitmap(
                                        BitmapFactory.decodeResource(
                                                getResources(), DrawableIds.defaultFavicon));
                            } else {
                                if (view.getId() == BrowMainAct.instance.currentTabId) {
                                    favicon = icon;
                                    faviconView.setImageBitmap(favicon);
                                }
                                for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                                    if (BrowMainAct.instance.tabs.get(i).getId()
                                            == view.getId()) {
                                        BrowMainAct.instance.tabs.get(i).setFavicon(icon);
                                    }
                                }
                            }
                        } else {
                            faviconView.setImageBitmap(
                                    BitmapFactory.decodeResource(
                                            getResources(), DrawableIds.defaultFavicon));
                        }
                        super.onReceivedIcon(view, favicon);
                    }

                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        // The error page title makes the view visible, since onPageStarted may
                        // have hidden it.
                        if (title.equals("Webpage not available")) {
                            view.setVisibility(View.VISIBLE);
                        }
                        // Only the current tab updates pageTitle and the toolbar title.
                        if (BrowMainAct.instance.currentTabId == view.getId()) {
                            pageTitle = title;
                            titleView.setText(title);
                        }
                        // Outside incognito mode, the bookmark row for this URL gets the new
                        // title.
                        if (!PrefsUtil.isIncognito(getActivity())) {
                            database.updateBookmarkTitle(title, view.getUrl());
                        }
                        super.onReceivedTitle(view, title);
                    }

                    @Override
                    public boolean onShowFileChooser(
                            WebView webView,
                            ValueCallback filePathCallback,
                            WebChromeClient.FileChooserParams fileChooserParams) {

                        // A chooser request still pending is answered with null first, so the
                        // earlier request does not wait on a result that will now go to the new
                        // one.
                        if (BrowserFragment.this.filePathCallback != null) {
                            BrowserFragment.this.filePathCallback.onReceiveValue(null);
                        }
                        BrowserFragment.this.filePathCallback = filePathCallback;

                        Intent takePictureIntent =
                                new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // The camera is offered only when some app handles ACTION_IMAGE_CAPTURE
                        // and a temp file could be made; otherwise the chooser shows the content
                        // picker alone.
                        if (takePictureIntent.resolveActivity(
                                getActivity().getPackageManager()) != null) {

                            File photoFile = null;
                            try {
                                photoFile = createImageFile();
                                takePictureIntent.putExtra(
                                        "PhotoPath", cameraPhotoPath);
                            } catch (IOException ex) {
                                // skip camera
                            }

                            if (photoFile != null) {
                                // Recorded for onActivityResult, which returns it when the camera
                                // result has no data; EXTRA_OUTPUT makes the camera write into the
                                // temp file.
                                cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                                takePictureIntent.putExtra(
                                        MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(photoFile));
                            } else {
                                takePictureIntent = null;
                            }
                        }

                        Intent contentSelectionIntent =
                                new Intent(Intent.ACTION_GET_CONTENT);
                        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        // The content picker offers images only.
                        contentSelectionIntent.setType("image/*");

                        Intent[] intentArray = (takePictureIntent != null)
                                ? new Intent[]{takePictureIntent}
                                : new Intent[0];

                        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                        // Request code 1 is the one onActivityResult checks.
                        BrowserFragment.this.startActivityForResult(chooserIntent, 1);
                        return true;
                    }

                    // Handles pop-up windows like the open-in-new-tab menu item: the opener is
                    // hidden, a new tab is made current, and the opener's hit-test extra is loaded
                    // into it after 200 ms.
                    @Override
                    public boolean onCreateWindow(
                            WebView view, boolean dialog,
                            boolean userGesture, Message resultMsg) {

                        view.setVisibility(View.GONE);
                        String openNewTab = view.getHitTestResult().getExtra();

                        BrowserFragment.this.createWebTab();

                        BrowserWebView newWebView = (BrowserWebView) rootView.findViewById(
                                BrowMainAct.instance.currentTabId);

                        webContainer.setBackgroundColor(getResources().getColor(ColorIds.windowBackground));
                        newWebView.setVisibility(View.VISIBLE);
                        newWebView.startAnimation(slideAnimation);

                        for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                            TabItem tab = BrowMainAct.instance.tabs.get(i);
                            if (BrowMainAct.instance.currentTabId == tab.getId()) {
                                tab.setCurrent(Boolean.FALSE);
                                tab.setUrl(openNewTab);
                            }
                        }

                        Handler handler = new Handler();
                        handler.postDelayed(
                                () -> loadUrlInView(newWebView, openNewTab), 200L);

                        return super.onCreateWindow(view, dialog, userGesture, resultMsg);
                    }

                    // Receives the JSON array the media script sends as an alert message. On pages
                    // whose URL contains "google", each entry's href is decoded to an image link;
                    // elsewhere each entry's src is classed as video or image. Videos go to
                    // downloads once per path and tab and show the download button, and http image
                    // links go to the activity's webViewEntries once. Text that is not JSON, such
                    // as "Clicked", throws inside the try and skips to the checks below.
                    @Override
                    public boolean onJsAlert(
                            WebView view, String url, String message,
                            JsResult result) {

                        try {
                            JSONArray entries = new JSONArray(message);

                            if (url.contains("google")) {
                                for (int idx = 0; idx < entries.length(); idx++) {
                                    JSONObject entry = (JSONObject) entries.get(idx);
                                    String href  = entry.optString("href");
                                    String image = extractImageUrl(href);

                                    // Only decoded results that are image names and contain "http"
                                    // are kept.
                                    if (isImageFile(getActivity(), image)
                                            && image.contains("http")) {
                                        if (!containsLink(BrowMainAct.instance.webViewEntries,
                                                extractImageUrl(image))) {
                                            LinkItem linkItem = new LinkItem(
                                                    image, webView.getId());
                                            BrowMainAct.instance.webViewEntries.add(linkItem);
                                        }
                                    }
                                }
                            } else {
                                for (int idx = 0; idx < entries.length(); idx++) {
                                    JSONObject entry = (JSONObject) entries.get(idx);
                                    String src = entry.optString("src");

                                    // A detected video also records the page URL, so showDownloads
                                    // can list only the videos of the page now shown.
                                    if (isVideoFile(getActivity(), src)) {
                                        if (!containsDownload(
                                                downloads, src, view.getId())) {
                                            DetectedVideo e = new DetectedVideo();
                                            e.setPath(src);
                                            e.setTabId(view.getId());
                                            e.setUrl(view.getUrl());
                                            e.setSelected(Boolean.FALSE);
                                            downloads.add(e);
                                        }
                                        fab.setVisibility(View.VISIBLE);

                                    } else if (isImageFile(BrowMainAct.instance, src)
                                            && src.contains("http")
                                            && !containsLink(BrowMainAct.instance.webViewEntries, src)) {
                                        LinkItem linkItem =
                                                new LinkItem(src, webView.getId());
                                        BrowMainAct.instance.webViewEntries.add(linkItem);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // malformed JSON from page
                        }

                        // Counts detections for the current tab and page; with none, the download
                        // button is hidden.
                        int c = 0;
                        for (int i = 0; i < current.downloads.size(); i++) {
                            if (((DetectedVideo) current.downloads.get(i)).getTabId()
                                    == BrowMainAct.instance.currentTabId
                                    && ((DetectedVideo) current.downloads.get(i))
                                            .getUrl().equals(view.getUrl())) {
                                c++;
                            }
                        }
                        if (c == 0) {
                            fab.setVisibility(View.GONE);
                        }

                        // "Clicked" drops every collected link of this tab; i is stepped back
                        // after each removal so the element that slides into slot i is not
                        // skipped. Example: entries for tabs [t1, t1, t2] with t1 reporting end as
                        // [t2].
                        if (message.equals("Clicked")) {
                            for (int i = 0; i < BrowMainAct.instance.webViewEntries.size(); i++) {
                                if (BrowMainAct.instance.webViewEntries.get(i).tabId
                                        == view.getId()) {
                                    BrowMainAct.instance.webViewEntries.remove(i);
                                    i--;
                                }
                            }
                        }

                        // Confirming ends the script's alert() call; returning true keeps the
                        // WebView from showing a dialog.
                        result.confirm();
                        return true;
                    }
                };

        // Routes the chrome client's fullscreen changes to setFullscreen.
        chromeClient.setFullscreenListener(
                enabled -> setFullscreen(enabled));

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new BrowserWebViewClient());

        // The view must be in webContainer before any lookup by id can find it.
        webContainer.addView(webView);
        // Long presses on the view then reach onCreateContextMenu.
        registerForContextMenu(webView);

        TabItem newTab = new TabItem();
        newTab.setId(BrowMainAct.instance.tabIdCounter);
        newTab.setUrl("");
        newTab.setBookmarked(Boolean.FALSE);
        newTab.setCurrent(Boolean.TRUE);
        // The new tab starts with the activity's snapshot as its thumbnail.
        newTab.setThumbnail(BrowMainAct.instance.snapshot);

        // New tabs go to the front of the list and become current; the counter text shows the list
        // size.
        BrowMainAct.instance.tabs.add(0, newTab);
        BrowMainAct.instance.currentTabId = BrowMainAct.instance.tabIdCounter;
        BrowMainAct.instance.tabCountText.setText(
                String.valueOf(BrowMainAct.instance.tabs.size()));

        updateTabThumbnails();
    }

    /**
     * Exact string comparison over the whole list; the raw ArrayList is read as LinkItem elements.
     */
    public boolean containsLink(ArrayList list, String url) {
        for (LinkItem item : (ArrayList<LinkItem>) list) {
            if (item.url.equals(url)) return true;
        }
        return false;
    }

    /**
     * A video counts as known only for the same path and tab, so the same file reported by two
     * tabs is stored twice.
     */
    public boolean containsDownload(ArrayList list, String url, int tabId) {
        for (DetectedVideo e : (ArrayList<DetectedVideo>) list) {
            if (e.getPath().equals(url) && e.getTabId() == tabId) return true;
        }
        return false;
    }

    /**
     * Call only after showDownloads, which creates the dialog.
     */
    protected void dismissDownloadDialog() {
        downloadDialog.dismiss();
    }

    /**
     * Filters the activity's shared link list to the current tab; the new list holds the same
     * LinkItem objects.
     */
    public ArrayList getLinksForTab() {
        ArrayList matchedList = new ArrayList<>();
        for (int i = 0; i < BrowMainAct.instance.webViewEntries.size(); i++) {
            if (BrowMainAct.instance.webViewEntries.get(i).tabId
                    == BrowMainAct.instance.currentTabId) {
                matchedList.add(BrowMainAct.instance.webViewEntries.get(i));
            }
        }
        return matchedList;
    }

    /**
     * Steps back in the tab's history, or shows the tabs overview when there is none.
     */
    public void goBack() {
        BrowserWebView currentWebView =
                (BrowserWebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);
        if (currentWebView.canGoBack()) {
            currentWebView.goBack();
        } else {
            BrowMainAct.instance.showTabsView();
        }
    }

    /**
     * Rebuilds tabDownloads with copies of the entries from the current tab whose page URL matches
     * the one shown, then opens the panel. With none, the list, download button and play button
     * are hidden and the empty view shown; the open button stays and reports that nothing is
     * selected.
     */
    public void showDownloads() {
        tabDownloads.clear();
        WebView currentWebView =
                (WebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);

        for (int i = 0; i < downloads.size(); i++) {
            DetectedVideo dl = (DetectedVideo) downloads.get(i);
            if (dl.getTabId() == BrowMainAct.instance.currentTabId
                    && dl.getUrl().equals(currentWebView.getUrl())) {
                DetectedVideo d = new DetectedVideo();
                d.setPath(dl.getPath());
                d.setTabId(dl.getTabId());
                d.setUrl(dl.getUrl());
                d.setSelected(dl.isSelected());
                tabDownloads.add(d);
            }
        }

        downloadDialog = new Dialog(BrowMainAct.instance, StyleIds.downloadsDialog);

        View view = getActivity().getLayoutInflater()
                .inflate(ResourceIdsSetTwo.downloadsDialog, null);

        downloadDialog.setContentView(view);

        TextView playButton = (TextView) view.findViewById(ViewIds.playButton);
        TextView openButton = (TextView) view.findViewById(ViewIds.openButton);
        // Looked up through the dialog after setContentView has attached the inflated view.
        RecyclerView recyclerView = (RecyclerView) downloadDialog.findViewById(ViewIds.downloadsList);

        if (tabDownloads.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            view.findViewById(ViewIds.emptyView).setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        }

        mAdapter = new DownloadListAdapter(tabDownloads);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(BrowMainAct.instance));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        openButton.setOnClickListener(v -> handleOpenClick(v));
        playButton.setOnClickListener(v -> handlePlayClick(v));

        downloadDialog.show();
    }

    /**
     * The bitmap is screen-wide and width / 1.3 high, e.g. 1080 px gives (int) 830.7 = 830 px, in
     * RGB_565 with no alpha at 2 bytes per pixel; the picture is drawn at the origin without
     * scaling, so anything beyond that area is cut off.
     */
    public Bitmap pictureToBitmap(PictureDrawable pictureDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(
                getResources().getDisplayMetrics().widthPixels,
                (int) (getResources().getDisplayMetrics().widthPixels / 1.3),
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bitmap;
    }

    /**
     * Keeps lastProgress in step with the bar for the fill to 100.
     */
    public void setProgress(int pro) {
        progressBar.setProgress(pro);
        lastProgress = pro;
    }

    /**
     * Called on every progress update, page finish, in-tab link load and tab creation; home tabs
     * take the activity's snapshot and the others a capture of their WebView. A failed conversion
     * keeps the tab's old thumbnail.
     */
    public void updateTabThumbnails() {
        for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
            TabItem tab = BrowMainAct.instance.tabs.get(i);
            if (tab.isHomeTab()) {
                tab.setThumbnail(BrowMainAct.instance.snapshot);
            } else {
                WebView view = (WebView) webContainer.findViewById(tab.getId());
                Picture picture = view.capturePicture();
                if (picture != null) {
                    try {
                        tab.setThumbnail(
                                pictureToBitmap(new PictureDrawable(picture)));
                    } catch (Exception ex) {
                        // picture conversion failed
                    }
                }
            }
        }
    }

    public String extractImageUrl(String url) {
        try {
            String realImageUrl = URLDecoder.decode(url, "UTF-8");
            String[] parts = realImageUrl.split("&");
            return parts[0].replace("/imgres?imgurl=", "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "Not Decode";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving with no pending callback, go to the default
        // handling.
        if (requestCode != 1 || filePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Uri[] results = null;
        // RESULT_OK without data means the camera wrote to the temp file, so its path is returned;
        // with data the picked content URI is returned; a cancel returns null.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                if (cameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(cameraPhotoPath)};
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        // The callback is answered and cleared on every request-code-1 result, so the WebView can
        // open the chooser again.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    @Override
    public void onClick(View v) {
        // Every button acts on the current tab's view: the title opens history, stop and reload
        // swap their buttons, and the floating button opens the video panel.
        BrowserWebView webView = (BrowserWebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);
        if (v.getId() == ViewIds.pageTitle) {
            BrowMainAct.instance.showHistoryPanel();
        } else if (v.getId() == ViewIds.stopButton) {
            webView.stopLoading();
            reloadButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
        } else if (v.getId() == ViewIds.reloadButton) {
            webView.reload();
            reloadButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        } else if (v.getId() == ViewIds.downloadsFab) {
            showDownloads();
        }
    }

    /**
     * Builds the long-press menu from the current tab's hit test. Hits of types 5 and 8 get open,
     * new tab, download and download-to items with image labels; hits of types 1 and 7 get the
     * same four with labels and ids chosen by whether the target name is an image, video or audio
     * file, and other targets get no items. The ids must match those handled in
     * handleContextMenuClick.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        BrowserWebView webView = (BrowserWebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);
        WebView.HitTestResult hitTestResult = webView.getHitTestResult();

        final MenuItem.OnMenuItemClickListener handler =
                item -> handleContextMenuClick(hitTestResult, webView, item);

        if (hitTestResult.getType() == 5 || hitTestResult.getType() == 8) {
            String fileName = hitTestResult.getExtra();
            String name = new File(fileName).getName();
            String extension = name.substring(name.lastIndexOf(".") + 1);

            if (isImageFile(BrowMainAct.instance, name)) {
                // For image targets the header shows a timestamp name ending in .jpg; the
                // extension test below still uses the name from the URL.
                name = System.currentTimeMillis() + ".jpg";
            }

            // Names whose extension after the last dot is shorter than two characters, e.g. "x.c",
            // get no menu items.
            if (extension.length() <= 1) return;

            menu.setHeaderTitle(name);
            menu.add(0, 123, 0, StringRes.openLink).setOnMenuItemClickListener(handler);
            menu.add(0, 111, 0, StringRes.openInNewTab).setOnMenuItemClickListener(handler);
            menu.add(0, 342, 1, StringRes.downloadImage).setOnMenuItemClickListener(handler);
            menu.add(0, 456, 2, StringRes.downloadImageTo).setOnMenuItemClickListener(handler);

        } else if (hitTestResult.getType() == 1 || hitTestResult.getType() == 7) {
            final String fileName = hitTestResult.getExtra();
            File file = new File(fileName);
            String name = file.getName();
            String extension = name.substring(name.lastIndexOf(".") + 1);

            if (isImageFile(BrowMainAct.instance, name)) {
                name = name.replace("%20", " ");
                // Long names are cut to their first 30 characters plus ".." and the extension: a
                // 45-character name ending in .png becomes 30 + 2 + 3 = 35 characters.
                if (name.length() > 30) {
                    name = name.substring(0, 30) + ".." + extension;
                }
                if (extension.length() <= 1) return;
                menu.setHeaderTitle(name);
                menu.add(0, 123, 0, StringRes.openLink).setOnMenuItemClickListener(handler);
                menu.add(0, 111, 0, StringRes.openInNewTab).setOnMenuItemClickListener(handler);
                menu.add(0, 342, 1, StringRes.downloadImage).setOnMenuItemClickListener(handler);
                menu.add(0, 456, 2, StringRes.downloadImageTo).setOnMenuItemClickListener(handler);

            } else if (isVideoFile(BrowMainAct.instance, name)) {
                name = name.replace("%20", " ");
                if (name.length() > 30) {
                    name = name.substring(0, 30) + ".." + extension;
                }
                if (extension.length() <= 1) return;
                menu.setHeaderTitle(name);
                menu.add(0, 123, 0, StringRes.openLink).setOnMenuItemClickListener(handler);
                menu.add(0, 111, 0, StringRes.openInNewTab).setOnMenuItemClickListener(handler);
                menu.add(0, 541, 1, StringRes.downloadVideo).setOnMenuItemClickListener(handler);
                menu.add(0, 789, 2, StringRes.downloadVideoTo).setOnMenuItemClickListener(handler);

            } else if (isAudioFile(BrowMainAct.instance, name)) {
                name = name.replace("%20", " ");
                if (name.length() > 30) {
                    name = name.substring(0, 30) + ".." + extension;
                }
                if (extension.length() <= 1) return;
                menu.setHeaderTitle(name);
                menu.add(0, 123, 0, StringRes.openLink).setOnMenuItemClickListener(handler);
                menu.add(0, 111, 0, StringRes.openInNewTab).setOnMenuItemClickListener(handler);
                menu.add(0, 64, 1, StringRes.downloadAudio).setOnMenuItemClickListener(handler);
                menu.add(0, 987, 2, StringRes.downloadAudioTo).setOnMenuItemClickListener(handler);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Order matters: current and the view fields are set before createWebTab, which reads
        // rootView, webContainer, loadingView, toolbarContainer, popupView and faviconView.
        rootView = inflater.inflate(ResourceIdsSetTwo.fragmentBrowser, container, false);
        current  = this;

        slideAnimation = AnimationUtils.loadAnimation(BrowMainAct.instance, AttrIds.tabEnter);

        reloadButton  = rootView.findViewById(ViewIds.reloadButton);
        stopButton    = rootView.findViewById(ViewIds.stopButton);
        faviconView   = (ImageView) rootView.findViewById(ViewIds.favicon);
        titleView     = (TextView) rootView.findViewById(ViewIds.pageTitle);
        progressContainer = (LinearLayout) rootView.findViewById(ViewIds.progressContainer);

        stopButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);

        // The progress bar is made in code, full width and 4 dp high, and placed by the layout
        // rule added below.
        progressBar = new ShimmerProgressView(getActivity());
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(-1, DisplayUtil.dpToPx(4.0F));
        params.addRule(12);
        progressContainer.addView(progressBar, params);

        database    = HistoryDatabase.getInstance(getActivity());
        webContainer    = (RelativeLayout) rootView.findViewById(ViewIds.webContainer);

        fab = (FloatingActionButton) rootView.findViewById(ViewIds.downloadsFab);
        fab.setOnClickListener(this);

        loadingView = rootView.findViewById(ViewIds.loadingView);
        popupView   = getActivity().getLayoutInflater()
                .inflate(ResourceIdsSetTwo.popupLayout, null);

        toolbarContainer = (LinearLayout) rootView.findViewById(ViewIds.toolbar);

        // The screen starts hidden.
        rootView.setVisibility(View.GONE);
        rootView.findViewById(ViewIds.pageTitle).setOnClickListener(this);

        // A failure creating the first tab is printed, and the view is still returned.
        try {
            createWebTab();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    // Bookmarks the current page, or asks to remove its existing bookmark.
    public void addBookmark() {
        WebView webView =
                (WebView) webContainer.findViewById(BrowMainAct.instance.currentTabId);

        // Nothing happens until the current tab has reported a title, and the start page is never
        // bookmarked.
        if (pageTitle == null) return;

        boolean isBookmarked = false;
        for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
            TabItem tab = BrowMainAct.instance.tabs.get(i);
            if (tab.getId() == BrowMainAct.instance.currentTabId) {
                if (tab.isStartPage()) return; // the start page is no page to bookmark
                isBookmarked = tab.isBookmarked();
            }
        }

        // Tapping the star on a bookmarked page asks to remove it instead.
        if (isBookmarked) {
            showDeleteConfirmDialog();
            return;
        }

        String title = pageTitle;
        String url   = webView.getUrl();

        if (favicon == null) {
            favicon = BitmapFactory.decodeResource(getResources(), DrawableIds.defaultFavicon);
        }

        File cacheDir = new File(
                BrowMainAct.instance.getFilesDir() + "/bookmarks");
        if (!cacheDir.exists()) cacheDir.mkdir();

        // The favicon file is named after the title's first word, then reduced to the part after
        // the last "/": "Weather Today - News" gives "Weather.png" in files/bookmarks.
        String fileName = title.contains(" ")
                ? title.substring(0, title.indexOf(" "))
                : title;
        fileName = new File(fileName).getName();

        File dest = new File(cacheDir, fileName + ".png");
        try (FileOutputStream out = new FileOutputStream(dest)) {
            favicon.compress(
                    Bitmap.CompressFormat.PNG, 100,
                    out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The row id from insertBookmark becomes the entry id, and 0 counts as failure. The entry
        // joins BookmarksFragment's list before that check; the list view, star and tab flag
        // change only when the id is non-zero.
        int rowId = database.insertBookmark(title, url, dest.getAbsolutePath(), 0);
        boolean added = rowId != 0;

        BookmarkEntry entry = new BookmarkEntry();
        entry.setId(rowId);
        entry.setPath(dest.getAbsolutePath());
        entry.setTitle(title);
        entry.setUrl(url);
        entry.setPinned(Boolean.FALSE);
        BookmarksFragment.instance.bookmarks.add(entry);

        if (!added) return;

        BookmarksFragment.instance.loadBookmarks();
        BrowMainAct.instance.starIcon.setBackground(null);
        BrowMainAct.instance.starIcon.setImageResource(DrawableIds.starFilled);

        for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
            TabItem tab = BrowMainAct.instance.tabs.get(i);
            if (tab.getId() == BrowMainAct.instance.currentTabId) {
                tab.setBookmarked(Boolean.TRUE);
            }
        }

        final int bookmarkId = rowId;

        // The dominant colour of the favicon is computed off the main thread and stored for this
        // URL; any error leaves the stored colour unchanged.
        Palette.from(favicon).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette p) {
                int color = 0;
                try {
                    color = p.getDominantColor(bookmarkId);
                    database.updateBookmarkColor(url, color);
                } catch (Exception ignored) {}
            }
        });
    }

    public int getDownloadState(String path) {
        HistoryDatabase db = HistoryDatabase.getInstance(getActivity());
        ArrayList downloads = db.getDownloads(Boolean.FALSE);

        for (int i = 0; i < downloads.size(); i++) {
            if (((DownloadEntry) downloads.get(i)).getFileName()
                    .equals(new File(path).getName().replace("%20", " "))) {
                return 0;
            }
        }

        ArrayList downloading = db.getDownloads(Boolean.TRUE);
        for (int i = 0; i < downloading.size(); i++) {
            if (((DownloadEntry) downloading.get(i)).getFileName()
                    .equals(new File(path).getName().replace("%20", " "))) {
                return 1;
            }
        }

        return 2;
    }
}
