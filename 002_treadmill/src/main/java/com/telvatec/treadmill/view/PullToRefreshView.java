package com.telvatec.treadmill.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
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
    private final PullGesture mGesture;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new PullGesture(this) {
            @Override
            boolean canPull(boolean down) {
                AdapterView<?> list = list();
                int n = list.getChildCount();
                if (n == 0) {
                    return true;
                }
                return down ? list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop()
                        : list.getLastVisiblePosition() == list.getCount() - 1
                        && list.getChildAt(n - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
            }

            @Override
            View content() {
                return list();
            }

            @Override
            void pulled(boolean down) {
                if (down) mHeaderListener.onHeaderRefresh(PullToRefreshView.this);
                else mFooterListener.onFooterRefresh(PullToRefreshView.this);
            }

            @Override
            void dispatchToChildren(MotionEvent ev) {
                PullToRefreshView.super.dispatchTouchEvent(ev);
            }
        };
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        mHeaderListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        mFooterListener = listener;
    }

    public void onHeaderRefreshComplete() {
        mGesture.finish();
    }

    public void onFooterRefreshComplete() {
        mGesture.finish();
    }

    private AdapterView<?> list() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AdapterView) {
                return (AdapterView<?>) getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mGesture.onTouch(ev) || super.dispatchTouchEvent(ev);
    }
}
