/*
 * Robolectric tests of notification locking. Notifications are posted straight into
 * NotificationListnerServicee, NotificationListActivity is opened, and the test checks the list,
 * tap, swipe, Clean and the unlock choices. The service keeps its held notifications, unlockUntil
 * and lockedPackages in static fields, so setUp resets them before each test. setUp also marks
 * com.example.bank as locked through AppBlocker and builds a fresh service for post() to call.
 */
package bellatro.lockapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.notificationlock.NotificationListnerServicee;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.db.AppBlocker;
import vault.timerlock.ApplistActTest;
import vault.timerlock.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationListActivityTest {
    private Application app;
    private NotificationListnerServicee service;
    /**
     * post() pre-increments this value, so within one test the notification ids start at 1 and
     * never repeat.
     */
    private int id;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ApplistActTest.installApp(app, "com.example.bank", "Bank");
        // Static service state would otherwise carry over from an earlier test. An unlockUntil in
        // the past, such as 0, leaves locking in force.
        NotificationListnerServicee.notifications.clear();
        NotificationListnerServicee.unlockUntil = 0;
        AppBlocker.getInstance(app).setLockState("com.example.bank", 1);
        service = Robolectric.buildService(NotificationListnerServicee.class).create().get();
    }

    private StatusBarNotification post(String packageName, CharSequence title, PendingIntent intent) {
        Notification notification = new Notification.Builder(app, "c").setContentTitle(title)
                .setContentText(title + " text").setContentIntent(intent).build();
        // The hand-built StatusBarNotification is passed directly to the service, so the test
        // fixes the package, id and post time itself.
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, ++id, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
        service.onNotificationPosted(sbn);
        return sbn;
    }

    private NotificationListActivity openList() {
        NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class,
                new Intent(app, NotificationListActivity.class)).setup().get();
        // Advances the main looper by 1.6 s of fake time, so delayed main-thread work runs before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The list is measured and laid out by hand so that its child rows exist. title() reads
        // rows by child index, and that index matches the adapter position only while the list
        // shows its first row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return activity;
    }

    private String title(NotificationListActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        return ((TextView) list.getChildAt(position).findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Job 3: held notifications show newest first; tap opens, swipe hides, Clean removes. */
    @Test
    public void heldNotificationsListTapSwipeClean() {
        PendingIntent open = PendingIntent.getActivity(app, 1,
                new Intent().setComponent(new ComponentName("com.example.bank", "com.example.bank.Main")), PendingIntent.FLAG_IMMUTABLE);
        // messaging apps send styled text
        android.text.SpannableString balance = new android.text.SpannableString("Balance");
        balance.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, 7, 0);
        post("com.example.bank", balance, null);
        post("com.example.chat", "Hello", null);
        post("com.example.bank", "Transfer", open);
        // Three notifications are posted but only two are held, because only the bank package is
        // locked and the chat one passes through.
        assertEquals(2, NotificationListnerServicee.notifications.size());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        NotificationListActivity activity = openList();
        // Opening the list leaves the notification manager's shadow with no notifications.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // Newest first: Transfer was posted last, so it is row 0. The bold Balance title reads
        // back as plain text.
        assertEquals("Transfer", title(activity, 0));
        assertEquals("Balance", title(activity, 1));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.getChildAt(0).performClick();
        // A row with a content intent starts that intent's component. The Balance row has no
        // content intent, yet its tap still starts an activity in the bank package.
        assertEquals("com.example.bank.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        list.getChildAt(1).performClick();
        assertEquals("com.example.bank", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // A left swipe removes the row only from the activity's own list. The service still holds
        // both notifications.
        activity.swipeCallback.onSwiped(list.getChildViewHolder(list.getChildAt(0)), ItemTouchHelper.LEFT);
        assertEquals(1, activity.notifications.size());
        assertEquals(2, NotificationListnerServicee.notifications.size());

        // Clean removes only what the list still shows. Balance goes, while Transfer, hidden by
        // the swipe, stays in the service. The empty-list text is then shown, since visibility 0
        // is View.VISIBLE.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_clean));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NotificationListnerServicee.notifications.size());
        assertEquals("Transfer", NotificationListnerServicee.notifications.get(0).getNotification().extras.getString("android.title"));
        assertEquals(0, activity.findViewById(R.id.tvNoItems).getVisibility());
    }

    /**
     * Opens the settings dialog and clicks its item at the given index. The test uses 1 for the
     * one-hour unlock and 0 for unlock all.
     */
    private void chooseUnlock(NotificationListActivity activity, int choice) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_setting));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(choice, null, items), choice, choice);
    }

    /** Rule: "unlock for one hour" lets notifications through for that hour; "unlock all" for good. */
    @Test
    public void unlockForAnHourThenUnlockAll() {
        NotificationListActivity activity = openList();
        chooseUnlock(activity, 1);
        long hour = NotificationListnerServicee.unlockUntil - System.currentTimeMillis();
        // One hour is 3600000 ms. The lower bound allows up to 10 s between the click that set
        // unlockUntil and this read.
        assertTrue(hour > 3590000 && hour <= 3600000);
        assertEquals(app.getString(R.string.unlocked_for_hour), ShadowToast.getTextOfLatestToast());
        post("com.example.bank", "During the hour", null);
        // During the hour, the bank notification passes through and nothing is held.
        assertTrue(NotificationListnerServicee.notifications.isEmpty());
        // Moving unlockUntil 1 ms into the past ends the hour without waiting.
        NotificationListnerServicee.unlockUntil = System.currentTimeMillis() - 1;
        post("com.example.bank", "After the hour", null);
        assertEquals(1, NotificationListnerServicee.notifications.size());

        chooseUnlock(activity, 0);
        assertTrue(NotificationListnerServicee.lockedPackages.isEmpty());
        // A freshly created service is used, to show that unlock all outlasts the instance that
        // applied it.
        service = Robolectric.buildService(NotificationListnerServicee.class).create().get();
        post("com.example.bank", "Unlocked", null);
        // The count stays at 1: the Unlocked post is not held, and only the earlier After the hour
        // entry remains.
        assertEquals(1, NotificationListnerServicee.notifications.size());
        // AppBlocker still lists locked apps, so only notification locking was lifted.
        assertFalse(AppBlocker.getInstance(app).getLockedApps().isEmpty());
    }
}
