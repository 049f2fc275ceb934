/*
 * Shows saved bookmarks as a four-column grid of tiles that ends with an add tile, backed by the
 * shared history database. onCreateView builds the grid and adapter. loadBookmarks then seeds five
 * default entries with icon files the first time the bookmarks folder is missing, reads the stored
 * rows in reverse order and appends the add tile. A tap opens a bookmark in a tab or opens the add
 * dialog; a long press offers deletion behind a five-second countdown. The bookmarks list is
 * shared with the adapter, so every addition and removal edits it in place and sends a matching
 * adapter notification.
 */
package app.ui2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.precacheAds.AdManager;
import com.precacheAds.NativeAdListener;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ellanex.surfer.Acts.BrowMainAct;

import vault.timerlock.MyApplication;
import vault.timerlock.ResourceIds;
import vault.timerlock.ColorIds;
import vault.timerlock.DrawableIds;
import vault.timerlock.ViewIds;
import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.StringRes;

import app.browser.tabs.FolderAdapter;
import app.util.HistoryDatabase;
import app.util.PrefsUtil;

import app.model.BookmarkEntry;

public class BookmarksFragment extends Fragment implements View.OnClickListener
{

    public View rootView;
    RecyclerView recyclerView;
    public FolderAdapter adapter;
    /**
     * Raw list of BookmarkEntry objects. After loadBookmarks its last element is the add tile, and
     * new bookmarks are inserted just before it.
     */
    public ArrayList bookmarks = new ArrayList();
    GridLayoutManager gridLayoutManager;
    public HistoryDatabase database;
    /**
     * Set on each view creation to this fragment. saveNewBookmark and other screens reach the live
     * list, adapter and database through it.
     */
    public static BookmarksFragment instance;

    public BookmarksFragment()
    {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(ResourceIdsSetTwo.fragmentBookmarks, container, false);
        // Assigned before applyTheme below, which is called through this field.
        instance = this;

        database = HistoryDatabase.getInstance(getActivity());

        recyclerView = rootView.findViewById(ViewIds.bookmarksGrid);

        // The adapter starts with the field's empty list. loadBookmarks later replaces the field
        // and hands the new list over with setItems, so the adapter has to exist before
        // loadBookmarks runs.
        adapter = new FolderAdapter(getActivity(), bookmarks, (entry) -> onBookmarkClick(entry), (entry) -> onBookmarkLongClick(entry));
        recyclerView.setHasFixedSize(true);

        gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(gridLayoutManager);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        recyclerView.setAdapter(adapter);


        // Runs after setAdapter because it ends by calling adapter.setItems.
        loadBookmarks();

        rootView.findViewById(ViewIds.historyButton).setOnClickListener(this); // open history panel

        // Picks night or day colors from the flag held by the main activity. It runs after
        // loadBookmarks, so its notifyDataSetChanged redraws the loaded tiles.
        instance.applyTheme(BrowMainAct.instance.historyClearPref);

        final FrameLayout nativeAdContainer = rootView.findViewById(ViewIds.nativeAdContainer);
        // The listener only records in a global application flag that the ad was closed. The final
        // argument is a remote-config boolean read at this moment.
        AdManager.showNativeAd(getActivity(), (LifecycleOwner)getActivity(), nativeAdContainer, true, new NativeAdListener()
                {
                    @Override
                    public void onAdClosed()
                    {
                        MyApplication.adDismissed = true;
                    }
                }, FirebaseRemoteConfig.getInstance().getBoolean("smallOneBrowser"));

        return rootView;
    } // OnCreateView

