/*
 * Listens on the app-local broadcast bus for download updates, each carrying a serialized
 * DownloadEntry under "object of info", and copies them into the shared DownsAct.downloads list
 * and, when that row is on screen, into its view holder. register must run before any update
 * arrives; it creates the static instance and subscribes it to the DOWNLOADING_TEXT action, and
 * unregister removes that instance. Updates are matched to list rows by entry id, and the status
 * code picks which fields and labels change. A completed entry is moved into the
 * ClosedTabsFragment list and removed from the downloads list. It needs DownloadsFragment.instance
 * and ClosedTabsFragment.instance to be set when an update arrives.
 */
package ellanex.surfer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.browser.tabs.DownloadsAdapter;
import app.ui2.ClosedTabsFragment;
import app.ui2.DownloadsFragment;

import ellanex.surfer.Acts.DownsAct;

import vault.timerlock.IdRes;

import app.model.DownloadEntry;

// class to use for working with the UI elements of the download service to let the user know what's going on
// in terms of the speed and the progress of the downloads.

public class DownloadReceiver extends BroadcastReceiver {
    /**
     * The receiver created by the latest register call; unregister passes it to the broadcast
     * manager.
     */
    public static DownloadReceiver instance;

    /**
     * Both fields are reassigned from the default shared preferences on every received broadcast.
     */
    public SharedPreferences       prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * RecyclerView returns null for a position that is not laid out, which is why each caller
     * checks isItemVisible first.
     */
    public static DownloadsAdapter.ViewHolder viewHolderAt(int pos) {
        return (DownloadsAdapter.ViewHolder) DownloadsFragment.instance.recyclerView.findViewHolderForAdapterPosition(pos);
    }

