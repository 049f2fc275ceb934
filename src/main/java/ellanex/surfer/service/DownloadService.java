/*
 * Downloads files over HTTP in a started service, one thread per start request, and reports each
 * state change three ways in the same order: the per-download notification, a local broadcast that
 * DownloadReceiver consumes, and a record saved in HistoryDatabase. onStartCommand prepares the
 * notification channel and permission flag, starts a 2-second timer that stops the service once
 * HistoryDatabase returns no downloads for getDownloads(true), starts a DownloadTask thread named
 * after the entry id, and registers stopReceiver. The notification's cancel action sends
 * STOP_ACTION with the id; stopReceiver hands it to cancelDownload, which finds the thread by
 * name, marks and interrupts it, and removes the stored record. The task's exception handling then
 * reads that mark to decide whether to delete the partial file.
 */
package ellanex.surfer.service;

import app.model.NamedItem;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media2.MediaUtils;
import app.util.HistoryDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ellanex.surfer.Acts.DownsAct;

import vault.timerlock.DrawableIds;
import vault.timerlock.MainAct;
import vault.timerlock.StringRes;

import app.model.DownloadEntry;

public class DownloadService extends Service {
    /**
     * Set on every onStartCommand.
     */
    public static DownloadService      instance;
    /**
     * Assigned in onStartCommand before the task thread starts; updateNotification and the cancel
     * path post through it.
     */
    public NotificationManagerCompat notifier;

    /**
     * Stays true below API 33; when false, notifications are skipped but broadcasts and saves
     * still happen.
     */
    boolean hasNotificationPermission = true;

    // Downloads one entry on a background thread and reports its progress
    class DownloadTask extends Thread {
        /**
         * Two decimals, so 1.5 is written as "1.50".
         */
        private final DecimalFormat decimalFormat = new DecimalFormat("0.00");
        /**
         * The local broadcast manager that sendInfoBroadcast posts on.
         */
        private final LocalBroadcastManager database;

        Context context;
        private final DownloadEntry downloadInfo;
        /**
         * Built by showPendingNotification, which run calls first, so the later update methods
         * always find it; showCanceledNotification replaces it with a new builder.
         */
        NotificationCompat.Builder  notificationBuilder;

        DownloadTask(Context          context,
                     DownloadEntry downText) {
            super();

            downloadInfo = downText;
            this.context = context;

            database = LocalBroadcastManager.getInstance(context);
        }

        // What to do when download is finished
        private void markCompleted() {
            // Speed and size are cleared because the completed row and notification show no
            // figures.
            downloadInfo.setSpeed("");
            downloadInfo.setSizeText("");
            downloadInfo.setStatus(4);
            downloadInfo.setProgress(100);

            // Only the first album whose key equals the download folder gets index -1, and the
            // resort is posted to the main looper rather than run on this download thread.
            if (MainAct.instance != null){
                for (NamedItem album : MainAct.instance.albums)
                    if (downloadInfo.getFolder() .equals(album.key)) {
                        album.setIndex(-1);
                        break;}
                new Handler(Looper.getMainLooper()).post(() -> refreshMainList());}

            notificationBuilder.setContentText(getString(StringRes.COMPLETED));
            notificationBuilder.clearActions();
            // A zero maximum with determinate mode removes the progress bar from the notification.
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setSmallIcon(DrawableIds.ICON_COMPLETED);
            notificationBuilder.setSubText("");
            notificationBuilder.setContentInfo(downloadInfo.getName() + " " + getString(StringRes.COMPLETED));
            updateNotification();

            sendInfoBroadcast(downloadInfo);
            saveInfo(downloadInfo);
        }


        private void showPendingNotification() {
            // Status 7 is pending in DownloadReceiver's switch.
            downloadInfo.setStatus(7);

            Intent resultIntent = new Intent(getApplicationContext(), DownsAct.class);
            int pendingFlags = 0;
            // From API 23 the flag FLAG_IMMUTABLE is added; FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing intent. Request code 0 is shared by every download's content
            // intent.
            if (MediaUtils.isAtLeastSdk(23))
                pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            else
                pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;

            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, pendingFlags);
            // Channel "741" is the one onStartCommand creates on API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(context, "741");
            // Include a progress bar, the title, etc.
            notificationBuilder
                    .setContentTitle(downloadInfo.getName())
                    .setSmallIcon(DrawableIds.ICON_DOWNLOAD)
                    .setProgress(100, 0, true)
                    .setContentText(getString(StringRes.PENDING))
                    .setContentIntent(resultPendingIntent)
                    .setSubText("0.00/0 MB")
                    .setContentInfo(getString(StringRes.DOWNLOADING) + " " + downloadInfo.getName());

