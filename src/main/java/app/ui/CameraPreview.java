/*
 * Ties a Camera's preview to the holder of a SurfaceView that this group does not lay out. The
 * camera and surfaceReady fields decide when startPreview runs, so the preview starts on whichever
 * of setCamera or surfaceCreated arrives second. Setting the camera to null or losing the surface
 * stops the preview.
 */
package app.ui;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a camera's preview on the given SurfaceView: the preview starts once both the camera and
 * the surface are there, and stops when the surface goes or the camera is taken away.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    private final SurfaceHolder holder;
    private Camera camera;
    private boolean surfaceReady;

    public CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    public void setCamera(Camera camera) {
        // The preview is stopped only when an existing camera is replaced by null.
        if (this.camera != null && camera == null) {
            this.camera.stopPreview();
        }
        this.camera = camera;
        // If the surface already exists, surfaceCreated will not fire again, so the preview has to
        // start here.
        if (camera != null && surfaceReady) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // This is cleared before stopping, so a later setCamera does not start a preview on a
        // surface that is gone.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
