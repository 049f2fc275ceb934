/*
 * Lists history entries, showing each one's number and text, and brings the list in line with a
 * new one using item-level notifications rather than a full redraw. syncItems runs three passes in
 * order: removeMissing drops entries absent from the new list, addMissing inserts new ones at
 * their target index, and reorder moves the rest into place. Each pass goes through insertItem,
 * removeItem or moveItem, so the RecyclerView animates every change. Row taps, icon taps and long
 * presses go to three listener interfaces.
 */
package app.browser.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model.HistoryEntry;

import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.ViewIds;

public class SyncListAdapter extends RecyclerView.Adapter {

    public interface ItemClickListener {
        void onClick(HistoryEntry historyEntry);
    }

    public interface ItemLongClickListener {
        void onLongClick(HistoryEntry historyEntry);
    }

    public interface ItemActionListener {
        void onAction(HistoryEntry historyEntry);
    }

    private final ArrayList items;
    ItemClickListener clickListener;
    ItemLongClickListener longClickListener;
    ItemActionListener actionListener;
    Context context;

    public SyncListAdapter(Context context,
                           ArrayList items,
                           ItemClickListener clickListener,
                           ItemLongClickListener longClickListener,
                           ItemActionListener actionListener) {
        this.items = items;
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.actionListener = actionListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        ImageView iconView;

        public ViewHolder(View view) {
            super(view);
            iconView = view.findViewById(ViewIds.actionIcon);
            titleView = view.findViewById(ViewIds.titleText);
            subtitleView = view.findViewById(ViewIds.subtitleText);
            view.setOnClickListener(this::onItemClick);
            iconView.setOnClickListener(this::onIconClick);

            view.setOnLongClickListener(this::onItemLongClick);
        }

        private void onItemClick(View view) {
            int position = getAdapterPosition();
            // A negative adapter position, as while the list is changing, falls back to the
            // position that onBindViewHolder stored in the tag.
            if (position < 0) {
                position = (int) view.getTag();
            }
            clickListener.onClick((HistoryEntry) items.get(position));
        }

        private void onIconClick(View view) {
            int position = getAdapterPosition();
            if(position < 0){
                position = (int) view.getTag();
            }
            actionListener.onAction((HistoryEntry) items.get(position));
        }

        private boolean onItemLongClick(View view) {
            // Without a long-click listener the event is returned unconsumed.
            if (longClickListener != null) {
                int position = getAdapterPosition();
                if(position < 0){
                    position = (int) view.getTag();
                }
                longClickListener.onLongClick((HistoryEntry) items.get(position));
                return true;
            }
            return false;
        }
    }


    public void insertItem(int index, HistoryEntry item) {
        items.add(index, item);
        notifyItemInserted(index);
    }

    public void moveItem(int from, int to) {
        // Removing and then inserting at to matches the from/to meaning of notifyItemMoved.
        final HistoryEntry item = (HistoryEntry) items.remove(from);
        items.add(to, item);
        notifyItemMoved(from, to);
    }

    public HistoryEntry removeItem(int index) {
        final HistoryEntry model = (HistoryEntry) items.remove(index);
        notifyItemRemoved(index);
        return model;
    }
    private void addMissing(List newItems) {
        final int N = newItems.size();
        for (int i = 0; i < N; i++) {
            final HistoryEntry newItem = (HistoryEntry) newItems.get(i);
            // contains compares HistoryEntry objects with equals; a missing entry is inserted at
            // its index in the new list, which for distinct entries is never past the end, since
            // all earlier new entries are already present.
            if (!items.contains(newItem)) {
                insertItem(i, newItem);
            }
        }
    }
    private void removeMissing(List newItems) {
        // Runs from the end, so removing an entry does not shift the indexes still to be checked.
        for (int i = items.size() - 1; i >= 0; i--) {
            final HistoryEntry item = (HistoryEntry) items.get(i);
            if (!newItems.contains(item)) {
                removeItem(i);
            }
        }
    }
    private void reorder(List newItems) {
        // Working from the last target index back, each entry is moved into place. Trace: old [A,
        // B, C], new [C, A, D]: removal gives [A, C], adding gives [A, C, D], then D stays at 2, A
        // moves from 0 to 1 giving [C, A, D], and C is already at 0.
        for (int toPosition = newItems.size() - 1; toPosition >= 0; toPosition--) {
            final HistoryEntry newItem = (HistoryEntry) newItems.get(toPosition);
            final int fromPosition = items.indexOf(newItem);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public void syncItems(List newItems) {
        // Order matters: after the removal pass only entries found in newItems remain, which
        // addMissing's insertion by index relies on, and reorder then finds every new entry
        // present.
        removeMissing(newItems);
        addMissing(newItems);
        reorder(newItems);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        HistoryEntry bookmarkEntry = (HistoryEntry) items.get(position);
        // Concatenation turns the number into text.
        vh.titleView.setText("" + bookmarkEntry.number);
        vh.subtitleView.setText(bookmarkEntry.text);
        // These tags feed the position fallback in the click handlers.
        vh.iconView.setTag(position);
        vh.itemView.setTag(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(ResourceIdsSetTwo.entryListItem, parent, false);
        return new SyncListAdapter.ViewHolder(view);
    }

}
