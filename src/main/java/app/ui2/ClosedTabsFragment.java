/*
 * Lists closed tabs read from the history database in a vertical list. It reuses the downloads
 * layout and DownloadsAdapter, with the adapter's second flag set to false. The list is loaded
 * once per view creation, and the fragment stores itself in a static instance field.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.browser.tabs.DownloadsAdapter;
import app.util.HistoryDatabase;

import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.StringRes;
import vault.timerlock.ViewIds;

public class ClosedTabsFragment extends Fragment
{
    public View rootView;
    public RecyclerView recyclerView;
    public DownloadsAdapter adapter;
    public ArrayList items = new ArrayList();
    public static ClosedTabsFragment instance;

    public ClosedTabsFragment()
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

        // Read only here, so closed tabs added later appear only when the view is rebuilt.
        items = HistoryDatabase.getInstance(getActivity()).getClosedTabs(false);

        // The empty text gets its message and is made visible only when no closed tabs exist.
        // Otherwise the layout's own visibility applies.
        if (items.isEmpty())
        {
            TextView emptyTextView = rootView.findViewById(ViewIds.emptyText);
            emptyTextView.setText(StringRes.emptyMessage);
            rootView.findViewById(ViewIds.emptyText).setVisibility(View.VISIBLE);
        }

        recyclerView = rootView.findViewById(ViewIds.downloadsList);

        // Uses the same list read above; later changes to items reach the screen only with an
        // adapter notification.
        adapter = new DownloadsAdapter(items, false);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        recyclerView.setAdapter(adapter);


        return rootView;
    }


}
