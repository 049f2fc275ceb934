/*
 * Shows one thumbnail per entry of paths, loaded and center-cropped by Glide with a placeholder on
 * error. A tap on any cell is reported through OnCoverPick with the activity, the tapped view, its
 * image view and its current position. paths holds Strings and is used as given, so its size is
 * the item count.
 */
package gallery;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import vault.timerlock.R;

/**
 * Thumbnails of an album's files for the cover picker. A tap hands the cell to onPick.
 */
public class CoverAdapter extends RecyclerView.Adapter<CoverAdapter.CoverHolder> {

    /**
     * The receiver decides what a pick means; the adapter only reports which cell was tapped.
     */
    public interface OnCoverPick {
        void onPick(Context context, View view, ImageView imageView, int position);
    }

    private final Activity activity;
    private final ArrayList paths;
    private final OnCoverPick onPick;

    public CoverAdapter(Activity activity, ArrayList paths, OnCoverPick onPick) {
        this.activity = activity;
        this.paths = paths;
        this.onPick = onPick;
    }

    @Override
    public CoverHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CoverHolder(LayoutInflater.from(activity).inflate(R.layout.vault_cover_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CoverHolder holder, int position) {
        Glide.with(activity).load((String) paths.get(position)).centerCrop()
                .error(R.drawable.vault_album_placeholder).into(holder.thumb);
        // The position is read when tapped, so it matches the cell after the list shifts; during a
        // removal RecyclerView can report NO_POSITION (-1).
        holder.itemView.setOnClickListener(v ->
                onPick.onPick(activity, v, holder.thumb, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class CoverHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;

        CoverHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.coverThumb);
        }
    }
}
