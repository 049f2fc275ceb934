/*
 * Runs the browser's main screen: it hosts the start page, web page and history fragments, the
 * address bar with history suggestions, the slide-in menu, and a tab switcher whose list can be
 * reordered by dragging and closed by swiping. Tabs are TabItem records in tabs, each tied by a
 * view id to a BrowserWebView inside BrowserFragment.current.webContainer. currentTabId picks
 * which of those views is the visible tab, and most actions look that view up again by id. The
 * static instance, the fragments' static references and the shared preferences ("enginePos",
 * "searchString", "cbHistory", "faceDown") carry state between this class, its listeners and the
 * fragments. An optional accelerometer listener, registered in onStart and removed in onStop,
 * jumps to the home screen when the device lies face down.
 */
package ellanex.surfer.Acts;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.browser.tabs.IconListAdapter;
import app.browser.tabs.SyncListAdapter;
import app.browser.tabs.TabAdapter;
import app.ui2.BookmarksFragment;
import app.ui2.BrowserFragment;
import app.ui2.HistoryFragment;
import app.ui2.VideoFragment;
import app.util.HistoryDatabase;
import app.util.PrefsUtil;

import com.precacheAds.AdManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.web.BrowserWebView;

import app.model.DetectedVideo;
import app.model.HistoryEntry;
import app.model.LinkItem;
import app.model.TabItem;

import vault.timerlock.AttrIds;
import vault.timerlock.BasePermissionActivity;
import vault.timerlock.DrawableIds;
import vault.timerlock.ResourceIds;
import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.StringRes;
import vault.timerlock.ViewIds;

public class BrowMainAct extends BasePermissionActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher {

    /**
     * Set to this activity in onCreate before any listener is registered, so the listeners here
     * and code in other classes reach the activity through it.
     */
    public static BrowMainAct instance;
    RecyclerView suggestionList;
    public Boolean fullscreenFlag = false;
    public Boolean secondaryFragmentShown = false;
    public Boolean userNavigated = false;
    public Boolean snapshotEnabled = false;
    public Boolean clearHistoryFlag = false;
    public ArrayList<TabItem> tabs = new ArrayList<TabItem>();
    SyncListAdapter suggestionAdapter;
    ArrayList<HistoryEntry> historyList = new ArrayList<HistoryEntry>();
    /**
     * Full history list that onTextChanged filters from. showHistoryPanel replaces it with a fresh
     * copy of the database rows, so typing always filters the complete set rather than the last
     * result.
     */
    ArrayList<HistoryEntry> unfilteredHistory = new ArrayList<HistoryEntry>(historyList);
    HistoryDatabase historyDb;
    /**
     * Filled in onCreate with PrefsUtil.alphaColors in reverse order.
     */
    public ArrayList<String> reversedPalette = new ArrayList<String>();
    /**
     * View id of the WebView for the tab on screen, compared against TabItem.getWebViewId() and
     * passed to findViewById to reach that view.
     */
    public int currentTabId;
    SharedPreferences prefs;
    public Boolean historyClearPref;
    public Animation panelOpenAnim, panelCloseAnim, fadeInAnim, fadeOutAnim, bottomEnterAnim, bottomExitAnim, overlayEnterAnim, overlayExitAnim;
    public View overlayView, suggestionsPanel, suggestionsFooter;
    public FrameLayout overlayFrame;
    public RecyclerView tabList;
    public TabAdapter tabAdapter;
    public TextView tabCountText;
    public int tabIdCounter;
    /**
     * Cropped image of the start page, built by takeSnapshotLater and set as the thumbnail of tabs
     * still on the start page.
     */
    public Bitmap snapshot;
    public ImageView starIcon, engineIcon, shieldIcon;
    // same order as the engine names in the search engine dialog
    int[] engineIcons = new int[]{DrawableIds.icGoogle, DrawableIds.icYahoo, DrawableIds.icBing,
            DrawableIds.icDuckDuckGo, DrawableIds.icAsk, DrawableIds.icAol};
    public EditText urlField;
    /**
     * Entries tagged with the tab id they belong to; closing a tab in onSwiped drops every entry
     * with that tab's id.
     */
    public ArrayList<LinkItem> webViewEntries = new ArrayList<LinkItem>();
    public LinearLayout toolbarLayout;
    public SensorManager sensorManager;
    public Sensor faceDownSensor;
    /**
     * Guards against launching the home screen again on each sensor event while the device stays
     * face down.
     */
    boolean homeLaunched;
    public ViewGroup rootContainer;
    /**
     * Built in the constructor so it exists before onStart registers it; it is only registered
     * when onCreate has obtained a sensor.
     */
    public SensorEventListener faceDownListener;

