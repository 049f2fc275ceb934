/*
 * Shows the notifications collected by NotificationListnerServicee as a list, with the newest at
 * the top, and lets the user open them, swipe them away, clear them all or turn notification
 * locking off. onCreate loads the preferences and refreshes usage access, then waits 1.5 seconds
 * before initViews builds the list. Until initViews runs, the adapter, the list copy and the
 * empty-state view are all null. The screen shows its own copy of the service's static list, so a
 * swipe changes only that copy, while a clean also removes the shown items from the service's
 * list.
 */
package bellatro.lockapps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.notificationlock.NotificationListnerServicee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import lock.store.NotificationLockManager;
import org.joda.time.DateTime;
import vault.timerlock.R;

public class NotificationListActivity extends AppCompatActivity {
    Toolbar toolbar;
    NotificationAdapter adapter;
    ArrayList<StatusBarNotification> notifications;
    TextView emptyText;
    RecyclerView recyclerView;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    // Swipe left or right removes a notification from the list
    ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, 12) {
        @Override 
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            try {
                // The adapter position can be NO_POSITION (-1) while a removal animation is still
                // running; remove(-1) then throws, and the empty catch ignores it.
                int j = viewHolder.getAdapterPosition();
                // Only the local copy changes here, so the item is still held in
                // NotificationListnerServicee.notifications.
                NotificationListActivity.this.notifications.remove(j);
                NotificationListActivity.this.adapter.notifyItemRemoved(j);
                NotificationListActivity.this.updateEmptyView();
            } catch (Exception unused) {
            }
        }

        @Override 
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }
    };

    
    private void initViews() {
        // Needs prefs to be set already, which onCreate does before it schedules this method.
        this.editor = this.prefs.edit();
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        this.emptyText = (TextView) findViewById(R.id.tvNoItems);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Notifications");
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list is copied so that later changes to the service's list do not shift positions
        // under the adapter while the screen is open.
        this.notifications = new ArrayList<>(NotificationListnerServicee.notifications);
        // Reverses the service's order, so the item added to that list last is shown first.
        Collections.reverse(this.notifications);
        this.adapter = new NotificationAdapter();
        new ItemTouchHelper(this.swipeCallback).attachToRecyclerView(this.recyclerView);
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
        updateEmptyView();
        try {
            NotificationListnerServicee service = NotificationListnerServicee.instance;
            if (service != null) {
                service.onListOpened();
            }
        } catch (Exception unused) {
        }
    }

    
    /**
     * The which index follows the order of the choices array in showSettingsDialog: 0 unlocks
     * everything and 1 unlocks for an hour. Any other value returns without showing a toast.
     */
    private void onUnlockChoice(DialogInterface dialog, int which) {
        Context applicationContext;
        int messageId;
        if (which == 0) {
            NotificationLockManager.getInstance(getApplicationContext()).unlockAllNotifications();
            // The service keeps its own static set of locked packages, so it is cleared here along
            // with the stored lock state.
            HashSet<String> hashSet = NotificationListnerServicee.lockedPackages;
            if (hashSet != null) {
                hashSet.clear();
            }
            applicationContext = getApplicationContext();
            messageId = R.string.all_noti_unlocked;
        } else if (which != 1) {
            return;
        } else {
            // Unlocked until one hour from now
            NotificationListnerServicee.unlockUntil = DateTime.now().plusHours(1).getMillis();
            applicationContext = getApplicationContext();
            messageId = R.string.unlocked_for_hour;
        }
        Toast.makeText(applicationContext, messageId, Toast.LENGTH_LONG).show();
    }

    
    private void onCleanConfirm(DialogInterface dialog, int which) {
        try {
            // Removes the shown items from the service's list by equality. Anything added to that
            // list after this screen took its copy stays there.
            NotificationListnerServicee.notifications.removeAll(this.notifications);
            this.notifications.clear();
            this.adapter.notifyDataSetChanged();
            updateEmptyView();
        } catch (Exception unused) {
        }
    }

    
    private void showSettingsDialog() {
        CharSequence[] choices = {getString(R.string.unlock_all_noti), getString(R.string.unlock_for_hour)};
        // The chosen index goes to onUnlockChoice.
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert).setTitle(R.string.disable_noti_lock).setItems(choices, (dialogInterface, i) -> onUnlockChoice(dialogInterface, i)).show();
    }

    @Override 
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.a_notification_list);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs before initViews is scheduled, so the usage-access refresh comes before the list is
        // built.
        UsageAccessHelper.refresh(getApplicationContext(), this.prefs, getPackageName(), false, false, true);
        // initViews runs 1.5 seconds later on the main thread. Every view and adapter field it
        // sets stays null until then.
        new Handler().postDelayed(() -> initViews(), 1500);
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notifications, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_setting) {
            showSettingsDialog();
        } else if (itemId == R.id.action_clean) {
            showCleanDialog();
        }
        // Each branch still passes the item on to the superclass.
        return super.onOptionsItemSelected(menuItem);
    }

    
    public void showCleanDialog() {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert).setTitle(R.string.confirm).setMessage(R.string.clean_all_noti).setPositiveButton(R.string.ok, (dialogInterface, i) -> onCleanConfirm(dialogInterface, i)).setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
        }).show();
    }

    
    /**
     * Draws the app's icon drawable into an ARGB_8888 bitmap at its intrinsic size. An unknown
     * package, or a drawable with no intrinsic size (createBitmap rejects a width or height of 0
     * or less), makes it return null, and a null bitmap leaves the row's icon empty.
     */
    public Bitmap getAppIcon(String packageName) {
        try {
            Drawable icon = getPackageManager().getApplicationIcon(packageName);
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            return bitmap;
        } catch (Exception unused) {
            return null;
        }
    }

    
    public void updateEmptyView() {
        // An empty list shows the "no items" text; one or more items hide it.
        this.emptyText.setVisibility(this.notifications.size() > 0 ? View.GONE : View.VISIBLE);
    }

    
    /**
     * Adapter positions index straight into NotificationListActivity.notifications, so every
     * change to that list needs a matching notify call.
     */
    public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

        
        class NotificationViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView titleView;
            TextView messageView;

            
            NotificationViewHolder(View view) {
                super(view);
                this.iconView = (ImageView) view.findViewById(R.id.ivImage);
                this.titleView = (TextView) view.findViewById(R.id.tvTitle);
                this.messageView = (TextView) view.findViewById(R.id.tvMessage);
                view.setOnClickListener(clicked -> openNotification(clicked));
            }

            
            private void openNotification(View view) {
                // Looks the item up by its current adapter position, so the tap follows the row
                // even after swipes have moved it.
                StatusBarNotification statusBarNotification = NotificationListActivity.this.notifications.get(getAdapterPosition());
                try {
                    // A missing contentIntent, or a cancelled PendingIntent, throws and falls
                    // through to launching the posting app.
                    statusBarNotification.getNotification().contentIntent.send();
                } catch (Exception unused) {
                    // Fall back to launching the app that posted the notification
                    try {
                        Intent launchIntent = NotificationListActivity.this.getPackageManager().getLaunchIntentForPackage(statusBarNotification.getPackageName());
                        // A package with no launcher activity gives a null intent, which makes
                        // startActivity throw; the user then gets the toast below.
                        NotificationListActivity.this.startActivity(launchIntent);
                    } catch (Exception unused2) {
                        Toast.makeText(NotificationListActivity.this.getApplicationContext(), R.string.could_not_open_noti, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        @Override 
        public NotificationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself, but the
            // parent is still passed so the row's layout parameters are applied.
            View itemView = LayoutInflater.from(NotificationListActivity.this.getApplicationContext()).inflate(R.layout.raw_item_notification, viewGroup, false);
            return new NotificationViewHolder(itemView);
        }

        @Override 
        public void onBindViewHolder(NotificationViewHolder notificationViewHolder, int position) {
            StatusBarNotification statusBarNotification = NotificationListActivity.this.notifications.get(position);
            try {
                // Title and text come from the notification's extras bundle, so a posting app that
                // did not set them shows empty strings.
                Bundle bundle = statusBarNotification.getNotification().extras;
                CharSequence text = null;
                // Notification.EXTRA_TITLE and EXTRA_TEXT keys, plain or styled text. A missing
                // bundle or value shows as an empty string.
                CharSequence title = bundle == null ? null : bundle.getCharSequence("android.title");
                if (bundle != null) {
                    text = bundle.getCharSequence("android.text");
                }
                notificationViewHolder.titleView.setText(title == null ? "" : title);
                notificationViewHolder.messageView.setText(text == null ? "" : text);
                notificationViewHolder.iconView.setImageBitmap(NotificationListActivity.this.getAppIcon(statusBarNotification.getPackageName()));
            } catch (Exception unused) {
                // Reached when reading the notification throws; placeholder strings are shown and
                // the app icon is still loaded.
                notificationViewHolder.titleView.setText(R.string.title_not_found);
                notificationViewHolder.messageView.setText(R.string.message_not_found);
                notificationViewHolder.iconView.setImageBitmap(NotificationListActivity.this.getAppIcon(statusBarNotification.getPackageName()));
            }
        }

        @Override 
        public int getItemCount() {
            // Read only after initViews has set the adapter, so the list is not null here.
            return NotificationListActivity.this.notifications.size();
        }
    }
}