            // This notify happens before the cancel action is added below, so the button appears
            // from the next updateNotification onward.
            updateNotification();
            sendInfoBroadcast(downloadInfo);
            saveInfo(downloadInfo);

            // action button that stops this download
            Intent notificationIntent = new Intent();
            // stopReceiver reads this extra and passes it to cancelDownload.
            notificationIntent.putExtra("Download_Id", downloadInfo.getId());
            notificationIntent.setAction(STOP_ACTION);

            int flags;
            if (MediaUtils.isAtLeastSdk(23))
                flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT;
            else
                flags = PendingIntent.FLAG_ONE_SHOT;

            // Using the download id as request code gives each download its own PendingIntent;
            // FLAG_ONE_SHOT lets it fire once.
            PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), downloadInfo.getId(), notificationIntent, flags);
            notificationBuilder.addAction(DrawableIds.ICON_CANCEL, getString(StringRes.CANCEL), pending);
        }


        private void showCanceledNotification() {
            // Status 6 is canceled in DownloadReceiver's switch.
            downloadInfo.setStatus(6);

            Intent resultIntent = new Intent(getApplicationContext(), DownsAct.class);

            int flags;
            if (MediaUtils.isAtLeastSdk(23))
                flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            else
                flags = PendingIntent.FLAG_UPDATE_CURRENT;

            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, flags);
            notificationBuilder = new NotificationCompat.Builder(context, "741");
            // Include a progress bar, the title, etc.
            notificationBuilder.setContentTitle(downloadInfo.getName())
                               .setSmallIcon(DrawableIds.ICON_DOWNLOAD)
                               .setProgress(0, 0, false)
                               .setContentText(DownloadEntry.STOPPED_TEXT)
                               .setContentIntent(resultPendingIntent)
                               .setContentInfo(getString(StringRes.CANCELED) + " " + downloadInfo.getName());
            updateNotification();
            sendInfoBroadcast(downloadInfo);
            saveInfo(downloadInfo);
            // The record is saved first so listeners see the canceled state, then dropped from the
            // database.
            HistoryDatabase.getInstance(getApplicationContext()).removeDownload(downloadInfo.getId());
        }


        /**
         * percent is -1 when run never learned a content length.
         */
        private void showErrorNotification(int percent, String byteInfo) {
            downloadInfo.setStatus(3);
            downloadInfo.setProgress(percent);
            downloadInfo.setSizeText(byteInfo);

            notificationBuilder.setProgress(100, percent, false)
                    .setContentText(DownloadEntry.ERROR_TEXT + "    " + percent + "%")
                    .setSubText(byteInfo);
            updateNotification();
            sendInfoBroadcast(downloadInfo);
            saveInfo(downloadInfo);
        }


        private void showProgressNotification(int progress, String byteInfo, String speed) {
            downloadInfo.setSizeText(byteInfo);
            downloadInfo.setSpeed(speed);
            downloadInfo.setProgress(progress);
            downloadInfo.setStatus(2);  // downloading

            // A negative progress gives an indeterminate bar and "~" in the text; progress 42 at
            // "120/kbps" shows DOWNLOADING_TEXT, then "42%", then "120/kbps", spaced by four
            // blanks.
            notificationBuilder.setProgress(100, progress, progress < 0)
                    .setContentText(DownloadEntry.DOWNLOADING_TEXT + "    " + (progress < 0 ? "~" : progress) + "%    " + speed)
                    .setSubText(byteInfo)
                    .setContentInfo("");
            updateNotification();
            sendInfoBroadcast(downloadInfo);
            saveInfo(downloadInfo);
        }


        /**
         * Called on every state change so the stored entry mirrors the latest broadcast.
         */
        private void saveInfo(DownloadEntry d) {
            HistoryDatabase.getInstance(DownloadService.this.getApplicationContext())
                    .saveDownload(d);
        }


        /**
         * Bytes become mebibytes: done 1572864 and whole 10485760 give "1.50M/10.00M".
         */
        private String formatSizes(long done, long whole) {
            return decimalFormat.format(((float)done) / (1024 * 1024)) + "M/" + decimalFormat.format(((float)whole) / (1024 * 1024)) + "M";}

        private void refreshMainList() {
            MainAct.instance.resortAlbums();
        }

        private void updateNotification() {
            if (hasNotificationPermission) {
                // The notification id is the download id, so each download keeps updating one
                // notification and cancel(id) removes it.
                notifier.notify(downloadInfo.getId(), notificationBuilder.build());}
        }


        public void sendInfoBroadcast(DownloadEntry infoHolderVar2) {
            Intent intent = new Intent();
            // The action and extra key are the ones DownloadReceiver registers for and reads.
            intent.setAction(DownloadEntry.DOWNLOADING_TEXT);
            intent.putExtra("object of info", infoHolderVar2);
            database.sendBroadcast(intent);}


        // Downloads the file in the background and reports the progress about once a second
        @Override
        public void run() {
                // Status 7 and the broadcast are already sent inside showPendingNotification; the
                // next two lines send them once more.
                showPendingNotification();
                downloadInfo.setStatus(7);
                sendInfoBroadcast(downloadInfo);
                // Stays -1 until a positive content length makes a percentage possible.
                long percent = -1;
                File file = null;
                String sizeText = "";

                try {
                    URL url = new URL(downloadInfo.getUrl());


                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Only the connect phase has a timeout here; a stalled read waits without one.
                    connection.setConnectTimeout(3000);
                    connection.setRequestMethod("GET");

                    // pass the browser's cookies on
                    String cookie = CookieManager.getInstance().getCookie(url.toString());
                    connection.setRequestProperty("Cookie", cookie);

                    // The file path is the entry's folder joined with its name, so a repeated
                    // download of the same name finds the partial file.
                    file = new File(downloadInfo.getFolder(), downloadInfo.getName());


                    if (file.exists ()) {
                        // resume from the size of the file already on disk
                        Integer existingBytes = (int)  file.length ();
                        connection.setRequestProperty("Range", "bytes=" + existingBytes + "-");
                    }

                    // getInputStream throws on an error answer, before the file is opened, so the
                    // bytes already on disk stay. The file is appended to when it exists and the
                    // server sent only the requested range; a full body starts over.
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    OutputStream output = new FileOutputStream(file, file.exists() && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
                    // getContentLength returns -1 when the server sends no length, which leaves
                    // percent at -1.
                    long fileSize = connection.getContentLength();
                    // The catch block compares the file length with this total to treat a late
                    // failure as completion.
                    downloadInfo.setTotalSize(fileSize);

                    int n;
                    byte[] data = new byte[1024];

                    // A startTime of 0 marks that no chunk has been timed yet.
                    long startTime = 0;
                    int lastDownloaded = 0;
                    boolean firstIntervalPassed = false;

                    while ((n = input.read(data, 0, 1024)) != -1) {
                        output.write(data, 0, n);

                        if (startTime == 0)
                            startTime = System.currentTimeMillis();

                        long endTime = System.currentTimeMillis();
                        // Nothing is reported until more than 1000 ms have passed since the window
                        // began, so updates come about once a second.
                        if (endTime - startTime <= 1000)
                            continue;

                        // Measured from the file on disk, so it includes bytes kept from an
                        // earlier attempt.
                        long downloaded = (int) file.length();
                        // compute speed and convert to KiloBytes
                        long speed = ((downloaded - lastDownloaded) / 1024);
                        if (fileSize > 0)
                            percent = (downloaded * 100) / fileSize;

                        // the first interval only primes the counters
                        if (firstIntervalPassed) {
                            sizeText = formatSizes(downloaded, fileSize);
                            showProgressNotification((int) percent, sizeText, speed + "/kbps");
                        } else
                            firstIntervalPassed = true;

                        lastDownloaded = (int) downloaded;
                        // The next window starts where this one ended.
                        startTime = endTime;
                    }
                    output.close();
                    input.close();
                    connection.disconnect();

                    // Reached only when the stream returned -1.
                    markCompleted();
                }
                 catch (IOException exep) {
                    exep.printStackTrace();
                    exep.getMessage();
                    // A file already at the recorded total size is taken as finished even though
                    // the request failed.
                    if (file != null && file.length()  == downloadInfo.getTotalSize()) {
                        markCompleted();
                    } else {
                        // a missing message or an interrupt means the download was stopped (paused
                        // or, with the cancel mark, cancelled); any other error leaves it paused
                        // too, so it can resume from the partial file
                        if (exep.getMessage() == null || exep.getMessage().equals("thread interrupted")) {
                            // sizeText is still empty if no progress was ever reported.
                            showErrorNotification((int) percent, sizeText);

                            // the thread name is marked when the user cancels the download
                            if (Thread.currentThread().getName().contains(getString(StringRes.CANCEL))) {
                                if (file != null) {
                                    // A cancel removes the partial file and its notification, so
                                    // it cannot be resumed.
                                    file.delete();
                                    notifier.cancel(downloadInfo.getId());
                                }
                            }
                        } else
                            showErrorNotification((int) percent, sizeText);
                    }
                }
                 catch (Exception other) {
                    // Any exception other than IOException is reported as a cancel: status 6, and
                    // the record is removed.
                    showCanceledNotification();
                }
        }
    }


    /**
     * Stops a download by id from any thread.
     */
    public void cancelDownload(int id) {
        // interrupt the thread running this download
        for (Thread runs :Thread.getAllStackTraces().keySet()) {
            // Only a thread named exactly after the id matches, so one already marked is not
            // renamed again.
            if (runs.getName().equals(String.valueOf(id))) {
                runs.setName(runs.getName() + getString(StringRes.CANCEL));
                runs.interrupt();
            }
        }
        // remove the download from our history database
        HistoryDatabase.getInstance(getApplicationContext()).removeDownload(id);

        // Clear this from the screen
        NotificationManagerCompat.from(getApplicationContext()).cancel(id);
        // let listeners know the download was stopped
        Intent intent = new Intent("NOTIFY_ACTION");
        intent.putExtra("Download_Id", id);
        // Sent as a global broadcast, not through LocalBroadcastManager, so DownloadReceiver does
        // not receive it.
        sendBroadcast(intent);
    }


    // These bits are needed for the stop function
    private static final String STOP_ACTION = "STOP_ACTION";
    /**
     * -20 is the default when the extra is missing, and no cancel happens then; exceptions from
     * cancelling are ignored.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(STOP_ACTION)) {
                try {
                    int downloadId = intent.getIntExtra("Download_Id", -20);
                    if (downloadId != -20)
                        cancelDownload(downloadId);
                }catch (Exception wazz){}
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            // Unregistering a receiver that was never registered throws, which is ignored here.
            this.unregisterReceiver (stopReceiver);
        } catch (Exception g) {}

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kick off a thread to do the downloading
        instance = this;
        notifier = NotificationManagerCompat.from(this);
        // the channel that every download notification is posted on
        if (Build.VERSION.SDK_INT >= 26)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("741", getString(StringRes.downloadsChannel), NotificationManager.IMPORTANCE_LOW));

        if (Build.VERSION.SDK_INT >= 33)
            this.hasNotificationPermission = (getPackageManager().checkPermission(Manifest.permission.POST_NOTIFICATIONS, getPackageName()) == PackageManager.PERMISSION_GRANTED);

        // Each start command adds another timer; it checks every 2 seconds after a 2-second delay.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    //If there are no more downloads, we end the service instance
                    ArrayList<DownloadEntry> pendingDownloads =  HistoryDatabase.getInstance(getApplicationContext()).getDownloads(true);
                    if (pendingDownloads.size() == 0) {
                        timer.cancel();
                        stopSelf();}
                } catch (Exception f) {}
            }
        },2000, 2000);

        try {
            // After a sticky restart the intent is null, which throws here and starts no task.
            DownloadEntry entry = (DownloadEntry) intent.getSerializableExtra("DownloadInfo");
            DownloadTask task = new DownloadTask(getApplicationContext(), entry);
            // the thread is named after the download id so it can be found for cancelling
            task.setName(String.valueOf(entry.getId()));
            task.start();
        } catch (NullPointerException dabNt) {
        }

        IntentFilter stopFilter = new IntentFilter(STOP_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            // Passes the not-exported flag, so broadcasts from other apps do not reach
            // stopReceiver.
            int RECEIVER_NOT_EXPORTED = 4;
            registerReceiver(stopReceiver, stopFilter, RECEIVER_NOT_EXPORTED);}
        else
            registerReceiver(stopReceiver, stopFilter);

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }
}
