/*
 * Full-screen image viewer for one album. onCreate takes the album's items from ExploreAlbAct,
 * keeps the image files as PagerItems, and shows them in a ViewPager with a stored or randomly
 * drawn page transition and an 800 ms scroll. A Timer-driven slideshow moves pages on the UI
 * thread, either in order or at random while the shuffle checkbox is on, and stops after the last
 * page. The popup menu offers move, delete, details, crop-edit and set-as-cover. A move runs from
 * a destination dialog through applyDestination and the storage or document-tree permission steps
 * to a MoveFilesTask, and its ResultCallback closes the viewer. currentIndex, the page on screen,
 * is written by onPageSelected and the slideshow and read by every per-image action; an optional
 * face-down sensor and banner or native ads complete the screen.
 */
package vault.timerlock;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.access.PurchaseStatus;
import app.access.StoragePermissions;
import app.copy.MoveFilesTask;
import app.db.AlbumDatabase;
import app.db.MediaPathDatabase;
import gallery.PagerItem;
import app.gallery.SavedItem;
import app.media2.MediaUtils;
import app.model.NamedItem;
import app.ui.DialogHelper;
import widgets.DisplayUtil;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.customphotoview.TrickyViewPager;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.precacheAds.AdManager;
import com.precacheAds.DeferredAction;
import com.precacheAds.NativeAdViews;
import com.yalantis.ucrop.UCrop;

