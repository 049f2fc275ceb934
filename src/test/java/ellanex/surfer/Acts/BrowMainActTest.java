/*
 * Robolectric tests that drive BrowMainAct through its own views. They cover the start-page
 * bookmarks, the URL bar and search engines, history, tabs, incognito, exit, media detection and
 * the face-down gesture. Before each test, the HistoryDatabase singleton is reset by reflection so
 * the data starts from its defaults. open() then starts the activity and keeps act and db for the
 * helpers. The helpers type into the URL field and press go, feed titles and JS alerts straight
 * into the tab's shadow WebChromeClient, and advance the fake main-looper clock.
 * BrowserFragment.current and HistoryFragment.instance are read as statics.
 */
package ellanex.surfer.Acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.model.DetectedVideo;
import app.model.LinkItem;
import app.ui2.BrowserFragment;
import app.ui2.HistoryFragment;
import app.util.HistoryDatabase;
import app.util.PrefsUtil;
import app.web.BrowserWebView;
import vault.timerlock.DrawableIds;
import vault.timerlock.StringRes;
import vault.timerlock.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class BrowMainActTest {
    BrowMainAct act;
    HistoryDatabase db;

    @Before
    public void freshDatabase() throws Exception {
        // Setting the private static instance to null makes getInstance build a new database,
        // instead of reusing one left by an earlier test.
        Field f = HistoryDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        HistoryDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Starts the browser the way its own intent does and lets the fragments settle. */
    static BrowMainAct start() {
        // setup() takes the activity through create, start and resume and makes it visible. idle()
        // then runs the fragment work it posted.
        BrowMainAct a = Robolectric.buildActivity(BrowMainAct.class,
                new Intent(RuntimeEnvironment.getApplication(), BrowMainAct.class)).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int seconds) {
        // Advances the fake clock by whole seconds and runs the main-thread work due by then. The
        // tests use one second after a load and six seconds for the confirm lock.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    void open() {
        act = start();
        db = HistoryDatabase.getInstance(act);
    }

    WebView tab() {
        // The current tab's WebView is looked up in the fragment's container by act.currentTabId,
        // so the tab id is also the view id.
        return (WebView) BrowserFragment.current.webContainer.findViewById(act.currentTabId);
    }

    void go(String text) {
        act.urlField.setText(text);
        act.findViewById(ViewIds.goButton).performClick();
        wait(1);
    }

    void title(WebView view, String title) {
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
    }

    static JsResult jsResult() throws Exception {
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        // JsResult's constructor takes a ResultReceiver, reached here by name through reflection.
        // A dynamic proxy implementing it returns null from every method, so confirm or cancel on
        // the result does nothing.
        Object r = Proxy.newProxyInstance(receiver.getClassLoader(), new Class[]{receiver}, (p, m, a) -> null);
        return (JsResult) JsResult.class.getConstructor(receiver).newInstance(r);
    }

    void confirmLocked() {
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
        // The confirm button starts disabled and is enabled once 6 s of fake time pass, which
        // covers the 5 s lock.
        assertFalse(ok.isEnabled());
        wait(6);
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
    }

    @Test
    public void startPageHasDefaultsAddsAndDeletesBookmarks() {
        PrefsUtil.setHistoryClear(RuntimeEnvironment.getApplication(), false); // the light theme
        open();
        RecyclerView grid = act.findViewById(ViewIds.bookmarksGrid);
        // There are 6 tiles: 5 default bookmarks plus the add tile, which is last at index 5.
        // Adding one bookmark makes 7 tiles and 6 stored rows. Deleting one leaves 5 rows.
        assertEquals(6, grid.getAdapter().getItemCount());
        // The fragment's root view stays gone while the start page shows, and becomes visible once
        // a page loads.
        assertEquals(View.GONE, BrowserFragment.current.rootView.getVisibility());
        // the light theme's search box takes dark text
        assertEquals(act.getColor(android.R.color.primary_text_light),
                ((TextView) act.findViewById(ViewIds.searchBox)).getCurrentTextColor());

        // the add tile: an invalid url is refused, a valid one becomes a tile before the add tile
        grid.getChildAt(5).performClick();
        // Tile 5 is the add tile. Its dialog refuses text that is not a URL with a toast and keeps
        // the dialog open for a second try.
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(ViewIds.bookmarkTitleInput)).setText("Example");
        ((EditText) add.findViewById(ViewIds.bookmarkUrlInput)).setText("not a url");
        add.findViewById(ViewIds.saveButton).performClick();
        assertEquals(act.getString(StringRes.invalidUrlError), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(ViewIds.bookmarkUrlInput)).setText("https://example.com/");
        add.findViewById(ViewIds.saveButton).performClick();
        assertEquals(7, grid.getAdapter().getItemCount());
        assertTrue(db.isBookmarkedStatus("https://example.com/"));

        // long press deletes (after the 5 s lock) the tile and its stored row
        idle();
        grid.getChildAt(0).performLongClick();
        confirmLocked();
        // Tile 0 is the google.com default, so its stored row is gone after the confirmed delete.
        assertFalse(db.isBookmarkedStatus("https://www.google.com/"));
        assertEquals(5, db.getBookmarks().size());
    }

    @Test
    public void urlsLoadSearchesGoToTheEngineAndNavigationWorks() {
        open();
        go("example.com");
        assertEquals("https://example.com", shadowOf(tab()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, BrowserFragment.current.rootView.getVisibility());
        go("https://example.org/page");
        assertEquals("https://example.org/page", shadowOf(tab()).getLastLoadedUrl());
        go("red cats");
        // Text with a space is sent to the default engine with the query appended as typed, space
        // included.
        assertEquals("https://www.google.com/search?q=red cats", shadowOf(tab()).getLastLoadedUrl());
        go(" ");
        // Blank input loads nothing and shows the empty-URL toast instead.
        assertEquals(act.getString(StringRes.stringEmptyUrl), ShadowToast.getTextOfLatestToast());

        act.urlField.setText("");
        act.findViewById(ViewIds.wwwKey).performClick();
        act.findViewById(ViewIds.slashKey).performClick();
        act.findViewById(ViewIds.comKey).performClick();
        assertEquals("www./.com", act.urlField.getText().toString());

        // the menu's back and forward buttons reach the WebView
        shadowOf(tab()).setCanGoBack(true);
        // The shadow has already been told the tab can go back, so the menu's back button reaches
        // goBack once.
        act.findViewById(ViewIds.backButton).performClick();
        assertEquals(1, shadowOf(tab()).getGoBackInvocations());
        BrowserFragment.current.stopButton.performClick();
        // Stopping a load shows the reload button in place of stop, and reload then calls the
        // WebView's reload once.
        assertEquals(View.VISIBLE, BrowserFragment.current.reloadButton.getVisibility());
        BrowserFragment.current.reloadButton.performClick();
        assertEquals(1, shadowOf(tab()).getReloadInvocations());

        title(tab(), "Red cats");
        // A received title for the current tab appears in the fragment's title view.
        assertEquals("Red cats", BrowserFragment.current.titleView.getText().toString());
    }

    @Test
    public void historyIsRecordedFilteredAndCleared() {
        open();
        WebView first = tab();
        go("example.com");
        title(first, "Example");
        // createWebTab makes the new tab current, so the next go and tab() act on it while first
        // stays in the background.
        BrowserFragment.current.createWebTab();
        go("other.org");
        title(tab(), "Other");
        // a title from a background tab is stored with that tab's own title
        title(first, "Example two");
        // Row 1 is the example.com entry. The later title that arrived from the background tab is
        // stored on that tab's own row, not on the current tab's row.
        assertEquals("Example two", db.getAll().get(1).number);
        assertEquals("https://example.com", db.getAll().get(1).url);

        // Tapping the title opens the suggestions panel with both history rows. Typed text filters
        // them regardless of case, so OTHER keeps only other.org.
        BrowserFragment.current.titleView.performClick();
        RecyclerView list = act.findViewById(ViewIds.suggestionsList);
        assertEquals(View.VISIBLE, act.suggestionsPanel.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        act.urlField.setText("OTHER");
        assertEquals(1, list.getAdapter().getItemCount());
        act.urlField.setText("");
        idle();
        // Laying the list out by hand creates row 0. Its action icon deletes that history entry
        // from the database.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).findViewById(ViewIds.actionIcon).performClick();
        assertEquals(1, db.getAll().size());
        act.urlField.setText("o"); // both urls hold an "o": the deleted one stays gone
        assertEquals(1, list.getAdapter().getItemCount());

        // The history button is looked up inside the menu panel, and HistoryFragment.instance is
        // ready after one second of fake time.
        act.findViewById(ViewIds.menuPanel).findViewById(ViewIds.historyButton).performClick();
        wait(1);
        HistoryFragment.instance.rootView.findViewById(ViewIds.clearHistoryButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(db.getAll().isEmpty());
    }

    @Test
    public void pickedEngineIsUsedForSearches() {
        open();
        act.findViewById(ViewIds.engineButton).performClick();
        ListView engines = ShadowDialog.getLatestDialog().findViewById(ViewIds.engineList);
        // Picking row 3 saves enginePos 3, and later searches use DuckDuckGo's query URL.
        shadowOf(engines).performItemClick(3);
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(act).getInt("enginePos", 0));
        go("cats");
        assertEquals("https://duckduckgo.com/?q=cats", shadowOf(tab()).getLastLoadedUrl());
    }

    @Test
    public void closingATabSelectsItsNeighbourAndDropsItsMedia() {
        open();
        go("example.com");
        int first = act.currentTabId;
        act.findViewById(ViewIds.tabSwitcherButton).performClick();
        act.findViewById(ViewIds.newTabButton).performClick();
        wait(1);
        int second = act.currentTabId;
        assertEquals(2, act.tabs.size());
        // Two picture links belong to the second tab and one to the first, and the video below
        // belongs to the first tab. This lets the close check show that only the closed tab's
        // media is dropped.
        act.webViewEntries.add(new LinkItem("http://127.0.0.1/a.jpg", second));
        act.webViewEntries.add(new LinkItem("http://127.0.0.1/b.jpg", second));
        act.webViewEntries.add(new LinkItem("http://127.0.0.1/c.jpg", first));
        DetectedVideo video = new DetectedVideo();
        video.setPath("http://127.0.0.1/v.mp4");
        video.setTabId(first);
        video.setUrl("https://example.com");
        BrowserFragment.current.downloads.add(video);

        act.findViewById(ViewIds.tabSwitcherButton).performClick();
        RecyclerView tabs = act.findViewById(ViewIds.tabsRecycler);
        tabs.measure(1000, 2000);
        tabs.layout(0, 0, 1000, 2000);
        // Row 0 of the tab list is the second tab here. After it closes, the first tab is current
        // and only the first tab's link remains.
        View close = tabs.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.tabCloseButton);
        close.performClick();
        close.performClick(); // a second tap while the row leaves does nothing
        idle();
        assertEquals(1, act.tabs.size());
        assertEquals(first, act.currentTabId);
        assertEquals(1, act.webViewEntries.size());
        assertEquals(first, act.webViewEntries.get(0).tabId);
        // The video button stays visible, because the first tab's video is still listed.
        assertEquals(View.VISIBLE, BrowserFragment.current.fab.getVisibility());
    }

    @Test
    public void starBookmarksThePageAndRemovesItAfterConfirming() {
        open();
        go("example.com");
        title(tab(), "Example Domain");
        act.findViewById(ViewIds.bookmarkButton).performClick();
        assertTrue(db.isBookmarkedStatus("https://example.com"));
        // Starring the page also saves an icon file under files/bookmarks. For the title Example
        // Domain, the file is Example.png.
        assertTrue(new File(act.getFilesDir(), "bookmarks/Example.png").exists());

        act.findViewById(ViewIds.bookmarkButton).performClick();
        // A tap on a starred page asks, behind the confirm lock, to remove it, and the star
        // returns to its outline icon.
        confirmLocked();
        assertFalse(db.isBookmarkedStatus("https://example.com"));
        assertEquals(DrawableIds.starOutline, shadowOf(act.starIcon.getDrawable()).getCreatedFromResId());

        // a bookmark whose icon file is gone is removed all the same
        act.findViewById(ViewIds.bookmarkButton).performClick();
        // The first tap re-adds the bookmark, and its icon file is then deleted before the second
        // tap removes it.
        assertTrue(new File(act.getFilesDir(), "bookmarks/Example.png").delete());
        act.findViewById(ViewIds.bookmarkButton).performClick();
        confirmLocked();
        assertFalse(db.isBookmarkedStatus("https://example.com"));
        assertEquals(DrawableIds.starOutline, shadowOf(act.starIcon.getDrawable()).getCreatedFromResId());

        // a new tab shows the start page: there is no page to bookmark
        act.findViewById(ViewIds.tabSwitcherButton).performClick();
        act.findViewById(ViewIds.newTabButton).performClick();
        wait(1);
        act.findViewById(ViewIds.bookmarkButton).performClick();
        // A tap on the start page adds nothing. The 5 defaults remain, since the example.com
        // bookmark was removed above.
        assertEquals(5, db.getBookmarks().size());
    }

    @Test
    public void incognitoKeepsNoHistoryAndTurningItOffResetsTabs() {
        open();
        act.findViewById(ViewIds.incognitoButton).performClick();
        // Incognito is stored through PrefsUtil, and while it is on, loading and titling a page
        // writes no history rows.
        assertTrue(PrefsUtil.isIncognito(act));
        go("example.com");
        title(tab(), "Example");
        assertTrue(db.getAll().isEmpty());

        act.findViewById(ViewIds.incognitoButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(PrefsUtil.isIncognito(act));
        // Turning incognito off, once confirmed, leaves a single tab that shows the start page.
        assertEquals(1, act.tabs.size());
        assertTrue(act.tabs.get(0).isStartPage());
    }

    @Test
    public void exitClearsHistoryOnlyWhenChecked() {
        open();
        go("example.com");
        title(tab(), "Example");
        act.findViewById(ViewIds.exitButton).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        // Two taps toggle the clear-history checkbox twice, so it ends unchecked and the exit
        // keeps the one history row.
        exit.findViewById(ViewIds.historyCheckboxRow).performClick();
        exit.findViewById(ViewIds.historyCheckboxRow).performClick();
        exit.findViewById(ViewIds.exitConfirmButton).performClick();
        assertTrue(act.isFinishing());
        assertEquals(1, db.getAll().size());
        // the unchecked row is remembered: the next start page is light
        assertFalse(start().historyClearPref);

        open();
        act.findViewById(ViewIds.exitButton).performClick();
        exit = ShadowDialog.getLatestDialog();
        // A single tap checks the box, so this exit clears all history.
        exit.findViewById(ViewIds.historyCheckboxRow).performClick();
        exit.findViewById(ViewIds.exitConfirmButton).performClick();
        assertTrue(db.getAll().isEmpty());
    }

    @Test
    public void finishedPageReportsItsPicturesAndVideos() throws Exception {
        open();
        go("example.com");
        WebView view = tab();
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://example.com");
        // When a page finishes, the tab evaluates MEDIA_SCRIPT.
        assertEquals(BrowserWebView.MEDIA_SCRIPT, shadowOf(view).getLastEvaluatedJavascript());
        // what the script alerts on this page
        shadowOf(view).getWebChromeClient().onJsAlert(view, "https://example.com",
                "[{\"src\":\"http://127.0.0.1/a.jpg\"},{\"src\":\"http://127.0.0.1/clip.mp4\"},{\"src\":\"http://127.0.0.1/b.png\"}]", jsResult());
        assertEquals(View.VISIBLE, BrowserFragment.current.fab.getVisibility());

        ListDetectedPicsAct pics = Robolectric.buildActivity(ListDetectedPicsAct.class).setup().get();
        // Of the three reported sources, the .jpg and .png count as pictures and the .mp4 is the
        // one video.
        assertEquals(2, pics.adapter.getItemCount());
        assertEquals(View.GONE, pics.findViewById(ViewIds.emptyText).getVisibility());

        // the video FAB lists the reported video
        BrowserFragment.current.fab.performClick();
        RecyclerView videos = ShadowDialog.getLatestDialog().findViewById(ViewIds.downloadsList);
        assertEquals(1, videos.getAdapter().getItemCount());

        // a tap on a link clears what the tab reported
        shadowOf(view).getWebChromeClient().onJsAlert(view, "https://example.com", "Clicked", jsResult());
        // The Clicked alert is not JSON. It empties the current tab's reported links.
        assertTrue(BrowserFragment.current.getLinksForTab().isEmpty());
    }

    /** The media script on a Google image result page sends each link as the page wrote it. */
    @Test
    public void googleImageLinksGiveThePictureUrl() throws Exception {
        open();
        go("https://www.google.com/search?q=cats&tbm=isch");
        WebView view = tab();
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        String sent;
        try {
            // Optimization level -1 runs Rhino in interpreted mode, without compiling the script
            // to bytecode.
            js.setOptimizationLevel(-1);
            org.mozilla.javascript.Scriptable page = js.initStandardObjects();
            // the page: location, one result link (the browser makes a.href absolute) and alert
            js.evaluateString(page, "var sent, location = {href: 'https://www.google.com/search?tbm=isch'};"
                    + "function alert(s) { sent = s; }"
                    + "var document = {addEventListener: function() {}, getElementsByTagName: function() {"
                    + " var raw = '/imgres?imgurl=http%3A%2F%2Fhost%2Fimg%2Fg1.jpg&imgrefurl=x';"
                    + " return [{href: 'https://www.google.com' + raw, getAttribute: function(n) { return raw; }}]; }};", "page", 1, null);
            js.evaluateString(page, BrowserWebView.MEDIA_SCRIPT, "script", 1, null);
            // sent holds whatever the script passed to alert. It is then fed to the tab as a JS
            // alert, as a real page would do.
            sent = (String) page.get("sent", page);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        shadowOf(view).getWebChromeClient().onJsAlert(view, "https://www.google.com/search?tbm=isch", sent, jsResult());
        assertEquals(1, act.webViewEntries.size());
        assertEquals("http://host/img/g1.jpg", act.webViewEntries.get(0).url);
    }

    @Test
    public void faceDownSendsTheUserHome() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("faceDown", true).apply();
        open();
        // A z value of about -9.5 m/s² means gravity points out of the screen side, so the phone
        // lies face down.
        android.hardware.SensorEvent e = org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setValues(new float[]{0f, 0f, -9.5f}).setSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER)).setTimestamp(1).build();
        act.faceDownListener.onSensorChanged(e);
        Intent home = shadowOf(act).getNextStartedActivity();
        // With faceDown enabled, that reading starts a HOME-category intent.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
