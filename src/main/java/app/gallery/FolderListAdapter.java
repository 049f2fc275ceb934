/*
 * Lists NamedItem values as rows, with the value as the title and a folder icon picked from it.
 * The context field stays null until the first FolderListHolder is built from an inflated view.
 * onBindViewHolder relies on that field for Glide, which works because RecyclerView creates a
 * holder before binding it. Clicks pass the position and the view to the FolderSource given at
 * construction.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import listener.FolderSource;
import app.model.NamedItem;

import vault.timerlock.DrawableIds;
import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.ViewIds;

public class FolderListAdapter extends RecyclerView.Adapter {
    Context context;
    private final List items;
    private final FolderSource listener;

    public FolderListAdapter(List items, FolderSource listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FolderListHolder folderHolder = (FolderListHolder) holder;
        String title = ((NamedItem) this.items.get(position)).value;
        folderHolder.titleText.setText(title);
        // The match is case-sensitive and checks "Videos" first, so "My Files" gets
        // folderFiles. A title with neither word gets folderPhotos.
        boolean isVideo = title.contains("Videos");
        boolean isFile = title.contains("Files");
        int iconRes = isVideo ? DrawableIds.folderVideos :
                (isFile ? DrawableIds.folderFiles : DrawableIds.folderPhotos);
        // Uses the context captured by a holder constructor rather than the parent passed to
        // onCreateViewHolder.
        Glide.with(this.context).load(iconRes).into(folderHolder.iconView);
        // Click handling falls back to this tag when getAdapterPosition() is negative.
        folderHolder.itemView.setTag(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIdsSetTwo.folderListItemLayout, parent, false);
        return new FolderListHolder(view);
    }

    class FolderListHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleText;

        FolderListHolder(View view) {
            super(view);
            this.titleText = (TextView) view.findViewById(ViewIds.folderTitle);
            this.iconView = (ImageView) view.findViewById(ViewIds.itemThumbnail);
            // Every new holder overwrites the adapter's context with its own view's context.
            FolderListAdapter.this.context = view.getContext();
            view.setOnClickListener(FolderListHolder.this::onItemClick);
        }

        private void onItemClick(View v) {
            int position = getAdapterPosition();
            // Falls back to the bound tag when getAdapterPosition() is negative. The FolderSource
            // call takes the position first, then the view.
            int targetPosition = position < 0 ? (Integer) v.getTag() : position;
            FolderListAdapter.this.listener.onItemClick(targetPosition, v);
        }
    }
}
