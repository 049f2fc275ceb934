/*
 * Activity with two pages, downloads and closed tabs, plus the static download list and
 * DownloadTask, which starts downloads. onCreate loads saved entries from HistoryDatabase with the
 * newest first, builds the pager and wires the back and delete buttons. Delete asks for
 * confirmation, removes the current page's entries from the database and from memory, then
 * interrupts the threads named after the removed ids. DownloadTask runs on its own executor,
 * appends to the same static list, starts DownloadService and stores the entry. The download
 * receiver is registered only between onResume and onPause.
 */
package ellanex.surfer.Acts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import app.ui2.ClosedTabsFragment;
import app.ui2.DownloadsFragment;
import app.util.HistoryDatabase;
import app.util.PrefsUtil;

import ellanex.surfer.service.DownloadReceiver;
import ellanex.surfer.service.DownloadService;

import vault.timerlock.BasePermissionActivity;
import vault.timerlock.ResourceIdsSetTwo;
import vault.timerlock.StringRes;
import vault.timerlock.ViewIds;

import app.model.DownloadEntry;

public class DownsAct extends BasePermissionActivity {
    ViewPager viewPager;
    List tabTitles = new ArrayList<>();
    TabLayout tabLayout;


    private void showDeleteConfirmation() {
        // The message depends on the page shown when the dialog is built: page 0 is downloads and
        // page 1 is closed tabs, matching the order in setupViewPager.
        new MaterialAlertDialogBuilder(this)
                .setTitle(StringRes.delete)
                .setPositiveButton(StringRes.delete, (dialogInterface, which) -> deleteDownloads(dialogInterface, which))
                .setMessage(viewPager.getCurrentItem() == 0 ? StringRes.deleteDownloadsMessage : StringRes.deleteHistoryMessage)
                .setNegativeButton(StringRes.cancel, null)
                .create()
                .show();
    }


    private void deleteDownloads(DialogInterface dialog, int which) {
        // Download threads are named after their download id.
        ArrayList ids = new ArrayList<>();
        // Ids are collected before the lists are cleared below; after that there would be nothing
        // left to match thread names against.
        for (Object d : viewPager.getCurrentItem() == 0 ? downloads : ClosedTabsFragment.instance.items) {
            ids.add(String.valueOf(((DownloadEntry) d).getId()));
        }
        // Each branch deletes from the database, empties the in-memory list and then refreshes
        // that page's adapter so the view shows the empty list.
        if (viewPager.getCurrentItem() == 0){
            HistoryDatabase db = HistoryDatabase.getInstance(getApplicationContext());
            db.delete(db, downloads);
            downloads.clear();
            DownloadsFragment.instance.adapter.notifyDataSetChanged();

        }else if (viewPager.getCurrentItem() == 1){
            HistoryDatabase db = HistoryDatabase.getInstance(getApplicationContext());
            db.delete(db, ClosedTabsFragment.instance.items);
            ClosedTabsFragment.instance.items.clear();
            ClosedTabsFragment.instance.adapter.notifyDataSetChanged();

        }

        // Renames and interrupts the threads of the deleted downloads so that they stop.
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        for (Thread thread : threads.keySet()){
            // Only threads whose name equals an id string are touched; the suffix added next means
            // a renamed thread no longer matches on a later delete.
            if (!ids.contains(thread.getName())) continue;
            thread.setName(thread.getName()+getString(StringRes.CANCEL));
            thread.interrupt();
        }

    }


    private void onCancelClicked(View view) {
        finish();
    }

    private void onDeleteClicked(View view) {
        showDeleteConfirmation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetTwo.activityDownloads);

        findViewById(ViewIds.backButton).setOnClickListener(view -> onCancelClicked(view));

        // Each onCreate replaces the static list with what the database returns.
        downloads = HistoryDatabase.getInstance(getApplicationContext()).load(true);
        // Newest first; reversed once per load, not once per page view.
        Collections.reverse(downloads);

        findViewById(ViewIds.deleteButton).setOnClickListener(view -> onDeleteClicked(view));

