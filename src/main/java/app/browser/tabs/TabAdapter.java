/*
 * Shows each browser tab as a RecyclerView row and handles taps, long presses and closing. Rows
 * read shared state through BrowMainAct.instance, BrowserFragment.current and
 * BookmarksFragment.instance. Each tab's WebView is found in BrowserFragment.current.webContainer
 * by using the tab id as the view id, and the selected tab is BrowMainAct.instance.currentTabId.
 * Selecting a tab shows its WebView and refreshes the URL field, title, favicon, download button
 * and star. Closing a tab destroys its WebView, purges its downloads and entries, picks a
 * neighbour if it was selected, and removes the row.
 */
package app.browser.tabs;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ellanex.surfer.Acts.BrowMainAct;

import app.ui2.BookmarksFragment;
import app.ui2.BrowserFragment;

import app.util.PrefsUtil;

import vault.timerlock.DrawableIds;
import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.StringRes;
import vault.timerlock.ViewIds;

import app.web.BrowserWebView;

import app.model.DetectedVideo;
import app.model.LinkItem;
import app.model.TabItem;

public class TabAdapter extends RecyclerView.Adapter {
    /**
     * The list is held by reference, so removals in closeTab change the caller's list too; entries
     * are cast to TabItem where they are read.
     */
    private final ArrayList tabs;
    public TabAdapter(ArrayList tabs) {
        this.tabs = tabs;
    }

