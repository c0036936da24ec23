/*
 * Lock state lives in mLocked, which toggleLock flips and both touch methods read; when unlocked,
 * an intercept error from super becomes false, so the gesture stays with the child view.
 */
package com.image.locker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the zoomable PhotoViews: PhotoView's multi-touch can make ViewPager's touch
 * handling throw, which is caught here. While locked it does not page.
 */
public class HackyViewPager extends ViewPager {

    private boolean mLocked;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked it never intercepts, so every gesture reaches the child page.
        if (mLocked) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While locked it returns false, so the event is left unconsumed; super runs only when
        // unlocked.
        return !mLocked && super.onTouchEvent(ev);
    }

    public void toggleLock() {
        mLocked = !mLocked;
    }

    public boolean isLocked() {
        return mLocked;
    }
}
