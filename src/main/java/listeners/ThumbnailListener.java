/*
 * Reacts to the outcome of a Glide thumbnail load for one MediaViewHolder: a failure makes the
 * cell's nameLabel visible, and a success sets the thumbnail to CENTER_CROP. Both methods return
 * false, so Glide still puts the error drawable or the loaded image into the target itself.
 */
package listeners;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.copy.FileType;
import app.gallery.AlbumFilesAdapter;

/**
 * Glide listener of one grid cell: a failed thumbnail shows the file name instead, a loaded one
 * is center-cropped to fill the cell.
 */
public class ThumbnailListener implements RequestListener<Drawable> {
    final Activity activity;
    final AlbumFilesAdapter.MediaViewHolder holder;
    final FileType fileType;

    public ThumbnailListener(Activity activity, AlbumFilesAdapter.MediaViewHolder holder, FileType fileType) {
        this.activity = activity;
        this.holder = holder;
        this.fileType = fileType;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Nothing here hides the label again, so hiding it for a reused cell is up to the code
        // that binds the cell.
        holder.nameLabel.setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The scale type changes only on success, so a failed load keeps whatever scale type the
        // cell already had.
        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return false;
    }
}
