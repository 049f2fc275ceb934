/*
 * Shows browsing history in a vertical list, newest first, with back and clear buttons. An entry
 * can be opened in the current tab or removed by swipe or by an adapter callback; each removal
 * updates the list, adapter, database and empty view together. Clearing everything requires a
 * confirmation dialog and takes effect only when the database reports success. openInTab drives
 * the main browser screen directly: it hides every tab's web view except the current one, then
 * loads the URL there. After 300 ms it hides this fragment and triggers back navigation. A hint
 * snackbar appears on the first visit only, tracked in default shared preferences.
 */
package app.ui2;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;

import material.MaterialIds;

import ellanex.surfer.Acts.BrowMainAct;

import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.StringRes;
import vault.timerlock.ViewIds;

import app.web.BrowserWebView;

import app.model.HistoryEntry;
import app.model.TabItem;

import app.browser.tabs.SyncListAdapter;
import app.util.HistoryDatabase;

public class HistoryFragment extends Fragment
{
    public View rootView;
    private RecyclerView recyclerView;
    TextView emptyView;
    LinearLayoutManager layoutManager;
    SyncListAdapter adapter;
    ArrayList items = new ArrayList();
    HistoryDatabase database;
    public static HistoryFragment instance;
    private static void onBackClicked(View v) {
        BrowMainAct.instance.onBackPressed();
    }

    private void onClearClicked(View v) {
        // With no entries, a toast is shown instead of the confirmation dialog.
        if (items.isEmpty()) {
            Toast.makeText(BrowMainAct.instance, StringRes.nothingToClearMessage, Toast.LENGTH_SHORT).show();
        } else {
            showClearDialog();
        }
    }

    private void showClearDialog() {
        new MaterialAlertDialogBuilder(BrowMainAct.instance)
                .setTitle(StringRes.clearHistoryTitle)
                .setPositiveButton(StringRes.clearButtonText, (d, w) -> clearAllHistory(d, w))
                .setNegativeButton(StringRes.cancelText, null)
                .create()
                .show();
    }

