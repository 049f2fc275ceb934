package gesture;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns a touch sequence into one swipe: once the finger has moved past the touch slop, the
 * larger axis decides between a horizontal and a vertical gesture for the rest of it. Moves
 * report the direction along that axis and the distance in px from the touch-down point.
 */
public abstract class SwipeTouchHandler implements View.OnTouchListener {

    public enum Direction {LEFT, RIGHT, UP, DOWN}

    /**
     * x and y of the touch-down point.
     */
    protected float touchX;
    protected float touchY;
    private Boolean horizontal;

    public abstract void onGestureStart(Direction direction);

    public abstract void onGestureMove(Direction direction, float distance);

    public abstract void onGestureEnd();

    public abstract void onTap();

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                horizontal = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - touchX;
                float dy = event.getY() - touchY;
                if (horizontal == null) {
                    int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                        return true;
                    }
                    horizontal = Math.abs(dx) > Math.abs(dy);
                    onGestureStart(direction(dx, dy));
                }
                onGestureMove(direction(dx, dy), horizontal ? Math.abs(dx) : Math.abs(dy));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (horizontal == null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        onTap();
                    }
                } else {
                    onGestureEnd();
                }
                horizontal = null;
                return true;
            default:
                return false;
        }
    }

    private Direction direction(float dx, float dy) {
        if (horizontal) {
            return dx < 0 ? Direction.LEFT : Direction.RIGHT;
        }
        return dy < 0 ? Direction.UP : Direction.DOWN;
    }
}
