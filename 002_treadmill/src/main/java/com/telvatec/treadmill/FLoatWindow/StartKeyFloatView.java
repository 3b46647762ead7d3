/*
 * A draggable floating start button built from a layout: dragging moves its window with the
 * finger, and a tap with under 3 px of movement sends a local FLOAT_WINDOW broadcast with value
 * 50. The caller must pass the window's LayoutParams through setParams before any drag, because
 * updateViewPosition writes into them and hands them to the WindowManager.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;

public class StartKeyFloatView extends LinearLayout {
    /**
     * Shared with the caller; x and y are overwritten on every move.
     */
    private WindowManager.LayoutParams mParams;
    Context mContext;
    private float xDownInScreen;
    private float yDownInScreen;
    private float xInScreen;
    private float yInScreen;
    private float xInView;
    private float yInView;
    private WindowManager windowManager;
    public static int viewWidth;
    public static int viewHeight;

    private static final String TAG = "StartKeyFloatView";
    public StartKeyFloatView(Context context) {
        super(context);
        mContext = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.float_start, this);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY();
                // The current position is also set on touch-down, so a tap with no MOVE events
                // compares against its own start and counts as no movement.
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                float xx,yy;
                if(xDownInScreen>xInScreen){
                    xx = xDownInScreen - xInScreen;
                }else{
                    xx = xInScreen-xDownInScreen;
                }
                if(yDownInScreen>yInScreen){
                    yy = yDownInScreen - yInScreen;
                }else{
                    yy = yInScreen-yDownInScreen;
                }
                // A tap without movement sends the start request
                if(xx<3 && yy<3){
                    Intent intent = new Intent();
                    intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                    intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    private void updateViewPosition() {
        // Offsets by where inside the view the finger landed: a finger at (500, 300) that grabbed
        // the view at (20, 15) gives (480, 285).
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }

}