    /**
     * Both ends are inclusive: with rows 3 to 7 on screen, indexes 3 and 7 count as visible and 8
     * does not. With nothing laid out both positions are -1, so no index of 0 or more passes.
     */
    public static boolean isItemVisible(int index) {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) DownloadsFragment.instance.recyclerView.getLayoutManager());
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        return (first <= index && index <= last);}

    /**
     * Each call builds a new receiver and overwrites instance before subscribing it.
     */
    public static void register(Context context) {
        instance = new DownloadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadEntry.DOWNLOADING_TEXT);
        LocalBroadcastManager.getInstance(context).registerReceiver(instance, intentFilter);
    }


    /**
     * Does nothing if register never ran; instance is not cleared, so it still refers to the
     * removed receiver.
     */
    public static void unregister(Context context) {
        if (instance != null)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(instance);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        prefs        = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor  = prefs.edit();
        String action = intent.getAction();

        // The key matches the one DownloadService.sendInfoBroadcast uses.
        DownloadEntry update = (DownloadEntry) intent.getSerializableExtra("object of info");
        // The loop has no break, so with duplicate ids the last match wins: ids [5, 9, 5] and an
        // update for id 5 give itemId 2; no match leaves it at -1.
        int itemId = -1;
        for (int n = 0; n < DownsAct.downloads.size(); n ++) {
            DownloadEntry entry = DownsAct.downloads.get(n);
            if (update.getId() == entry.getId())
                itemId = n;
        }

        // Updates for downloads absent from the list are dropped.
        if (DownsAct.downloads.size() <= itemId || itemId == -1)
            return;

        DownloadEntry data = DownsAct.downloads.get(itemId);
        // Status codes: 7 pending, 6 canceled, 4 completed, 3 error, 2 downloading; any other code
        // only updates the stored entry. The list entry is updated even when its row is off
        // screen, so a later rebind shows the new values.
        if (action != null) {
            data.setSizeText(update.getSizeText());
            data.setProgress(update.getProgress());
            data.setStatus(update.getStatus());

            switch (update.getStatus()) {
                case 7: // pending
                    if (isItemVisible(itemId)) {
                        DownloadsAdapter.ViewHolder holder3 = viewHolderAt(itemId);
                        holder3.sizeView    .setText(update.getSizeText());
                        holder3.progressBar .setProgress(update.getProgress());
                        holder3.infoView    .setText(DownloadEntry.PENDING_TEXT);
                        holder3.actionButton.setText(DownloadEntry.PENDING_BUTTON);
                        // The action button stays disabled until a downloading or completed update
                        // enables it again.
                        holder3.actionButton.setEnabled(false);
                    }
                    break;
                case 6: // canceled
                    if (isItemVisible(itemId)) {
                        DownloadsAdapter.ViewHolder holder3 = viewHolderAt(itemId);
                        holder3.sizeView.setText(update.getSizeText());
                        holder3.progressBar.setProgress(update.getProgress());
                        holder3.infoView.setText(DownloadEntry.STOPPED_TEXT);
                        holder3.actionButton.setText(DownloadEntry.STOPPED_BUTTON);
                    }
                    // Every list entry sharing this id is set to canceled, not just the matched
                    // row.
                    for (int index = 0; index < DownsAct.downloads.size(); index++)
                        if (DownsAct.downloads.get(index).getId() == data.getId()) {
                            DownsAct.downloads.get(index).setStatus(6);
                        }
                    break;
                case 4: // completed
                    if (isItemVisible(itemId)) {
                        DownloadsAdapter.ViewHolder holder2 = viewHolderAt(itemId);
                        holder2.speedView.setText("");
                        holder2.sizeView.setText("");
                        // Progress is forced to 100 whatever the update carried.
                        holder2.progressBar.setProgress(100);
                        holder2.infoView.setText(DownloadEntry.COMPLETED_TEXT);
                        holder2.actionButton.setText(DownloadEntry.COMPLETED_BUTTON);
                        holder2.actionButton.setEnabled(true);
                    }
                    // Shown or scrolled off, the completed entry joins the closed tabs list.
                    ClosedTabsFragment.instance.items.add(0, data);
                    ClosedTabsFragment.instance.adapter.notifyDataSetChanged();
                    // The list now holds at least one item, so its empty placeholder is hidden.
                    ClosedTabsFragment.instance.rootView.findViewById(IdRes.emptyView).setVisibility(View.GONE);
                    // Completed entries leave the downloads list after being added to the
                    // closed tabs list; walking backwards, a removal shifts no entry still to check.
                    for (int index = DownsAct.downloads.size() - 1; index >= 0; index --)
                        if (DownsAct.downloads.get(index).getId() == data.getId()) {
                            DownsAct.downloads.remove(index);
                            // Each removal is announced at its own index, so the adapter's
                            // positions stay in step with the list.
                            DownloadsFragment.instance.adapter.notifyItemRemoved(index);
                        }
                    break;
                case 3: // error
                    if (isItemVisible(itemId)) {
                        DownloadsAdapter.ViewHolder holder = viewHolderAt(itemId);
                        holder.sizeView.setText(update.getSizeText());
                        holder.progressBar.setProgress(update.getProgress());
                        holder.infoView.setText(DownloadEntry.ERROR_TEXT);
                        holder.actionButton.setText(DownloadEntry.ERROR_BUTTON);
                        // In the error state the speed view shows a zero speed.
                        holder.speedView.setText("0/kbps");
                    }
                    break;
                case 2: // downloading
                    if (isItemVisible(itemId)) {
                        DownloadsAdapter.ViewHolder holder1 = viewHolderAt(itemId);
                        holder1.sizeView.setText(update.getSizeText());
                        holder1.progressBar.setProgress(update.getProgress());
                        holder1.infoView.setText(DownloadEntry.DOWNLOADING_TEXT);
                        holder1.actionButton.setText(DownloadEntry.DOWNLOADING_BUTTON);
                        // The speed string arrives preformatted from the service, for example
                        // "120/kbps".
                        holder1.speedView.setText(update.getSpeed());
                        holder1.actionButton.setEnabled(true);
                    }
            }
        }
    }
}
