/*
 * Binds download rows for a RecyclerView and turns button taps into changes of each
 * DownloadEntry's status. bindItem copies the entry's title, speed, size, progress and status into
 * the row views. It then installs two listeners that close over that entry. The action button
 * moves the status on and either starts DownloadService with the entry or interrupts the thread
 * named after its id. The cancel button marks the entry, interrupts that thread and deletes the
 * row from its list and from HistoryDatabase. isMainList picks the cancel label and which static
 * list, fragment adapter and notification a cancel touches.
 */
package app.browser.tabs;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import ellanex.surfer.Acts.BrowMainAct;
import ellanex.surfer.Acts.DownsAct;
import ellanex.surfer.service.DownloadService;

import app.model.DownloadEntry;
import app.ui2.ClosedTabsFragment;
import app.ui2.DownloadsFragment;

import app.util.HistoryDatabase;

import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.StringRes;
import vault.timerlock.ViewIds;

public class DownloadsAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, not copied; bindItem casts every element to DownloadEntry.
     */
    private final ArrayList items;
    /**
     * True for the main downloads screen, where the cancel button reads as remove and a cancel
     * edits DownsAct.downloads and clears the notification; false sends a cancel to
     * ClosedTabsFragment's list instead.
     */
    private final Boolean isMainList;

    /**
     * Looks up each row view once, when the holder is created; context is the row's own context,
     * later used for toasts, strings, notifications and the database.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder  {

        public TextView sizeView;
        public TextView speedView;
        public TextView infoView;
        public ProgressBar progressBar;
        TextView titleView;
        public MaterialButton actionButton;
        public MaterialButton cancelButton;
        public CardView cardView;
        Context context;
        public ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(ViewIds.downloadTitle);
            sizeView = view.findViewById(ViewIds.downloadSize);
            cancelButton = view.findViewById(ViewIds.cancelButton);
            speedView = view.findViewById(ViewIds.downloadSpeed);
            infoView = view.findViewById(ViewIds.downloadInfo);
            actionButton = view.findViewById(ViewIds.actionButton);
            progressBar = view.findViewById(ViewIds.downloadProgress);
            cardView = view.findViewById(ViewIds.downloadCard);
            context = view.getContext();
        }

    }

    public DownloadsAdapter(ArrayList downloads, Boolean isMainList) {
        this.items = downloads;
        this.isMainList = isMainList;
    }

    public void bindItem(final ViewHolder holder, final int position) {
        // Any exception while binding, such as a failed cast or a bad index, is swallowed, and the
        // row keeps whatever an earlier bind put in it.
        try {
            final DownloadEntry downloadEntry = (DownloadEntry) items.get(position);
            if (downloadEntry != null) {
                holder.titleView.setText(downloadEntry.getTitle());
                holder.speedView.setText(downloadEntry.getSpeed());

                holder.sizeView.setText(downloadEntry.getSize());
                holder.progressBar.setProgress(downloadEntry.getProgress());

                if (isMainList) {
                    holder.cancelButton.setText(StringRes.removeLabel);
                } else {
                    holder.cancelButton.setText(StringRes.cancelLabel);
                }

                // Statuses 1 to 7 each set an action label and an info text from DownloadEntry.
                // Status 4 hides the action button and status 7 disables it. Any other value only
                // shows a toast.
                // A recycled row may carry the hidden or disabled button of another status.
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setEnabled(true);
                switch (downloadEntry.getStatus()) {
                    case 1:
                        holder.actionButton.setText(DownloadEntry.actionText1);
                        holder.infoView.setText(DownloadEntry.infoText1);
                        // Status 1 blanks the speed and size that were just set from the entry.
                        holder.speedView.setText("");
                        holder.sizeView.setText("");
                        break;
                    case 2:
                        holder.actionButton.setText(DownloadEntry.actionText2);
                        holder.infoView.setText(DownloadEntry.infoText2);
                        break;
                    case 3:
                        holder.actionButton.setText(DownloadEntry.actionText3);
                        holder.infoView.setText(DownloadEntry.infoText3);
                        // Status 3 always shows this fixed speed text, whatever the entry holds.
                        holder.speedView.setText("0/kbps");
                        break;
                    case 4:
                        holder.actionButton.setVisibility(View.GONE);
                        holder.infoView.setText(DownloadEntry.infoText4);
                        holder.sizeView.setText("");
                        break;
                    case 5:
                        holder.actionButton.setText(DownloadEntry.actionText5);
                        holder.infoView.setText(DownloadEntry.infoText5);
                        break;
                    case 6:
                        holder.actionButton.setText(DownloadEntry.actionText6);
                        holder.infoView.setText(DownloadEntry.infoText6);
                        break;
                    case 7:
                        holder.actionButton.setText(DownloadEntry.actionText7);
                        holder.actionButton.setEnabled(false);
                        holder.infoView.setText(DownloadEntry.infoText7);
                        break;
                    default:
                        Toast.makeText(holder.context, "Download status is empty", Toast.LENGTH_SHORT).show();
                        break;
                }
                // The listener reads the status at tap time, not bind time, so a second tap on the
                // same row follows the status the first tap set.
                holder.actionButton.setOnClickListener(v -> {
                    Intent intent = new Intent(BrowMainAct.instance, DownloadService.class);
                    switch (downloadEntry.getStatus()) {
                        // Status 1 sets its label and then falls through into the status 6 branch,
                        // so both move to 7 and hand the entry to DownloadService in the
                        // DownloadInfo extra; BrowMainAct.instance must be set, since it builds
                        // the Intent and starts the service.
                        case 1:
                            holder.actionButton.setText(DownloadEntry.actionText1);
                        case 6:
                            downloadEntry.setStatus(7);
                            intent.putExtra("DownloadInfo", downloadEntry);
                            BrowMainAct.instance.startService(intent);
                            break;
                        case 2:
                            // Status 2 moves to 3 and interrupts the matching threads instead of
                            // starting the service; no view is updated until the row is bound
                            // again.
                            downloadEntry.setStatus(3);
                            // download threads are named after the download id
                            Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
                            Iterator i = threadSet.iterator();
                            while (i.hasNext()) {
                                Thread t = (Thread)i.next();
                                if (t.getName().equals(String.valueOf(downloadEntry.getId()))) {
                                    t.interrupt();
                                }
                            }


                            break;
                        case 3:
                            // Status 3 restarts the same way as 1 and 6: status 7 and a new
                            // service start carrying the entry.
                            downloadEntry.setStatus(7);
                            intent.putExtra("DownloadInfo", downloadEntry);
                            BrowMainAct.instance.startService(intent);
                            break;
                        case 5:
                            // Status 5 only sets its label again and leaves the status unchanged.
                            holder.actionButton.setText(DownloadEntry.actionText5);
                            break;
                        default:
                            // Every other status, 7 included, drops to 6; this branch updates the
                            // row itself and shows the toast.
                            downloadEntry.setStatus(6);
                            holder.actionButton.setText(DownloadEntry.actionText6);
                            holder.infoView.setText(DownloadEntry.infoText6);
                            holder.sizeView.setText("");
                            Toast.makeText(holder.context, "Download status is empty", Toast.LENGTH_SHORT).show();
                            return;
                    }
                });

                holder.cancelButton.setOnClickListener(v -> {
                    {
                        // Status 8 is set before the threads are interrupted and the row is
                        // removed.
                        downloadEntry.setStatus(8);
                        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
                        Iterator i = threadSet.iterator();
                        while (i.hasNext()) {
                            Thread t = (Thread)i.next();
                            if (t.getName().equals(String.valueOf(downloadEntry.getId()))) {
                                // Unlike the pause path, the thread's name gets the CANCEL string
                                // appended before the interrupt, so afterwards it no longer equals
                                // the id and later scans by id pass over it.
                                t.setName(t.getName() + holder.context.getString(StringRes.CANCEL));
                                t.interrupt();
                            }
                        }

                        // On the main list the row leaves DownsAct.downloads through
                        // DownloadsFragment's adapter, and the notification with the download's id
                        // is cancelled.
                        if (isMainList) {
                            DownsAct.downloads.remove(holder.getAdapterPosition());
                            DownloadsFragment.instance.adapter.notifyItemRemoved(holder.getAdapterPosition());
                            NotificationManagerCompat.from(holder.context).cancel(downloadEntry.getId());
                        } else {
                            // Otherwise the row leaves ClosedTabsFragment's list and adapter, and
                            // no notification is touched.
                            ClosedTabsFragment.instance.items.remove(holder.getAdapterPosition());
                            ClosedTabsFragment.instance.adapter.notifyItemRemoved(holder.getAdapterPosition());
                        }
                        // In both cases the record is then deleted from HistoryDatabase by the
                        // download's id.
                        HistoryDatabase.getInstance(holder.context).deleteDownload(downloadEntry.getId());
                    }
                });
            }
        } catch (Exception ignored) { }

    }

    /**
     * Inflates the downloadItem layout without attaching it; RecyclerView adds the view to the
     * parent itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final int layout = ResourceIdsSetTwo.downloadItem;
        View view = inflater.inflate(layout, parent, false);
        return new DownloadsAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, which only builds
        // DownloadsAdapter.ViewHolder, so this cast holds.
        bindItem((DownloadsAdapter.ViewHolder) holder, position);
    }

}
