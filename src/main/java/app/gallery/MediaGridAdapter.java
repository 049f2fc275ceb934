/*
 * Shows MediaItem entries in a selectable grid of square cells whose side is a third of
 * FileUtils.pendingCount. Items whose enabled flag is false become full photo cells with a
 * thumbnail, name, checkbox and preview button; enabled items become empty placeholders of the
 * same size. Selection is kept in three places that the methods update together: each MediaItem's
 * selected flag, which drives the checkbox and getSelectedItems; the selectedPositions index set;
 * and the checkedCount and allChecked counters, checked against the totalCount that getItemCount
 * refreshes. After most changes the optional SelectionListener receives a count.
 */
package app.gallery;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.copy.FileType;
import app.listener.SelectionListener;
import app.model.MediaItem;

import customfloating.PreviewPopupView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import vault.timerlock.AttrIds;
import vault.timerlock.DrawableIds;
import vault.timerlock.FileUtils;
import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.ViewIds;

public class MediaGridAdapter extends RecyclerView.Adapter {
    List items;
    LayoutInflater inflater;
    SelectionListener selectionListener;
    /**
     * Holds the Integer indices of selected cells. getSelectedPositions returns this same set, so
     * changes a caller makes to it change the adapter's state.
     */
    private final HashSet selectedPositions;
    /**
     * Visibility applied to each cell's checkbox on bind. setThumbnailVisibility does not notify,
     * so only cells bound afterward pick up a new value.
     */
    int thumbnailVisibility = View.GONE;
    Activity activity;
    FrameLayout.LayoutParams itemLayoutParams;
    boolean selectable;
    boolean allChecked;
    /**
     * totalCount is refreshed by getItemCount. checkedCount moves by one on each toggle and is
     * rebuilt by toggleSelectAll and resetSelection.
     */
    int totalCount, checkedCount;

