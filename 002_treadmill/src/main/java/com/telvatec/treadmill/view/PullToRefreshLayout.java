package com.telvatec.treadmill.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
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
    private final PullGesture mGesture;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new PullGesture(this) {
            @Override
            boolean canPull(boolean down) {
                return down ? pullable().canPullDown() : pullable().canPullUp();
            }

            @Override
            View content() {
                return (View) pullable();
            }

            @Override
            boolean listening() {
                return mListener != null;
            }

            @Override
            void pulled(boolean down) {
                if (down) mListener.onRefresh(PullToRefreshLayout.this);
                else mListener.onLoadMore(PullToRefreshLayout.this);
            }

            @Override
            void dispatchToChildren(MotionEvent ev) {
                PullToRefreshLayout.super.dispatchTouchEvent(ev);
            }
        };
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void refreshFinish(int refreshResult) {
        mGesture.finish();
    }

    public void loadmoreFinish(int refreshResult) {
        mGesture.finish();
    }

    /** Drops the listener, so nothing is called back after its owner has gone. */
    public void release() {
        mListener = null;
    }

    private Pullable pullable() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Pullable) {
                return (Pullable) getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mGesture.onTouch(ev) || super.dispatchTouchEvent(ev);
    }
}
