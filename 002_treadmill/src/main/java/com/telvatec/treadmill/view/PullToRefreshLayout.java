package com.telvatec.treadmill.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Holds a content view that implements Pullable. Pulling it down at its top, or up at its
 * bottom, past a threshold and letting go calls onRefresh or onLoadMore; the content then stays
 * moved by the threshold until refreshFinish or loadmoreFinish.
 */
public class PullToRefreshLayout extends RelativeLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private OnRefreshListener mListener;
    private final float mThreshold;
    private final int mSlop;
    private float mDownX, mDownY, mLastY, mOffset;
    /** 0 undecided, 1 pulling, -1 not a pull. */
    private int mPull;
    private boolean mBusy, mPullDown;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThreshold = 60 * getResources().getDisplayMetrics().density;
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void refreshFinish(int refreshResult) {
        finish();
    }

    public void loadmoreFinish(int refreshResult) {
        finish();
    }

    /** Drops the listener, so nothing is called back after its owner has gone. */
    public void release() {
        mListener = null;
    }

    private void finish() {
        mBusy = false;
        moveTo(0);
    }

    private Pullable content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Pullable) {
                return (Pullable) getChildAt(i);
            }
        }
        return null;
    }

    private void moveTo(float offset) {
        mOffset = offset;
        ((View) content()).setTranslationY(offset);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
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
                    mPull = (mPullDown ? content().canPullDown() : content().canPullUp()) ? 1 : -1;
                    if (mPull == 1) {
                        mLastY = ev.getY();
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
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
                    if (Math.abs(mOffset) < mThreshold || mListener == null) {
                        moveTo(0);
                    } else if (mOffset > 0) {
                        mBusy = true;
                        moveTo(mThreshold);
                        mListener.onRefresh(this);
                    } else {
                        mBusy = true;
                        moveTo(-mThreshold);
                        mListener.onLoadMore(this);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