    public MediaGridAdapter(Activity activity, List items, boolean selectable) {
        this.items = items;
        this.selectable = selectable;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        // A pendingCount below 1 becomes 720, so cells are 720 / 3 = 240 pixels square.
        FileUtils.pendingCount = FileUtils.pendingCount < 1 ? 720 : FileUtils.pendingCount;
        FileUtils.totalCount = FileUtils.totalCount < 1 ? 1280 : FileUtils.totalCount;
        int itemWidth = FileUtils.pendingCount / 3;
        itemLayoutParams = new FrameLayout.LayoutParams(itemWidth, itemWidth);
        itemLayoutParams.gravity = Gravity.CENTER;
        this.selectedPositions = new HashSet<>();
    }
    /**
     * Empties only the index set; the MediaItem flags and the counters are untouched.
     */
    public void clearSelection() {
        this.selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Collects the paths of items whose isSelected() is true, in list order. Every element must be
     * a MediaItem, or the loop fails with ClassCastException.
     */
    public ArrayList getSelectedItems() {
        ArrayList resultPaths = new ArrayList<>();
        for (MediaItem item : (List<MediaItem>) this.items) {
            if (item.isSelected()) resultPaths.add(item.path);
        }

        return resultPaths;
    }

    public HashSet getSelectedPositions() {
        return this.selectedPositions;
    }

    /**
     * Changes only the index set and redraws that one cell; callers set the MediaItem flag
     * themselves.
     */
    public void setItemSelected(int pos, boolean isSelected) {
        if (isSelected) {
            this.selectedPositions.add(pos);
        } else {
            this.selectedPositions.remove(pos);
        }
        notifyItemChanged(pos);
    }

    /**
     * Adds the index of every item whose enabled flag is false, which are the photo cells, without
     * touching their flags.
     */
    public void selectUnchecked() {
        for (int i = 0; i < this.items.size(); i++) {
            if (!((MediaItem) this.items.get(i)).enabled) {
                this.selectedPositions.add(i);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Placeholder cells (view type 1) have nothing to bind.
        if (getItemViewType(position) != 0) return;

        PhotoHolder photoHolder = (PhotoHolder) holder;
        photoHolder.checkBox.setVisibility(thumbnailVisibility);
        final MediaItem item = (MediaItem) items.get(position);
        Glide.with(activity)
                .load(item.getUri())
                .placeholder(DrawableIds.viewerDefaultThumb)
                .error(DrawableIds.viewerDefaultThumb)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .listener(new ThumbnailListener(activity, photoHolder))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(photoHolder.thumbnail);
        photoHolder.nameText.setText(item.title + "");
        // Tags carry the bound index: onCheckClick always reads it, while the long-click and
        // preview handlers read it only when getAdapterPosition() is negative.
        photoHolder.checkBox.setTag(position);
        photoHolder.previewButton.setTag(position);
        // The checkbox follows the MediaItem flag, not selectedPositions.
        photoHolder.checkBox.setChecked(((MediaItem) items.get(position)).selected);
    }

    /**
     * Does the same bookkeeping as a checkbox tap, driven by the caller's value. Example: with
     * totalCount 5 and checkedCount 4, passing true makes checkedCount 5 and allChecked true. The
     * listener gets the number of selected paths.
     */
    public void toggleItem(int position, boolean value) {
        ((MediaItem) this.items.get(position)).setSelected(value);
        this.checkedCount = value ? (this.checkedCount + 1) : (this.checkedCount - 1);
        this.allChecked = this.checkedCount == this.totalCount;
        if (this.selectionListener != null) this.selectionListener.onSelectionChanged(getSelectedItems().size());
        setItemSelected(position, value);
    }

    /**
     * Both ends are inclusive, and endIndex must be below the list size because each index is
     * read; placeholder items are skipped. Example: a range of 2 to 5 refreshes four cells.
     * checkedCount and allChecked are left as they were.
     */
    public void selectRange(int startIndex, int endIndex) {
        for (int index = startIndex; index <= endIndex; index++) {
            if (getItemViewType(index) != 1) {
                this.selectedPositions.add(index);
                ((MediaItem) this.items.get(index)).selected = true;
            }
        }
        if (this.selectionListener != null) this.selectionListener.onSelectionChanged(getSelectedItems().size());
        notifyItemRangeChanged(startIndex, endIndex - startIndex + 1);
    }

    /**
     * Clears every item flag, both counters and the index set, then reports 0 to the listener.
     */
    public void resetSelection() {
        for (MediaItem item : (List<MediaItem>) this.items) {
            item.selected = false;
        }
        this.allChecked = false;
        this.checkedCount = 0;
        clearSelection();
        notifyDataSetChanged();
        if (this.selectionListener != null) this.selectionListener.onSelectionChanged(this.checkedCount);
    }

    public void toggleSelectAll() {
        this.allChecked = !this.allChecked;
        for (MediaItem item : (List<MediaItem>) this.items) {
            // With allChecked now true, only items whose enabled flag is false are marked; with it
            // false, every item is cleared. Example: 10 items of which 3 are enabled yields 7
            // marked items and a checkedCount of 7.
            if ((!this.allChecked) || (!item.enabled)) {
                item.selected = this.allChecked;
            }
        }
        // Turning on adds the indices of the non-enabled items, the ones marked above, and counts
        // them; turning off empties the set.
        if (this.allChecked) selectUnchecked(); else this.selectedPositions.clear();
        this.checkedCount = this.allChecked ? this.selectedPositions.size() : 0;
        notifyDataSetChanged();
        if (this.selectionListener != null) this.selectionListener.onSelectionChanged(this.checkedCount);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setThumbnailVisibility(int visibility) {
        this.thumbnailVisibility = visibility;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 gets the full cell layout; any other type gets a bare ImageView sized by
        // PlaceholderHolder.
        if (viewType == 0) {
            View view = inflater.inflate(ResourceIdsSetTwo.mediaItemLayout, parent, false);
            return new PhotoHolder(view);
        }
        return new PlaceholderHolder(new ImageView(parent.getContext()));
    }

    @Override
    public int getItemCount() {
        // Also refreshes totalCount, so allChecked comparisons use the size RecyclerView last
        // queried.
        int size = items.size();
        totalCount = size;
        return size;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // An enabled value of true maps to type 1 (placeholder), and false maps to type 0 (photo
        // cell).
        return ((MediaItem) items.get(position)).enabled ? 1 : 0;
    }

    public class PhotoHolder extends RecyclerView.ViewHolder {
        ImageView previewButton;
        ImageView thumbnail;
        TextView nameText;
        CheckBox checkBox;
        ImageView videoBadge;

        public PhotoHolder(View container) {
            super(container);
            thumbnail = (ImageView) container.findViewById(ViewIds.itemThumbnail);
            // videoBadge is looked up and shown only for a selectable adapter; otherwise it stays
            // null.
            if (selectable) {
                videoBadge = (ImageView) container.findViewById(ViewIds.itemBadge);
                videoBadge.setVisibility(View.VISIBLE);
            }
            previewButton = (ImageView) container.findViewById(ViewIds.previewButton);
            previewButton.setVisibility(View.VISIBLE);
            previewButton.setOnClickListener(PhotoHolder.this::onPreviewClick);
            container.setLayoutParams(itemLayoutParams);
            checkBox = (CheckBox) container.findViewById(ViewIds.itemCheckBox);
            checkBox.setOnClickListener(PhotoHolder.this::onCheckClick);
            checkBox.setOnLongClickListener(PhotoHolder.this::onCheckLongClick);
            nameText = (TextView) container.findViewById(ViewIds.gridItemName);
        }

        /**
         * Reads the position only from the tag, flips the item's flag, adjusts checkedCount and
         * allChecked, reports the selected-path count and updates the index set.
         */
        private void onCheckClick(View view) {
            view.startAnimation(AnimationUtils.loadAnimation(activity, AttrIds.viewerCheckPop));
            int position = (Integer) view.getTag();
            MediaItem item = (MediaItem) items.get(position);
            boolean selected = !item.selected;
            item.setSelected(selected);
            checkedCount = selected ? (checkedCount + 1) : (checkedCount - 1);
            allChecked = checkedCount == totalCount;
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(getSelectedItems().size());
            }
            setItemSelected(position, selected);
        }

        /**
         * Returning true consumes the long press, so the ordinary click handler does not also
         * fire. Only the index set changes, not the MediaItem flag.
         */
        private boolean onCheckLongClick(View view) {
            int position = getAdapterPosition();
            if (position < 0) {
                position = (Integer) view.getTag();
            }
            if (selectionListener != null) {
                selectionListener.onItemLongClick(position);
            }
            setItemSelected(position, true);
            return true;
        }

        private void onPreviewClick(View view) {
            int position = getAdapterPosition();
            if (position < 0) {
                position = (Integer) view.getTag();
            }
            // A new popup is built for each tap. It is told whether FileUtils classes the path as
            // video and whether the item is selected, and it receives this adapter and the
            // position.
            PreviewPopupView previewer = new PreviewPopupView(activity);
            MediaItem item = (MediaItem) items.get(position);
            String path = item.getPath();
            previewer.setIsVideo(FileUtils.getFileType(activity, path) == FileType.VIDEO);
            previewer.setIsChecked(item.selected);
            previewer.showImageItem(path, MediaGridAdapter.this, position);
            previewer.showPopup();
        }
    }

    /**
     * Takes the shared layout params, so placeholders keep the grid's cell size.
     */
    public class PlaceholderHolder extends RecyclerView.ViewHolder {
        public PlaceholderHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(itemLayoutParams);
        }
    }

    /**
     * On failure the name text fades in and the preview button hides; on success the name hides,
     * the preview button shows and the image is center-cropped. Both paths return false, so Glide
     * still sets the error drawable or the image.
     */
    public class ThumbnailListener implements RequestListener<Drawable> {
        Context context;
        PhotoHolder holder;

        public ThumbnailListener(Context context, PhotoHolder holder) {
            this.holder = holder;
            this.context = context;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            holder.nameText.setVisibility(View.VISIBLE);
            holder.previewButton.setVisibility(View.GONE);
            holder.nameText.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return onLoadSucceeded(resource, model, target, dataSource, isFirstResource);
        }

        public boolean onLoadSucceeded(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            holder.nameText.setVisibility(View.GONE);
            holder.previewButton.setVisibility(View.VISIBLE);
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return false;
        }
    }
}
