/*
 * Lets a pager of zoomable pages be frozen. While locked is set, both touch entry points return
 * false and no swipe changes the page. Otherwise the normal ViewPager handling runs, and any
 * IllegalArgumentException it throws is turned into "not handled".
 */
package com.customphotoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for zoomable pages: paging can be locked, and the IllegalArgumentException that
 * multi-touch zooming can raise inside ViewPager's touch handling is swallowed.
 */
public class TrickyViewPager extends ViewPager {
    private boolean locked;

    public TrickyViewPager(Context context) {
        super(context);
    }

    public TrickyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException ends the event as not intercepted, so the child page
            // keeps the gesture.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (locked) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
