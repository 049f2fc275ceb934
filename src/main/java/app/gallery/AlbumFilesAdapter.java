/*
 * Shows an album's saved files as a RecyclerView grid with thumbnails, names, sizes and dates, and
 * tracks a multi-select state. bindItem sizes each cell from the album's static layoutMode, picks
 * a Glide request by file type, and mirrors the adapter's mode and each item's checked flag onto
 * the cell. Taps, long presses, checkbox clicks and menu clicks on a MediaViewHolder call back
 * into the adapter's shared fields (mode, selectedCount, allSelected, the items list). Cell sizing
 * needs density, screenSize and padding, which are filled in only by the MediaViewHolder
 * constructor, so no cell can be bound before a holder has been created.
 */
package app.gallery;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;

import customfloating.PreviewPopupView;

import app.copy.FileType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import vault.timerlock.AttrIds;
import vault.timerlock.ExploreAlbAct;
import vault.timerlock.FileUtils;
import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.ViewIds;

import listeners.ItemOpener;
import listeners.LongPressHandler;
import listeners.ThumbnailListener;

/**
 * Items are held in a raw ArrayList and cast to SavedItem wherever they are read, so every element
 * must be a SavedItem or binding and selection fail with ClassCastException.
 */
public class AlbumFilesAdapter extends RecyclerView.Adapter {

    private final ArrayList items;
    private final LongPressHandler longPressHandler;
    private final Activity activity;
    private final ItemOpener itemOpener;

    /**
     * Holds View.GONE or View.VISIBLE and is applied unchanged as the visibility of each cell's
     * checkbox and menu button; VISIBLE means selection mode.
     */
    private int mode = View.GONE;
    /**
     * Running count of checked items, moved up or down by one on each toggle rather than recounted
     * from the list.
     */
    private int selectedCount;
    boolean allSelected;
    /**
     * Changes only in the constructor and in updateTotal; removeItems leaves it as it was, and
     * allSelected is computed against it.
     */
    int totalCount;
    private Point screenSize;
    private float density;

    /**
     * Cell inset in raw pixels, set to 9 by the holder constructor and subtracted again for
     * thumbnail sizes.
     */
    private int padding;

    private AlbumFilesAdapter.SelectionListener listener;

    public AlbumFilesAdapter(Activity activity, ArrayList items,
                             ItemOpener opener,
                             LongPressHandler longPressHandler) {
        this.items = items;
        this.itemOpener = opener;
        this.longPressHandler = longPressHandler;
        this.totalCount = items.size();
        this.activity = activity;
        refresh();
    }