    @Override
    public TabAdapter.TabViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        var inflater = LayoutInflater.from(parentView.getContext());
        // attachToRoot is false because RecyclerView adds the row view itself.
        var view = inflater.inflate(ResourceIdsSetTwo.tabItemLayout, parentView, false);
        return new TabViewHolder(view);
    }
    /**
     * Fills the row for the tab at position: the title comes from its WebView, the favicon from
     * its thumbnail, and a highlight marks the selected tab. Listeners are set again on each bind,
     * so they capture this tabItem and holder.
     */
    public void bindTab(final TabViewHolder holder, final int position) {
        final var tabItem = (TabItem) tabs.get(position);
        if(tabItem != null){
            var webView = (WebView) BrowserFragment.current.webContainer.findViewById(tabItem.getTabId());
            var title = webView.getTitle();
            if(title == null || title.equals("")) {
                holder.titleView.setText(StringRes.untitled);
            } else {
                holder.titleView.setText(title);
            }
            // A start page always reads as untitled, overriding the WebView title set above.
            if(tabItem.isStartPage()){
                holder.titleView.setText(StringRes.untitled);
            }
            var faviconBitmap = tabItem.getThumbnail();
            if(faviconBitmap != null) {
                holder.faviconView.setImageBitmap(faviconBitmap);
            }
            if(BrowMainAct.instance.currentTabId == tabItem.getTabId()) {
                holder.background.setBackgroundResource(DrawableIds.selectedTabBackground);
            } else {
                // Holders are recycled, so a fully transparent colour wipes a highlight left over
                // from another tab.
                holder.background.setBackgroundColor(Color.parseColor("#00000000"));
            }
            holder.container.setOnLongClickListener(view -> vibrateOnLongPress(holder, view));
            holder.closeButton.setOnClickListener(view -> closeTab(holder, tabItem, view));
            holder.container.setOnClickListener(v -> selectTab(tabItem, v));
        }
    }

    /**
     * Caches the row's child views once per inflated layout; context is what vibrateOnLongPress
     * uses to reach the vibrator.
     */
    public class TabViewHolder extends RecyclerView.ViewHolder {
        // texts
        TextView titleView;
        // buttons
        ImageButton closeButton;
        // panels
        LinearLayout container;
        // image view
        ImageView faviconView;
        // colors
        public int tabColor = PrefsUtil.screenWidth;
        // custom ui vars
        RelativeLayout background;
        Context context;
        public TabViewHolder(View view) {
            super(view);
            titleView = view.findViewById(ViewIds.tabTitle);
            closeButton = view.findViewById(ViewIds.tabCloseButton);
            container = view.findViewById(ViewIds.tabContainer);
            faviconView = view.findViewById(ViewIds.tabIcon);
            background = view.findViewById(ViewIds.tabBackground);
            context = view.getContext();
        }
    }
    @Override
    public int getItemCount() {
        return tabs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TabViewHolder holder = (TabViewHolder) viewHolder;
        bindTab(holder, position);
    }

    /**
     * Vibrates for 70 ms. Returning false leaves the long press unconsumed, so on release the
     * row's click listener still runs and selects the tab.
     */
    private static boolean vibrateOnLongPress(TabViewHolder holder, View view) {
        Vibrator vibrator = (Vibrator) holder.context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(70);
        return false;
    }
    /**
     * currentTabId is set first because the non-start-page branch looks the WebView up by it. Both
     * branches end by updating the star icon and calling hideStartPage.
     */
    private static void selectTab(TabItem tabItem, View v) {
        BrowMainAct.instance.currentTabId = tabItem.getTabId();
        if(tabItem.isStartPage()){
            // With bookmarks hidden, the tabs view is shown. Otherwise the start page view is
            // hidden when the WebView has a non-empty URL, shown when the URL is null, and left as
            // it is for an empty URL.
            if(BookmarksFragment.instance.rootView.getVisibility() == View.GONE){
                BrowMainAct.instance.showTabsView();
            }  else {
                WebView back = (BrowserWebView) BrowserFragment.current.webContainer.findViewById(tabItem.getTabId());
                if(back.getUrl() != null) {
                    if(!back.getUrl().equals("")) {
                        BrowMainAct.instance.findViewById(ViewIds.startPageView).setVisibility(View.GONE);
                    }
                } else {
                    BrowMainAct.instance.findViewById(ViewIds.startPageView).setVisibility(View.VISIBLE);
                }
            }
        } else {
            BrowserFragment.current.rootView.setVisibility(View.VISIBLE);
            // Every WebView of BrowMainAct.instance.tabs is hidden before the selected one is made
            // visible, so only that one stays on screen.
            for(int i = 0; i < BrowMainAct.instance.tabs.size(); i++) {
                var t = BrowMainAct.instance.tabs.get(i);
                var webView = BrowserFragment.current.webContainer.findViewById(t.getTabId());
                webView.setVisibility(View.GONE);
            }
            var webView = (BrowserWebView)BrowserFragment.current.webContainer.findViewById(BrowMainAct.instance.currentTabId);
            webView.setVisibility(View.VISIBLE);
            BrowserFragment.current.titleView.setText(webView.getTitle());
            BrowserFragment.current.faviconView.setImageBitmap(tabItem.getFavicon());
            if(BookmarksFragment.instance.rootView.getVisibility() == View.VISIBLE) {
                BrowMainAct.instance.loadUrlInTab("", false);
            }
            BrowMainAct.instance.urlField.setText(webView.getUrl());
            var currentUrl = webView.getUrl();
            // show the button only when the current page of this tab is in the list
            var displayed = false;
            // The loop stops at the first download whose tab id and URL both match; with no match,
            // the button is hidden below.
            for(int i = 0; i < BrowserFragment.current.downloads.size(); i++) {
                var video = (DetectedVideo) BrowserFragment.current.downloads.get(i);
                if(BrowMainAct.instance.currentTabId == video.getTabId()) {
                    if(currentUrl.equals(video.getUrl())) {
                        BrowserFragment.current.fab.setVisibility(View.VISIBLE);
                        displayed = true;
                        break;
                    }
                }
            }
            if(!displayed) {
                BrowserFragment.current.fab.setVisibility(View.GONE);
            }
        }
        if(tabItem.isBookmarked()) {
            BrowMainAct.instance.starIcon.setImageResource(DrawableIds.bookmarkedIcon);
        } else {
            BrowMainAct.instance.starIcon.setImageResource(DrawableIds.notBookmarkedIcon);
        }
        BrowMainAct.instance.hideStartPage();
    }
    /**
     * All reads of tabs.get(holder.getAdapterPosition()) run before the removal near the end, so they see the list
     * as it was when the close button was tapped.
     */
    private void closeTab(TabViewHolder holder, TabItem tabItem, View v) {
        // A second tap while the removal animation runs finds the row already gone.
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        // The WebView is destroyed before any list changes, and it is found through the row's
        // current adapter position rather than the captured tabItem.
        var closing = (BrowserWebView)BrowserFragment.current.webContainer.findViewById(((TabItem)tabs.get(holder.getAdapterPosition())).getTabId());
        closing.destroy();
        // The i-- after each removal re-checks index i, which now holds the next element; without
        // it, matches at 2 and 3 would skip the second.
        for(int i = 0; i < BrowserFragment.current.downloads.size(); i++) {
            var item = (DetectedVideo) BrowserFragment.current.downloads.get(i);
            if(tabItem.getTabId() == item.getTabId()) {
                BrowserFragment.current.downloads.remove(i);
                i--;
            }
        }
        // The same step back drops every webViewEntries item with this tab id.
        for(int i = 0; i < BrowMainAct.instance.webViewEntries.size(); i++) {
            var link = BrowMainAct.instance.webViewEntries.get(i);
            if(link.tabId == tabItem.getTabId()) {
                BrowMainAct.instance.webViewEntries.remove(i);
                i--;
            }
        }
        // A neighbour is chosen only when the closing tab is the selected one; otherwise the
        // selection is left alone.
        if (BrowMainAct.instance.currentTabId == ((TabItem)tabs.get(holder.getAdapterPosition())).getTabId()) {
            // select another tab
            int id = 0;
            BrowserWebView view = null;
            // When holder.getAdapterPosition() is not 0 the entry before it is chosen; when it is 0, the entry
            // after it, unless it is the only tab.
            if (holder.getAdapterPosition() != 0) {
                // select the previous tab
                id = holder.getAdapterPosition() - 1;
                // Example: closing position 3 reads position 2, an index the removal below does
                // not shift.
                view = BrowserFragment.current.webContainer.findViewById(((TabItem)tabs.get(id)).getTabId());
                if(((TabItem)tabs.get(id)).isStartPage()) {
                    BrowMainAct.instance.showTabsView();
                }
                BrowMainAct.instance.urlField.setText(view.getUrl());
                BrowserFragment.current.titleView.setText(view.getTitle());
                try {
                    // set the view favicon to the tab favicon
                    BrowserFragment.current.faviconView.setImageBitmap(view.getFavicon());
                } catch(Exception e) {
                    BrowserFragment.current.faviconView.setImageBitmap(BitmapFactory.decodeResource(BrowMainAct.instance.getResources(), DrawableIds.defaultFavicon));
                }
                // This uses the same download-button rule as selectTab, matched on view.getId(),
                // which equals the tab id because WebViews are looked up by tab id.
                boolean found = false;
                for(int i = 0; i < BrowserFragment.current.downloads.size(); i++) {
                    var video = (DetectedVideo) BrowserFragment.current.downloads.get(i);
                    if(view.getId() == video.getTabId()) {
                        if(video.getUrl().equals(view.getUrl())) {
                            BrowserFragment.current.fab.setVisibility(View.VISIBLE);
                            found = true;
                            break;
                        }
                    }
                }
                if(!found) {
                    BrowserFragment.current.fab.setVisibility(View.GONE);
                }

            } else {
                // With a single tab, nothing is selected here and view stays null; the row is
                // still removed, and the empty-list branch below runs.
                if(tabs.size() != 1) {
                    // select the next tab
                    id = holder.getAdapterPosition() + 1;
                    // Example: closing position 0 selects position 1, which becomes 0 after the
                    // removal, while notifyItemChanged(id) still passes 1 because it runs first.
                    view = BrowserFragment.current.webContainer.findViewById(((TabItem)tabs.get(id)).getTabId());
                    if(((TabItem)tabs.get(id)).isStartPage()) {
                        BrowMainAct.instance.showTabsView();
                    }
                    BrowMainAct.instance.urlField.setText(view.getUrl());
                    BrowserFragment.current.titleView.setText(view.getTitle());
                    try {
                        // set the view favicon to the tab favicon
                        BrowserFragment.current.faviconView.setImageBitmap(view.getFavicon());
                    } catch(Exception e) {
                        BrowserFragment.current.faviconView.setImageBitmap(BitmapFactory.decodeResource(BrowMainAct.instance.getResources(), DrawableIds.defaultFavicon));
                    }
                    boolean found = false;
                    for(int i = 0; i < BrowserFragment.current.downloads.size(); i++) {
                        var video = (DetectedVideo) BrowserFragment.current.downloads.get(i);
                        if(view.getId() == video.getTabId()) {
                            if(video.getUrl().equals(view.getUrl())) {
                                BrowserFragment.current.fab.setVisibility(View.VISIBLE);
                                found = true;
                                break;
                            }
                        }
                    }
                    if(!found) {
                        BrowserFragment.current.fab.setVisibility(View.GONE);
                    }
                }
            }
            if(view != null) {
                view.setVisibility(View.VISIBLE);
                BrowMainAct.instance.currentTabId = view.getId();
                BrowMainAct.instance.tabAdapter.notifyItemChanged(id);
            }
        }
        // notifyItemRemoved gets the same position as remove, since RecyclerView has not yet been
        // told of the change.
        tabs.remove(holder.getAdapterPosition());
        BrowMainAct.instance.tabAdapter.notifyItemRemoved(holder.getAdapterPosition());
        // This runs only when the closed tab was the last one, the case where no neighbour could
        // be selected above.
        if(tabs.size() == 0) {
            BrowserFragment.current.createWebTab();
            BrowMainAct.instance.showTabsView();
            BrowMainAct.instance.hideStartPage();
        }
        // Appending "" makes a String; passing the int alone would pick setText(int), which treats
        // it as a string resource id.
        BrowMainAct.instance.tabCountText.setText(tabs.size() + "");
    }

}