    // load bookmarks from DB
    public void loadBookmarks()
    {

        // The folder in the app's private files directory doubles as a first-run marker: defaults
        // are created only when it is missing.
        File bookmarksDir = new File(getActivity().getFilesDir() + "/bookmarks");

        if (!bookmarksDir.exists())
        {
            // The folder is made before createDefaultBookmarks because the icon PNGs are written
            // into it. Because the folder now exists, a failure that is printed below is not
            // retried on later loads.
            bookmarksDir.mkdir();
            try
            {
                createDefaultBookmarks();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        // Replaces the field with a fresh list from the database. It is reversed so the database's
        // last row appears first in the grid.
        bookmarks = database.getBookmarks();

        if (!bookmarks.isEmpty())
        {

            Collections.reverse(bookmarks);
        }


        // A synthetic tile with an empty URL and icon and a fixed color. The click handlers tell
        // it apart from real bookmarks only by its add-tile flag.
        BookmarkEntry addItem = new BookmarkEntry();
        addItem.setTitle(getString(StringRes.addTileLabel));
        addItem.setUrl("");
        addItem.setIconPath("");
        addItem.setColor(0xff2196f3);
        addItem.setAddTile(true);


        // Appended last so it stays at the end of the grid; saveNewBookmark depends on that
        // position.
        bookmarks.add(addItem);

        adapter.setItems(bookmarks);


    }


    @Override
    public void onClick(View v)
    {
        // Only the history button registers this fragment as its listener.
        if (v.getId() == ViewIds.historyButton)
        {
            BrowMainAct.instance.showHistoryPanel();
        }
    }

    // create some default bookmarks
    private void createDefaultBookmarks() throws FileNotFoundException
    {
        // Each default follows the same steps. It decodes a bundled drawable and writes it as a
        // PNG at quality 100 into the bookmarks folder. It then stores the title, URL, icon path
        // and color as a database row. deleteBookmark later removes the icon file at that same
        // stored path.
        String savePath = getActivity().getFilesDir() + "/bookmarks/";
        String path;
        Bitmap defaultBitmap;

        // ask.com
        path = savePath + "Ask.com.png";
        defaultBitmap = BitmapFactory.decodeResource(getActivity().getResources(), DrawableIds.askIcon);
        defaultBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(path));
        database.addBookmark("ASK.com", "https://www.ask.com/", path, 0xffcf0000);


        // yahoo.com
        path = savePath + "Yahoo.png";
        defaultBitmap = BitmapFactory.decodeResource(getActivity().getResources(), DrawableIds.yahooIcon);
        defaultBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(path));
        database.addBookmark("Yahoo", "https://search.yahoo.com/", path, 0xff3b0186);

        // duckduckgo
        path = savePath + "DuckDuckGo.png";
        defaultBitmap = BitmapFactory.decodeResource(getActivity().getResources(), DrawableIds.duckDuckGoIcon);
        defaultBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(path));
        database.addBookmark("DuckDuckGo", "https://duckduckgo.com/", path, 0xffde5833);

