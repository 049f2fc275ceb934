/*
 * Shows a full-screen preview of one gallery item in a PopupWindow, with a selection checkbox and,
 * for videos, a play button. Callers first set the video and checked flags, then call
 * showImageItem or showOptionItem. These inflate the preview layout, bind the checkbox to the
 * given adapter position and load the image with Glide. Only then can showPopup run, since it
 * reads the previewView and thumbView those methods store. The play button opens MoviePlayerAct
 * with a one-item list, a tap on the image closes the popup, and the window behind is dimmed.
 */
package customfloating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bumptech.glide.Glide;
import com.google.android.material.checkbox.MaterialCheckBox;

import app.gallery.MediaGridAdapter;
import app.gallery.SavedItem;
import app.gallery.AlbumFilesAdapter;

import java.util.ArrayList;

import vault.timerlock.MoviePlayerAct;
import vault.timerlock.DrawableIds;
import vault.timerlock.ViewIds;
import vault.timerlock.ResourceIdsSetTwo;

public class PreviewPopupView extends ImageView {

    private boolean isVideo;
    private boolean isChecked;
    private ImageView thumbView;
    private PopupWindow popupWindow;
    /**
     * ARGB black with alpha 0xE5 (229 of 255), so the preview backdrop is about 90% opaque.
     */
    private int backgroundColor = Color.parseColor("#E5000000");
    View previewView;
    private Activity activity;


    /**
     * Checkbox callback for showImageItem; it hands the new state for this position to the
     * adapter.
     */
    private static void applyCheck(MediaGridAdapter adapter, int position, CompoundButton compoundButton, boolean isChecked) {
        adapter.toggleItem(position, isChecked);
    }

    public PreviewPopupView(Activity context) {
        super(context);
        this.activity = context;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Only stores the color for the next inflated preview; this view's own background stays
     * unchanged because super is not called.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setIsChecked(boolean checked) {
        this.isChecked = checked;
    }

    public void setIsVideo(boolean video) {
        this.isVideo = video;
    }


    /**
     * Same as applyCheck but for AlbumFilesAdapter, used by showOptionItem.
     */
    private static void applyOption(AlbumFilesAdapter adapter, int position, CompoundButton compoundButton, boolean isChecked) {
        adapter.setItemChecked(position, isChecked);
    }





    /**
     * Builds the preview content without showing it; isVideo and isChecked must already be set,
     * since they are read once here, and showPopup must follow.
     */
    public void showImageItem(final String path, MediaGridAdapter adapter, int position) {
        try {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The lookup runs on this view, which has no children, so it can only match this
            // view's own id; when it yields null, inflate returns the layout's root unattached.
            View root = findViewById(ViewIds.previewContainer);
            View inflated = inflater.inflate(ResourceIdsSetTwo.previewLayout, (ViewGroup) root);
            previewView = inflated;
            // The backdrop color goes on the inflated root, so a setBackgroundColor call only
            // affects previews built after it.
            inflated.setBackgroundColor(getBackgroundColor());
            thumbView = (ImageView) previewView.findViewById(ViewIds.previewImage);
            // Unless the item is a video, the play button keeps its inflated visibility and gets
            // no click handler.
            if (isVideo) {
                ImageView playButton = (ImageView) previewView.findViewById(ViewIds.playButton);
                playButton.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(v -> launchPlayer(path, v));
            }
            MaterialCheckBox materialCheckBox = (MaterialCheckBox) previewView.findViewById(ViewIds.selectCheck);
            // The initial state is set before the listener is attached, so restoring it does not
            // push a change to the adapter.
            materialCheckBox.setChecked(isChecked);
            materialCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> applyCheck(adapter, position, buttonView, isChecked));
            // Loads through the application context, so the request is not tied to the activity's
            // lifecycle; the default drawable shows until the image arrives. Exceptions from any
            // step above are dropped, leaving the preview partly built.
            Glide.with(this.activity.getApplicationContext()).load(path).placeholder(DrawableIds.defaultThumb).into(thumbView);
        } catch (Exception ignored) {
        }

    }



    /**
     * Gives the player a list holding only this path, with index 0 pointing at it, and marks the
     * launch as coming from the browser.
     */
    private void launchPlayer(String path, View v) {
        Intent intent = new Intent(activity, MoviePlayerAct.class);
        intent.putExtra("index", 0);
        intent.putExtra("currentPath", path);
        intent.putExtra("fromBrowser", true);
        ArrayList<SavedItem> arrayList = new ArrayList<>();
        arrayList.add(new SavedItem(path, 0));
        intent.putParcelableArrayListExtra("list", arrayList);
        activity.startActivity(intent);
    }

    /**
     * Same steps as showImageItem, except that checkbox changes go to AlbumFilesAdapter.
     */
    public void showOptionItem(final String path, AlbumFilesAdapter adapter, int position) {
        try {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = findViewById(ViewIds.previewContainer);
            View inflated = inflater.inflate(ResourceIdsSetTwo.previewLayout, (ViewGroup) root);
            previewView = inflated;
            inflated.setBackgroundColor(getBackgroundColor());
            thumbView = (ImageView) previewView.findViewById(ViewIds.previewImage);
            if (isVideo) {
                ImageView playButton = (ImageView) previewView.findViewById(ViewIds.playButton);
                playButton.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(v -> launchPlayerFromList(path, v));
            }
            MaterialCheckBox materialCheckBox = (MaterialCheckBox) previewView.findViewById(ViewIds.selectCheck);
            materialCheckBox.setChecked(isChecked);
            materialCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> applyOption(adapter, position, buttonView, isChecked));
            Glide.with(this.activity.getApplicationContext()).load(path).placeholder(DrawableIds.defaultThumb).into(thumbView);
        } catch (Exception ignored) {
        }

    }

    private void launchPlayerFromList(String path, View v) {
        Intent intent = new Intent(activity, MoviePlayerAct.class);
        intent.putExtra("index", 0);
        intent.putExtra("currentPath", path);
        intent.putExtra("fromBrowser", true);
        ArrayList<SavedItem> arrayList = new ArrayList<>();
        arrayList.add(new SavedItem(path, 0));
        intent.putParcelableArrayListExtra("list", arrayList);
        activity.startActivity(intent);
    }

    /**
     * Must follow showImageItem or showOptionItem, which set previewView and thumbView. The popup
     * is sized to the full display in pixels, for example 1080 by 2340, and is focusable.
     */
    public void showPopup() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        PopupWindow window = new PopupWindow(previewView, width, height, true);
        popupWindow = window;
        window.showAtLocation(previewView, Gravity.CENTER, 0, 0);
        // Tapping the image closes the popup.
        thumbView.setOnClickListener(v -> dismissPreview(v));
        // Dimming runs after showAtLocation because the container only has window layout params
        // once the popup is attached.
        dimBackground(popupWindow);
    }

    private void dismissPreview(View v) {
        popupWindow.dismiss();
    }

    public static void dimBackground(PopupWindow popupWindow) {
        try {
            // Without a background the content view's parent is the popup's window root; with one,
            // a background wrapper sits between them, so the root is one level higher.
            View container = popupWindow.getBackground() == null ? (View) popupWindow.getContentView().getParent() : (View) popupWindow.getContentView().getParent().getParent();
            WindowManager wm = (WindowManager) popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // Sets the dim flag with a dim amount of 0.3, so the window behind is darkened by 30%.
            p.dimAmount = 0.3f;
            // Pushes the changed params to the window manager; any failure, such as a cast
            // mismatch, is ignored and the popup stays undimmed.
            wm.updateViewLayout(container, p);
        } catch (Exception ignored) {

        }
    }
}