    /**
     * Formats the file's last-modified time as day/month/year; a missing file gives a timestamp of
     * 0, which still formats rather than throwing, so the empty string appears only if File or the
     * formatter throws.
     */
    private String formatModifiedDate(String path) {
        try {
            File file = new File(path);
            long timestamp = file.lastModified();
            return new SimpleDateFormat("dd/MM/yyyy")
                    .format(timestamp);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * In selection mode a tap is routed through the checkbox's click so that onCheckToggled
     * updates the counters; outside it, the item is opened with its container and thumbnail views
     * and its current adapter position.
     */
    private void onItemClicked(MediaViewHolder holder, View v) {
        if (mode == View.VISIBLE) {
            holder.checkBox.performClick();
        } else {
            itemOpener.openItem(
                    holder.itemView.getContext(),
                    holder.container,
                    holder.thumbnail,
                    holder.getAdapterPosition()
            );
        }
    }

    public ArrayList getItems() {
        return items;
    }

    /**
     * Returns the names (paths) of checked items; when the running count is below 1 it returns an
     * empty list without scanning, so the result depends on selectedCount being accurate.
     */
    public ArrayList getSelectedPaths() {
        ArrayList paths = new ArrayList<>();
        if(selectedCount < 1){
            return paths;
        }
        for (SavedItem item : (ArrayList<SavedItem>) items) {
            if (item.checked)
                paths.add(item.name);
        }
        return paths;
    }

    public ArrayList getCheckedPaths() {
        ArrayList paths = new ArrayList<>();
        if(selectedCount < 1){
            return paths;
        }
        for (SavedItem item : (ArrayList<SavedItem>) items) {
            if (item.checked)
                paths.add(item.name);
        }
        return paths;
    }

    public boolean isInSelectionMode() {
        return mode == View.VISIBLE;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Applies layoutMode in five fixed cases; any other value leaves newWidth and newHeight at 0,
     * and the layout params keep whatever a recycled cell last had.
     */
    public void bindItem(MediaViewHolder holder, int position) {
        SavedItem item = (SavedItem) items.get(position);
        int newWidth = 0;
        int newHeight = 0;
        // Cell size depends on the album's layout mode
        if(ExploreAlbAct.layoutMode == 0){
            if(holder.overlay.getVisibility() == View.GONE){
                holder.overlay.setVisibility(View.VISIBLE);
            }
            // Mode 0 is a fixed 100 dp square: at density 2.0, 100*2+0.5 = 200.5, minus 9 gives
            // 191, and the thumbnail becomes 191-9-7 = 175 wide by 191-9-3 = 179 high.
            newWidth = (int) ((100 * density + 0.5f)-padding);
            holder.container.getLayoutParams().width = newWidth;
            newHeight = (int) ((100 * density + 0.5f)-padding);
            holder.container.getLayoutParams().height = newHeight;

            holder.thumbnail.getLayoutParams().width = newWidth-padding-7;
            holder.thumbnail.getLayoutParams().height = newHeight-padding-3;
        }else if(ExploreAlbAct.layoutMode == 1){
            if(holder.overlay.getVisibility() == View.VISIBLE){
                holder.overlay.setVisibility(View.GONE);
            }
            // Mode 1 is a two-column staggered layout: on a 1080 px wide screen the cell is 540-9
            // = 531 px wide and the thumbnail 531-16 = 515.
            newWidth = screenSize.x/2 - padding;
            holder.container.getLayoutParams().width = newWidth;
            holder.thumbnail.getLayoutParams().width = newWidth-padding-7;
            // The item's count field doubles as its stored cell height in dp, so a height chosen
            // once is reused each time the item is rebound.
            if(item.getCount() == 0){
                // An item listed without a height gets one in the album's 160 to 260 dp range once.
                int randomHeight = FileUtils.randomInRange(260, 160);
                ((SavedItem) items.get(position)).setCount(randomHeight);
                newHeight = (int) (randomHeight * density + 0.5f);
                holder.container.getLayoutParams().height = newHeight;
            }else{
                // With a stored height of 200 dp at density 2.0 the cell is 400 px high and the
                // thumbnail 400-9-5 = 386.
                holder.container.getLayoutParams().height = (int) ((item.getCount())*density+0.5f);
                newHeight = (int) ((item.getCount())*density+0.5f);
            }
            holder.thumbnail.getLayoutParams().height = newHeight-padding-5;
        }else if(ExploreAlbAct.layoutMode == 2){
            if(holder.overlay.getVisibility() == View.VISIBLE){
                holder.overlay.setVisibility(View.GONE);
            }
            // Mode 2 is a full-width row 190 dp high; the thumbnail size is not changed here, so
            // it keeps its layout params from the inflated view or from earlier binds.
            newWidth = screenSize.x - padding - 5;
            holder.container.getLayoutParams().width = newWidth;
            newHeight = (int) ((190 * density + 0.5f)-padding);
            holder.container.getLayoutParams().height = newHeight;
        }else if(ExploreAlbAct.layoutMode == 3){
            if(holder.overlay.getVisibility() == View.VISIBLE){
                holder.overlay.setVisibility(View.GONE);
            }
            // Mode 3 is a square of half the screen width; mode 4 below is a square of a third,
            // e.g. 1080/3-9 = 351 px with a 351-12 = 339 px thumbnail height.
            newWidth = screenSize.x/2 - padding;
            holder.container.getLayoutParams().height = newWidth;
            holder.container.getLayoutParams().width = newWidth;
            newHeight = newWidth;
        }else if(ExploreAlbAct.layoutMode == 4){
            if(holder.overlay.getVisibility() == View.VISIBLE){
                holder.overlay.setVisibility(View.GONE);
            }
            newWidth = screenSize.x/3 - padding;
            holder.container.getLayoutParams().height = newWidth;
            holder.container.getLayoutParams().width = newWidth;
            holder.thumbnail.getLayoutParams().height = newWidth-padding-3;
            newHeight = newWidth;
        }
        // The position is stored as tags so that holder callbacks can fall back to it when
        // getAdapterPosition reports no position.
        holder.itemView.setOnClickListener(v -> onItemClicked(holder, v));
        holder.itemView.setTag(position);
        holder.thumbnail.setTag("iv"+position);

        String path = item.name;
        String name = new File(path).getName();

        // The type comes from the file name alone, and that choice decides the icon, label
        // visibility and how the thumbnail is loaded.
        FileType fileType = FileUtils.getFileType(activity, name);
        if (fileType == FileType.VIDEO) {
            holder.videoIcon.setVisibility(View.VISIBLE);
            holder.nameLabel.setVisibility(View.GONE);
            int resId = FileUtils.getFileTypeNameRes(fileType);
            holder.thumbnail.setVisibility(View.VISIBLE);

            // The file's last-modified time is used as the Glide signature, so a changed file gets
            // a new cache key instead of an old cached thumbnail; videos get an error icon but no
            // placeholder.
            RequestBuilder<Drawable> glideRequest = Glide.with(activity.getApplicationContext())
                    .load(item.name)
                    .override(newWidth, newHeight)
                    .error(resId)
                    .signature(new ObjectKey("" + new File(path).lastModified()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

            glideRequest.listener(new ThumbnailListener(activity, holder, fileType)).into(holder.thumbnail);

        } else if (fileType == FileType.PHOTO) {
            holder.videoIcon.setVisibility(View.GONE);
            holder.nameLabel.setVisibility(View.GONE);
            int resId = FileUtils.getFileTypeNameRes(fileType);
            holder.thumbnail.setVisibility(View.VISIBLE);

            // The GIF check is a plain suffix test on the path; GIFs load with asGif so they
            // animate, and unlike stills they get no ThumbnailListener.
            if(!item.name.endsWith("gif")) {
                Glide.with(activity.getApplicationContext())
                        .load(item.name)
                        .placeholder(resId)
                        .override(newWidth, newHeight)
                        .error(resId)
                        .signature(new ObjectKey("" + new File(path).lastModified()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .listener(new ThumbnailListener(activity, holder, fileType))
                        .into(holder.thumbnail);
            }else{
                Glide.with(activity.getApplicationContext())
                        .asGif()
                        .load(item.name)
                        .placeholder(resId)
                        .override(newWidth, newHeight)
                        .error(resId)
                        .signature(new ObjectKey("" + new File(path).lastModified()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.thumbnail);
            }

        } else {
            holder.videoIcon.setVisibility(View.GONE);
            // The name label under the icon is shown in every layout except the fixed-size mode 0
            // grid.
            holder.nameLabel.setVisibility((ExploreAlbAct.layoutMode != 0) ? View.VISIBLE : View.GONE);
            holder.thumbnail.setVisibility(View.VISIBLE);
            int resImage = FileUtils.getFileTypeNameRes(fileType);
            // Only audio files are loaded from their path; other types show the type icon
            boolean useGlide = (fileType == FileType.AUDIO);
            RequestBuilder<?> glideRequest = Glide.with(activity.getApplicationContext())
                    .load(useGlide ? item.name : "")
                    .override(newWidth, newHeight)
                    .placeholder(resImage)
                    .error(resImage)
                    .transition(DrawableTransitionOptions.withCrossFade());
            // Center-cropping is applied only to audio requests; other non-media types show their
            // icon at its own scale.
            if (useGlide) {
                glideRequest = glideRequest.centerCrop();
            }
            glideRequest
                    .into(holder.thumbnail);
        }

        holder.nameLabel.setText(name);
        holder.titleLabel.setText(name);
        holder.detailLabel.setText(FileUtils.getFileSizeTextFromPath(path));
        holder.dateLabel.setText(formatModifiedDate(path));

        // Both controls follow the adapter's mode, and the checkbox state is rewritten from the
        // item each bind so recycled cells don't carry over another item's check.
        holder.checkBox.setVisibility(mode);
        holder.checkBox.setTag(position);
        holder.menuButton.setVisibility(mode);
        holder.menuButton.setTag(position);
        holder.checkBox.setChecked(item.checked);
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(ResourceIdsSetTwo.mediaGridItem, parent, false);
        return new MediaViewHolder(view);
    }

    /**
     * Matches items by name against the given paths and removes them; it does not notify the
     * RecyclerView or change the counters, so callers must refresh and adjust those.
     */
    public void removeItems(ArrayList paths) {
        ArrayList<SavedItem> toRemove = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            SavedItem item = (SavedItem) items.get(i);
            if (paths.contains(item.name)) {
                toRemove.add(item);
            }
        }
        items.removeAll(toRemove);
    }

    /**
     * Leaves selection mode entirely: unchecks every item, zeroes the count and hides the
     * checkboxes on a full redraw.
     */
    public void clearSelection() {
        for (Object o : items) {
            ((SavedItem) o).checked = false;
        }
        allSelected = false;
        mode = View.GONE;
        selectedCount = 0;
        notifyDataSetChanged();
    }
    /**
     * Zeroes the counter only; items keep their checked flags.
     */
    public void resetCount(){
        selectedCount = 0;
    }

    /**
     * Sets an item to the given state and moves the counter one step; calling it with the state
     * the item already has still moves the count.
     */
    public void setItemChecked(int position, boolean on) {
        ((SavedItem) items.get(position)).setChecked(on);
        selectedCount = on ? ++selectedCount : --selectedCount;
        allSelected = selectedCount == totalCount;
        if (listener != null)
            listener.onSelectionChanged(selectedCount);
        notifyItemChanged(position);
    }

    /**
     * Flips between all and none: with 12 items and allSelected false, every item is checked and
     * the count becomes totalCount, 12.
     */
    public void toggleSelectAll() {
        allSelected = !allSelected;
        for (Object o : items) {
            ((SavedItem) o).checked = allSelected;
        }
        selectedCount = allSelected ? totalCount : 0;
        // Unlike the other updates, this call and the one in setMode are made without a null check
        // on the listener.
        listener.onSelectionChanged(selectedCount);
        notifyDataSetChanged();
    }

    public void setSelectionListener(AlbumFilesAdapter.SelectionListener l) {
        listener = l;
    }

    /**
     * Used to enter selection mode from a long press: checks the item, counts it, and redraws
     * every cell so the checkboxes appear.
     */
    public void selectItem(int pos) {
        ((SavedItem) items.get(pos)).setChecked(true);
        selectedCount += 1;
        mode = View.VISIBLE;
        if (listener != null)
            listener.onSelectionChanged(selectedCount);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Switches checkbox visibility for all cells and resets the counter to 0 without touching the
     * items' checked flags.
     */
    public void setMode(int newMode) {
        mode = newMode;
        selectedCount = 0;
        listener.onSelectionChanged(0);
        notifyDataSetChanged();
    }

    public void updateTotal() {
        totalCount = items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MediaViewHolder) holder, position);
    }


    public interface SelectionListener {
        void onSelectionChanged(int selectionCount);
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageView menuButton;
        RelativeLayout overlay;
        public FrameLayout container;
        public ImageView videoIcon;
        public TextView nameLabel;
        TextView titleLabel;
        TextView detailLabel;
        TextView dateLabel;
        CheckBox checkBox;
        public MediaViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(ViewIds.thumbnail);
            this.menuButton = view.findViewById(ViewIds.menuButton);
            this.overlay = view.findViewById(ViewIds.overlay);
            this.container = view.findViewById(ViewIds.container);
            this.videoIcon = view.findViewById(ViewIds.videoIcon);
            this.nameLabel = view.findViewById(ViewIds.nameLabel);
            this.titleLabel = view.findViewById(ViewIds.titleLabel);
            this.detailLabel = view.findViewById(ViewIds.detailLabel);
            this.dateLabel = view.findViewById(ViewIds.dateLabel);
            this.checkBox = view.findViewById(ViewIds.checkBox);
            // These are adapter fields, so each new holder overwrites them with the same display
            // values that bindItem then reads.
            density = activity.getResources().getDisplayMetrics().density;
            Display display = activity.getWindowManager().getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
            padding = 9;

            // Listeners are attached once per holder and resolve the item position at click time,
            // since the holder is reused for different positions.
            view.setOnLongClickListener(v -> this.onItemLongClicked(v));
            this.checkBox.setOnClickListener(v -> this.onCheckToggled(v));
            this.menuButton.setOnClickListener(v -> this.showMenu(v));

        }
        /**
         * Long presses start a selection only outside selection mode; it returns false, so the
         * long click is reported as not consumed.
         */
        private boolean onItemLongClicked(View v) {
            if (mode == View.VISIBLE)
                return false;

            int position = getAdapterPosition();
            // getAdapterPosition is negative while the holder has no current position, so the
            // position tag set in bindItem is used instead.
            if (position < 0)
                position = (Integer) v.getTag();

            longPressHandler.onLongPress(position);
            return false;
        }

        /**
         * The checkbox has already changed its own visual state by the time this runs; this method
         * syncs the item's flag and the counters to match, without a redraw.
         */
        private void onCheckToggled(View v) {
            v.startAnimation(AnimationUtils.loadAnimation(activity, AttrIds.checkAnimation));

            int position = getAdapterPosition();
            if (position < 0)
                position = (Integer) v.getTag();

            boolean wasChecked = ((SavedItem) items.get(position)).checked;
            ((SavedItem) items.get(position)).setChecked(!wasChecked);

            // A check raises the count by one and an uncheck lowers it, and allSelected turns true
            // only when the count reaches totalCount exactly.
            selectedCount = !wasChecked ? ++selectedCount : --selectedCount;
            allSelected = selectedCount == totalCount;

            if (listener != null)
                listener.onSelectionChanged(selectedCount);

        }

        /**
         * Opens a popup for the clicked item, passing this adapter and the position so the popup
         * can act on the list.
         */
        private void showMenu(View v) {
            int position = getAdapterPosition();
            if (position < 0){
                position = (Integer) v.getTag();
            }
            PreviewPopupView view = new PreviewPopupView(activity);

            SavedItem item = (SavedItem) items.get(position);
            String path = item.getName();
            // The video flag is derived from the full path here, whereas bindItem passes only the
            // file name to getFileType.
            view.setIsVideo(FileUtils.getFileType(activity, path) == FileType.VIDEO);
            view.setIsChecked(item.checked);
            view.showOptionItem(path, AlbumFilesAdapter.this, position);
            view.showPopup();
        }


    }
}