        //facebook.com
        path = savePath + "Facebook.png";
        defaultBitmap = BitmapFactory.decodeResource(getActivity().getResources(), DrawableIds.facebookIcon);
        defaultBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(path));
        database.addBookmark("Facebook", "https://m.facebook.com/", path, 0xff3b5998);

        // google
        path = savePath + "Google.png";
        defaultBitmap = BitmapFactory.decodeResource(getActivity().getResources(), DrawableIds.googleIcon);
        defaultBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(path));
        database.addBookmark("Google", "https://www.google.com/", path, 0xff4285f4);

    }

    private void onBookmarkClick(BookmarkEntry entry) {
        // The add tile opens the entry dialog. Any other tile loads its URL through the main
        // activity, with true as the second argument.
        if (!entry.isAddTile())
        {
            BrowMainAct.instance.loadUrlInTab(entry.getUrl(), true);
        } else
        {
            showAddBookmarkDialog();
        }
    }

    private void onBookmarkLongClick(BookmarkEntry entry) {
        // Long presses on the add tile are ignored, so it can never be deleted.
        if (!entry.isAddTile()) showDeleteDialog(entry);
    }

    private void showDeleteDialog(BookmarkEntry entry) {
        // The positive button runs deleteBookmark; the negative button only closes the dialog.
        Dialog deleteDialog = new MaterialAlertDialogBuilder(BrowMainAct.instance)
                .setTitle(StringRes.deleteTitle)
                .setPositiveButton(StringRes.deleteTitle, (dialog, pos) -> deleteBookmark(entry, dialog, pos))
                .setMessage(StringRes.deleteMessage)
                .setNegativeButton(StringRes.cancelText, null).create();

        deleteDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // keep the delete button disabled for five seconds
                final Button positiveButton = ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                // The button is disabled inside onShow because an AlertDialog's buttons exist only
                // once the dialog is shown.
                positiveButton.setEnabled(false);
                final CharSequence positiveText = positiveButton.getText();
                // Counts down 5000 ms and ticks every 100 ms.
                new CountDownTimer(5000, 100)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        // toSeconds truncates, so adding 1 counts from 5 down to 1. For example,
                        // 4300 ms left gives 4 + 1, shown as "(5)", and 900 ms left gives 0 + 1,
                        // shown as "(1)".
                        positiveButton.setText(String.format(Locale.getDefault(), "%s (%d)",
                                positiveText, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                    }

                    @Override
                    public void onFinish()
                    {
                        // Re-enables the button and restores the label captured before the
                        // countdown began.
                        positiveButton.setEnabled(true);
                        positiveButton.setText(positiveText);
                    }
                }.start();
            }
        });
        deleteDialog.show();
    }

    private void deleteBookmark(BookmarkEntry entry, DialogInterface dialog, int which) {
        // The icon path is read from the database while the row still exists; the row is deleted
        // only afterwards.
        File icon = new File(database.getBookmarkPath(entry.getUrl()));
        if (icon.exists()) icon.delete();
        database.deleteBookmark(entry.getUrl());

        // One index drives both the list removal and the adapter notification, so the grid
        // animates the matching tile.
        int index = bookmarks.indexOf(entry);
        bookmarks.remove(index);
        adapter.notifyItemRemoved(index);
    }

    private void showAddBookmarkDialog() {
        final Dialog bookmarkDialog = new Dialog(getActivity(), ResourceIds.dialogTheme);
        final View view = getActivity().getLayoutInflater().inflate(ResourceIdsSetTwo.dialogAddBookmark, null);
        bookmarkDialog.setContentView(view);

        final EditText titleInput = view.findViewById(ViewIds.bookmarkTitleInput);
        final EditText urlInput = view.findViewById(ViewIds.bookmarkUrlInput);

        titleInput.requestFocus();

        // Posted 500 ms ahead, so it runs after bookmarkDialog.show() below has put the input on
        // screen.
        new Handler().postDelayed(() -> showKeyboard(titleInput), 500);

        view.findViewById(ViewIds.cancelButton).setOnClickListener((v) -> dismissDialog(bookmarkDialog, v));
        view.findViewById(ViewIds.saveButton).setOnClickListener((v) -> saveNewBookmark(titleInput, urlInput, bookmarkDialog, v));

        bookmarkDialog.show();
    }

    private void showKeyboard(EditText input) {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * With an empty title, or with a URL that is empty or fails PrefsUtil.isWebUrl, a toast is
     * shown and the dialog stays open for correction.
     */
    private void saveNewBookmark(EditText titleField, EditText urlField, Dialog dialog, View v) {
        // Appending "" turns the Editable into a String.
        String title = titleField.getText() + "";
        String url = urlField.getText() + "";

        if (title.length() < 1) {
            Toast.makeText(getActivity(), StringRes.urlEmptyError, Toast.LENGTH_SHORT).show();
        } else if (url.length() < 1 || !PrefsUtil.isWebUrl(url)) {
            Toast.makeText(getActivity(), StringRes.invalidUrlError, Toast.LENGTH_SHORT).show();
        } else {
            BookmarkEntry bookmark = new BookmarkEntry();
            bookmark.setUrl(url);
            bookmark.setTitle(title);
            bookmark.setIconPath("");
            bookmark.setAddTile(false);
            // The tile color is whatever addBookmark returns. The new row is stored with an empty
            // icon path and color 0.
            bookmark.setColor(BookmarksFragment.instance.database.addBookmark(title, url, "", 0));

            // Inserts at size-1, just ahead of the add tile. For example, with three bookmarks
            // plus the add tile (size 4), the new entry goes to index 3. The list grows to 5, and
            // notifyItemInserted(5 - 2) names the same index 3.
            BookmarksFragment.instance.bookmarks.add(BookmarksFragment.instance.bookmarks.size() - 1, bookmark);
            BookmarksFragment.instance.adapter.notifyItemInserted(BookmarksFragment.instance.bookmarks.size() - 2);

            dialog.dismiss();
        }
    }

    public void applyTheme(Boolean nightMode)
    {
        if (nightMode)
        {
            // Both branches restyle the same four views, using dark or light resources.
            rootView.findViewById(ViewIds.bookmarksLayout).setBackgroundColor(this.getResources().getColor(ColorIds.darkBackground));
            rootView.findViewById(ViewIds.searchBox).setBackgroundResource(DrawableIds.searchBoxDark);
            // Padding is set again after each background change, because setBackgroundResource can
            // replace the view's padding with the drawable's own padding.
            rootView.findViewById(ViewIds.searchBox).setPadding(10, 0, 0, 0);
            ((TextView)rootView.findViewById(ViewIds.searchBox)).setTextColor(getResources().getColor(ColorIds.darkText));
            rootView.findViewById(ViewIds.headerIcon).setBackgroundResource(DrawableIds.headerIconDark);
        } else
        {
            rootView.findViewById(ViewIds.bookmarksLayout).setBackgroundColor(this.getResources().getColor(ColorIds.lightBackground));
            rootView.findViewById(ViewIds.searchBox).setBackgroundResource(DrawableIds.searchBoxLight);
            rootView.findViewById(ViewIds.searchBox).setPadding(10, 0, 0, 0);
            ((TextView)rootView.findViewById(ViewIds.searchBox)).setTextColor(getResources().getColor(android.R.color.primary_text_light));
            rootView.findViewById(ViewIds.headerIcon).setBackgroundResource(DrawableIds.headerIconLight);

        }
        // Forces every tile to rebind after the colors change.
        adapter.notifyDataSetChanged();
    }

}
