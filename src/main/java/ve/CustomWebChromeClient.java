/*
 * Swaps a browser tab's layout for the page's custom view and back. onShowCustomView stores the
 * view and its callback, hides the web view, the loading view and both toolbars, and adds the view
 * to the root container. onHideCustomView removes the view, shows the web view and the toolbars
 * again, and tells the stored callback the view was hidden. A non-null customView means full
 * screen is on, and the optional listener hears each change.
 */
package ve;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;

import app.web.BrowserWebView;

/**
 * Chrome client of a browser tab that plays HTML5 video full screen: the page's custom view
 * covers the root container while both toolbars and the tab are hidden.
 */
public class CustomWebChromeClient extends WebChromeClient {

    public interface FullscreenListener {
        void onFullscreenChanged(boolean enabled);
    }

    private final View loadingView;
    private final LinearLayout toolbarContainer;
    private final LinearLayout activityToolbar;
    private final ViewGroup rootContainer;
    private final View popupView;
    private final BrowserWebView webView;
    private FullscreenListener fullscreenListener;
    private View customView;
    private CustomViewCallback customViewCallback;

    public CustomWebChromeClient(View loadingView, LinearLayout toolbarContainer, LinearLayout activityToolbar,
                                 ViewGroup rootContainer, View popupView, BrowserWebView webView) {
        this.loadingView = loadingView;
        this.toolbarContainer = toolbarContainer;
        this.activityToolbar = activityToolbar;
        this.rootContainer = rootContainer;
        this.popupView = popupView;
        this.webView = webView;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // The popup view is what the WebView is handed to show while a video is loading.
        return popupView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // While one view is already shown, a new one is refused at once by telling its own
        // callback it was hidden, so the first view stays in place.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        webView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        toolbarContainer.setVisibility(View.GONE);
        activityToolbar.setVisibility(View.GONE);
        // -1 is MATCH_PARENT for both width and height, so the view fills the whole root
        // container.
        rootContainer.addView(view, new ViewGroup.LayoutParams(-1, -1));
        if (fullscreenListener != null) fullscreenListener.onFullscreenChanged(true);
    }

    @Override
    public void onHideCustomView() {
        // This guard makes a repeat hide do nothing, so each shown view's callback is told only
        // once.
        if (customView == null) return;
        rootContainer.removeView(customView);
        customView = null;
        webView.setVisibility(View.VISIBLE);
        toolbarContainer.setVisibility(View.VISIBLE);
        activityToolbar.setVisibility(View.VISIBLE);
        customViewCallback.onCustomViewHidden();
        if (fullscreenListener != null) fullscreenListener.onFullscreenChanged(false);
    }
}
