/*
 * Lists the regular files of one folder as SavedItem rows, sorted by name ignoring case, in a grid
 * whose layout comes from the static layoutMode. A tap sends the file by type to a photo, video,
 * audio or text viewer. A long press starts selection, and the menu then offers select all, move
 * out or delete, each behind a confirm dialog. Move and delete both end in removeMissing. The
 * static instance lets the viewers call onItemRemoved and onItemRestored to keep this list in step
 * while it is open.
 */
package vault.timerlock;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.access.StoragePermissions;
import app.copy.CopyListener;
import app.copy.CopyResult;
import app.copy.FileType;
import app.copy.MoveFilesTask;
import app.gallery.AlbumFilesAdapter;
import app.gallery.SavedItem;
import app.media2.MediaUtils;
import listeners.ItemOpener;
import listeners.LongPressHandler;

/**
 * The files of one album ("path"), in AlbumFilesAdapter. A tap opens the file in its viewer; a
 * long press starts the adapter's selection, whose menu moves the selected files out of the vault
 * or deletes them. The viewers reach the open album through the static instance.
 */
public class ExploreAlbAct extends BasePermissionActivity implements ItemOpener, LongPressHandler,
        AlbumFilesAdapter.SelectionListener {

    public static ExploreAlbAct instance;
    /**
     * Cell layout of AlbumFilesAdapter: 0 small squares, 1 two staggered columns, 2 full-width
     * rows, 3 two columns, 4 three columns.
     */
    public static int layoutMode = 0;

    public AlbumFilesAdapter adapter;
    String albumPath;
    boolean fromFake;
    final ArrayList<SavedItem> items = new ArrayList<>();
    RecyclerView grid;
    TextView emptyText;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityExploreAlb);
        // Cleared in onDestroy only while it still points here, so a newer screen's instance is
        // kept.
        instance = this;
        albumPath = getIntent().getStringExtra("path");
        fromFake = getIntent().getBooleanExtra("fromFake", false);
        // Shared static state: other code reads the folder being viewed from here.
        FileUtils.currentFolder = albumPath;

        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(new File(albumPath).getName());
        emptyText = findViewById(ViewIds.emptyText);
        grid = findViewById(ViewIds.mediaGrid);

        // Only files are listed, not subfolders; an unreadable or missing folder gives null and an
        // empty list.
        File[] files = new File(albumPath).listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                // count is the cell height in dp of the staggered layout
                items.add(new SavedItem(f.getAbsolutePath(), FileUtils.randomInRange(260, 160)));
            }
        }
        adapter = new AlbumFilesAdapter(this, items, this, this);
        adapter.setSelectionListener(this);
        if (layoutMode == 1) {
            grid.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else {
            // Mode 0, or any unknown mode, fits one column per 100 dp: a 360 dp wide screen gives
            // 3 columns, and a screen under 200 dp still gets 1.
            int span = layoutMode == 2 ? 1 : layoutMode == 3 ? 2 : layoutMode == 4 ? 3
                    : Math.max(1, getResources().getConfiguration().screenWidthDp / 100);
            grid.setLayoutManager(new GridLayoutManager(this, span));
        }
        grid.setAdapter(adapter);
        updateEmptyView();
    }

    void updateEmptyView() {
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the file at the grid position in the viewer for its type.
     */
    @Override
    public void openItem(Context context, FrameLayout container, ImageView thumbnail, int position) {
        // position indexes items, the same list the adapter shows, so every removal has to change
        // both together.
        String path = items.get(position).name;
        FileType type = FileUtils.getFileType(this, path);
        Intent intent;
        if (type == FileType.PHOTO) {
            intent = new Intent(this, PicPlayerAct.class);
            intent.putExtra("currentPath", albumPath);
            // Photos and videos get the index within the whole album, not among files of their own
            // type.
            intent.putExtra("p", position);
        } else if (type == FileType.VIDEO) {
            intent = new Intent(this, MoviePlayerAct.class);
            intent.putExtra("index", position);
            // The video player gets a copy of the whole list, all file types included.
            intent.putParcelableArrayListExtra("list", new ArrayList<>(items));
            intent.putExtra("currentPath", albumPath);
        } else if (type == FileType.AUDIO) {
            // Audio gets a list of only the audio files, and index is this file's place in it:
            // items [a.jpg, b.mp3, c.mp3] with a tap on c.mp3 give playlist [b.mp3, c.mp3] and
            // index 1.
            ArrayList<String> playlist = new ArrayList<>();
            int index = 0;
            for (SavedItem item : items) {
                if (FileUtils.isAudioFile(this, item.name)) {
                    if (item.name.equals(path)) {
                        index = playlist.size();
                    }
                    playlist.add(item.name);
                }
            }
            // The playlist is handed over through a static field, not the intent.
            AudioPlayerAct.playlist = playlist;
            intent = new Intent(this, AudioPlayerAct.class);
            intent.putExtra("position", index);
            intent.putExtra("filePath", path);
        } else if (type == FileType.TEXT) {
            intent = new Intent(this, NotepadAct.class);
            intent.putExtra("filePath", path);
        } else {
            // Other file types open nothing.
            return;
        }
        startActivity(intent);
    }

    @Override
    public void onLongPress(int position) {
        adapter.selectItem(position);
    }

    @Override
    public void onSelectionChanged(int selectionCount) {
        // In selection mode the title shows the selected count out of all items; leaving it brings
        // back the folder name.
        if (adapter.isInSelectionMode()) {
            getSupportActionBar().setTitle(getString(StringRes.selectedCount, selectionCount, items.size()));
        } else {
            getSupportActionBar().setTitle(new File(albumPath).getName());
        }
        // Rebuilds the menu so the selection actions appear or hide.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.exploreMenu, menu);
        // A null adapter, as before onCreate sets it, shows the normal menu.
        boolean selecting = adapter != null && adapter.isInSelectionMode();
        menu.findItem(ViewIds.actionSlideshow).setVisible(!selecting);
        menu.findItem(ViewIds.actionSelectAll).setVisible(selecting);
        menu.findItem(ViewIds.actionMove).setVisible(selecting);
        menu.findItem(ViewIds.actionDelete).setVisible(selecting);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == ViewIds.actionSlideshow) {
            // PicPlayerAct starts the slideshow at once from the first image
            startActivity(new Intent(this, PicPlayerAct.class)
                    .putExtra("currentPath", albumPath).putExtra("p", 0).putExtra("play", true));
        } else if (id == ViewIds.actionSelectAll) {
            adapter.toggleSelectAll();
        } else if (id == ViewIds.actionMove) {
            // The paths are taken when the item is tapped and kept by the dialog, so the confirm
            // acts on that selection.
            ArrayList paths = adapter.getSelectedPaths();
            if (!paths.isEmpty()) {
                new MaterialAlertDialogBuilder(this).setTitle(StringRes.move).setMessage(StringRes.moveMessage)
                        .setPositiveButton(StringRes.move, (d, w) -> moveOut(paths))
                        .setNegativeButton(StringRes.cancel, null).show();
            }
        } else if (id == ViewIds.actionDelete) {
            ArrayList paths = adapter.getSelectedPaths();
            if (!paths.isEmpty()) {
                new MaterialAlertDialogBuilder(this).setTitle(StringRes.delete).setMessage(StringRes.deleteMessage)
                        .setPositiveButton(StringRes.delete, (d, w) -> deleteFiles(paths))
                        .setNegativeButton(StringRes.cancel, null).show();
            }
        }
        // Every item, handled here or not, also goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves the selected files out of the vault into the locker folder, as the viewers' move does
     * for one file.
     */
    void moveOut(ArrayList paths) {
        // Points the shared rootPath at the locker folder and makes sure that folder exists before
        // the move.
        FileUtils.rootPath = MediaUtils.getLockerDirectory();
        new File(FileUtils.rootPath).mkdirs();
        // The move starts only once the media permissions are granted; the list is refreshed when
        // the whole move ends, not per file.
        requestPermissions(() -> new MoveFilesTask(this, paths, false, new CopyListener() {
            @Override
            public void onFileCopied(String path) {
            }

            @Override
            public void onCopyStarted() {
            }

            @Override
            public void onCopyFinished(CopyResult copyResult, int copiedCount, int failedCount,
                                       ArrayList restrictedPaths, ArrayList copiedPaths) {
                FileUtils.rootPath = MediaUtils.getLockerDirectory();
                // Runs for any result; only selected files that no longer exist leave the list, so
                // failed ones stay.
                removeMissing(paths);
            }
        }, albumPath, "", false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR), false,
                StoragePermissions.mediaPermissions);
    }

    void deleteFiles(ArrayList paths) {
        for (Object path : paths) {
            // The delete result is ignored; removeMissing checks existence instead, so a file that
            // could not be deleted stays listed.
            new File((String) path).delete();
        }
        removeMissing(paths);
    }

    /**
     * Drops the given paths whose files are gone and leaves selection mode.
     */
    void removeMissing(ArrayList paths) {
        ArrayList gone = new ArrayList();
        for (Object path : paths) {
            if (!new File((String) path).exists()) {
                gone.add(path);
            }
        }
        // Rows are removed and the total updated before selection is cleared; the empty text is
        // updated last.
        adapter.removeItems(gone);
        adapter.updateTotal();
        adapter.clearSelection();
        updateEmptyView();
    }

    /**
     * Told by the photo viewer that its item left the album (moved out or deleted).
     */
    public void onItemRemoved(int pagerIndex, SavedItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by identity or by path, so a copy of the SavedItem still finds its row; only
            // the first match is removed.
            if (items.get(i) == item || items.get(i).name.equals(item.name)) {
                items.remove(i);
                adapter.notifyItemRemoved(i);
                adapter.updateTotal();
                break;
            }
        }
        updateEmptyView();
    }

    /**
     * Told by the video player that the video at videoIndex among the album's videos was restored
     * out of the vault.
     */
    public void onItemRestored(int videoIndex) {
        // videoIndex counts only video files: items [a.jpg, v1.mp4, b.jpg, v2.mp4] with videoIndex
        // 1 reach v2.mp4 at position 3.
        int videos = 0;
        for (int i = 0; i < items.size(); i++) {
            if (FileUtils.isVideoFile(this, items.get(i).name)) {
                if (videos == videoIndex) {
                    // The row is dropped only if the file is gone; either way the search stops at
                    // the matching video.
                    if (!new File(items.get(i).name).exists()) {
                        items.remove(i);
                        adapter.notifyItemRemoved(i);
                        adapter.updateTotal();
                    }
                    break;
                }
                videos++;
            }
        }
        updateEmptyView();
    }

    @Override
    public void onBackPressed() {
        // A first Back leaves selection mode and resets title and menu; only a second one leaves
        // the screen.
        if (adapter.isInSelectionMode()) {
            adapter.clearSelection();
            onSelectionChanged(0);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