    private void clearAllHistory(DialogInterface dialog, int which) {
        // The list is cleared only when the database reports success. The size is captured first
        // so the range notification covers every row; for example, 12 rows give
        // notifyItemRangeRemoved(0, 12).
        if (database.clearHistory()) {
            int size = items.size();
            items.clear();
            adapter.notifyItemRangeRemoved(0, size);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void updateEmptyView() {
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onItemOpen(HistoryEntry entry) {
        // Passing true makes openInTab load the URL into the current tab.
        openInTab(entry.url, true);
    }

    private void showInfoSnack(HistoryEntry entry) {
        // Shows the same hint as the first visit, with the snackbar's text view recolored white
        // through its material id.
        Snackbar snackbar = Snackbar.make(recyclerView, StringRes.hintMessage, Snackbar.LENGTH_LONG);
        TextView textView = snackbar.getView().findViewById(MaterialIds.snackbarText);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    private void removeItem(HistoryEntry entry) {
        // Follows the same steps as a swipe: list, adapter, database row, then the empty view.
        int index = items.indexOf(entry);
        items.remove(index);
        adapter.notifyItemRemoved(index);
        database.deleteHistoryEntry(entry.url);
        updateEmptyView();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // onActivityCreated runs after onCreateView, so recyclerView is already set when the
        // snackbar anchors to it.
        super.onActivityCreated(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BrowMainAct.instance);
        SharedPreferences.Editor edit = preferences.edit();

        Boolean isHistoryVisited = preferences.getBoolean("isHistoryVisited", false);

        // The preference flag is written once, so the hint appears only on the first visit ever;
        // apply saves it asynchronously.
        if (!isHistoryVisited)
        {
            Snackbar.make(recyclerView, StringRes.hintMessage, Snackbar.LENGTH_LONG).show();
            edit.putBoolean("isHistoryVisited", true);
            edit.apply();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(ResourceIdsSetTwo.fragmentHistory, container, false);
        rootView.startAnimation(BrowMainAct.instance.bottomEnterAnim);

        instance = this;

        rootView.findViewById(ViewIds.backButton).setOnClickListener((View.OnClickListener)v -> onBackClicked(v)); // back
        rootView.findViewById(ViewIds.clearHistoryButton).setOnClickListener((View.OnClickListener)v -> onClearClicked(v)); // clear history

        emptyView = rootView.findViewById(ViewIds.emptyText);
        database = HistoryDatabase.getInstance(BrowMainAct.instance);
        recyclerView = rootView.findViewById(ViewIds.historyList);

        layoutManager = new LinearLayoutManager(BrowMainAct.instance, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Replaces the field with the database list, reversed so the last stored entry is shown
        // first.
        items = database.getHistory();
        Collections.reverse(items);

        // The adapter and swipe handler are attached only when history exists at creation.
        // onClearClicked checks for an empty list, so clearing cannot reach a missing adapter.
        if (items.isEmpty())
        {
            emptyView.setVisibility(View.VISIBLE);
        } else
        {
            adapter = new SyncListAdapter(BrowMainAct.instance, items, (entry) -> onItemOpen(entry), (entry) -> showInfoSnack(entry), (entry) -> removeItem(entry));

            recyclerView.setAdapter(adapter);

            // swipe left or right to delete an entry
            ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0,
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
                {
                    // The entry is read before removal so its URL is still available to delete the
                    // database row.
                    int position = viewHolder.getAdapterPosition();
                    HistoryEntry entry = (HistoryEntry)items.get(position);
                    items.remove(position);
                    adapter.notifyItemRemoved(position);
                    database.deleteHistoryEntry(entry.url);

                    updateEmptyView();
                }
            };

            new ItemTouchHelper(simpleCallback).attachToRecyclerView(recyclerView);
        }


        return rootView;
    }


    public void openInTab(String url, Boolean switchToMainFragment)
    {

        // Every tab's web view is hidden by its id, then only the current tab's view is shown and
        // fetched.
        for (int i = 0; i < BrowMainAct.instance.tabs.size(); i++)
        {

            TabItem tabItem = BrowMainAct.instance.tabs.get(i);

            BrowserFragment.current.webContainer.findViewById(tabItem.getId()).setVisibility(View.GONE);
        }

        BrowserFragment.current.webContainer.findViewById(BrowMainAct.instance.currentTabId).setVisibility(View.VISIBLE);
        BrowserWebView webView = (BrowserWebView)BrowserFragment.current.webContainer.findViewById(BrowMainAct.instance.currentTabId);

        // When the flag is true, the current web view is hidden and given the URL to load.
        if (switchToMainFragment)
        {
            webView.setVisibility(View.GONE);
            webView.loadUrl(url);
        }


        rootView.startAnimation(BrowMainAct.instance.overlayEnterAnim);

        BrowserFragment.current.rootView.setVisibility(View.VISIBLE);

        BrowserFragment.current.rootView.startAnimation(BrowMainAct.instance.bottomEnterAnim);

        // If the bookmarks grid is showing, it is hidden so the browser view takes its place. This
        // requires BookmarksFragment.instance to be set.
        if (BookmarksFragment.instance.rootView.getVisibility() == View.VISIBLE)
        {
            BookmarksFragment.instance.rootView.setVisibility(View.GONE);
            BrowserFragment.current.rootView.setVisibility(View.VISIBLE);
        }

        // Finds the record for the current tab, copies its web view's URL when that is non-null,
        // and marks the tab inactive. The loop stops at the first match.
        for (int j = 0; j < BrowMainAct.instance.tabs.size(); j++)
        {

            TabItem iTabItem = BrowMainAct.instance.tabs.get(j);
            if (iTabItem.getId() == BrowMainAct.instance.currentTabId)
            {

                WebView iWebView = (BrowserWebView)BrowserFragment.current.rootView.findViewById(BrowMainAct.instance.currentTabId);

                if (iWebView.getUrl() != null) iTabItem.setUrl(iWebView.getUrl());


                iTabItem.setActive(false);
                break;
            }
        }

        // closeFragment runs 300 ms later, after the animations started above are under way.
        new Handler().postDelayed(() -> closeFragment(), 300);
    }

    /**
     * Hides this view, refreshes the activity's star icon, then hands control to the activity's
     * back handling.
     */
    private void closeFragment()
    {
        rootView.setVisibility(View.GONE);
        BrowMainAct.instance.updateStarIcon();
        BrowMainAct.instance.onBackPressed();
    }


}