        viewPager = findViewById(ViewIds.viewPager);
        setupViewPager(viewPager);
        tabLayout = findViewById(ViewIds.tabLayout);
        tabLayout.setupWithViewPager(viewPager);


    }


    public void setupViewPager(ViewPager viewPager) {
        // The order of fragments fixes the page indexes, DownloadsFragment at 0 and
        // ClosedTabsFragment at 1, which deleteDownloads and showDeleteConfirmation rely on.
        DownloadsPagerAdapter adapter = new DownloadsPagerAdapter (getSupportFragmentManager());
        adapter.addFragment(new DownloadsFragment(), "TASKS");
        adapter.addFragment(new ClosedTabsFragment(), getString(StringRes.closedTabsTitle));
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments in its own list and titles in the activity's tabTitles; addFragment appends
     * to both so index i matches in each.
     */
    class DownloadsPagerAdapter extends FragmentPagerAdapter {
        private final List fragments = new ArrayList<>();


        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) tabTitles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            tabTitles.add(title);
        }

        public DownloadsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * strings[0] is the URL, strings[1] the destination folder, and the optional strings[2] a file name.
     * With fewer than two elements the task ends in the failure toast.
     */
    public static class DownloadTask {
        DownloadEntry downloadInfo = new DownloadEntry();

        /**
         * Set to "success" or "Failed" by the background job; showResultToast reacts only to
         * "Failed".
         */
        String status;

        /*
         Collects the download's details on a background thread, stores the entry
         and hands it to DownloadService; a toast is shown if this fails.
         */
        public DownloadTask(String... strings) {
            Executors.newSingleThreadScheduledExecutor().execute(() -> {
                try {
                    // Any exception in this block, such as a malformed URL, a missing strings[1]
                    // or a connection failure, sets status to "Failed".
                    URL url = new URL(strings[0]);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // getContentLength returns -1 when the server sends no length, and that value
                    // is stored as the size.
                    long fileSize = conn.getContentLength();
                    // The id joins day of month, hour, minute and milliseconds and parses the
                    // result as an int; for example, day 5 at 14:07 with 123 ms gives "5147123",
                    // which becomes 5147123.
                    int id = Integer.parseInt(new SimpleDateFormat("dHmSSS").format(new Date()));

                    downloadInfo.setUrl(strings[0]);
                    String fileName = null;
                    if (strings.length > 2) {
                        fileName = strings[2];
                    } else {
                        String extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
                        fileName = URLUtil.guessFileName(url.toString(), null, extension);
                    }
                    if (fileName.endsWith(".bin")) {
                        conn.setInstanceFollowRedirects(false);
                        String Location = conn.getHeaderField("Content-Disposition");
                        if (Location != null) {
                            // The regex keeps the text after filename= without surrounding quotes,
                            // and baseName drops any directory part, so filename="dir/report.pdf"
                            // becomes report.pdf.
                            String headerName = baseName(Location.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1"));
                            // Empty, "." and ".." results are rejected, and the guessed name is
                            // kept.
                            if (!headerName.isEmpty() && !headerName.equals(".") && !headerName.equals("..")) {
                                fileName = headerName;
                            }
                        }
                    }
                    downloadInfo.setFileName(fileName);
                    downloadInfo.setSize(fileSize);
                    downloadInfo.setId(id);
                    downloadInfo.setProgress(0);
                    downloadInfo.setFolder(strings[1]);
                    downloadInfo.setDisplaySize(PrefsUtil.formatMemory(0, (int) fileSize));
                    downloadInfo.setSpeed("0/kbps");
                    downloadInfo.setStatus(7);
                    // Appended from the background thread to the same static list that the
                    // activity shows.
                    downloads.add(downloadInfo);
                    Intent intent = new Intent(BrowMainAct.instance, DownloadService.class);
                    intent.putExtra("DownloadInfo", downloadInfo);
                    BrowMainAct.instance.startService(intent);
                    HistoryDatabase.getInstance(BrowMainAct.instance).insert(downloadInfo);
                    status = "success";
                } catch (Exception e) {
                    status = "Failed";
                }


                // Posted to the main looper because a Toast needs a thread with a looper, and the
                // executor thread has none.
                new Handler(Looper.getMainLooper()).post(() -> showResultToast());
            });
        }


        /**
         * Takes the text after the last '/' or '\'; for example, "a\b/c.txt" gives "c.txt", and a
         * name with no separator is only trimmed.
         */
        private static String baseName(String name) {
            int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            return name.substring(slash + 1).trim();
        }

        private void showResultToast() {
            if (status != null) {
                if (status.equals("Failed")) {
                    Toast.makeText(BrowMainAct.instance, StringRes.downloadFailed, Toast.LENGTH_SHORT).show();
                }
            }
        }


    }

    public static ArrayList<DownloadEntry> downloads = new ArrayList<>();

    @Override
    public void onPause() {
        // Paired with register in onResume, so the receiver listens only while this screen is in
        // the foreground.
        DownloadReceiver.unregister(getApplicationContext());
        super.onPause();
    }

    @Override
    public void onResume() {
        DownloadReceiver.register(getApplicationContext());
        super.onResume();
    }

}
