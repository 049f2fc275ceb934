/*
 * Shows detected pictures as a three-column grid of square tiles loaded by Glide, with a toggle
 * overlay for picking several. Selection lives in each LinkItem's selected flag, with
 * selectedCount and allSelected kept beside it. onCheckToggled, selectItem and clearSelection each
 * update all three together, and count is refreshed on every getItemCount call. Taps go to the
 * SelectionListener and long presses to the ItemClickListener, both set after construction.
 */
package app.browser.tabs;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;


import java.util.List;
import java.util.Random;

import ellanex.surfer.Acts.ListDetectedPicsAct;

import app.model.LinkItem;
import app.util.PrefsUtil;


import vault.timerlock.AttrIds;
import vault.timerlock.DrawableIds;
import vault.timerlock.ViewIds;
import vault.timerlock.ResourceIdsSetTwo;

public class PicGridAdapter extends RecyclerView.Adapter {
    public interface SelectionListener {

        void onSelect(int position);
    }

    public interface ItemClickListener {

         void onClick(int position);
    }

    SelectionListener selectionListener;
    ItemClickListener clickListener;
    Context context;
    FrameLayout.LayoutParams itemParams;
     /**
      * Screen size read from PrefsUtil when the adapter is created; the constructor replaces
      * values below 1 with 720 and 1280.
      */
     int screenWidth = PrefsUtil.screenWidth;
     int screenHeight = PrefsUtil.screenHeight;
    /**
     * One visibility shared by the toggles of all tiles; selectItem sets it and each bind applies
     * it.
     */
    int overlayVisibility = View.GONE;
    int selectedCount;
    boolean allSelected;
    private final List items;
    boolean multiSelect;
    /**
     * Item count from the last getItemCount call, compared with selectedCount to decide
     * allSelected.
     */
    int count;
    Random random;
    /**
     * Placeholder colours; each bind picks one at random to show while the picture loads.
     */
    int[] placeholderColors = new int[]{
            -11266746, -7907259, -7921354, -7925197, -13495754, -9140842,
            -8895214, -13474408, -12496285, -15259591, -11443580, -15580538};

    public PicGridAdapter(Context context, List items, boolean multiSelect) {
        this.items = items;
        this.context = context;
        screenWidth = screenWidth < 1 ? 720 : screenWidth;
        screenHeight = screenHeight < 1 ? 1280 : screenHeight;
        // Tiles are square, with a side of one third of the screen width less 5 px; with the 720
        // fallback, 720 / 3 - 5 = 235.
        itemParams = new FrameLayout.LayoutParams(screenWidth / 3 - 5, screenWidth / 3 - 5);
        itemParams.gravity = Gravity.CENTER;
        this.multiSelect = multiSelect;
        random = new Random();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        ToggleButton checkBox;
        ProgressBar progressBar;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(ViewIds.pictureImage);
            // One LayoutParams object is shared by the image, the toggle and the root view of
            // every tile, so all tiles keep the same size.
            imageView.setLayoutParams(itemParams);
            checkBox = view.findViewById(ViewIds.pictureToggle);
            progressBar = view.findViewById(ViewIds.pictureProgress);

            checkBox.setLayoutParams(itemParams);
            checkBox.setOnClickListener(this::onCheckToggled);
            view.setLayoutParams(itemParams);

        }

        private void onCheckToggled(View v){
            v.startAnimation(AnimationUtils.loadAnimation(context, AttrIds.clickAnimation));
            // The tag holds the position written by bindItem.
            int pos = (int) v.getTag();
            boolean selected = !((LinkItem) items.get(pos)).selected;
            ((LinkItem) items.get(pos)).selected = selected;
            // Flipping the flag moves selectedCount by one, and allSelected becomes true when it
            // equals count, for example 12 of 12.
            selectedCount = selected ? selectedCount+1:selectedCount-1;
            allSelected = selectedCount == count;
        }

    }

    public void bindItem(ViewHolder holder, int position) {
        LinkItem item = (LinkItem) items.get(position);


        // The spinner shows on each bind, and the listener hides it whether Glide succeeds or
        // fails; returning false lets Glide still place the picture or the error drawable.
        holder.progressBar.setVisibility(View.VISIBLE);
        Glide.with(context).load(item.url)
                .override(itemParams.width, itemParams.width)
                .error(DrawableIds.pictureFallback)
                .placeholder(new ColorDrawable(placeholderColors[random.nextInt(placeholderColors.length - 1)]))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imageView);
        // The position goes in the tag for onCheckToggled, and the checked state comes from the
        // item, so a reused tile shows its own selection.
        holder.checkBox.setTag(position);
        holder.checkBox.setVisibility(overlayVisibility);
        holder.checkBox.setChecked(item.selected);

        // Both lambdas capture the position at bind time.
        holder.imageView.setOnClickListener(v ->onItemClick(position, v));
        holder.imageView.setOnLongClickListener(v ->onItemLongClick(position, v));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(ResourceIdsSetTwo.pictureGridItem, parent, false);
        return new ViewHolder(view);
    }

    public void resetSelectionOnUi() {
        // Posts the reset to ListDetectedPicsAct.instance's UI thread, so callers on other threads
        // can use it even though clearSelection ends in notifyDataSetChanged.
        ListDetectedPicsAct.instance.runOnUiThread(this::clearSelection);
    }

    private void clearSelection() {
        for (Object item : items) {
            ((LinkItem) item).selected = false;
        }
        allSelected = false;
        selectedCount = 0;
        notifyDataSetChanged();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void onItemClick(int position, View view) {
        // A plain tap goes to selectionListener, so it must be set before the grid can be tapped.
        selectionListener.onSelect(position);
    }

    private boolean onItemLongClick(int position, View view) {
        clickListener.onClick(position);
        return true;
    }

    /**
     * Sets the overlay visibility for every tile; for a position other than -1 it marks that item
     * unless it is already marked, so repeated calls never count it twice, and -1 changes only the
     * overlay. Each call redraws the whole grid.
     */
    public void selectItem(int position, int overlay) {
        overlayVisibility = overlay;
        if(position != -1 && !((LinkItem) items.get(position)).selected) {
            ((LinkItem) items.get(position)).selected = true;
            selectedCount++;
            allSelected = selectedCount == count;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Also refreshes count, which the selection code reads.
        count = items.size();
        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }

}
