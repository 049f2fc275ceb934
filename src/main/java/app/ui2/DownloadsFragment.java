/*
 * Shows the downloads kept in the static DownsAct.downloads list and passes that same list object
 * to the adapter. While the fragment is resumed, a receiver listens for the "NOTIFY_ACTION"
 * broadcast. Each broadcast that carries a download id removes matching entries from the shared
 * list on the UI thread, then notifies the adapter through the static instance. The receiver is
 * registered in onResume and unregistered in onDestroy.
 */
package app.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import ellanex.surfer.Acts.DownsAct;

import vault.timerlock.ViewIds;
import vault.timerlock.ResourceIdsSetTwo;

import app.model.DownloadEntry;

import app.browser.tabs.DownloadsAdapter;

public class DownloadsFragment extends Fragment
{
    public static DownloadsFragment instance;
    public RecyclerView recyclerView;
    public DownloadsAdapter adapter;
    View rootView;


    public DownloadsFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(ResourceIdsSetTwo.fragmentDownloads, container, false);
        instance = this;


        // The empty message is decided only at creation; removals made later by the receiver do
        // not show it.
        if (DownsAct.downloads.isEmpty()) rootView.findViewById(ViewIds.emptyText).setVisibility(View.VISIBLE);

        recyclerView = rootView.findViewById(ViewIds.downloadsList); // list downloads

        // The adapter shares the list that the receiver edits, so every removal there must be
        // paired with an adapter notification.
        adapter = new DownloadsAdapter(DownsAct.downloads, true);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Android throws IllegalArgumentException when unregistering a receiver that is not
            // registered. Any exception here is ignored, so destruction continues.
            getActivity().unregisterReceiver(downloadReceiver);
        } catch (Exception unregEx) {}
        super.onDestroy();

    }

    @Override
    public void onResume()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFY_ACTION");
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // sent by this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getActivity().registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else getActivity().registerReceiver(downloadReceiver, filter);
        super.onResume();
    }

    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Moved to the UI thread because adapter notifications must run there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // -20 means no download id was sent
                        int thisId = intent.getIntExtra("Download_Id", -20);

                        if (thisId != -20){
                            for (int i = 0; i < DownsAct.downloads.size(); i++) {

                                // Each list entry's id is compared with the broadcast id. Any
                                // exception during the removal is swallowed.
                                if (DownsAct.downloads.get(i).getDownloadId() == thisId) {
                                    DownsAct.downloads.remove(i);
                                    instance.adapter.notifyItemRemoved(i);
                                }
                            }}
                    }catch (Exception e){}
                }
            });

        }
    };
}
