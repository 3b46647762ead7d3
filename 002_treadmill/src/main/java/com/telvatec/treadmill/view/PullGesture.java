package com.telvatec.treadmill.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The pull of PullToRefreshLayout and PullToRefreshView: a vertical drag that starts where the
 * content can be pulled moves it by half the finger's distance; letting go past the threshold
 * keeps it moved by the threshold and calls pulled() until finish().
 */
abstract class PullGesture {
    private final float mThreshold;
    private final int mSlop;
    private float mDownX, mDownY, mLastY, mOffset;
    /** 0 undecided, 1 pulling, -1 not a pull. */
    private int mPull;
    private boolean mBusy, mPullDown;

    PullGesture(View host) {
        mThreshold = 60 * host.getResources().getDisplayMetrics().density;
        mSlop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
    }

    abstract boolean canPull(boolean down);

    /** The view that moves. */
    abstract View content();

    /** Whether a pull has a listener to call; a pull without one springs back. */
    boolean listening() {
        return true;
    }

    /** Calls the listener of a pull down (or up). */
    abstract void pulled(boolean down);

    /** Hands an event to the host's own dispatch, past this gesture. */
    abstract void dispatchToChildren(MotionEvent ev);

    void finish() {
        mBusy = false;
        moveTo(0);
    }

    private void moveTo(float offset) {
        mOffset = offset;
        content().setTranslationY(offset);
    }

    /** True when the pull took the event; else the host dispatches it as usual. */
    boolean onTouch(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPull = mBusy ? -1 : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPull == 0 && Math.abs(ev.getX() - mDownX) > mSlop) {
                    mPull = -1;
                } else if (mPull == 0 && Math.abs(dy) > mSlop) {
                    mPullDown = dy > 0;
                    mPull = canPull(mPullDown) ? 1 : -1;
                    if (mPull == 1) {
                        mLastY = ev.getY();
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        dispatchToChildren(cancel);
                        cancel.recycle();
                    }
                }
                if (mPull == 1) {
                    // Half the finger's movement, never past the start in the other direction.
                    float offset = mOffset + (ev.getY() - mLastY) / 2;
                    mLastY = ev.getY();
                    moveTo(mPullDown ? Math.max(0, offset) : Math.min(0, offset));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPull == 1) {
                    if (Math.abs(mOffset) < mThreshold || !listening()) {
                        moveTo(0);
                    } else {
                        boolean down = mOffset > 0;
                        mBusy = true;
                        moveTo(down ? mThreshold : -mThreshold);
                        pulled(down);
                    }
                    return true;
                }
                break;
        }
        return false;
    }
}
