package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * History list: keeps the header of the top section pinned above the rows, lets a row be swiped
 * left to show its right part (the delete button) and tells a PullToRefreshLayout when it is at
 * either end.
 */
public class HistoryListView extends ListView implements Pullable {

    /**
     * getPinnedHeaderState returns 0 (hidden), 1 (visible) or 2 (pushed up by the next section).
     */
    public interface PinnedHeaderAdapter {
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private View mHeader;
    private boolean mHeaderVisible;
    private final int mRightViewWidth;
    private final int mSlop;
    private float mDownX, mDownY;
    private View mTouched, mShown;
    /** 0 undecided, 1 swiping the touched row, -1 not a swipe. */
    private int mSwipe;

    public HistoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRightViewWidth = (int) (100 * getResources().getDisplayMetrics().density);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getRightViewWidth() {
        return mRightViewWidth;
    }

    public void setPinnedHeader(View view) {
        mHeader = view;
    }

    public void controlPinnedHeader(int position) {
        if (mHeader == null) {
            return;
        }
        PinnedHeaderAdapter adapter = (PinnedHeaderAdapter) getAdapter();
        int state = adapter.getPinnedHeaderState(position);
        mHeaderVisible = state != 0;
        if (mHeaderVisible) {
            int h = mHeader.getHeight();
            View first = getChildAt(0);
            int y = state == 2 && first != null && first.getBottom() < h ? first.getBottom() - h : 0;
            adapter.configurePinnedHeader(mHeader, position, h == 0 ? 255 : 255 * (h + y) / h);
            mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mHeader.layout(0, y, getWidth(), y + mHeader.getMeasuredHeight());
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible) {
            drawChild(canvas, mHeader, getDrawingTime());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwipe = 0;
                mTouched = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSwipe == 0 && mTouched != null && Math.abs(dx) > mSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwipe = 1;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                } else if (mSwipe == 0 && Math.abs(ev.getY() - mDownY) > mSlop) {
                    mSwipe = -1;
                }
                if (mSwipe == 1) {
                    int x = (mTouched == mShown ? mRightViewWidth : 0) - (int) dx;
                    mTouched.scrollTo(Math.max(0, Math.min(mRightViewWidth, x)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwipe == 1) {
                    boolean open = mTouched.getScrollX() > mRightViewWidth / 2;
                    mTouched.scrollTo(open ? mRightViewWidth : 0, 0);
                    if (mShown != null && mShown != mTouched) {
                        mShown.scrollTo(0, 0);
                    }
                    mShown = open ? mTouched : null;
                    return true;
                }
                // Any other gesture closes the open row once its own click has been delivered.
                boolean handled = super.dispatchTouchEvent(ev);
                if (mShown != null) {
                    mShown.scrollTo(0, 0);
                    mShown = null;
                }
                return handled;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean canPullDown() {
        return getChildCount() == 0
                || getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    @Override
    public boolean canPullUp() {
        return getChildCount() == 0 || getLastVisiblePosition() == getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom();
    }
}
