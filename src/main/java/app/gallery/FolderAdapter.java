/*
 * Shows folder entries from a list of MediaItem objects as square cells in a RecyclerView, each
 * with a title followed by getDuration() in parentheses, a thumbnail that Glide loads from
 * item.artist, a badge and a container shown only for favourites. The constructor fixes one shared
 * cell size from FileUtils.pendingCount. onCreateViewHolder inflates a cell, FolderHolder gives it
 * that size and a click handler, and onBindViewHolder hands each position to bindFolder. Clicks
 * reach the FolderClickListener, which setFolderListener has to supply before the first click
 * because onItemClick calls it with no null check.
 */
package app.gallery;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.listener.FolderClickListener;
import app.model.MediaItem;

import java.util.List;

import vault.timerlock.DrawableIds;
import vault.timerlock.FileUtils;
import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.ViewIds;

public class FolderAdapter extends RecyclerView.Adapter {
    Context context;
    FolderClickListener folderListener;
    List items;
    LayoutInflater inflater;
    /**
     * One LayoutParams instance is shared by every cell, so all cells get the same square size.
     */
    FrameLayout.LayoutParams itemLayoutParams;

    public FolderAdapter(Context context, List items) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        // Writes shared static values: a pendingCount below 1 becomes 720 and a totalCount below 1
        // becomes 1280, and other code reading FileUtils sees the change. The cell side is half of
        // pendingCount, so 720 gives 360-pixel squares.
        FileUtils.pendingCount = FileUtils.pendingCount < 1 ? 720 : FileUtils.pendingCount;
        FileUtils.totalCount = FileUtils.totalCount < 1 ? 1280 : FileUtils.totalCount;
        int itemWidth = FileUtils.pendingCount / 2;
        itemLayoutParams = new FrameLayout.LayoutParams(itemWidth, itemWidth);
        itemLayoutParams.gravity = Gravity.CENTER;
    }

    /**
     * Example: a title of Camera with getDuration() 12 shows "Camera (12)" with the badge visible,
     * while a value of 0 or less hides the badge.
     */
    public void bindFolder(FolderHolder holder, int position) {
        MediaItem item = (MediaItem) items.get(position);
        String title = item.title;
        holder.titleText.setText(title + " (" + item.getDuration() + ")");
        holder.badge.setVisibility(item.getDuration() < 1 ? View.GONE : View.VISIBLE);
        
        // A failed load also hides the badge. Both callbacks return false, so Glide still applies
        // the error drawable or the loaded image itself.
        Glide.with(context).load(item.artist).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        holder.badge.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        return false;
                    }
                }).error(DrawableIds.folderLoadError)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.thumbnail);

        holder.container.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);
        // Click handling falls back to this tag when getAdapterPosition() is negative.
        holder.itemView.setTag(position);
    }

    @Override
    public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceIdsSetTwo.folderItemLayout, parent, false);
        return new FolderHolder(view);
    }

    public void setFolderListener(FolderClickListener listener) {
        this.folderListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever items before it are inserted or
        // removed.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolder((FolderHolder) holder, position);
    }

    public class FolderHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView titleText;
        View container;
        ImageView badge;

        public FolderHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(ViewIds.itemThumbnail);
            container = itemView.findViewById(ViewIds.itemContainer);
            itemView.setLayoutParams(itemLayoutParams);
            titleText = (TextView) itemView.findViewById(ViewIds.folderTitle);
            badge = (ImageView) itemView.findViewById(ViewIds.itemBadge);
            itemView.setOnClickListener(FolderHolder.this::onItemClick);
        }

        private void onItemClick(View v) {
            int position = getAdapterPosition();
            // getAdapterPosition() is negative (NO_POSITION) while the holder is not tied to a
            // current position, and then the tag written in bindFolder supplies the last bound
            // index.
            int targetPosition = position < 0 ? (Integer) v.getTag() : position;
            folderListener.onFolderClick(v, targetPosition);
        }
    }
}