    public BrowMainAct() {
        faceDownListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                try {
                    // Only values strictly between -10 and -9 pass the test below. For example
                    // -9.8, gravity on a screen-down device, passes, while 9.8 for a face-up
                    // device and -8.5 for a tilted one do not.
                    float z = event.values[2];
                    // device lying face down: send the user to the home screen once
                    if (!(z > 9.0F && z < 10.0F) && z > -10.0F && z < -9.0F) {
                        // onStart sets homeLaunched back to false, so the home screen is
                        // launched at most once per visit.
                        if (homeLaunched) {
                            return;
                        }
                        homeLaunched = true;
                        // Starting the ACTION_MAIN intent with CATEGORY_HOME brings up the
                        // launcher, leaving this activity in the background.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the history checkbox from the exit dialog writes a value; for any other button the
        // editor is applied with no changes.
        int id = buttonView.getId();

        SharedPreferences.Editor editor = prefs.edit();

        if (id == ViewIds.historyCheckbox) {
            editor.putBoolean("cbHistory", isChecked);
        }
        editor.apply();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // unfilteredHistory is only filled by showHistoryPanel, and that method builds
        // suggestionAdapter whenever the list is not empty, so this return keeps the adapter from
        // being used before it exists.
        if (unfilteredHistory.isEmpty()) return;
        List<HistoryEntry> result;
        // Appending an empty string turns the CharSequence into a String for the filter.
        final String searchedStr = s + "";
        result = filterHistory(unfilteredHistory, searchedStr);

        suggestionAdapter.syncItems(result);
        // Jumps back to the top so the first match is visible after each keystroke.
        suggestionList.scrollToPosition(0);
    }

    private List filterHistory(List dataSet, String search){
        String searched = search.toLowerCase();
        List newList = new ArrayList<>();

        for(HistoryEntry item: (List<HistoryEntry>)dataSet) {
            if (item.url.toLowerCase().contains(searched)) {
                newList.add(item);
            }
        }
        return newList;
    }


    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onBackPressed() {
        // Back closes the top layer first, in this order: tab switcher, menu, suggestion panel,
        // history fragment; only then does it act on the page or offer to exit.
        if (findViewById(ViewIds.tabSwitcher).getVisibility() == View.VISIBLE) {
            hideStartPage();
            return;
        }
        if (overlayView.getVisibility() == View.VISIBLE) {
            overlayFrame.startAnimation(fadeOutAnim);
            overlayView.startAnimation(panelCloseAnim);
            // The views are hidden 200 ms later so the fade and close animations can play before
            // they disappear.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayFrame.setVisibility(View.GONE);
                    overlayView.setVisibility(View.GONE);
                    overlayView.clearAnimation();
                    overlayFrame.clearAnimation();
                }
            }, 200);
            return;
        }
        if (suggestionsPanel.getVisibility() == View.VISIBLE) {
            suggestionsPanel.setVisibility(View.GONE);
            return;
        }
        // The history fragment was added to the back stack by showSecondaryFragment, so
        // super.onBackPressed pops it; the flag is cleared first so the next back press falls
        // through to the page.
        if (secondaryFragmentShown) {
            secondaryFragmentShown = false;
            if (HistoryFragment.instance.rootView.getVisibility() == View.VISIBLE) {
                HistoryFragment.instance.rootView.startAnimation(instance.bottomExitAnim);
            }
            super.onBackPressed();
            return;
        }
        if (BrowserFragment.current.rootView.getVisibility() == View.VISIBLE) {
            // In fullscreen with the video view showing, back is handed to VideoFragment.playVideo
            // instead of navigating the page.
            if (fullscreenFlag && VideoFragment.rootView.getVisibility() == View.VISIBLE) {
                VideoFragment.playVideo();
                return;
            }
            BrowserFragment.current.goBack();
        } else {
            // With the page hidden the start page is on screen, so back offers the exit dialog
            // instead.
            showClearDataDialog();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.engineButton) {
            showEngineDialog();
        } else if (id == ViewIds.goButton) {
            String url = urlField.getText() + "";
            // Text made only of spaces counts as empty and shows the empty-url toast instead of
            // loading.
            if (url.trim().length() > 0) {
                loadUrlInTab(url, true);
                suggestionsPanel.setVisibility(View.GONE);
                suggestionsFooter.setVisibility(View.GONE);
            } else {
                Toast.makeText(getApplicationContext(), StringRes.stringEmptyUrl, Toast.LENGTH_LONG).show();
            }
        } else if (id == ViewIds.menuBackground) {
            collapseMenu();
        } else if (id == ViewIds.exitButton) {
            showClearDataDialog();
        } else if (id == ViewIds.menuButton) {
            // The menu button toggles the overlay: it opens it when hidden and collapses it when
            // shown.
            if (overlayView.getVisibility() != View.VISIBLE) {
                overlayFrame.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.VISIBLE);
                overlayFrame.startAnimation(fadeInAnim);
                overlayView.startAnimation(panelOpenAnim);
                // Clearing the animations after 300 ms leaves the views in their plain visible
                // state once opening has finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overlayView.clearAnimation();
                        overlayFrame.clearAnimation();
                    }
                }, 300);
            } else {
                collapseMenu();
            }
        } else if (id == ViewIds.historyButton) {
            collapseMenu();
            showSecondaryFragment();

        } else if (id == ViewIds.tabsButton) {
            collapseMenu();
            showTabsView();

        } else if (id == ViewIds.backButton) {
            collapseMenu();
            WebView wvv = (BrowserWebView) BrowserFragment.current.webContainer.findViewById(currentTabId);
            // With no page to go back to, the back button falls back to showing the start page.
            if (wvv.canGoBack()) {
                BrowserFragment.current.pendingHide = true;
                wvv.goBack();
            } else {
                showTabsView();
            }
        } else if (id == ViewIds.forwardButton) {
            collapseMenu();
            BrowserWebView wv = (BrowserWebView) BrowserFragment.current.webContainer.findViewById(currentTabId);
            // When the page layer is gone the start page is showing, so loadUrlInTab with false
            // only brings the current tab's WebView back on screen without loading anything.
            if (BrowserFragment.current.rootView.getVisibility() == View.GONE) {
                loadUrlInTab("", false);
            } else {
                if (wv.canGoForward()) {
                    wv.goForward();
                }
            }
        } else if (id == ViewIds.bookmarkButton) {
            collapseMenu();
            BrowserFragment.current.addBookmark();
        } else if (id == ViewIds.incognitoButton) {
            // Incognito already on: the dialog decides whether to close every tab, and both of its
            // buttons turn incognito off. Otherwise incognito is switched on and the shield icon
            // is updated at once.
            if (PrefsUtil.isIncognito(getApplicationContext())) {
                showConfirmationDialog();
            } else {
                Toast.makeText(this, StringRes.stringNeedsPermission, Toast.LENGTH_SHORT).show();
                PrefsUtil.setIncognito(getApplicationContext(), true);
                updateShieldIcon(true);
            }
            collapseMenu();
        } else if (id == ViewIds.tabSwitcherButton) {
            // Thumbnails are refreshed before the switcher appears so each card shows its tab's
            // current page.
            BrowserFragment.current.updateTabThumbnails();
            findViewById(ViewIds.tabSwitcher).setVisibility(View.VISIBLE);

            findViewById(ViewIds.newTabButton).setVisibility(View.VISIBLE);
            findViewById(ViewIds.tabsRecycler).setVisibility(View.VISIBLE);

            findViewById(ViewIds.tabSwitcher).startAnimation(fadeInAnim);
            // The switcher is made clickable here and made unclickable again in hideStartPage,
            // which hides it.
            findViewById(ViewIds.tabSwitcher).setClickable(true);

            tabAdapter.notifyDataSetChanged();
        } else if (id == ViewIds.newTabButton) {
            // A new tab is created, the switcher is closed, and the start page is shown over the
            // browser.
            BrowserFragment.current.createWebTab();
            hideStartPage();
            showTabsView();

        } else if (id == ViewIds.downloadsButton) {
            collapseMenu();
            openDownloads();
        } else if (id == ViewIds.wwwKey) {
            // append changes the field's Editable in place, and the cursor is then moved to the
            // end so typing continues after the inserted text.
            urlField.setText(urlField.getText().append("www."));
            urlField.setSelection(urlField.getText().length());
        } else if (id == ViewIds.comKey) {
            urlField.setText(urlField.getText().append(".com"));
            urlField.setSelection(urlField.getText().length());
        } else if (id == ViewIds.slashKey) {
            urlField.setText(urlField.getText().append("/"));
            urlField.setSelection(urlField.getText().length());
        } else if (id == ViewIds.questionKey) {
            urlField.setText(urlField.getText().append("?"));
            urlField.setSelection(urlField.getText().length());
        } else if (id == ViewIds.equalsKey) {
            urlField.setText(urlField.getText().append("="));
            urlField.setSelection(urlField.getText().length());
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(ResourceIdsSetTwo.activityBrowser);
        getWindow().setStatusBarColor(Color.BLACK);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // screenWidth and screenHeight are in pixels; takeSnapshotLater crops using screenWidth.
        PrefsUtil.screenWidth = displayMetrics.widthPixels;
        PrefsUtil.screenHeight = displayMetrics.heightPixels;
        Collections.addAll(reversedPalette, PrefsUtil.alphaColors);
        Collections.reverse(reversedPalette);

        historyClearPref = PrefsUtil.getHistoryClear(getApplicationContext());

        // instance must be set before the setOnClickListener(instance) calls below, which would
        // otherwise register null.
        instance = this;
        historyDb = HistoryDatabase.getInstance(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The start page and, further down, the browser fragment are added by fragment
        // transactions that also go onto the back stack.
        showStartPageFragment();

        panelOpenAnim = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.panelOpen);
        panelCloseAnim = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.panelClose);
        fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.fadeIn);
        fadeOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.fadeOut);
        bottomEnterAnim = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.bottomEnter);
        bottomExitAnim = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.bottomExit);
        overlayEnterAnim = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.overlayEnter);
        overlayExitAnim = AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.overlayExit);
        overlayView = findViewById(ViewIds.menuPanel);
        overlayFrame = findViewById(ViewIds.menuBackground);

        tabCountText = (TextView) findViewById(ViewIds.tabCount);

        suggestionsPanel = findViewById(ViewIds.suggestionsPanel);
        suggestionsFooter = findViewById(ViewIds.suggestionsFooter);
        starIcon = (ImageView) findViewById(ViewIds.bookmarkButton);
        urlField = (EditText) findViewById(ViewIds.urlInput);
        toolbarLayout = (LinearLayout) findViewById(ViewIds.toolbar);
        engineIcon = (ImageView) findViewById(ViewIds.engineButton);
        shieldIcon = (ImageView) findViewById(ViewIds.incognitoButton);
        rootContainer = findViewById(ViewIds.rootLayout);

        // The activity is its own TextWatcher, so every edit of the address bar runs onTextChanged
        // and filters the suggestions.
        urlField.addTextChangedListener(this);
        urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action is consumed; any other action returns false and
                // is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String enteredText = urlField.getText() + "";
                    if (enteredText.trim().length() > 0) {
                        suggestionsPanel.setVisibility(View.GONE);
                        suggestionsFooter.setVisibility(View.GONE);
                        loadUrlInTab(enteredText, true);
                    } else {
                        Toast.makeText(getApplicationContext(), StringRes.stringEmptyUrl, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });

        urlField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The suggestion list is only shown while the address bar has focus.
                suggestionList.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });

        showBrowserFragment();

        suggestionsPanel = findViewById(ViewIds.suggestionsPanel);
        suggestionsFooter = findViewById(ViewIds.suggestionsFooter);

        // Two keyboard listeners are registered, and both show the suggestion footer while the
        // keyboard is up and hide it once it is down.
        addKeyboardListener(new KeyboardListener() {
            @Override
            public void onKeyboardStateChanged(boolean visible) {
                setFooterVisible(visible);
            }
        });

        ((TextView) findViewById(ViewIds.goButton)).setOnClickListener(this);

        suggestionList = (RecyclerView) findViewById(ViewIds.suggestionsList);
        suggestionList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        addKeyboardListener(new KeyboardListener() {
            @Override
            public void onKeyboardStateChanged(boolean visible) {
                setFooterVisibleOnKeyboard(visible);
            }
        });



        // instance is this activity, so every click below goes to onClick and is told apart by
        // view id.
        findViewById(ViewIds.menuButton).setOnClickListener(instance);
        findViewById(ViewIds.exitButton).setOnClickListener(instance);
        findViewById(ViewIds.historyButton).setOnClickListener(instance);

        findViewById(ViewIds.bookmarkButton).setOnClickListener(instance);
        findViewById(ViewIds.menuBackground).setOnClickListener(instance);
        findViewById(ViewIds.bookmarkLayout).setOnClickListener(instance);
        findViewById(ViewIds.menuHeader).setOnClickListener(instance);
        findViewById(ViewIds.bookmarkButton).setOnClickListener(instance);
        shieldIcon.setOnClickListener(instance);
        findViewById(ViewIds.tabSwitcherButton).setOnClickListener(instance);
        findViewById(ViewIds.newTabButton).setOnClickListener(instance);

        findViewById(ViewIds.downloadsButton).setOnClickListener(instance);

        findViewById(ViewIds.wwwKey).setOnClickListener(instance);
        findViewById(ViewIds.slashKey).setOnClickListener(instance);
        findViewById(ViewIds.questionKey).setOnClickListener(instance);
        findViewById(ViewIds.equalsKey).setOnClickListener(instance);
        findViewById(ViewIds.comKey).setOnClickListener(instance);

        findViewById(ViewIds.tabsButton).setOnClickListener(instance);
        findViewById(ViewIds.backButton).setOnClickListener(instance);
        findViewById(ViewIds.forwardButton).setOnClickListener(instance);
        engineIcon.setOnClickListener(instance);
        // "enginePos" indexes engineIcons, which follows the same order as the engine lists in
        // showEngineDialog; 0 is used when no engine was ever chosen.
        engineIcon.setImageResource(engineIcons[prefs.getInt("enginePos", 0)]);

        tabList = (RecyclerView) findViewById(ViewIds.tabsRecycler);
        tabAdapter = new TabAdapter(instance.tabs);
        tabList.setHasFixedSize(true);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        // With a reversed layout, tab position 0 is drawn at the bottom of the list.
        lm.setReverseLayout(true);
        tabList.setLayoutManager(lm);
        tabList.setItemAnimator(new DefaultItemAnimator());
        tabList.setAdapter(tabAdapter);
        // Dragging a card up or down reorders tabs, and swiping it left or right closes that tab.
        TabSwipeCallback simpleItemTouchCallback = new TabSwipeCallback(tabAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(tabList);
        // Schedules the start page snapshot that start-page tabs use as their thumbnail.
        takeSnapshotLater();
        updateShieldIcon();

        try {
            // The sensor is only looked up when the "faceDown" preference is on; otherwise
            // sensorManager stays null and onStart and onStop skip the listener. get(0) throws
            // when there is no accelerometer, and that case is caught below.
            boolean flipMode = prefs.getBoolean("faceDown", false);
            if (flipMode) {
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                faceDownSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception e) {
            // sensor unavailable, ignore
        }
    }

    @Override
    public void onPause() {
        // Every tab's WebView is paused, not just the visible one; a failure for one tab is
        // swallowed so the rest are still paused.
        for (int i = 0; i < tabs.size(); i++) {
            try {
                ((BrowserWebView) BrowserFragment.current.webContainer.findViewById(tabs.get(i).getWebViewId())).onPause();
            } catch (Exception e) {
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Resumes every tab's WebView to match onPause, again ignoring tabs whose view cannot be
        // found.
        for (int i = 0; i < tabs.size(); i++) {
            try {
                ((BrowserWebView) BrowserFragment.current.webContainer.findViewById(tabs.get(i).getWebViewId())).onResume();
            } catch (Exception e) {
            }
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Back on screen, a new face-down turn sends the user home again.
        homeLaunched = false;
        try {
            // onCreate runs before onStart, so sensorManager is already set here exactly when the
            // face-down preference was on.
            if (sensorManager != null) {
                sensorManager.registerListener(faceDownListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // The listener is removed while the activity is not visible, so a face-down device
            // only sends the user home while this screen is showing.
            if (sensorManager != null) {
                sensorManager.unregisterListener(faceDownListener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The drawing cache is built now but read 2100 ms later, after the start page has laid out.
     * The crop keeps the top of the page at screenWidth wide by screenWidth / 1.3 high. For
     * example, a 1080 px wide screen gives 1080 x 830.
     */
    public void takeSnapshotLater() {
        RelativeLayout rl = (RelativeLayout) findViewById(ViewIds.startPageContainer);
        rl.setDrawingCacheEnabled(true);
        rl.buildDrawingCache();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cache is read only after the delay; if it is still null, both snapshot and
                // the thumbnails are left as they are.
                Bitmap s = rl.getDrawingCache();
                snapshot = s;
                if (s != null) {
                    try {
                        // If the cache is smaller than the crop, createBitmap throws
                        // IllegalArgumentException; snapshot then keeps the uncropped cache
                        // assigned above and no thumbnail is updated.
                        snapshot = Bitmap.createBitmap(s, 0, 0, PrefsUtil.screenWidth, (int) (PrefsUtil.screenWidth / 1.3));
                        int k = 0;
                        while (k < tabs.size()) {
                            TabItem ti = tabs.get(k);
                            // Only tabs still on the start page take the snapshot; tabs showing a
                            // web page keep their own thumbnails.
                            if (ti.isStartPage()) {
                                ti.setThumbnail(snapshot);
                            }
                            k++;
                        }
                        // The whole list is redrawn because any number of cards may have received
                        // the new thumbnail.
                        tabAdapter.notifyDataSetChanged();
                    } catch (IllegalArgumentException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }, 2100);
    }

    /**
     * Slides the page out and the start page back in; after 300 ms onTabHidden hides the page
     * layer, once the exit animation has had time to play.
     */
    public void showTabsView() {
        BrowserFragment.current.rootView.startAnimation(bottomExitAnim);
        BookmarksFragment.instance.rootView.setVisibility(View.VISIBLE);
        BookmarksFragment.instance.rootView.startAnimation(overlayExitAnim);
        int j = 0;
        while (j < tabs.size()) {
            TabItem ti = tabs.get(j);
            j++;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onTabHidden();
            }
        }, 300);
        // Also puts the outline star back, since updateStarIcon only ever switches it to the
        // filled one.
        showStarButton();
    }

    public void showStarButton() {
        findViewById(ViewIds.bookmarkLayout).setVisibility(View.VISIBLE);
        starIcon.setImageResource(DrawableIds.icStar);
    }

    /**
     * Hides every tab's WebView and shows the current one. With modifyFlag true the text is first
     * turned into an address and loaded; with false the current tab is only brought back on
     * screen. Either way the keyboard is closed and the start page is slid away if it is showing.
     */
    public void loadUrlInTab(String url, Boolean modifyFlag) {
        int i = 0;
        while (i < BrowMainAct.instance.tabs.size()) {
            TabItem item = BrowMainAct.instance.tabs.get(i);
            BrowserFragment.current.webContainer.findViewById(item.getWebViewId()).setVisibility(View.GONE);
            i++;
        }
        BrowserFragment.current.webContainer.findViewById(currentTabId).setVisibility(View.VISIBLE);
        BrowserWebView wv = (BrowserWebView) BrowserFragment.current.webContainer.findViewById(currentTabId);
        if (modifyFlag) {
            userNavigated = true;
            BrowserFragment.current.titleView.setText(url);
            boolean webFlag = PrefsUtil.isWebUrl(url);
            if (url.contains(".com")) {
                webFlag = true;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "https://" + url;
                }
            }
            if (!webFlag) {
                //internet search
                url = prefs.getString("searchString", "https://www.google.com/search?q=") + url;
            }
            wv.loadUrl(url);
            wv.setVisibility(View.GONE);

        }
        // Clearing focus also hides the suggestion list through the focus listener set in
        // onCreate.
        urlField.clearFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(urlField.getWindowToken(), 0);
        // While the page loads, the stop button takes the place of the reload button.
        BrowserFragment.current.reloadButton.setVisibility(View.GONE);
        BrowserFragment.current.stopButton.setVisibility(View.VISIBLE);
        int j = 0;
        while (j < tabs.size()) {
            TabItem ti = tabs.get(j);
            // The current tab's record is marked as no longer on the start page, and its stored
            // url is only overwritten when the WebView reports one that is not null.
            if (ti.getWebViewId() == currentTabId) {
                WebView b = (BrowserWebView) BrowserFragment.current.rootView.findViewById(currentTabId);
                if (b.getUrl() != null) {
                    ti.setUrl(b.getUrl());
                }
                ti.setStartPage(false);
                break;
            }
            j++;
        }

        // When the start page covers the browser, it is animated away and the page slides back in;
        // after 300 ms onTabReturned hides the start page.
        if (BookmarksFragment.instance.rootView.getVisibility() == View.VISIBLE) {
            BookmarksFragment.instance.rootView.startAnimation(overlayEnterAnim);
            BrowserFragment.current.rootView.setVisibility(View.VISIBLE);
            BrowserFragment.current.rootView.startAnimation(bottomEnterAnim);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTabReturned();
                }
            }, 300);
        }
        updateStarIcon();

    }

    /**
     * Called 300 ms after showTabsView starts its animations; the start page snapshot is only
     * retaken when snapshotEnabled is true.
     */
    private void onTabHidden() {
        BrowserFragment.current.rootView.setVisibility(View.GONE);
        BrowserFragment.current.updateTabThumbnails();
        if (snapshotEnabled) {
            takeSnapshotLater();
        }
    }

    /**
     * Static because it only uses the fragments' static references; it hides the start page once
     * the page layer has slid back in.
     */
    private static void onTabReturned() {

        BookmarksFragment.instance.rootView.setVisibility(View.GONE);
        BrowserFragment.current.updateTabThumbnails();
    }

    /**
     * Despite its name this hides the tab switcher. Clickability is removed at once so taps during
     * the 200 ms fade no longer reach it, and the views are set GONE only after the fade.
     */
    public void hideStartPage() {
        findViewById(ViewIds.tabSwitcher).startAnimation(fadeOutAnim);
        findViewById(ViewIds.tabSwitcher).setClickable(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                findViewById(ViewIds.tabsRecycler).setVisibility(View.GONE);
                findViewById(ViewIds.tabSwitcher).setVisibility(View.GONE);
                findViewById(ViewIds.newTabButton).setVisibility(View.GONE);

            }
        }, 200);
    }

    /**
     * With the page layer hidden, loadUrlInTab is used so the browser is brought back as well;
     * otherwise the url loads straight into the current tab.
     */
    private void openHistoryItem(HistoryEntry historyEntry) {
        if (BrowserFragment.current.rootView.getVisibility()!=View.VISIBLE) {
            loadUrlInTab(historyEntry.url, true);
        } else {
            WebView browser = (BrowserWebView) BrowserFragment.current.webContainer.findViewById(currentTabId);
            browser.loadUrl(historyEntry.url);
        }
        suggestionsPanel.setVisibility(View.GONE);
        suggestionsFooter.setVisibility(View.GONE);
    }

    /**
     * The entry is removed from the shown list, the filter's copy, the adapter and the database by
     * its url.
     */
    private void deleteHistoryItem(HistoryEntry historyEntry) {
        // The position is read before removing so notifyItemRemoved gets the index the entry had;
        // indexOf relies on HistoryEntry's equals.
        int pos = historyList.indexOf(historyEntry);
        historyList.remove(pos);
        unfilteredHistory.remove(historyEntry);
        suggestionAdapter.notifyItemRemoved(pos);
        historyDb.deleteByUrl(historyEntry.url);
    }

    /**
     * Hides the menu at once; collapseMenu calls this after its closing animation instead.
     */
    private void hideOverlay() {
        overlayFrame.setVisibility(View.GONE);
        overlayView.setVisibility(View.GONE);
        overlayView.clearAnimation();
        overlayFrame.clearAnimation();
    }

    private void openDownloads() {
        startActivity(new Intent(this, DownsAct.class));
        // The new activity enters with the bottom-enter animation, and this screen leaves with the
        // overlay-enter one.
        overridePendingTransition(AttrIds.bottomEnter, AttrIds.overlayEnter);
    }

    /**
     * Sets the flag onBackPressed checks before it pops the fragment; the history fragment is
     * placed in its container and added to the back stack.
     */
    private void showSecondaryFragment() {
        secondaryFragmentShown = true;
        HistoryFragment newFragment = new HistoryFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(ViewIds.historyContainer, newFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Adds a new start page fragment to the back stack; BookmarksFragment.instance is what later
     * code uses to show and hide it.
     */
    private void showStartPageFragment() {
        BookmarksFragment newFragment = new BookmarksFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(ViewIds.startPageContainer, newFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Puts in a new BrowserFragment, which the rest of this class reaches through
     * BrowserFragment.current.
     */
    private void showBrowserFragment() {
        BrowserFragment newFragment = new BrowserFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(ViewIds.browserContainer, newFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Only switches to the filled star when the current tab's record is bookmarked; the outline
     * star is set by showStarButton.
     */
    public void updateStarIcon() {
        for (int j = 0; j < tabs.size(); j++) {
            TabItem tabItem = tabs.get(j);
            if (tabItem.getWebViewId() == currentTabId && tabItem.isBookmarked()) {
                starIcon.setImageResource(DrawableIds.icStarFilled);
            }
        }
        for (int i = 0; i < BrowMainAct.instance.webViewEntries.size(); i++) {
            LinkItem entry = BrowMainAct.instance.webViewEntries.get(i);
            if (entry.tabId == BrowMainAct.instance.currentTabId) {
            }
        }
        for (int i = 0; i < BrowserFragment.current.downloads.size(); i++) {
            DetectedVideo progressItem = (DetectedVideo) BrowserFragment.current.downloads.get(i);
            if (progressItem.getTabId() == BrowMainAct.instance.currentTabId) {
            }
        }
    }

    /**
     * Does nothing when the menu is already hidden; otherwise it plays the closing animations and
     * hides the views 200 ms later.
     */
    private void collapseMenu() {
        if (overlayView.getVisibility() == View.VISIBLE) {
            overlayFrame.startAnimation(fadeOutAnim);
            overlayView.startAnimation(panelCloseAnim);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideOverlay();
                }
            }, 200);
        }
    }

    /**
     * Opens the suggestion panel with the keyboard and rebuilds the suggestion list from every
     * history row in the database.
     */
    public void showHistoryPanel() {
        suggestionsPanel.setVisibility(View.VISIBLE);
        urlField.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

        historyList = historyDb.getAll();
        if (BookmarksFragment.instance.rootView.getVisibility()==View.VISIBLE) {
            // The address bar is cleared only when the start page is showing, so editing a page's
            // address keeps the current text.
            urlField.setText("");
        }
        // Reverses the order getAll returned; unfilteredHistory is then copied from this reversed
        // list, so filtered results keep the same order.
        Collections.reverse(historyList);
        unfilteredHistory = new ArrayList<>(historyList);
        // With no history, the list is hidden and the previous adapter is kept.
        if (historyList.isEmpty()) {
            suggestionList.setVisibility(View.GONE);
            return;
        }
        // A tap on a row opens that page and the delete action removes the entry; the callback
        // slot given null is left unset.
        suggestionAdapter = new SyncListAdapter(
                getApplicationContext(),
                historyList,
                item -> openHistoryItem(item),
                null,
                item -> deleteHistoryItem(item));

        suggestionList.setAdapter(suggestionAdapter);
    }

    /**
     * Shows the footer only while the keyboard is up, as reported by addKeyboardListener.
     */
    private void setFooterVisible(boolean visible) {
        suggestionsFooter.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    /**
     * Same rule as setFooterVisible, used by the second keyboard listener.
     */
    private void setFooterVisibleOnKeyboard(boolean visible) {
        suggestionsFooter.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    private void showEngineDialog() {
        final String[] engineNames = {"Google", "Yahoo", "Bing", "DuckDuckGo", "Ask", "AOL"};
        // Index-aligned with engineNames and engineIcons; the chosen position picks the name, the
        // prefix and the icon together.
        final String[] engines =
                {"https://www.google.com/search?q=",
                        "https://search.yahoo.com/mobile/s?p=",
                        "http://www.bing.com/search?q=",
                        "https://duckduckgo.com/?q=",
                        "http://www.ask.com/web?q=",
                        "http://search.aol.com/aol/search?s_chn=prt_bon-mobile&q="};
        final Dialog dialog = new Dialog(this, ResourceIds.dialogTheme);

        View dialogView = getLayoutInflater().inflate(ResourceIdsSetTwo.dialogSearchEngine, null);

        ListView engineList = dialogView.findViewById(ViewIds.engineList);
        final IconListAdapter adapter = new IconListAdapter(this, engineNames, engineIcons, prefs.getInt("enginePos", 0));
        engineList.setAdapter(adapter);
        engineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Both the url prefix and its index are stored: loadUrlInTab reads "searchString",
                // and onCreate and this dialog read "enginePos". Picking DuckDuckGo stores
                // position 3 and the fourth prefix, so a later search for "cats" appends "cats" to
                // that prefix.
                prefs.edit().putString("searchString", engines[position]).putInt("enginePos", position).apply();

                adapter.setSelected(position);
                dialog.dismiss();
                engineIcon.setImageResource(engineIcons[position]);
            }
        });

        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Shown when incognito is turned off. Confirming destroys every tab's WebView, empties the tab
     * list and opens one new tab on the start page; cancelling only turns incognito off.
     */
    private void showConfirmationDialog() {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setMessage(StringRes.stringClearMessage)
                .setPositiveButton(StringRes.stringClearConfirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        PrefsUtil.setIncognito(getApplicationContext(), false);
                        for (int i = 0; i < tabs.size(); i++) {
                            TabItem item = tabs.get(i);
                            BrowserWebView wv = (BrowserWebView)BrowserFragment.current.webContainer.findViewById(item.getWebViewId());
                            wv.destroy();
                        }
                        tabs.clear();
                        // Redraws the tab list after clearing tabs so no card points at a
                        // destroyed view; createWebTab then adds the fresh tab.
                        tabAdapter.notifyDataSetChanged();
                        BrowserFragment.current.createWebTab();
                        showTabsView();
                        Toast.makeText(BrowMainAct.this, StringRes.stringDataCleared, Toast.LENGTH_SHORT).show();
                        updateShieldIcon(false);
                    }
                })
                .setTitle(StringRes.stringClearTitle)
                .setNegativeButton(StringRes.stringCancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        PrefsUtil.setIncognito(getApplicationContext(), false);
                        Toast.makeText(BrowMainAct.this, StringRes.stringDataCleared, Toast.LENGTH_SHORT).show();
                        updateShieldIcon(false);
                    }
                })
                .create()
                .show();
    }

    /**
     * Passing a value sets the icon from it directly, as callers do right after changing the
     * incognito setting; with no argument the stored setting is read.
     */
    public void updateShieldIcon(boolean... args) {
        boolean incognitoMode;
        if (args != null && args.length > 0) {
            incognitoMode = args[0];
        } else {
            incognitoMode = PrefsUtil.isIncognito(getApplicationContext());
        }
        shieldIcon.setImageResource(incognitoMode ? DrawableIds.icShieldOn : DrawableIds.icShieldOff);
    }

    /**
     * Reports whether the keyboard appears to be shown, as judged from the suggestion panel's
     * height changes.
     */
    public interface KeyboardListener {
        void onKeyboardStateChanged(boolean visible);
    }

    /**
     * A drop in the panel's height between layouts is taken as the keyboard opening, and a rise as
     * it closing. Going from 1600 px to 900 px reports true, and back to 1600 px reports false.
     */
    public void addKeyboardListener(final KeyboardListener listener) {
        suggestionsPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private int previousHeight;

            @Override
            public void onGlobalLayout() {
                int height = suggestionsPanel.getHeight();
                // The first layout only records the height, since there is nothing to compare it
                // with yet; an unchanged height reports nothing.
                if (previousHeight != 0 ) {
                    if (previousHeight > height) {
                        listener.onKeyboardStateChanged(true);
                    } else if (previousHeight < height) {
                        listener.onKeyboardStateChanged(false);
                    }
                }
                this.previousHeight = height;
            }
        });
    }


    /**
     * Asks before leaving. The checkbox starts from "cbHistory", and confirming clears the
     * cookies, clears the history database when the box is checked, finishes the activity and asks
     * AdManager to show an interstitial.
     */
    public void showClearDataDialog() {
        final Dialog dialog = new Dialog(this, ResourceIds.dialogTheme);
        View dialogView = getLayoutInflater().inflate(ResourceIdsSetTwo.dialogExit, null);
        dialog.setContentView(dialogView);
        final MaterialCheckBox historySwitch = dialogView.findViewById(ViewIds.historyCheckbox);
        historySwitch.setChecked(prefs.getBoolean("cbHistory", false));
        // Each check change writes "cbHistory" through onCheckedChanged, so the box reopens in the
        // same state next time.
        historySwitch.setOnCheckedChangeListener(this);
        dialogView.findViewById(ViewIds.historyCheckboxRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the whole row toggles the box, which also fires onCheckedChanged, and
                // stores the new state with PrefsUtil.setHistoryClear as well.
                historySwitch.setChecked(!historySwitch.isChecked());
                PrefsUtil.setHistoryClear(getApplicationContext(), historySwitch.isChecked());
            }
        });

        dialogView.findViewById(ViewIds.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(ViewIds.exitConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The checkbox is read only at the moment of confirming, so its last state decides
                // whether the history is wiped.
                if (historySwitch.isChecked()) {
                    historyDb.clearAll();
                }
                CookieManager.getInstance().removeAllCookie();
                finish();
                AdManager.showInterstitialWithInterval(BrowMainAct.this, null);
            }
        });
        dialog.show();
    }

    /**
     * Drives the tab list gestures: vertical drags move a tab within tabs, and horizontal swipes
     * close it, choosing a neighbouring tab when the closed tab was on screen.
     */
    public class TabSwipeCallback extends ItemTouchHelper.SimpleCallback {
        private final TabAdapter tabAdapter;

        public TabSwipeCallback(TabAdapter tabAdapter) {
            // Up and down are the drag directions and left and right the swipe directions, so one
            // gesture cannot both reorder and close.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            this.tabAdapter = tabAdapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {

            // The tab is moved in tabs before the adapter is told, so the list and the cards stay
            // in the same order; each move gives a 70 ms vibration.
            TabItem ti = tabs.get(from.getAdapterPosition());
            tabs.remove(from.getAdapterPosition());
            tabs.add(to.getAdapterPosition(), ti);
            tabAdapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(70);
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The closed tab's WebView is found through its record before the record is removed,
            // since after removal its position no longer points at it.
            BrowserWebView wv = (BrowserWebView)BrowserFragment.current.webContainer.findViewById(tabs.get(viewHolder.getAdapterPosition()).getWebViewId());
            // i is stepped back after each removal so the entry that slides into the freed index
            // is also checked.
            for (int i = 0; i < instance.webViewEntries.size(); i++) {
                LinkItem entry = instance.webViewEntries.get(i);
                if (entry.tabId == wv.getId()) {
                    instance.webViewEntries.remove(i);
                    i--;
                }
            }
            wv.setVisibility(View.GONE);
            wv.destroy();
            // Only closing the visible tab needs a new current tab; closing a tab in the
            // background leaves currentTabId as it is.
            if (currentTabId == tabs.get(viewHolder.getAdapterPosition()).getWebViewId()) {
                // The tab at position 0 has no previous tab, so the next one at position 1 becomes
                // current instead.
                if (viewHolder.getAdapterPosition()==0) {
                    // the only tab has no neighbour to switch to
                    if (tabs.size() != 1) {
                        WebView secWv = (BrowserWebView) BrowserFragment.current.webContainer.findViewById(tabs.get(viewHolder.getAdapterPosition()+1).getWebViewId());
                        if (tabs.get(viewHolder.getAdapterPosition()+1).isStartPage()) {
                            showTabsView();
                        }
                        secWv.setVisibility(View.VISIBLE);
                        instance.urlField.setText(secWv.getUrl());
                        BrowserFragment.current.titleView.setText(secWv.getTitle());
                        try {
                            Bitmap bmp = secWv.getFavicon();
                            BrowserFragment.current.faviconView.setImageBitmap(bmp);
                        } catch (Exception e) {
                            BrowserFragment.current.faviconView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                    DrawableIds.icDefaultFavicon));
                        }
                        boolean itemFound = false;
                        for (int i = 0; i < BrowserFragment.current.downloads.size(); i++) {
                            DetectedVideo item = (DetectedVideo) BrowserFragment.current.downloads.get(i);
                            // The floating button is shown only if a detected video belongs to
                            // this tab and has the same url as its page.
                            if (secWv.getId() == item.getTabId() && item.getUrl().equals(secWv.getUrl())) {
                                BrowserFragment.current.fab.setVisibility(View.VISIBLE);
                                itemFound = true;
                                break;
                            }
                        }
                        if (!itemFound) {
                            BrowserFragment.current.fab.setVisibility(View.GONE);
                        }
                        currentTabId = secWv.getId();
                        tabAdapter.notifyItemChanged(viewHolder.getAdapterPosition()+1);
                    }
                } else {
                    // Any other position hands over to the previous tab: closing the visible tab C
                    // in [A, B, C] makes B current, and its url, title, favicon and video button
                    // are shown.
                    WebView secWv = (BrowserWebView) BrowserFragment.current.webContainer.findViewById(tabs.get(viewHolder.getAdapterPosition()-1).getWebViewId());
                    if (tabs.get(viewHolder.getAdapterPosition()-1).isStartPage()) {
                        showTabsView();
                    }
                    instance.urlField.setText(secWv.getUrl());
                    BrowserFragment.current.titleView.setText(secWv.getTitle());
                    try {
                        Bitmap bmp = secWv.getFavicon();
                        BrowserFragment.current.faviconView.setImageBitmap(bmp);
                    } catch (Exception e) {
                        BrowserFragment.current.faviconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.icDefaultFavicon));
                    }
                    boolean itemFound = false;
                    for (int i = 0; i < BrowserFragment.current.downloads.size(); i++) {
                        DetectedVideo item = (DetectedVideo) BrowserFragment.current.downloads.get(i);
                        if (secWv.getId() == item.getTabId() && item.getUrl().equals(secWv.getUrl())) {
                            BrowserFragment.current.fab.setVisibility(View.VISIBLE);
                            itemFound = true;
                            break;
                        }
                    }
                    if (!itemFound) {
                        BrowserFragment.current.fab.setVisibility(View.GONE);
                    }
                    secWv.setVisibility(View.VISIBLE);
                    currentTabId = secWv.getId();
                    tabAdapter.notifyItemChanged(viewHolder.getAdapterPosition()-1);
                }
            }
            // The record is removed only after the handover, because the neighbour was found by
            // its position relative to this one.
            tabs.remove(viewHolder.getAdapterPosition());
            tabAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
            // Closing the last tab opens a fresh one on the start page and closes the switcher, so
            // the list is never left empty.
            if (tabs.size()==0) {
                BrowserFragment.current.createWebTab();
                showTabsView();
                hideStartPage();
            }
            tabCountText.setText(String.valueOf(tabs.size()));
            // The adapter is set on the list again after one second, once the removal animation
            // has run.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTabAdapter();
                }
            }, 1000);
        }

        private void setTabAdapter() {
            tabList.setAdapter(tabAdapter);
        }
    }
}
