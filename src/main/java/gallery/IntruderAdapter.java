/*
 * Binds each LinkInfo of items to one row: getTitle is the photo path loaded by Glide, getSubtitle
 * the time and getUrl the app name. While isNewIntruder is set, only position 0 shows the new
 * label. A tap sends the tapped row's path, time, app name and position to ViewTrespasserAct.
 */
package gallery;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import app.gallery.LinkInfo;
import vault.timerlock.R;
import vault.timerlock.ViewTrespasserAct;

/**
 * The intruder photos, newest first: photo, time and the app that was being opened. When the list
 * was opened for a new intruder, the first row is marked new. A tap opens the photo.
 */
public class IntruderAdapter extends RecyclerView.Adapter<IntruderAdapter.IntruderHolder> {

    private final Context context;
    private final ArrayList items;
    /**
     * Not final so that onAllItemsRemoved can clear it; nothing here sets it again after
     * construction.
     */
    private boolean isNewIntruder;

    public IntruderAdapter(Context context, ArrayList items, boolean isNewIntruder) {
        this.context = context;
        this.items = items;
        this.isNewIntruder = isNewIntruder;
    }

    /** The list is empty: nothing is new any more. */
    public void onAllItemsRemoved() {
        // Only the flag changes; rows show the change once the adapter is notified and rebinds
        // them.
        isNewIntruder = false;
    }

    @Override
    public IntruderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IntruderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.intruder_item, parent, false));
    }

    @Override
    public void onBindViewHolder(IntruderHolder holder, int position) {
        LinkInfo item = (LinkInfo) items.get(position);
        Glide.with(context).load(item.getTitle()).centerCrop().into(holder.photo);
        holder.time.setText(item.getSubtitle());
        holder.app.setText(item.getUrl());
        // GONE is set explicitly because recycled holders keep the visibility left by their last
        // row.
        holder.newLabel.setVisibility(isNewIntruder && position == 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // The position is taken at tap time and the item read from the list again, so a row
            // that moved since binding still opens its own photo.
            int pos = holder.getAdapterPosition();
            LinkInfo clicked = (LinkInfo) items.get(pos);
            Intent intent = new Intent(v.getContext(), ViewTrespasserAct.class);
            intent.putExtra("path", clicked.getTitle());
            intent.putExtra("time", clicked.getSubtitle());
            intent.putExtra("appName", clicked.getUrl());
            intent.putExtra("pos", pos);
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class IntruderHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView time, app, newLabel;

        IntruderHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.intruderPhoto);
            time = itemView.findViewById(R.id.intruderTime);
            app = itemView.findViewById(R.id.intruderApp);
            newLabel = itemView.findViewById(R.id.intruderNewLabel);
        }
    }
}
