/*
 * Shows the images found for the current browser tab in a three-column grid. onCreate publishes
 * the activity through the static instance, builds a PicGridAdapter over BrowserFragment.current's
 * links and shows empty-state text when that list is empty. The public updateProgress changes the
 * text of progressDialog while it is showing. Leaving through back or the home arrow also asks the
 * ad manager for an interstitial.
 */
package ellanex.surfer.Acts;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.tabs.PicGridAdapter;
import app.browser.tabs.SpacingDecoration;
import app.ui2.BrowserFragment;

import com.precacheAds.AdManager;

import java.util.ArrayList;

import vault.timerlock.BasePermissionActivity;
import vault.timerlock.DrawableIds;
import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.StringRes;
import vault.timerlock.ViewIds;

public class ListDetectedPicsAct extends BasePermissionActivity implements PicGridAdapter.SelectionListener, PicGridAdapter.ItemClickListener {
    /**
     * Not created in this class; updateProgress does nothing until something else assigns and
     * shows it.
     */
    public ProgressDialog progressDialog;
    public static boolean firstLaunch2 = true;
    RecyclerView recyclerView;
    /**
     * Set on every onCreate, so other code reaches the most recently created screen.
     */
    public static ListDetectedPicsAct instance;
    public PicGridAdapter adapter;
    ArrayList items = new ArrayList<>();
    TextView emptyView;


    private void updateEmptyView() {
        // Reads the same list the adapter was built on, so the empty text matches the grid
        // contents at creation time.
        if (BrowserFragment.current.getLinksForTab().size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText(StringRes.noDetectedPics);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelect(int position) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();


        AdManager.showInterstitialWithInterval(this, null);


    }


    @Override
    public void onClick(int position) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(ResourceIdsSetTwo.activityDetectedPics);
        firstLaunch2 = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(DrawableIds.backArrow);
        items.clear();
        emptyView = (TextView) findViewById(ViewIds.emptyText);
        recyclerView = (RecyclerView) findViewById(ViewIds.recyclerView);
        SpacingDecoration spacingDecoration = new SpacingDecoration(5);
        recyclerView.addItemDecoration(spacingDecoration);


        adapter = new PicGridAdapter(ListDetectedPicsAct.this, BrowserFragment.current.getLinksForTab(), false);
        adapter.selectItem(-1, 0);
        GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        adapter.setSelectionListener(ListDetectedPicsAct.this);
        adapter.setClickListener(ListDetectedPicsAct.this);


        updateEmptyView();


    }

    @Override
    protected void onDestroy() {
        // The null check covers an onDestroy that runs when onCreate never reached adapter
        // creation.
        if (adapter != null) {
            adapter.resetSelectionOnUi();
        }
        super.onDestroy();
    }


    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home goes through onBackPressed so it also triggers the interstitial, and super is
            // still called afterwards.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public void updateProgress(int current, int total) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                // Posting to the UI thread lets updateProgress be called from any thread; any
                // exception raised while posting is ignored.
                runOnUiThread(() -> updateProgressMessage(current, total));
            } catch (Exception e) {

            }
        }
    }

    private void updateProgressMessage(int current, int total) {
        progressDialog.setMessage(getString(StringRes.progressMessage) + " (" + current + "/" + total + ")");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



}
