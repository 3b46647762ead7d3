/*
 * A half-transparent image button that lives in a WindowManager window and can be dragged around
 * the screen. On a finger press it records where the finger landed, both within the view and on
 * screen. Move events shift the window so the grabbed point stays under the finger. On release, a
 * movement under 3 pixels on both axes counts as a tap and sends a local broadcast on the
 * float-window action with value 160. setParams must be given the window's layout params before
 * any drag, because updateViewPosition writes into them.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;

public class ReturnFloatView extends ImageView {
    private final static String TAG="ReturnFloatView";
    Context mContext;
    /**
     * 记录小悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    public static int viewHeight;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams mParams;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 记录手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 记录手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * 记录手指按下时在小悬浮窗的View上的横坐标的值
     */
    private float xInView;

    /**
     * 记录手指按下时在小悬浮窗的View上的纵坐标的值
     */
    private float yInView;

    private View view;

    public ReturnFloatView(Context context) {
        super(context);

        mContext = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Alpha 128 out of 255 gives a half-transparent black backdrop behind the image.
        this.setBackgroundColor(Color.argb(128,0,0,0));
        this.setScaleType(ScaleType.CENTER_CROP);
        this.setImageResource(R.drawable.level1_back);
        this.setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // getX/getY are relative to this view and getRawX/getRawY to the screen; the view
                // offset is kept so a drag moves the window without jumping its corner to the
                // finger.
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_UP does not refresh xInScreen/yInScreen, so this measures from the press
                // to the last MOVE (or the press itself). A press at x=100 and a last move at
                // x=102 gives 2, under the tap threshold.
                float absLoX = xDownInScreen > xInScreen ? xDownInScreen - xInScreen : xInScreen - xDownInScreen;
                float absLoY = yDownInScreen > yInScreen ? yDownInScreen - yInScreen : yInScreen - yDownInScreen;
                // barely moved: treat as a tap
                if(absLoX <3 && absLoY <3)
                {
                    Intent intent = new Intent();
                    intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                    intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 160);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    break;
                }
                break;
        }
        return false;
    }

    /**
     * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
     *
     * @param params 小悬浮窗的参数
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition() {
        // The window's origin is the finger's screen position minus the grab offset: a finger at
        // (500,300) that grabbed the view at (20,10) puts the window at (480,290).
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        // The view must already be attached through windowManager, and mParams must have been set
        // by setParams.
        windowManager.updateViewLayout(this, mParams);
    }
}
