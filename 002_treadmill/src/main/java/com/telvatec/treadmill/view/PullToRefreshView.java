package com.telvatec.treadmill.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * Holds a list (an AdapterView child). Pulling the list down at its top, or up at its bottom,
 * past a threshold and letting go calls onHeaderRefresh or onFooterRefresh; the list then stays
 * moved by the threshold until onHeaderRefreshComplete or onFooterRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    private OnHeaderRefreshListener mHeaderListener;
    private OnFooterRefreshListener mFooterListener;
    private final float mThreshold;
    private final int mSlop;
    private float mDownX, mDownY, mLastY, mOffset;
    /** 0 undecided, 1 pulling, -1 not a pull. */
    private int mPull;
    private boolean mBusy, mPullDown;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThreshold = 60 * getResources().getDisplayMetrics().density;
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        mHeaderListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        mFooterListener = listener;
    }

    public void onHeaderRefreshComplete() {
        complete();
    }

    public void onFooterRefreshComplete() {
        complete();
    }

    private void complete() {
        mBusy = false;
        moveTo(0);
    }

    private AdapterView<?> list() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AdapterView) {
                return (AdapterView<?>) getChildAt(i);
            }
        }
        return null;
    }

    private boolean canPull(boolean down) {
        AdapterView<?> list = list();
        int n = list.getChildCount();
        if (n == 0) {
            return true;
        }
        return down ? list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop()
                : list.getLastVisiblePosition() == list.getCount() - 1
                && list.getChildAt(n - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
    }

    private void moveTo(float offset) {
        mOffset = offset;
        list().setTranslationY(offset);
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
                    mPull = canPull(mPullDown) ? 1 : -1;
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
                    if (Math.abs(mOffset) < mThreshold) {
                        moveTo(0);
                    } else if (mOffset > 0) {
                        mBusy = true;
                        moveTo(mThreshold);
                        mHeaderListener.onHeaderRefresh(this);
                    } else {
                        mBusy = true;
                        moveTo(-mThreshold);
                        mFooterListener.onFooterRefresh(this);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
