/*
 * Shows bookmark entries as a grid of thumbnail tiles with titles, loading each thumbnail through
 * Glide and passing taps and long presses to the two listeners given at construction. bindItem
 * picks a file thumbnail, a no-thumbnail fallback or a folder icon, then sets the title colour and
 * the tile background. getItemViewType gives the last position its own layout. setItems swaps the
 * whole list and redraws.
 */
package app.browser.tabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;


import java.io.File;
import java.util.ArrayList;

import app.model.BookmarkEntry;
import app.util.PrefsUtil;


import vault.timerlock.DrawableIds;
import vault.timerlock.ViewIds;
import vault.timerlock.ResourceIdsSetTwo;

public class FolderAdapter extends RecyclerView.Adapter {

    public interface ClickListener {
        void onClick(BookmarkEntry bookmarkEntry);
    }

    public interface LongClickListener {
        void onLongClick(BookmarkEntry bookmarkEntry);
    }
    ClickListener clickListener;
    LongClickListener longClickListener;
    private ArrayList<BookmarkEntry> items;
    Context context;
    /**
     * Thumbnail size in pixels for 60 dp, passed to Glide's override so files are decoded at tile
     * size; the ViewHolder constructor recomputes the same value.
     */
    int itemSize;

    public FolderAdapter(Context context, ArrayList<BookmarkEntry> items, ClickListener clickListener, LongClickListener longClickListener) {
        this.items = items;
        this.context = context;
        itemSize = (int) PrefsUtil.dpToPx(60f, context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnail;
        private final TextView label;
        private final FrameLayout container;
        public ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(ViewIds.thumbnailImage);
            container = view.findViewById(ViewIds.thumbnailFrame);
            label = view.findViewById(ViewIds.titleText);
            itemSize = (int) PrefsUtil.dpToPx(60f, context);
            view.setOnClickListener(this::onItemClick);
            view.setOnLongClickListener(this::onItemLongClick);
        }

        private void onItemClick(View view) {
            // The entry is looked up by the holder's current adapter position at the moment of the
            // tap.
            clickListener.onClick(items.get(getAdapterPosition()));
        }

        private boolean onItemLongClick(View view) {
            BookmarkEntry bookmarkEntry = items.get(getAdapterPosition());
            longClickListener.onLongClick(bookmarkEntry);
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
    }

    private boolean isLastPosition(int position) {
        return position == items.size() - 1;
    }

    public void bindItem(ViewHolder holder, int position) {
        BookmarkEntry bookmarkEntry = items.get(position);
        if(bookmarkEntry != null) {

            RequestBuilder<Drawable> glideRequest;
            if(!bookmarkEntry.isFolder()) {
                // A path longer than one character is loaded as a file; its lastModified time is
                // the signature, so the Glide cache key changes whenever the file is rewritten and
                // the new image is loaded.
                if(bookmarkEntry.getPath().length() > 1) {
                    File file = new File(bookmarkEntry.getPath());
                    glideRequest = Glide.with(context).load(file)
                            .override(itemSize, itemSize)
                            .signature(new ObjectKey("" + file.lastModified()));
                } else {
                    // An empty string fails to load, so Glide shows the error drawable; this is
                    // how the no-thumbnail image appears.
                    glideRequest = Glide.with(context).load("")
                            .override(itemSize, itemSize)
                            .error(DrawableIds.noThumbnail);
                }

            } else {
                // Folders use the same failing load to show the folder drawable, with no size
                // override.
                glideRequest = Glide.with(context).load("")
                        .error(DrawableIds.folderThumbnail);
            }
            glideRequest.transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbnail);
            // Concatenation turns a null title into the text "null" rather than failing.
            final String name = "" + bookmarkEntry.title;
            holder.label.setText(name);
            // When getHistoryClear is true the title is white, otherwise black; both branches set
            // a colour, so a recycled row never keeps the other one.
            if(PrefsUtil.getHistoryClear(context)) {
                holder.label.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                holder.label.setTextColor(Color.parseColor("#000000"));
            }

            // Only non-folder entries get the rounded background, filled with the entry's own
            // colour; folders keep none, also in a row recycled from a bookmark.
            if (!bookmarkEntry.isFolder()) {
                GradientDrawable d = new GradientDrawable();
                d.setColor(bookmarkEntry.getColor());
                d.setShape(GradientDrawable.RECTANGLE);
                d.setCornerRadius(PrefsUtil.dpToPx(5f, context));
                holder.container.setBackground(d);
            } else {
                holder.container.setBackground(null);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType 1 comes from getItemViewType for the last position only.
        final int layout = viewType == 1
                ? ResourceIdsSetTwo.folderItemLast
                : ResourceIdsSetTwo.folderItem;
        final View view = inflater.inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Replaces the list reference and redraws every row; positions taken from the old list no
     * longer apply.
     */
    public void setItems(ArrayList<BookmarkEntry> bookmarkEntries) {
        items = bookmarkEntries;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // the last item gets its own layout
    @Override
    public int getItemViewType(int position) {
        return isLastPosition(position) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }


}