import com.ToxicBakery.viewpager.transforms.AccordionTransformer;
import com.ToxicBakery.viewpager.transforms.BackgroundToForegroundTransformer;
import com.ToxicBakery.viewpager.transforms.CubeOutTransformer;
import com.ToxicBakery.viewpager.transforms.DefaultTransformer;
import com.ToxicBakery.viewpager.transforms.DepthPageTransformer;
import com.ToxicBakery.viewpager.transforms.DrawerTransformer;
import com.ToxicBakery.viewpager.transforms.FlipHorizontalTransformer;
import com.ToxicBakery.viewpager.transforms.FlipVerticalTransformer;
import com.ToxicBakery.viewpager.transforms.ForegroundToBackgroundTransformer;
import com.ToxicBakery.viewpager.transforms.RotateDownTransformer;
import com.ToxicBakery.viewpager.transforms.RotateUpTransformer;
import com.ToxicBakery.viewpager.transforms.StackTransformer;
import com.ToxicBakery.viewpager.transforms.TabletTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomInTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomOutSlideTransformer;
import com.ToxicBakery.viewpager.transforms.ZoomOutTransformer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PicPlayerAct extends BasePermissionActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Set in onCreate; the pager adapter and the destination dialog use it as their Context.
     */
    public static PicPlayerAct instance;
    int screenWidth;
    int screenHeight;
    TextView pageCounter;
    RelativeLayout controlBar;
    TimerTask slideshowTask;
    int itemCount;
    MaterialCheckBox lockCheckBox;
    /**
     * Slideshow delay in milliseconds, computed in onCreate from the stored "interval" setting.
     */
    int interval;
    String currentPath;
    SensorManager sensorManager;
    Sensor faceDownSensor;
    boolean homeLaunched;
    SharedPreferences prefs;
    FrameLayout menuButton;
    ViewPager.PageTransformer currentTransition;
    /**
     * Position in the album's full item list, taken from the "p" extra; onCreate turns it into a
     * page index in currentIndex.
     */
    int startPosition;
    /**
     * Item whose move is waiting for document-tree access; onActivityResult resumes the move with
     * it once request 142 succeeds.
     */
    SavedItem pendingItem;
    boolean awaitingResult;
    FrameLayout playButton;
    ImageView playIcon;
    ImageView pauseIcon;
    LinearLayout adContainer;
    Random random;
    /**
     * Set by the shuffle checkbox; while true, each slideshow tick jumps to a random page instead
     * of the next one.
     */
    boolean randomOrder;
    boolean adDisabled;
    TrickyViewPager viewPager;
    PicPlayerAct.ImagePagerAdapter adapter;
    private boolean inputBlocked;
    ImageView menuIcon;

     boolean menuShowing = false;
     /**
      * True while shuffle is on; onClick then skips its slideshow start and stop toasts, and
      * resumeAfterMenu clears it 1.5 s after the popup closes.
      */
     boolean holdFrame = false;
    Timer slideshowTimer = new Timer();
      /**
       * Page index into items, not into the album's full list. onPageSelected and the slideshow
       * write it; delete, move, share, details, edit and set-cover read it.
       */
      int currentIndex = 0;
       /**
        * Added to the slideshow period while shuffle is on, so a 1600 ms interval becomes a 3600
        * ms period.
        */
       int extraDelay = 0;
       /**
        * Indexed by the "trans" preference, which must lie in 0..16. The null at index 1 makes
        * onCreate draw a random transition instead.
        */
       ViewPager.PageTransformer[] transitions = {
            new DefaultTransformer(),
            null,
            new AccordionTransformer(),
            new BackgroundToForegroundTransformer(),
            new CubeOutTransformer(),
            new DepthPageTransformer(),
            new DrawerTransformer(),
            new FlipHorizontalTransformer(),
            new FlipVerticalTransformer(),
            new ForegroundToBackgroundTransformer(),
            new RotateDownTransformer(),
            new RotateUpTransformer(),
            new StackTransformer(),
            new TabletTransformer(),
            new ZoomInTransformer(),
            new ZoomOutSlideTransformer(),
            new ZoomOutTransformer()};
       boolean hidePending = false;
       /**
        * PagerItems for image files only, in album order; videos and other files in the album get
        * no page.
        */
       ArrayList items = new ArrayList<>();
    /**
     * loadBannerAd runs on every global layout pass, and this flag limits the banner request to
     * the first pass.
     */
    private boolean adLoaded = false;

    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            if (controlBar.getVisibility() == RelativeLayout.VISIBLE) {
                hideControls();
                hidePending = false;
            }
        }
    };

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is acceleration along the screen normal. Lying face down, gravity
                // reads near -9.8 m/s². onStart clears homeLaunched, so the home screen is
                // launched at most once per visit.
                float zAxis = event.values[2];
                // phone lying face down
                if (zAxis > -10 && zAxis < -9) {
                    if (homeLaunched) {
                        return;
                    }
                    homeLaunched = true;
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(home);
                }
            } catch (Exception ignore) {
            }
        }

    };

    /**
     * Deletes one file on a pool thread behind a progress dialog that cannot be cancelled, then
     * closes the viewer and tells the album screen which item went away.
     */
    public class DeleteFileTask extends AsyncTask<Void, Void, Void> {

         ProgressDialog progressDialog;
         SavedItem item;

        public DeleteFileTask(SavedItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(PicPlayerAct.this, ResourceIds.progressDialogTheme);
            progressDialog.setTitle(StringRes.deleting);
            progressDialog.setMessage(getString(StringRes.pleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
                ;
            }

            // The viewer finishes before the album screen is told; currentIndex is read here, when
            // the task completes, not when it was started.
            finish();
            ExploreAlbAct.instance.onItemRemoved(currentIndex, item);

            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // item.name is used as the file path, the same value Glide loads each page from.
            File file = new File(item.name);
            file.delete();
            return null;
        }
    }

    /**
     * Makes every pager scroll take 800 ms: both startScroll overloads replace the requested
     * duration, so swipes and slideshow steps move at the same speed.
     */
    private static class FixedSpeedScroller extends Scroller {

        private final int duration = 800;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    /**
     * Builds one zoomable, rotatable GestureImageView per page from the items list.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(View container, int position) {
            String imgPath = ((PagerItem) items.get(position)).getItem().name;
            GestureImageView view = new GestureImageView(PicPlayerAct.instance);

            view.getController().getSettings().setRotationEnabled(true).setRestrictRotation(true);
            // The Glide request is tied to the application context rather than to this activity's
            // lifecycle.
            Glide.with(getApplicationContext()).load(imgPath).into(view);

            view.setOnClickListener(v -> {
                hideControls();
            });

            ((ViewPager) container).addView(view);
            // The "iv" + position tag lets onActivityResult find this page's view after a crop and
            // reload the edited file into it.
            view.setTag("iv" + position);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes a data-set change rebuild every page instead of keeping the
            // existing views.
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state across recreation.
            return null;
        }
    }

    /**
     * Swaps the pager's scroller, its field "mScroller", for one with a fixed duration. If
     * the field is missing or inaccessible, the exception is swallowed and the default scroller
     * stays.
     */
    private void installFixedScroller() {
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            PicPlayerAct.FixedSpeedScroller scroller =
                    new PicPlayerAct.FixedSpeedScroller(viewPager.getContext());
            mScroller.set(viewPager, scroller);
        } catch (Exception ignore) {
        }
    }

    /**
     * Collects destination names and paths for moving the current image, then opens the
     * destination dialog. From API level Q on, only the locker root is offered. Earlier levels
     * offer the recorded original location, the album folder in the internal locker, and the album
     * folder on a removable card.
     */
    private void showMoveOptions() {

        SavedItem item = ((PagerItem) items.get(currentIndex)).getItem();
        ArrayList optionNames = new ArrayList<>();
        ArrayList optionPaths = new ArrayList();

        String internalPath = MediaUtils.getLockerDirectory();

        if (MediaUtils.isAtLeastSdk(Build.VERSION_CODES.Q)) {
            optionNames.add("Locker " + getString(StringRes.internalStorage));
            optionPaths.add(internalPath);
        } else {

            File originalFile = new File(item.name);
            String originalName = originalFile.getName();

            // get the real original path from the database
            String originalPath = MediaPathDatabase.getInstance(getApplicationContext())
                    .getRealPath(originalName);

            // album name of the file
            File f = new File(item.name);
            String parentPath = f.getParent();
            // The album name is the last folder of the file's parent path:
            // "/storage/emulated/0/Locker/Trip/a.jpg" gives "Trip".
            String albumName = parentPath.substring(parentPath.lastIndexOf("/") + 1);

            // A recorded path counts as an original location only if it is longer than five
            // characters; null or shorter values drop that option.
            if (originalPath != null && originalPath.length() > 5) {
                optionNames.add(getString(StringRes.originalLocation));
                optionPaths.add(originalPath);
            }

            optionNames.add("Locker " + getString(StringRes.internalStorage));
            optionPaths.add(internalPath + "/" + albumName);

            // does device have a sd card?
            File[] externalLocations = ContextCompat.getExternalFilesDirs(getApplicationContext(), "Locker");
            // Entry 0 is primary storage; a second entry means a removable volume is mounted.
            if (externalLocations.length > 1) {
                // Removes the app-specific folders:
                // "/storage/ABCD-1234/Android/data/<package>/files/Locker" becomes
                // "/storage/ABCD-1234/Locker", so the card option points at
                // "<volume>/Locker/<album>".
                String sdCard = new File(externalLocations[1], "")
                        .getAbsolutePath().replace("/Android/data/" + getPackageName() + "/files", "");

                // If the strip did not match, the package name is still in the path and the card
                // option is left out.
                if (sdCard.length() > 2 && !sdCard.contains(getPackageName())) {
                    optionNames.add("Locker " + getString(StringRes.sdCard));
                    optionPaths.add(sdCard + "/" + albumName);
                }
            }

        }

        // One to three options reach the dialog here, matching the three frames it can show.
        showCopyMoveDialog(optionNames.size(), optionNames, optionPaths, null, item);

    }

    /**
     * The item is taken from currentIndex when the user confirms, so the page on screen at that
     * moment is the one deleted.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        PicPlayerAct.DeleteFileTask deleteFileTask = new PicPlayerAct.DeleteFileTask(
                ((PagerItem) items.get(currentIndex)).getItem());

        deleteFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onMoveConfirmed(DialogInterface dialog, int which) {
        showMoveOptions();
    }

    private void onMenuIconClicked(View v) {
        if (!inputBlocked) {
            showPopupMenu(menuIcon);
        }
    }

    /**
     * Runs on each system UI visibility change. When the bars reappear (FULLSCREEN bit cleared),
     * it sets the sticky immersive flags again.
     */
    private static void restoreFullscreen(View decorView, int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Besides the shuffle flag, sets the 2000 ms extra delay and holdFrame. A running slideshow
     * only picks up the delay when startSlideshow schedules again.
     */
    private void onLockToggled(CompoundButton buttonView, boolean isChecked) {
        FileUtils.showToastText(this, getString(isChecked ? StringRes.shuffleOn : StringRes.shuffleOff));
        randomOrder = isChecked;
        extraDelay = isChecked ? 2000 : 0;
        holdFrame = isChecked;
    }

    private void loadBannerAd(boolean doesCollapse) {
        if (!adLoaded) {
            adLoaded = true;
            AdManager.loadBanner(this, doesCollapse, adContainer);
        }
    }

    private static void markAdShown() {
        MyApplication.externalActivityShown = true;
    }

    private void showNativeAd(NativeAd nativeAd, DeferredAction deferredAction) {
        View nativeAdView = NativeAdViews.inflateNativeAdWithMedia(this, nativeAd);
        AdManager.attachView(adContainer, nativeAdView);
        // AdManager receives markAdShown as the deferred action, which sets
        // MyApplication.externalActivityShown when it runs.
        deferredAction.setAction(PicPlayerAct::markAdShown);
    }

    /**
     * Result of the tree-access dialog. On grant, it opens the system folder picker with request
     * code 142, handled in onActivityResult. On denial, it shows a toast and reopens the
     * destination dialog so another target can be picked.
     */
    private void onStoragePermissionResult(boolean granted) {
        if (granted) {
            awaitingResult = true;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 142);
        } else {
            FileUtils.showToast(getApplicationContext(), StringRes.permissionDenied);
            showMoveOptions();
        }
    }

    /**
     * Starts a MoveFilesTask on the thread pool for the single path item.name; ResultCallback gets
     * the outcome and closes the viewer.
     */
    private void startFileOperation(SavedItem item, boolean isRootPathChanged) {
        ArrayList data = new ArrayList<>();
        data.add(item.name);
        // The move's source root is the album folder.
        FileUtils.currentFolder = currentPath;
        MoveFilesTask moveFilesTask = new MoveFilesTask(this,
                data, isRootPathChanged,
                new ResultCallback(this, item),
                FileUtils.currentFolder,
                "", false, true);

        moveFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With a single option the first radio is the only choice, so a tap changes nothing; otherwise
     * it checks the first radio and clears the other two.
     */
    private static void onFirstOptionClickedIfMultiple(int optionCount, RadioButton radio1, RadioButton radio2, RadioButton radio3, View view) {
        if (optionCount != 1) {
            radio1.setChecked(true);
            radio2.setChecked(false);
            radio3.setChecked(false);
        }
    }

    /**
     * The caller passes the second radio as the first argument, so a tap on the second button
     * checks that button and clears the other two.
     */
    private static void selectFirstOption(RadioButton radio1, RadioButton radio2, RadioButton radio3, View view) {
        radio1.setChecked(true);
        radio2.setChecked(false);
        radio3.setChecked(false);
    }

    /**
     * Checks the third radio and clears the first two, as a radio group would.
     */
    private static void selectThirdOption(RadioButton radio1, RadioButton radio2, RadioButton radio3, View view) {
        radio1.setChecked(false);
        radio2.setChecked(false);
        radio3.setChecked(true);
    }

    private static void onFirstOptionFrameClicked(int optionCount, RadioButton radio1, RadioButton radio2, RadioButton radio3, View view) {
        if (optionCount != 1) {
            radio1.setChecked(true);
            radio2.setChecked(false);
            radio3.setChecked(false);
        }
    }

    /**
     * Like selectFirstOption, called with the second radio first, so tapping the second frame
     * checks the second button.
     */
    private static void selectSecondOption(RadioButton radio1, RadioButton radio2, RadioButton radio3, View view) {
        radio1.setChecked(true);
        radio2.setChecked(false);
        radio3.setChecked(false);
    }

    private static void selectThirdOptionFrame(RadioButton radio1, RadioButton radio2, RadioButton radio3, View view) {
        radio1.setChecked(false);
        radio2.setChecked(false);
        radio3.setChecked(true);
    }

    /**
     * Maps the checked radio to an index into the reversed path list: first gives 0, second gives
     * 1, anything else gives 2. FileUtils.primaryOptionSelected records whether the first was
     * chosen.
     */
    private void applyMoveChoice(RadioButton option1, ArrayList options, ArrayList selectedLocations,
                                 SavedItem savedItem, RadioButton option2, DialogInterface dialog, int which) {
        if (option1.isChecked()) {
            FileUtils.primaryOptionSelected = true;
            applyDestination(options, 0, selectedLocations, savedItem);
        } else {
            boolean secondChecked = option2.isChecked();
            FileUtils.primaryOptionSelected = false;
            if (secondChecked) {
                applyDestination(options, 1, selectedLocations, savedItem);
            } else {
                applyDestination(options, 2, selectedLocations, savedItem);
            }
        }
    }

    /**
     * Subscribes to the purchase LiveData only when it has no observers, so repeated upgrade taps
     * do not stack callbacks. The observer follows this activity's lifecycle, and each value it
     * receives goes to confirmDelete.
     */
    private void requestPremium(DialogInterface dialog, int which) {
        LiveData plusPurchased = PurchaseStatus.plusPurchased;
        if (!plusPurchased.hasObservers()) {
            plusPurchased.observe(this, isPlusPurchased -> confirmDelete((Boolean) isPlusPurchased));
        }

        startActivity(new Intent(getApplicationContext(), PremiumPurchaseActivity.class));
    }

    /**
     * Saves the current image as this album's cover, then updates MainAct's album entry whose key
     * equals currentPath and redraws that row. current counts the entries before the match: a
     * match on the third entry notifies row 2.
     */
    private void onRecordUpdated(String name, DialogInterface dialog, int which) {
        int current = 0;
        String currentItemPath = ((PagerItem) items.get(currentIndex)).getItem().name;
        AlbumDatabase.getInstance(getApplicationContext()).insertAlbum(name, currentItemPath);
        Toast.makeText(PicPlayerAct.this, StringRes.done, Toast.LENGTH_SHORT).show();

        if (MainAct.instance != null) {
            for (NamedItem nt : MainAct.instance.albums) {
                if (currentPath.equals(nt.key)) {
                    nt.setNote(currentItemPath);
                    break;
                }
                current++;
            }
            MainAct.instance.albumAdapter.notifyItemChanged(current);
        }
    }

    /**
     * Stops a running slideshow before any action. Returns true so the popup treats every click as
     * handled.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        cancelSlideshowTimer();
        if (item.getItemId() == ViewIds.actionMove) {
            showMoveDialog();
        } else if (item.getItemId() == ViewIds.actionDelete) {
            showDeleteDialog();
        } else if (item.getItemId() == ViewIds.actionInfo) {
            showFileInfo();
        } else if (item.getItemId() == ViewIds.actionEdit) {
            Uri fileUri = Uri.fromFile(new File(((PagerItem)
                    items.get(currentIndex)).getItem().name));

            // Source and destination are the same URI, so the crop overwrites the file; the result
            // comes back to onActivityResult with UCrop.REQUEST_CROP.
            UCrop.of(fileUri, fileUri)
                    .useSourceImageAspectRatio()
                    .start(PicPlayerAct.this);
        } else if (item.getItemId() == ViewIds.actionSetCover) {
            // Without the Plus purchase, an upgrade dialog replaces the cover confirmation.
            if (!FileUtils.isPlusPurchased()) {
                new MaterialAlertDialogBuilder(PicPlayerAct.this)
                        .setPositiveButton(StringRes.upgrade, (dialog, which) -> requestPremium(dialog, which))
                        .setNegativeButton(StringRes.cancel, null)
                        .setView(ResourceIdsSetTwo.premiumDialog)
                        .create()
                        .show();
                return true;
            } else {
                // currentPath is the album folder, so its last segment names the album in the
                // question.
                final String name = new File(currentPath).getName();
                new MaterialAlertDialogBuilder(PicPlayerAct.this)
                        .setTitle(StringRes.setAsCover)
                        .setMessage(getString(StringRes.setCoverQuestion) + " \"" + name + "\" ?")
                        .setPositiveButton(StringRes.ok, (dialog, which) -> onRecordUpdated(name, dialog, which))
                        .setNegativeButton(StringRes.cancel, null)
                        .create()
                        .show();
            }
        }
        return true;
    }

    private void resumeAfterMenu() {
        hideControls();
        holdFrame = false;
    }

    private void onMenuDismissed(PopupMenu menu) {
        // The Handler is created on the UI thread, so resumeAfterMenu runs there 1500 ms after the
        // popup closes.
        new Handler().postDelayed(this::resumeAfterMenu, 1500);
    }

    /**
     * Same cover update as onRecordUpdated, reached through the purchase observer in
     * confirmDelete.
     */
    private void onRecordUpdatedAfterDelete(String name, DialogInterface dialog, int which) {
        int current = 0;
        String currentItemPath = ((PagerItem) items.get(currentIndex)).getItem().name;
        AlbumDatabase.getInstance(getApplicationContext()).insertAlbum(name, currentItemPath);
        Toast.makeText(PicPlayerAct.this, StringRes.done, Toast.LENGTH_SHORT).show();

        if (MainAct.instance != null) {
            for (NamedItem nt : MainAct.instance.albums) {
                if (currentPath.equals(nt.key)) {
                    nt.setNote(currentItemPath);
                    break;
                }
                current++;
            }
            MainAct.instance.albumAdapter.notifyItemChanged(current);
        }
    }

    /**
     * Runs for each purchase-status value; only true shows the set-as-cover confirmation.
     */
    private void confirmDelete(Boolean isPlusPurchase) {
        if (isPlusPurchase) {
            final String name = new File(currentPath).getName();
            new MaterialAlertDialogBuilder(PicPlayerAct.this)
                    .setTitle(StringRes.setAsCover)
                    .setMessage(getString(StringRes.setCoverQuestion) + " \"" + name + "\" ?")
                    .setPositiveButton(StringRes.ok, (dialog, which) -> onRecordUpdatedAfterDelete(name, dialog, which))
                    .setNegativeButton(StringRes.cancel, null)
                    .create()
                    .show();
        }
    }

    /**
     * Called after a crop. Glide reloads the edited file into the page's view with a cross-fade,
     * and the album screen's adapter redraws the entry at the PagerItem's getIndex().
     */
    private void reloadThumbnail(String currentPath, ImageView imageView) {
        Glide.with(getApplicationContext())
                .load(currentPath)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
        ExploreAlbAct.instance.adapter.notifyItemChanged(((PagerItem) items.get(viewPager.getCurrentItem())).getIndex());
    }

    private void requestTreeAccess() {
        DialogHelper.showTreeAccessDialog(PicPlayerAct.this, granted -> onStoragePermissionResult(granted), true);
    }

    /**
     * Shows the current image's name, size, pixel dimensions, modification time and recorded
     * original path in a dialog.
     */
    private void showFileInfo() {

        String thePath = ((PagerItem) items.get(currentIndex)).getItem().name;
        File file = new File(thePath);
        String name = file.getName();
        String date = FileUtils.formatDate(file.lastModified(), "dd/MM/yyyy hh:mm:ss");
        String size = FileUtils.getFileSizeText(file);
        String realPath = MediaPathDatabase.getInstance(getApplicationContext()).getRealPath(name);

        String res = "NA"; // get resolution
        try {
            // inJustDecodeBounds reads only the dimensions without allocating a bitmap. If
            // decoding fails, BitmapFactory sets outWidth and outHeight to -1, which shows as
            // "-1*-1".
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thePath, options);
            res = options.outWidth + "*" + options.outHeight; // resolution
        } catch (Exception ignore) {
        }

        new MaterialAlertDialogBuilder(PicPlayerAct.this).setTitle(StringRes.details)
                .setMessage("\nName: " + name + "\n\n\nSize: " + size + "\n\n\nResolution(w*h): "
                        + res + "\n\n\nModified: " + date + "\n\n\nReal Path: " + realPath + "\n")

                .setPositiveButton(StringRes.ok, null).create().show();
    }

    @Override
    protected void onDestroy() {
        // The slideshow's timer thread ends with the viewer, run or not.
        slideshowTimer.cancel();
        super.onDestroy();
    }

    /**
     * A visible pause icon marks a running slideshow; otherwise there is nothing to stop. It
     * cancels task and timer and swaps the icons back.
     */
    private void cancelSlideshowTimer() {
        if (pauseIcon.getVisibility() != View.VISIBLE) {
            return;
        }

        try {
            if (slideshowTask != null) {
                slideshowTask.cancel();
            }
        } catch (Exception e) {
            ;
        } // ignore

        try {
            if (slideshowTimer != null) {
                slideshowTimer.cancel();
            }
        } catch (Exception e) {
            ;
        } // ignore
        playIcon.setVisibility(View.VISIBLE);
        pauseIcon.setVisibility(View.GONE);
    }

    // ViewPager.OnPageChangeListener

    @Override
    public void onPageSelected(final int position) {
        this.currentIndex = position;

        if (pageCounter != null) {
            try {
                // The counter is 1-based: page index 4 of 10 items reads "5/10".
                pageCounter.setText((this.currentIndex + 1) + "/" + items.size());
            } catch (Exception ignore) {
                pageCounter.setText("");
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    // ViewPager.OnPageChangeListener

    public void showDeleteDialog() {
        // The positive button leads to onDeleteConfirmed, which starts DeleteFileTask for the page
        // on screen.
        Dialog dialog = new MaterialAlertDialogBuilder(this).setTitle(StringRes.delete)
                .setPositiveButton(StringRes.delete, (dialog1, which) -> onDeleteConfirmed(dialog1, which))
                .setMessage(StringRes.deleteMessage).setNegativeButton(StringRes.cancel, null).create();

        /* disable positive button for 5 seconds */
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                final Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                // The button is disabled for 5 s, and its label counts down through the
                // CountDownTimer below.
                positiveButton.setEnabled(false);

                final CharSequence initial = positiveButton.getText();

                new CountDownTimer(5000, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The seconds are rounded up: with 4300 ms left, toSeconds gives 4 and the
                        // label shows "(5)"; with 900 ms left it shows "(1)".
                        positiveButton.setText(String.format(Locale.getDefault(), "%s (%d)",
                                initial, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                    }

                    @Override
                    public void onFinish() {
                        positiveButton.setEnabled(true);
                        positiveButton.setText(initial);
                    }
                }.start();

            }
        });
        dialog.show();
    }

    /**
     * Confirming calls showMoveOptions, which builds the destination list and opens the
     * destination dialog.
     */
    public void showMoveDialog() {
        new MaterialAlertDialogBuilder(PicPlayerAct.this)
                .setTitle(StringRes.move)
                .setPositiveButton(StringRes.move, (dialog, which) -> onMoveConfirmed(dialog, which))
                .setMessage(StringRes.moveMessage)
                .setNegativeButton(StringRes.cancel, null)
                .create()
                .show();
    }

    // auto slide show
    public void startSlideshow() {
        // The icon states mark the slideshow as running; cancelSlideshowTimer and onClick test
        // them.
        playIcon.setVisibility(View.GONE);
        pauseIcon.setVisibility(View.VISIBLE);

        if (this.slideshowTimer != null) {
            this.slideshowTimer.cancel();
        }
        if (this.slideshowTask != null) {
            this.slideshowTask.cancel();
        }
        viewPager.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), AttrIds.slideshowStart));
        // A cancelled Timer cannot schedule again, so each start makes a new one.
        this.slideshowTimer = new Timer();
        this.slideshowTask = new TimerTask() {

            // Runs on the UI thread. Each tick advances one page (onPageSelected writes the shown
            // page back into currentIndex). Past the last page the index reaches itemCount: the
            // next tick pulls it back to the last page and the timer stops. An empty album stops
            // on the first tick, before nextInt could see a zero bound.
            private void step() {
                if (currentIndex >= itemCount) {
                    currentIndex -= 1;
                    slideshowTask.cancel();
                    slideshowTimer.cancel();
                    if (controlBar.getVisibility() != RelativeLayout.VISIBLE) {
                        hideControls();
                    }
                    playIcon.setVisibility(View.VISIBLE);
                    pauseIcon.setVisibility(View.GONE);
                } else if (!randomOrder) {
                    viewPager.setCurrentItem(++currentIndex, true);
                } else {
                    currentIndex = random.nextInt(itemCount);
                    viewPager.setCurrentItem(currentIndex, true);
                }
            }

            @Override
            public void run() {
                runOnUiThread(this::step);
            }

        };

        // The first tick comes after interval, then one every interval + extraDelay: 1600 ms then
        // 1600 ms by default, 1600 then 3600 with shuffle. extraDelay is read only here.
        this.slideshowTimer.scheduleAtFixedRate(this.slideshowTask,
                interval, interval + extraDelay);
    }

    public void initMenuIcon() {
        menuIcon = findViewById(ViewIds.moreButton);
        menuIcon.setOnClickListener(v -> onMenuIconClicked(v));
    }

    /**
     * Needs a destination in FileUtils.rootPath; without one it shows a load error. Otherwise the
     * base class asks for the media permissions and runs the move once they are granted. The
     * second argument becomes startFileOperation's isRootPathChanged.
     */
    public void requestFileOperation(SavedItem savedItem, boolean isFromLocker) {
        if (FileUtils.rootPath == null) {
            DialogHelper.showLoadError(this);
            return;
        }

        requestPermissions(() -> startFileOperation(savedItem, isFromLocker),
                false, StoragePermissions.mediaPermissions);
    }

    public void showCopyMoveDialog(final int totalOptions, final ArrayList optionNames,
                                   final ArrayList possibleMovePaths, final ArrayList selectedLocations,
                                   final SavedItem savedItem) {

        RelativeLayout viewParent = new RelativeLayout(PicPlayerAct.instance);
        RelativeLayout.LayoutParams buttonLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RadioButton radio1;
        RadioButton radio2;
        RadioButton radio3;
        View view = PicPlayerAct.instance.getLayoutInflater().inflate(ResourceIdsSetTwo.destinationDialog, null);

        // The reversal changes the caller's lists: [original, internal, card] is shown card first.
        // applyMoveChoice indexes the same reversed path list, so radio positions and paths stay
        // aligned.
        Collections.reverse(optionNames);
        Collections.reverse(possibleMovePaths);

        FrameLayout frame1 = view.findViewById(ViewIds.optionFrame1);
        FrameLayout frame2 = view.findViewById(ViewIds.optionFrame2);
        FrameLayout frame3 = view.findViewById(ViewIds.optionFrame3);
        TextView option1Large = view.findViewById(ViewIds.optionTitle1);
        TextView option1Small = view.findViewById(ViewIds.optionPath1);
        RadioButton radioButton1 = view.findViewById(ViewIds.optionRadio1);
        TextView option2Large = view.findViewById(ViewIds.optionTitle2);
        TextView option2Small = view.findViewById(ViewIds.optionPath2);
        RadioButton radioButton2 = view.findViewById(ViewIds.optionRadio2);
        TextView option3Large = view.findViewById(ViewIds.optionTitle3);
        TextView option3Small = view.findViewById(ViewIds.optionPath3);
        RadioButton radioButton3 = view.findViewById(ViewIds.optionRadio3);

        radio1 = radioButton1;
        radio2 = radioButton2;
        radio3 = radioButton3;
        // Counts 1, 2 and 3 fill that many frames with the first radio preselected; any other
        // count leaves the texts unset.
        if (totalOptions == 1) {
            frame2.setVisibility(FrameLayout.GONE);
            frame3.setVisibility(FrameLayout.GONE);
            option1Large.setText((CharSequence) optionNames.get(0));
            option1Small.setText((CharSequence) possibleMovePaths.get(0));
            radio1.setChecked(true);
        } else if (totalOptions == 2) {
            radio1.setChecked(true);
            frame1.setVisibility(FrameLayout.VISIBLE);
            frame2.setVisibility(FrameLayout.VISIBLE);
            option1Large.setText((CharSequence) optionNames.get(0));
            option1Small.setText((CharSequence) possibleMovePaths.get(0));
            option2Large.setText((CharSequence) optionNames.get(1));
            option2Small.setText((CharSequence) possibleMovePaths.get(1));
        } else if (totalOptions == 3) {
            radio1.setChecked(true);
            frame1.setVisibility(FrameLayout.VISIBLE);
            frame2.setVisibility(FrameLayout.VISIBLE);
            frame3.setVisibility(FrameLayout.VISIBLE);
            option1Large.setText((CharSequence) optionNames.get(0));
            option1Small.setText((CharSequence) possibleMovePaths.get(0));
            option2Large.setText((CharSequence) optionNames.get(1));
            option2Small.setText((CharSequence) possibleMovePaths.get(1));
            option3Large.setText((CharSequence) optionNames.get(2));
            option3Small.setText((CharSequence) possibleMovePaths.get(2));
        }

        // Each radio and frame listener checks one button and clears the others, so the three
        // separate buttons behave as a single group.
        radio1.setOnClickListener(v -> PicPlayerAct.onFirstOptionClickedIfMultiple(totalOptions,
                radioButton1, radioButton2, radioButton3, v));
        radio2.setOnClickListener(v -> PicPlayerAct.selectFirstOption(radioButton2, radioButton1, radioButton3, v));
        radio3.setOnClickListener(v -> PicPlayerAct.selectThirdOption(radioButton1, radioButton2, radioButton3, v));

        frame1.setOnClickListener(v -> PicPlayerAct.onFirstOptionFrameClicked(totalOptions, radioButton1,
                radioButton2, radioButton3, v));
        frame2.setOnClickListener(v -> PicPlayerAct.selectSecondOption(radioButton2, radioButton1, radioButton3, v));
        frame3.setOnClickListener(v -> PicPlayerAct.selectThirdOptionFrame(radioButton1, radioButton2, radioButton3, v));

        viewParent.addView(view, buttonLayoutParams);

        // The positive button reads which radio is checked at click time and passes the reversed
        // path list to applyMoveChoice.
        new MaterialAlertDialogBuilder(PicPlayerAct.instance)
                .setTitle(StringRes.chooseDestination)
                .setView(viewParent)
                .setPositiveButton(StringRes.move, (dialog, which) -> applyMoveChoice(radio1, possibleMovePaths,
                        selectedLocations, savedItem, radio2, dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .create().show();
    }

    /**
     * Stops the slideshow and turns shuffle off; the checkbox change runs onLockToggled. Then it
     * shows the control bar and the popup.
     */
    void showPopupMenu(View anchor) {
        cancelSlideshowTimer();

        lockCheckBox.setChecked(false);
        controlBar.setVisibility(RelativeLayout.VISIBLE);
        menuShowing = true;
        cancelSlideshowTimer();

        Context wrapper = new ContextThemeWrapper(PicPlayerAct.this,
                ResourceIds.popupMenuTheme);
        PopupMenu popup = new PopupMenu(wrapper, anchor);
        popup.getMenuInflater().inflate(ResourceIdsSetThree.picPlayerMenu, popup.getMenu());


        // Set-as-cover is hidden when MainAct has fromView or fromFake set.
        if (MainAct.instance != null && (MainAct.instance.fromView || MainAct.instance.fromFake)) {
            popup.getMenu().findItem(ViewIds.actionSetCover).setVisible(
                    false);
        }

        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
        popup.show();

        popup.setOnDismissListener(menu -> onMenuDismissed(menu));
    }

    public void hideControls() {
    }

    /**
     * Stores the chosen path in FileUtils.rootPath, falling back to the locker directory when it
     * is null, then picks a route. Paths under primary external storage, or any path when
     * FileUtils.sortAscending is false, go straight to the move. Other paths need document-tree
     * access: a stored "treeUri" is reused if FileUtils.existsAt accepts it; otherwise it is
     * cleared and a new grant is requested, with the item kept in pendingItem.
     */
    public void applyDestination(ArrayList optionPaths, int selectedOption,
                                 ArrayList unusedPaths, SavedItem item) {
        FileUtils.rootPath = (String) optionPaths.get(selectedOption); // initialize chosen path
        if (FileUtils.rootPath == null) { // silently copy to internal
            FileUtils.rootPath = MediaUtils.getLockerDirectory();
        }
        File treeFile = new File(FileUtils.rootPath); // file at chosen path
        if (FileUtils.rootPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                || !FileUtils.sortAscending) {

            if (!treeFile.exists()) { // create folder if it does not exist
                treeFile.mkdirs();
            }

            requestFileOperation(item, false);
        } else if (prefs.getString("treeUri", null) != null
                && FileUtils.existsAt(item.name, Uri.parse(prefs.getString("treeUri", null)))) {
            // path found: permission for this path has been granted before
            Uri treeUri = Uri.parse(prefs.getString("treeUri", null));
            // Resolves the target folder inside the previously granted tree before the move starts
            // with isRootPathChanged set.
            FileUtils.resolveDocumentFile(getApplicationContext(), treeFile, treeUri);
            try {
                requestFileOperation(item, true);
            } catch (Exception ignore) {
            }
        } else {
            // request permission for the external storage
            prefs.edit().putString("treeUri", null).apply();
            pendingItem = item;
            requestTreeAccess();
        }
        if (!treeFile.exists()) { // create folder if it does not exist
            treeFile.mkdirs();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        awaitingResult = false;

        /* picture edited. update thumbnail */
        if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {

            // Finds the edited page's view by the tag instantiateItem gave it.
            ImageView iv = viewPager.findViewWithTag("iv" + currentIndex);
            final String fileName =
                    ((PagerItem) items
                            .get(currentIndex)).getItem().name;

            reloadThumbnail(fileName, iv);
        } else if (requestCode == 142 && resultCode == RESULT_OK) {

            // Request 142 is the folder picker opened by onStoragePermissionResult.
            Uri treeUri = data.getData();
            // A folder on the wrong volume brings a toast and the access request again, until the
            // user picks a valid one or backs out.
            if (!FileUtils.isSdCardTreeUri(treeUri)) {
                Toast.makeText(getApplicationContext(), StringRes.wrongSdCardFolder, Toast.LENGTH_LONG).show();
                requestTreeAccess();
            } else {
                // Persist URI permission so that it can be used later.
                final int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                // finally store sd permission state
                SharedPreferences.Editor editor = prefs.edit();
                // applyDestination reads "treeUri" on later moves, which skips the picker while
                // the grant still applies.
                editor.putString("treeUri", "" + treeUri);
                editor.putString("extSdCardPath", FileUtils.selectedPath);
                editor.apply();

                // now resume operation
                try {
                    // Resumes the move that applyDestination parked in pendingItem.
                    requestFileOperation(pendingItem, true);
                } catch (Exception ignore) {
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // AdManager may show an interstitial after the viewer has started closing.
        AdManager.showInterstitialWithInterval(this, null);
    }

    @Override
    public void onClick(View view) {
        if (inputBlocked) {
            return;
        }

        final int viewId = view.getId();

        // The play button toggles. If the slideshow is running (play icon gone) it stops here;
        // otherwise control falls through to startSlideshow at the end.
        if (viewId == ViewIds.playButton) {
            // slide show is running. stop it
            if (playIcon.getVisibility() == View.GONE) {
                slideshowTask.cancel();
                slideshowTimer.cancel();

                playIcon.setVisibility(View.VISIBLE);
                pauseIcon.setVisibility(View.GONE);
                if (!holdFrame)
                    FileUtils.showToastText(this, getString(StringRes.slideshowStopped));

                // Stopping also turns shuffle off through the checkbox listener.
                if (lockCheckBox.isChecked()) {
                    lockCheckBox.setChecked(!lockCheckBox.isChecked());
                }
                return;
            } else if (!holdFrame) {
                FileUtils.showToastText(this, getString(StringRes.slideshowStarted));
            }
        } else if (viewId == ViewIds.shareButton) {
            cancelSlideshowTimer();
            holdFrame = false;
            if (lockCheckBox.isChecked()) {
                lockCheckBox.setChecked(!lockCheckBox.isChecked());
            }
            // The file is shared as a FileProvider content URI under this authority, with a read
            // grant so the receiving app can open it.
            Uri imageUri = FileProvider.getUriForFile(PicPlayerAct.this,
                    "vault.timerlock.MoviePlayerAct",
                    new File(((PagerItem) items.get(currentIndex)).getItem().name));

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            awaitingResult = true;
            MyApplication.externalActivityShown = true;
            startActivity(Intent.createChooser(shareIntent, getString(StringRes.shareVia)));
            return;

        } else if (viewId == ViewIds.backButton) {
            finish();
            return;
        } else if (viewId != ViewIds.menuButton) {
            return;
        }

        // The menu button toggles shuffle. Checking the box runs onLockToggled first, so
        // startSlideshow schedules with the 2000 ms extra delay; unchecking it stops the slideshow
        // instead.
        if (viewId == ViewIds.menuButton) {
            if (lockCheckBox.isChecked()) {
                lockCheckBox.setChecked(false);
                cancelSlideshowTimer();
                return;
            }
            lockCheckBox.setChecked(true);
        }
        startSlideshow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (adDisabled) {
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adContainer.setVisibility(View.GONE);
            return;
        }
        adContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sticky immersive flags are set before super.onCreate. The plain IMMERSIVE call further
        // down replaces them until onWindowFocusChanged restores them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                visibility -> restoreFullscreen(decorView, visibility));

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        getWindow().setStatusBarColor(Color.parseColor("#44000000"));
        getWindow().setNavigationBarColor(Color.parseColor("#44000000"));


        super.onCreate(savedInstanceState);

        // path of the album being shown
        currentPath = getIntent().getStringExtra("currentPath");

        setContentView(ResourceIdsSetTwo.activityPicPlayer);

        menuIcon = findViewById(ViewIds.moreButton);
        playButton = findViewById(ViewIds.playButton);
        playIcon = findViewById(ViewIds.playIcon);
        pauseIcon = findViewById(ViewIds.pauseIcon);


        int startPosition = getIntent().getIntExtra("p", 0);
        this.startPosition = startPosition;
        instance = this;
        this.random = new Random();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int delayInSec = prefs.getInt("interval", 2); // return 2 if interval is not set
        // 800 ms per stored unit: the default 2 gives 1600 ms, a stored 3 gives 2400 ms.
        interval = delayInSec * 800;

        this.menuButton = this.findViewById(ViewIds.menuButton);
        this.menuButton.setOnClickListener(this);
        this.lockCheckBox = this.findViewById(ViewIds.lockCheckBox);
        this.lockCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onLockToggled(buttonView, isChecked));

        initMenuIcon();

        // Without the album there is nothing to show, so the viewer closes.
        if (ExploreAlbAct.instance == null) {
            Toast.makeText(this, StringRes.albumNotFound, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final ArrayList<SavedItem> filePaths = (ArrayList<SavedItem>) ExploreAlbAct.instance.adapter.getItems();
        int i = 0, counter = 0;
        // Builds pages from images only and maps the start position to a page. For album [a.jpg,
        // b.mp4, c.jpg] with p = 2, c.jpg becomes page 1 and currentIndex 1. If p points at a
        // non-image, currentIndex stays 0.
        for (SavedItem item : filePaths) {
            if (FileUtils.isImageFile(this, item.name)) {
                if (this.startPosition == i) {
                    this.currentIndex = counter;
                }
                this.items.add(new PagerItem(item, i, counter, false));
                counter += 1;
            }
            i++;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;

        this.findViewById(ViewIds.backButton).setOnClickListener(this);
        this.findViewById(ViewIds.playButton).setOnClickListener(this);
        this.findViewById(ViewIds.shareButton).setOnClickListener(this);

        // The slideshow stops against this count, taken once after the page list is built.
        itemCount = items.size();

        viewPager = findViewById(ViewIds.viewPager);
        viewPager.setOnPageChangeListener(PicPlayerAct.this);
        ViewPager.PageTransformer selectedTransition = transitions[
                prefs.getInt("trans", 0)];
        this.currentTransition = selectedTransition;

        if (this.currentTransition != null) {
            viewPager.setPageTransformer(true, this.currentTransition);
        } else {
            // Any of the 17 entries can be drawn; a draw of 1 (the null slot) is bumped to 2.
            int transNo = random.nextInt(transitions.length);
            if (transNo == 1) {
                transNo += 1;
            } // index 1 is the random (null) entry
            viewPager.setPageTransformer(true, transitions[transNo]);
        }

        adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        // Runs after the adapter is set, so the fixed 800 ms scroller is used from the first page
        // change.
        installFixedScroller();

        // The TrickyViewPager lock state comes back from the "isLocked" key of a saved bundle.
        if (savedInstanceState != null) {
            final boolean isLocked = savedInstanceState.getBoolean("isLocked", false);
            viewPager.setLocked(isLocked);
        }

        viewPager.setCurrentItem(this.currentIndex);
        pageCounter = this.findViewById(ViewIds.pageCounter);
        this.controlBar = this.findViewById(ViewIds.controlBar);
        try {
            pageCounter.setText((this.currentIndex + 1) + "/" + items.size());
        } catch (Exception ignore) {
            pageCounter.setText("");
        }

        // With the "play" extra, the slideshow starts at once through the same path as a tap on
        // the play button.
        if (getIntent().getBooleanExtra("play", false)) {
            this.hideControls();
            onClick(playButton);
        }

        try {
            // Only when the "faceDown" setting is on does it take the first accelerometer. onStart
            // registers the listener and onStop removes it.
            if (prefs.getBoolean("faceDown", false)) {
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                faceDownSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception ignore) {
        }

        adContainer = findViewById(ViewIds.adContainer);

        // Remote config chooses the banner route. If ads are off or Plus is bought, the container
        // is hidden and adDisabled stops onConfigurationChanged from showing it again.
        boolean hasRemoteBanner = FirebaseRemoteConfig.getInstance().getBoolean("BannerPicPlay");
        if (hasRemoteBanner) {
            if (MyApplication.adsEnabled && !FileUtils.isPlusPurchased()) {
                adContainer.setMinimumHeight(DisplayUtil.dpToPx(60.0F));
                final boolean doesBannerCollapse = FirebaseRemoteConfig.getInstance().getBoolean("doesPicCollapse");

                // The banner is requested from a layout pass of the container, which has been
                // given a 60 dp minimum height.
                adContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> loadBannerAd(doesBannerCollapse));
                return;
            } else {
                adDisabled = true;
                adContainer.setVisibility(View.GONE);
                return;
            }
        }

        if (MyApplication.adsEnabled && !FileUtils.isPlusPurchased()) {
            adContainer.setMinimumHeight(FileUtils.dpToPx(instance, 130));
            // A true result keeps the 130 dp container for the native ad; false falls through to
            // hiding it.
            if (AdManager.requestNativeAd(this, (nativeAd, deferredAction) -> showNativeAd(nativeAd, deferredAction))) {
                return;
            }
        }

        adDisabled = true;
        adContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        // Coming back from the share chooser or the folder picker clears awaitingResult.
        awaitingResult = false;
        // Back on screen, a new face-down turn sends the user home again.
        homeLaunched = false;
        try {
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener,
                        faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
            ;
        } // ignore

        super.onStart();
    }

    @Override
    protected  void onStop() {
        // The sensor listener is removed while the viewer is not visible, matching its
        // registration in onStart.
        super.onStop();

        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time focus returns, the sticky immersive flags are set again, since dialogs and the
        // popup can bring the system bars back.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

}
