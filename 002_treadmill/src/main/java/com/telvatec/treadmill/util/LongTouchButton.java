/*
 * Turns a view into a press-and-hold repeater. On touch down it calls onStart and schedules a
 * Handler message after the initial delay. Each message calls onExecute and schedules the next one
 * after the repeat delay. On up or cancel, a press that never repeated gets a single onExecute,
 * then onFinish runs and the pending message is removed.
 */
package com.telvatec.treadmill.util;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

public class LongTouchButton {

    public interface OnLongTouchListener {

        void onStart(View view);

        void onExecute(View view);

        void onFinish(View view);
    }

    private OnLongTouchListener mOnLongTouchListener;

    private long mInitialDelay = 1000;
    private long mDelay = 200;
    private View mView;

    /**
     * Set by the first repeat message and cleared on each touch down, so it tells
     * stopAddOrSubtract whether the press ran past the initial delay.
     */
    private boolean running = false;
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    updateAddOrSubtract();
                    v.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    stopAddOrSubtract();
                    break;
            }
            // Returning true consumes every event, so the view's own click and long-click handling
            // does not run.
            return true;
        }
    };

    /**
     * Constructed with no looper argument, so it binds to the creating thread's Looper. Instances
     * must be created on a thread that has one, such as the main thread.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            running = true;
            if (mOnLongTouchListener != null)
                mOnLongTouchListener.onExecute(mView);
            // Each message schedules the next one, and the chain runs until stopAddOrSubtract
            // removes it.
            mHandler.sendEmptyMessageDelayed(0, mDelay);
        }
    };

    public LongTouchButton(View view, long initDelay, long delay) {
        mView = view;
        mInitialDelay = initDelay;
        mDelay = delay;
        view.setOnTouchListener(touchListener);
    }

    public LongTouchButton(View view, long initDelay, long delay, OnLongTouchListener listener) {
        this(view, initDelay, delay);
        mOnLongTouchListener = listener;
    }

    public static void init(View view, long initDelay, long delay, OnLongTouchListener listener) {
        // The instance is not returned. It stays reachable through the touch listener set on the
        // view.
        new LongTouchButton(view, initDelay, delay, listener);
    }

    private void updateAddOrSubtract() {
        // Clears any chain left from an earlier press, so two repeat loops never run at once.
        mHandler.removeMessages(0);
        if (mOnLongTouchListener != null)
            mOnLongTouchListener.onStart(mView);
        running = false;
        mHandler.sendEmptyMessageDelayed(0, mInitialDelay);
    }

    private void stopAddOrSubtract() {
        // Example with delays of 1000 and 200 ms: a 300 ms tap gets one onExecute here on release,
        // while a 1500 ms hold gets onExecute at 1000, 1200 and 1400 ms and none on release.
        if (!running && mOnLongTouchListener != null)
            mOnLongTouchListener.onExecute(mView);
        if (mOnLongTouchListener != null)
            mOnLongTouchListener.onFinish(mView);
        mHandler.removeMessages(0);
    }

    public void setOnLongTouch(OnLongTouchListener listener) {
        mOnLongTouchListener = listener;
    }
}
