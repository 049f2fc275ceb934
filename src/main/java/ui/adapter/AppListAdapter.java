/*
 * Feeds a RecyclerView with apps to lock. A loader thread collects header rows and app rows from
 * PackageManager and AppBlocker, then the main thread swaps them into items and tells the
 * OnLoadCompleteListener. A header opens its whole group through OnGroupClickListener. An app row
 * shows its icon, label and lock image, and reports its adapter position through
 * OnItemClickListener. items is public and shared with callers; updateItems sends no change
 * notification, so callers must refresh the views themselves.
 */
package ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import app.db.AppBlocker;
import data.model.AppItem;
import vault.timerlock.R;

/**
 * The app-lock list: a header and the system entries of group 10 (installer, recent apps), then a
 * header and the launchable apps of group 11, each with its stored lock state. The apps load on a
 * background thread; OnLoadCompleteListener hears when they are shown.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {
    /**
     * Each row carries one of these group ids; a header's click collects the app rows with the
     * same id.
     */
    public static final int GROUP_SYSTEM = 10;
    public static final int GROUP_APPS = 11;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnGroupClickListener {
        void onGroupClick(View view, int groupId, ArrayList<AppItem> items);
    }

    public interface OnLoadCompleteListener {
        void onLoadComplete();

        /** The lock state shown changed; true when locked. */
        void onStateChanged(boolean state);
    }

    /**
     * Filled only on the main thread once loading ends, so getItemCount is 0 until then.
     */
    public List<AppItem> items = new ArrayList<>();
    private final Context context;
    private OnItemClickListener itemClickListener;
    private OnGroupClickListener groupClickListener;
    private OnLoadCompleteListener loadCompleteListener;

    public AppListAdapter(Context context) {
        this.context = context.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        // Package queries and label lookups run off the main thread; only the finished list is
        // handed back through the main-looper handler.
        new Thread(() -> {
            List<AppItem> loaded = loadItems();
            handler.post(() -> {
                // Replaces rather than appends, so the list holds only this load's rows; the
                // listener runs after notifyDataSetChanged and sees the new rows.
                this.items.clear();
                this.items.addAll(loaded);
                notifyDataSetChanged();
                if (this.loadCompleteListener != null) {
                    this.loadCompleteListener.onLoadComplete();
                }
            });
        }).start();
    }

    private List<AppItem> loadItems() {
        PackageManager pm = this.context.getPackageManager();
        AppBlocker store = AppBlocker.getInstance(this.context);
        List<AppItem> list = new ArrayList<>();
        // Header rows have no package and are never locked.
        list.add(new AppItem(null, this.context.getString(R.string.applock_group_system), false, AppItem.TYPE_HEADER, GROUP_SYSTEM));
        // The installer package name depends on the API level: M and later use the first name.
        String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "com.google.android.packageinstaller" : "com.android.packageinstaller";
        list.add(new AppItem(installer, this.context.getString(R.string.applock_installer), store.isLocked(installer), AppItem.TYPE_APP, GROUP_SYSTEM));
        list.add(new AppItem("com.android.systemui", this.context.getString(R.string.applock_recent_apps), store.isLocked("com.android.systemui"), AppItem.TYPE_APP, GROUP_SYSTEM));
        list.add(new AppItem(null, this.context.getString(R.string.applock_group_apps), false, AppItem.TYPE_HEADER, GROUP_APPS));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A LinkedHashSet drops repeats from packages with several launcher activities and keeps
        // the order first seen.
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        // The app itself is left out of its own lock list.
        packages.remove(this.context.getPackageName());
        List<AppItem> apps = new ArrayList<>();
        for (String packageName : packages) {
            String label;
            try {
                label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A package that cannot be found at this point shows its package name as the
                // label.
                label = packageName;
            }
            apps.add(new AppItem(packageName, label, store.isLocked(packageName), AppItem.TYPE_APP, GROUP_APPS));
        }
        // Only the group-11 rows are sorted, by label ignoring case; headers and system rows keep
        // their fixed place at the top.
        Collections.sort(apps, (a, b) -> a.label.compareToIgnoreCase(b.label));
        list.addAll(apps);
        return list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.groupClickListener = listener;
    }

    public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
        this.loadCompleteListener = listener;
    }

    public AppItem getItem(int position) {
        return this.items.get(position);
    }

    /** Takes the lock states of the given items over into the rows of the same packages. */
    public void updateItems(List<AppItem> list) {
        // Each changed item scans every row and matches on package name, so any item with that
        // package updates the row, even if it is not a row object itself.
        for (AppItem changed : list) {
            for (AppItem item : this.items) {
                if (item.isApp() && item.packageName.equals(changed.packageName)) {
                    item.locked = changed.locked;
                }
            }
        }
    }

    /**
     * Returns the live app rows of the group in list order, headers left out, so changes made to
     * them show in the list.
     */
    private ArrayList<AppItem> groupItems(int groupId) {
        ArrayList<AppItem> group = new ArrayList<>();
        for (AppItem item : this.items) {
            if (item.isApp() && item.groupId == groupId) {
                group.add(item);
            }
        }
        return group;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 is a header and 0 an app row; onCreateViewHolder picks the layout from this.
        return this.items.get(position).type == AppItem.TYPE_HEADER ? 1 : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.applist_header : R.layout.applist_item;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AppItem item = this.items.get(position);
        holder.nameView.setText(item.label);
        if (item.type == AppItem.TYPE_HEADER) {
            // The group is collected from items when the header is clicked, not when it is bound.
            holder.itemView.setOnClickListener(view -> {
                if (this.groupClickListener != null) {
                    this.groupClickListener.onGroupClick(view, item.groupId, groupItems(item.groupId));
                }
            });
            // Headers set only the name view; icon and lock image are left untouched.
            return;
        }
        // Any failure to load the icon, including an unknown package, falls back to the app's own
        // icon.
        try {
            holder.iconView.setImageDrawable(this.context.getPackageManager().getApplicationIcon(item.packageName));
        } catch (Exception e) {
            holder.iconView.setImageResource(R.drawable.app_icon);
        }
        holder.lockView.setVisibility(item.isApp() ? View.VISIBLE : View.GONE);
        holder.lockView.setBackgroundResource(item.locked ? R.drawable.lock_app : R.drawable.unlock_white);
        holder.itemView.setOnClickListener(view -> {
            // The position is read at click time, so a row that moved since binding reports its
            // current place; NO_POSITION during removal is skipped.
            int adapterPosition = holder.getAdapterPosition();
            if (this.itemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                this.itemClickListener.onItemClick(view, adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;
        ImageView lockView;

        Holder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.applist_item_name);
            this.iconView = view.findViewById(R.id.applist_item_icon);
            this.lockView = view.findViewById(R.id.applist_item_image);
        }
    }
}
