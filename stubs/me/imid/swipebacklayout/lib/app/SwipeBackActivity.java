package me.imid.swipebacklayout.lib.app;

import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stands in for SwipeBackLayout's SwipeBackActivity (me.imid.swipebacklayout, served by no
 * registry here): an AppCompatActivity that closes when a swipe that starts at a tracked edge
 * crosses a third of the screen. Only the left edge (EDGE_LEFT) is tracked by this replacement.
 */
public class SwipeBackActivity extends AppCompatActivity {
    private final SwipeBackLayout swipeBackLayout = new SwipeBackLayout();
    private float downX = -1;

    public SwipeBackLayout getSwipeBackLayout() {
        return this.swipeBackLayout;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float edge = 20 * getResources().getDisplayMetrics().density;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean fromLeft = (this.swipeBackLayout.edgeFlags & SwipeBackLayout.EDGE_LEFT) != 0 && event.getX() < edge;
            this.downX = fromLeft ? event.getX() : -1;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && this.downX >= 0) {
            boolean swiped = event.getX() - this.downX > getWindow().getDecorView().getWidth() / 3f;
            this.downX = -1;
            if (swiped) {
                finish();
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public static class SwipeBackLayout {
        public static final int EDGE_LEFT = 1;
        private int edgeFlags = EDGE_LEFT;

        public void setEdgeTrackingEnabled(int edgeFlags) {
            this.edgeFlags = edgeFlags;
        }
    }
}
