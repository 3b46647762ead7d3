/*
 * A small draggable floating button in its own window. On touch-down it records where the finger
 * sits inside the view, and each move places the window so that point stays under the finger. A
 * release within 3 px of the press counts as a click. A click toggles the checked state, which
 * shows or hides the time/Wi-Fi header and, when the treadmill is static, the start window via
 * FloatWindowManager. A longer drag ends with y clamped to at least 100. setParams must be called
 * before any drag.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.controler.Treadmill;

/**
 * 悬浮窗组件
 *
 */

public class TouchFloatView extends ImageView {

    private static final String TAG = "TouchFloatView";

    /**
     * Starts true, so init draws the orange tint.
     */
    private boolean pressed = true;

    /**
     * Touch offset inside the view, subtracted when moving so the window does not jump its corner
     * to the finger.
     */
    private float xInView;
    private float yInView;
    private float xInScreen;
    private float yInScreen;

    /**
     * Press position, compared with the release position to tell a click from a drag.
     */
    private float xDownInScreen;
    private float yDownInScreen;


    private WindowManager windowManager;
    public TouchFloatView(Context context) {
        super(context);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY();
                this.setBackgroundResource(R.drawable.btn_normal_pressed);
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                this.setBackgroundResource(R.drawable.btn_normal);
                // Absolute differences: a press at x=200 released at x=202 gives 2, under 3, so it
                // is a click if y moved less than 3 too.
                float diffX = xDownInScreen>xInScreen?xDownInScreen-xInScreen:xInScreen-xDownInScreen;
                float diffY = yDownInScreen>yInScreen?yDownInScreen-yInScreen:yInScreen-yDownInScreen;
                if(diffX<3&&diffY<3){
                    this.click();
                }else{
                    // Released at y=40, yInScreen becomes 100 and the window's top ends at 100
                    // minus the in-view offset.
                    if(yInScreen<100){
                        yInScreen=100;
                    }
                    updateViewPosition();
                }
                break;
        }

        // Consuming every event keeps ACTION_MOVE and ACTION_UP coming to this view.
        return true;
    }

    private WindowManager.LayoutParams mParams;
    public void setParams(WindowManager.LayoutParams params){
        mParams = params;
    }

    /**
     * 更新悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition() {

        // Raw x 500 with the touch 20 px inside the view puts the window at x=480.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams); // 刷新显示
    }

    private void init() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        setImageResource(R.drawable.btn_normal);
        if(pressed) {
            setColorFilter(Color.rgb(255,69,0), PorterDuff.Mode.MULTIPLY);
        }else{
            setColorFilter(Color.rgb(10,157,205), PorterDuff.Mode.MULTIPLY);
        }
    }

    private void click(){

        pressed = !pressed;
        if(pressed) {
            setColorFilter(Color.rgb(255,69,0), PorterDuff.Mode.MULTIPLY);
            // Creating the window before showing it means the show call has a header window to act
            // on.
            FloatWindowManager.createTimeWifiWindow(getContext().getApplicationContext());
            FloatWindowManager.ShowTimeWifiWindowAlways(true);
            if(Treadmill.getStatus()==Treadmill.STATIC){
                FloatWindowManager.createStartWindow(getContext().getApplicationContext());
                FloatWindowManager.showStartFloatView(true);
            }
        }
        else {
            setColorFilter(Color.rgb(10,157,205), PorterDuff.Mode.MULTIPLY);
            FloatWindowManager.ShowTimeWifiWindowAlways(false);
            // Turning off hides both windows whatever the treadmill status.
            FloatWindowManager.showStartFloatView(false);
        }
    }
    /**
     * Updates the state and tint only, without touching FloatWindowManager as click does.
     */
    public void setChecked(boolean pressed){
        this.pressed = pressed;
        if(pressed) {
            setColorFilter(Color.rgb(255,69,0), PorterDuff.Mode.MULTIPLY);
        }else{
            setColorFilter(Color.rgb(10,157,205), PorterDuff.Mode.MULTIPLY);
        }
    }
    public boolean isChecked(){
        return pressed;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow");
    }
}
