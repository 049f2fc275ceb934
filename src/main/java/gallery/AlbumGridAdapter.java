/*
 * Feeds a RecyclerView grid in which position 0 is an import header and each later position is the
 * album at that same index of albums, so element 0 of the list never shows as an album. Binding an
 * album fills in a missing preview and count through FileUtils and picks a cover from
 * AlbumDatabase, falling back to the album's note. Row taps go to FolderSource and option taps to
 * AlbumClickListener. setAlbums and setOldestFirst replace state and redraw the whole grid.
 */
package gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import app.db.AlbumDatabase;
import app.model.NamedItem;
import listener.AlbumClickListener;
import listener.FolderSource;
import vault.timerlock.FileUtils;
import vault.timerlock.R;

/**
 * Album grid of the albums screen. Position 0 is the header row, whose button picks a file to
 * import (request 21324 of the hosting activity); every other row shows an album's name, preview
 * and file count.
 */
public class AlbumGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Raw list of NamedItem; index 0 is the header slot, so the list's size is the item count.
     */
    private ArrayList albums;
    /**
     * Handed to FileUtils.prepareFolderPreview; a change via setOldestFirst only affects albums
     * prepared afterwards.
     */
    private boolean oldestFirst;
    private final Context context;
    private final AlbumClickListener clickListener;
    private final FolderSource folderSource;

    public AlbumGridAdapter(ArrayList albums, boolean oldestFirst, Context context,
                            AlbumClickListener clickListener, boolean fromFake, FolderSource folderSource) {
        this.albums = albums;
        this.oldestFirst = oldestFirst;
        this.context = context;
        this.clickListener = clickListener;
        this.folderSource = folderSource;
    }

    public void setAlbums(ArrayList albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    public void setOldestFirst(boolean oldestFirst) {
        this.oldestFirst = oldestFirst;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and 1 an album; onCreateViewHolder inflates by this value.
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == 0) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.vault_album_header, parent, false)) {
            };
        }
        return new AlbumHolder(inflater.inflate(R.layout.vault_album_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            // The picker's result comes back to the hosting activity under request 21324, so
            // context must be an Activity or the cast throws ClassCastException on tap.
            holder.itemView.findViewById(R.id.importButton).setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                ((Activity) context).startActivityForResult(intent, 21324);
            });
            return;
        }
        AlbumHolder albumHolder = (AlbumHolder) holder;
        // The adapter position maps straight onto the list index, which is why element 0 of albums
        // is never shown.
        NamedItem album = (NamedItem) albums.get(position);
        // -1 asks for a fresh preview and count, e.g. after an import or a rename.
        if (album.getIndex() == -1) {
            album.setIndex(FileUtils.prepareFolderPreview(context, oldestFirst, album));
        }
        albumHolder.name.setText(album.value);
        // Math.max shows any negative index, such as -1, as 0.
        albumHolder.count.setText(String.valueOf(Math.max(album.getIndex(), 0)));
        String preview = AlbumDatabase.getInstance(context).getCoverPath(album.value);
        // A stored cover path of five characters or fewer, or one whose file is gone, falls back
        // to the album's note.
        if (preview.length() <= 5 || !new File(preview).exists()) preview = album.getNote();
        if (preview != null && preview.length() > 0) {
            Glide.with(context).load(preview).centerCrop()
                    .error(R.drawable.vault_album_placeholder).into(albumHolder.thumb);
        } else {
            // Clearing Glide's pending load keeps a recycled cell from later receiving the image
            // meant for its previous album.
            Glide.with(context).clear(albumHolder.thumb);
            albumHolder.thumb.setImageResource(R.drawable.vault_album_placeholder);
        }
        // Positions are read at tap time rather than bind time, so the callbacks stay right after
        // rows are inserted or moved.
        albumHolder.itemView.setOnClickListener(v ->
                folderSource.onItemClick(albumHolder.getAdapterPosition(), v));
        albumHolder.options.setOnClickListener(v ->
                clickListener.showItemOptions(albumHolder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return albums == null ? 0 : albums.size();
    }

    static class AlbumHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;
        final TextView count;
        final View options;

        AlbumHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.albumThumb);
            name = itemView.findViewById(R.id.albumName);
            count = itemView.findViewById(R.id.albumCount);
            options = itemView.findViewById(R.id.albumOptions);
        }
    }
}
