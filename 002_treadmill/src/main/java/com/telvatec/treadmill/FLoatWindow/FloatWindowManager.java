/*
 * Keeps the treadmill app's on-screen overlays as static fields: the header bar, sport data bar,
 * start key, touch button, return key, error, info, countdown, adjust, achievement and sleep-tip
 * windows, plus pause and waiting dialogs. Most create methods build a view only when its field is
 * null, add it through the window manager and keep its layout params for later re-creation; the
 * matching remove method takes the view off screen and nulls the field. The error, adjust,
 * countdown and achievement windows block keys 2 and 12 through ignoreProcess when added and
 * restore them when removed, so each create must be paired with its remove. showFloatWindow picks
 * which bars to show from the treadmill status.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.activity.PauseDialog;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.KeyProcess;

/**
 * All members are static, so every caller shares the same window set and a given overlay is on
 * screen at most once.
 */
public class FloatWindowManager {
    private static final String TAG = "FloatWindowManager";
    /**
     * Non-null from the moment the sport data bar is added until removeSportDataWindow;
     * IsSportDataWindowShow and createReturnKeyWindow read it.
     */
    public static SportDataFloatView bigWindow = null;
    private static AdjustTreadmillFloatView mAdjustTreadmillFloatView = null;
    private static TouchFloatView mTouchFloatView = null;
    /**
     * While this is non-null, createInfoWindow returns early, so an error window holds back info
     * windows.
     */
    public static ErrorFloatView mErrorFloatView = null;
    /**
     * Nulled by removeInfoFloatWindow, so the next createInfoWindow inflates a fresh view instead
     * of reusing it.
     */
    public static InfoFloatView mInfoFloatView = null;
    public static TimeWifi mTimeWifi = null;
    public static StartKeyFloatView mStartKeyFlowView = null;
    private static ReturnFloatView returnKeyWindow = null;
    /**
     * Kept after dismissal; createWaitingWindow tests isShowing rather than null before building a
     * new one.
     */
    private static ProgressDialog mWaitingDialog = null;
    private static CountDownFloatView mCountDownWindow = null;
    private static RunningAchievement mRunningAchievement = null;
    private static PauseDialog mPauseDialog = null;
    /**
     * A 1x1 view whose only job is to carry the keep-screen-on flag for keepScreenOn.
     */
    private static View mEmptyView = null ;
    private static TextView mSleepTipView = null;
    /**
     * Filled from the first context given to getWindowManager; the touch button and keepScreenOn
     * fetch the service from their own context instead.
     */
    private static WindowManager mWindowManager = null;

    private static WindowManager.LayoutParams smallWindowParams;
    /**
     * Each params object is built on the first create and kept after the window is removed, so
     * later creates reuse the same object and anything written into it stays.
     */
    private static WindowManager.LayoutParams bigWindowParams;
    public static WindowManager.LayoutParams mErrorFloatViewParams;
    private static WindowManager.LayoutParams timeWifiWindowParams;
    private static WindowManager.LayoutParams startKeyWindowParams;
    private static WindowManager.LayoutParams adjustTreadmillWinodwParams;
    private static WindowManager.LayoutParams returnKeyWindowParams ;
    private static WindowManager.LayoutParams runningAchievementWindowParams;
    private static WindowManager.LayoutParams countDownWindowParams;
    private static WindowManager.LayoutParams TouchFloatParams ;
    private static WindowManager.LayoutParams emptyViewParams ;
    private static WindowManager.LayoutParams setRunningTargetWinowParams;

    /**
     * Adds the return key once; its size is fixed at 94x56, but its position is recomputed on
     * every creation from the display size.
     */
    public static void createReturnKeyWindow(Context context){
        if (returnKeyWindow == null){
            WindowManager windowManager = getWindowManager(context);
            Point outSize=new Point();
            windowManager.getDefaultDisplay().getSize(outSize);
            returnKeyWindow = new ReturnFloatView(context);
            if (returnKeyWindowParams == null){
                returnKeyWindowParams = new WindowManager.LayoutParams();
                // From API 26 apps can only add overlays of TYPE_APPLICATION_OVERLAY; the older
                // types are used below that level.
                if(Build.VERSION.SDK_INT >= 26){
                    /**8.0新特性*/
                    returnKeyWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }else {
                    returnKeyWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                returnKeyWindowParams.format = PixelFormat.RGBA_8888;
                // Not focusable leaves key input with the window behind, and not touch modal lets
                // touches outside the small window reach the windows beneath.
                returnKeyWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
                returnKeyWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                returnKeyWindowParams.width = 94;
                returnKeyWindowParams.height = 56;
            }
            // Right edge minus the width and a 40 px margin; on a 1920 px wide display x = 1920 -
            // 94 - 40 = 1786.
            returnKeyWindowParams.x = outSize.x - 94 - 40;
            // The sport bar is checked only here, so a bar shown after the return key exists does
            // not move it. With a 1080 px display and a 200 px bar, y = 1080 - 56 - 56 - 200 =
            // 768; without the bar y is the full display height.
            if (IsSportDataWindowShow()) {
                returnKeyWindowParams.y = outSize.y - 56 - 56 - context.getResources().getDimensionPixelSize(R.dimen.float_sportdata_height);
            } else {
                returnKeyWindowParams.y = outSize.y;
            }
            // The view gets the params object before it is added.
            returnKeyWindow.setParams(returnKeyWindowParams);
            windowManager.addView(returnKeyWindow, returnKeyWindowParams);
        }
    }
    /**
     * Unlike the other creates, a second call is not a no-op: it puts the existing button back at
     * the right edge, vertically centred.
     */
    public static void createTouchFloatView(Context context){
        WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        Point outSize=new Point();
        windowManager.getDefaultDisplay().getSize(outSize);
        if(mTouchFloatView == null){
            mTouchFloatView = new TouchFloatView(context);
            if (TouchFloatParams == null){
                TouchFloatParams = new WindowManager.LayoutParams();
                if(Build.VERSION.SDK_INT >= 26){
                    /**8.0新特性*/
                    TouchFloatParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }else {
                    // Below API 26 this window uses TYPE_SYSTEM_ALERT, not the TYPE_PHONE used by
                    // most other overlays.
                    TouchFloatParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                TouchFloatParams.format = PixelFormat.RGBA_8888;
                TouchFloatParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
                TouchFloatParams.gravity = Gravity.LEFT | Gravity.TOP;
                TouchFloatParams.width = 55;
                TouchFloatParams.height = 55;
                // With LEFT gravity, x equal to the display width starts the button at the right
                // edge; y centres it, e.g. (1080 - 55) / 2 = 512.
                TouchFloatParams.x = outSize.x;
                TouchFloatParams.y = (outSize.y - 55)/2;
            }
            mTouchFloatView.setParams(TouchFloatParams);
            windowManager.addView(mTouchFloatView, TouchFloatParams);
        }else {
            // Same position as on creation, so any offset held in the params since then is
            // overwritten.
            TouchFloatParams.x = outSize.x;
            TouchFloatParams.y = (outSize.y - 55)/2;
            windowManager.updateViewLayout(mTouchFloatView, TouchFloatParams);
        }
    }


    // 创建运动数据悬浮窗，位于屏幕底部，宽度占满屏幕
    public static void createSportDataWindow(Context context) {
        // Nothing is done if the bar already exists; unlike most windows here, no setParams call
        // is made for it.
        if(bigWindow == null){
            WindowManager windowManager = getWindowManager(context);
            bigWindow = new SportDataFloatView(context);
            if (bigWindowParams == null) {
                bigWindowParams = new WindowManager.LayoutParams();
                if(Build.VERSION.SDK_INT >= 26){
                    /**8.0新特性*/
                    bigWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }else {
                    bigWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                bigWindowParams.format = PixelFormat.RGBA_8888;
                bigWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
                // Bottom gravity together with MATCH_PARENT width puts the bar across the whole
                // bottom edge, its height taken from a dimension resource.
                bigWindowParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                bigWindowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                bigWindowParams.height =  context.getResources().getDimensionPixelSize(R.dimen.float_sportdata_height);
            }
            windowManager.addView(bigWindow, bigWindowParams);
        }
    }

    // 创建时间/WiFi状态栏悬浮窗，位于屏幕顶部
    public static void createTimeWifiWindow(Context context) {
        if(mTimeWifi == null) {
            WindowManager windowManager = getWindowManager(context);
            mTimeWifi = new TimeWifi(context);
            if (timeWifiWindowParams == null) {
                timeWifiWindowParams = new WindowManager.LayoutParams();
                if(Build.VERSION.SDK_INT >= 26){
                    /**8.0新特性*/
                    timeWifiWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }else {
                    timeWifiWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                timeWifiWindowParams.format = PixelFormat.RGBA_8888;
                timeWifiWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
                timeWifiWindowParams.gravity = Gravity.LEFT | Gravity.TOP;


                // Full width at the top, with the header height dimension resource.
                timeWifiWindowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                timeWifiWindowParams.height = context.getResources().getDimensionPixelSize(R.dimen.float_header_height);
            }
            mTimeWifi.setParams(timeWifiWindowParams);
            windowManager.addView(mTimeWifi, timeWifiWindowParams);
        }
    }
    /**
     * Besides keys 2 and 12, this window also makes KeyProcess ignore key 71 until
     * removeRunningAchievementWindow restores it.
     */
    public static void createRunningAchievementWindow(Context context) {
        if (mRunningAchievement == null) {
            WindowManager windowManager = getWindowManager(context);
            mRunningAchievement = new RunningAchievement(context);
            if (runningAchievementWindowParams == null) {
                runningAchievementWindowParams = new WindowManager.LayoutParams();
                if(Build.VERSION.SDK_INT >= 26){
                    // 8.0新特性
                    runningAchievementWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }else {
                    runningAchievementWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                // No flags are set, so unlike the bars this window keeps the default focusable,
                // touch-modal behaviour.
                runningAchievementWindowParams.format = PixelFormat.RGBA_8888;
                runningAchievementWindowParams.gravity = Gravity.CENTER;
                runningAchievementWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                runningAchievementWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // The enter and exit animations come from the Dialog_top_Style style resource.
                runningAchievementWindowParams.windowAnimations = R.style.Dialog_top_Style;
            }
            windowManager.addView(mRunningAchievement, runningAchievementWindowParams);
            ignoreProcess(true);
            KeyProcess.ignoreKey(71);
        }
    }
    /**
     * The content and isCancle values are used only when no error window exists; a call made while
     * one is up does nothing, and its text is not shown.
     */
    public static void createErrorWindow(Context context,String content,boolean isCancle)
    {
        if(mErrorFloatView == null) {
            WindowManager windowManager = getWindowManager(context);
            mErrorFloatView = new ErrorFloatView(context,content,isCancle);
            if (mErrorFloatViewParams == null) {
                mErrorFloatViewParams = new WindowManager.LayoutParams();
                if(Build.VERSION.SDK_INT >= 26){
                    //* 8.0新特性*
                    mErrorFloatViewParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }else {
                    mErrorFloatViewParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                // As with the achievement window, flags are left at their default, so this window
                // can take focus and touches.
                mErrorFloatViewParams.format = PixelFormat.RGBA_8888;
                mErrorFloatViewParams.gravity = Gravity.CENTER;
                mErrorFloatViewParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                mErrorFloatViewParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            windowManager.addView(mErrorFloatView, mErrorFloatViewParams);
            ignoreProcess(true);
        }
    }
    /**
     * Returns the info view that is now current; the result is whatever the field holds, null
     * included, when an error window blocks it.
     */
    public static InfoFloatView createInfoWindow(Context context,String title,String msg, boolean cancel)
    {
        if(mErrorFloatView != null)
            return mInfoFloatView;
        WindowManager windowManager;
        if(mInfoFloatView == null) {
            mInfoFloatView = new InfoFloatView(context,title,msg,cancel);
        }
        else{
            // A reused view gets the new text and cancel setting, and its click callback is
            // cleared, so callers must set a callback after this call returns.
            mInfoFloatView.setMessage(title,msg);
            mInfoFloatView.enableCancel(cancel);
            mInfoFloatView.setOnClickCallback(null);
        }
        // A view already on screen is returned without a second addView; the window manager throws
        // if a view is added twice.
        if(mInfoFloatView.isShow())
            return mInfoFloatView;
        windowManager = getWindowManager(context);
        // Unlike the other windows, params are built fresh on every add, sized from
        // InfoFloatView.viewWidth and viewHeight.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if(Build.VERSION.SDK_INT >= 26){
            //* 8.0新特性*
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
        params.gravity = Gravity.CENTER;
        params.width = InfoFloatView.viewWidth;
        params.height = InfoFloatView.viewHeight;

        windowManager.addView(mInfoFloatView, params);
        // show() runs after addView, so isShow() is true for later calls until the view is
        // removed.
        mInfoFloatView.show();
        return mInfoFloatView;
    }

    /**
     * The start key window is left-top anchored and wraps its content.
     */
    public static void createStartWindow(Context context) {
        if (mStartKeyFlowView == null) {
            WindowManager windowManager = getWindowManager(context);
            mStartKeyFlowView = new StartKeyFloatView(context);
            if(startKeyWindowParams == null){
                startKeyWindowParams = new WindowManager.LayoutParams();
                if(Build.VERSION.SDK_INT >= 26){
                    //* 8.0新特性*
                    startKeyWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }else {
                    startKeyWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                startKeyWindowParams.format = PixelFormat.RGBA_8888;
                startKeyWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
                startKeyWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                startKeyWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                startKeyWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            // x and y are set again on every creation, overwriting any position left in the reused
            // params, before the view receives them through setParams.
            startKeyWindowParams.x = 65535;
            startKeyWindowParams.y = 65535;
            mStartKeyFlowView.setParams(startKeyWindowParams);
            windowManager.addView(mStartKeyFlowView, startKeyWindowParams);
        }
    }


    /**
     * Centred and non-focusable, this window still blocks keys 2 and 12 through ignoreProcess
     * while it is up.
     */
    public static void createAdjustTreadmillWindow(Context context) {
        if (mAdjustTreadmillFloatView == null) {
            WindowManager windowManager = getWindowManager(context);
            mAdjustTreadmillFloatView = new AdjustTreadmillFloatView(context);
            if (adjustTreadmillWinodwParams == null) {
                adjustTreadmillWinodwParams = new WindowManager.LayoutParams();
                if(Build.VERSION.SDK_INT >= 26){
                    // 8.0新特性
                    adjustTreadmillWinodwParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }else {
                    adjustTreadmillWinodwParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                adjustTreadmillWinodwParams.format = PixelFormat.RGBA_8888;
                adjustTreadmillWinodwParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
                adjustTreadmillWinodwParams.gravity = Gravity.CENTER;
                adjustTreadmillWinodwParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                adjustTreadmillWinodwParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            windowManager.addView(mAdjustTreadmillFloatView, adjustTreadmillWinodwParams);
            ignoreProcess(true);
        }
    }

    /**
     * Shares the view field and params with the overload below; whichever overload runs first
     * builds the params, and this one does nothing if a countdown already exists.
     */
    public static void createCountDownWindow(Context context) {
        if (mCountDownWindow == null) {
            WindowManager windowManager = getWindowManager(context);
            mCountDownWindow = new CountDownFloatView(context);
            if (countDownWindowParams == null) {
                countDownWindowParams = new WindowManager.LayoutParams();
                if(Build.VERSION.SDK_INT >= 26){
                    // 8.0新特性
                    countDownWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }else {
                    countDownWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                // Flags stay at their default, so the countdown can take focus, unlike the bars.
                countDownWindowParams.format = PixelFormat.RGBA_8888;
                countDownWindowParams.gravity = Gravity.CENTER;
                countDownWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                countDownWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            windowManager.addView(mCountDownWindow, countDownWindowParams);
            ignoreProcess(true);
        }
    }

    /**
     * When a countdown is already up, this overload updates its number and type in place instead
     * of adding a second window; keys are blocked only on the first add.
     */
    public static void createCountDownWindow(Context context, int num, int type) {
        WindowManager windowManager = getWindowManager(context);
        if (mCountDownWindow == null) {
            mCountDownWindow = new CountDownFloatView(context, num,type);
            if (countDownWindowParams == null) {
                countDownWindowParams = new WindowManager.LayoutParams();
                if(Build.VERSION.SDK_INT >= 26){
                    /**8.0新特性*/
                    countDownWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }else {
                    countDownWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                countDownWindowParams.format = PixelFormat.RGBA_8888;
                countDownWindowParams.gravity = Gravity.CENTER;
                countDownWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                countDownWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            windowManager.addView(mCountDownWindow, countDownWindowParams);
            ignoreProcess(true);
        }else {
            mCountDownWindow.setCountDownNum(num,type);
        }
    }
    /**
     * A dismissed dialog is replaced by a new one; a showing one is left as is. This dialog does
     * not touch the blocked keys.
     */
    public static void createPauseWindow(Context context) {
        if(mPauseDialog != null && mPauseDialog.isShowing()){
            return;
        }
        mPauseDialog = new PauseDialog(context);
        mPauseDialog.show();
    }

    /**
     * The waiting dialog uses the waiting_dialog style and the tts_treadmill_stop string as its
     * message.
     */
    public static void createWaitingWindow(Context context){
        if (mWaitingDialog != null && mWaitingDialog.isShowing()){
            return;
        }
        mWaitingDialog = new ProgressDialog(context, R.style.waiting_dialog);
        ProgressDialog dialog = mWaitingDialog;
        dialog.setMessage(context.getString(R.string.tts_treadmill_stop));
        dialog.setIndeterminate(true);
        // Not cancelable, so the back key does not close it; only removeWaitingWindow does.
        dialog.setCancelable(false);
        dialog.setOnCancelListener(null);
        // The window type is set before show(), which is when the dialog's window is added, so
        // that it appears as an overlay like the other windows.
        if(Build.VERSION.SDK_INT >= 26) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }

    /**
     * Only dismisses; the field keeps the dialog, and the context argument is not used.
     */
    public static void removeWaitingWindow(Context context){
        if (mWaitingDialog != null && mWaitingDialog.isShowing())
            mWaitingDialog.dismiss();
    }

    /**
     * Besides removing the view, this lifts the block on keys 2 and 12 that createErrorWindow set.
     */
    public static void removeErrorFloatWindow(Context context){
        if(mErrorFloatView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mErrorFloatView);
            mErrorFloatView = null;
            ignoreProcess(false);
        }
    }
    /**
     * No keys are restored here, as createInfoWindow blocks none.
     */
    public static void removeInfoFloatWindow(Context context){
        if(mInfoFloatView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mInfoFloatView);
            mInfoFloatView = null;
        }
    }
    public static void removeTimeWifi(Context context) {
        if (mTimeWifi != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mTimeWifi);
            mTimeWifi = null;
        }
    }
    public static void removeReturnKeyWindow(Context context) {
        if (returnKeyWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(returnKeyWindow);
            returnKeyWindow = null;
        }
    }

    /**
     * Sets the view's visibility directly and leaves its auto-hide setting as it is.
     */
    public static void ShowTimeWifiWindow(int visibility) {
        if (mTimeWifi != null) {
            mTimeWifi.setVisibility(visibility);
        }
    }

    /**
     * Showing turns auto-hide off and hiding turns it on: true gives Show(true) then
     * setAutoHide(false).
     */
    public static void ShowTimeWifiWindow(boolean show) {
        if (mTimeWifi != null) {
            mTimeWifi.Show(show);
            mTimeWifi.setAutoHide(!show);
        }
    }
    /**
     * Shows or hides without changing auto-hide.
     */
    public static void ShowTimeWifiWindowAlways(boolean show) {
        if (mTimeWifi != null) {
            mTimeWifi.Show(show);
        }
    }
    /**
     * Like the boolean version, but passes the time value on to Show as well.
     */
    public static void ShowTimeWifiWindow(boolean show,int time) {
        if (mTimeWifi != null) {
            mTimeWifi.Show(show,time);
            mTimeWifi.setAutoHide(!show);
        }
    }
    public static void showStartFloatView(boolean show){
        if (mStartKeyFlowView != null){
            mStartKeyFlowView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * setChecked(true) runs on every call, whether the button is being shown or hidden.
     */
    public static void showTouchFloatView(boolean show){
        if (mTouchFloatView != null){
            mTouchFloatView.setChecked(true);
            mTouchFloatView.setVisibility(show?View.VISIBLE:View.GONE);
        }
    }

    /**
     * False when the button does not exist or is INVISIBLE or GONE.
     */
    public static boolean IsTouchFloatViewShown(){
        return (mTouchFloatView != null && mTouchFloatView.getVisibility() == View.VISIBLE);
    }

    public static boolean IsTouchFloatViewChecked(){
        return (mTouchFloatView != null && mTouchFloatView.isChecked());
    }

    public static void setAutoHideTimeWifiWindow(boolean hide) {
        if (mTimeWifi != null) {
            mTimeWifi.setAutoHide(hide);
        }
    }

    /**
     * The touch button and header bar are always created and shown. STATIC adds the start key;
     * running or PAUSE adds the sport bar; any other status adds neither. Creates on existing
     * windows do nothing, except the touch button, which is moved back to the right edge.
     */
    public static void showFloatWindow(Context context){
        createTouchFloatView(context);
        showTouchFloatView(true);
        createTimeWifiWindow(context);
        ShowTimeWifiWindowAlways(true);
        if(Treadmill.getStatus() == Treadmill.STATIC){
            createStartWindow(context);
            showStartFloatView(true);
        }else if(Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE){
            createSportDataWindow(context);
            showSportDataWindow(true);
        }
    }

    /**
     * Ignored when the header bar does not exist.
     */
    public static void setTitle(String title) {
        if (mTimeWifi != null) mTimeWifi.setTitle(title);
    }

    /**
     * Lifts the key block set by either countdown overload.
     */
    public static void removeCountDownWindow(Context context) {
        if (mCountDownWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mCountDownWindow);
            mCountDownWindow = null;
            ignoreProcess(false);
        }
    }
    /**
     * Only dismisses; the field keeps the dialog for the isShowing test in createPauseWindow.
     */
    public static void removePauseWindow(Context context) {
        if (mPauseDialog != null && mPauseDialog.isShowing()) {
            mPauseDialog.dismiss();
        }
    }

    /**
     * True from the moment the countdown is added until removeCountDownWindow, whatever its
     * visibility.
     */
    public static boolean isCountDownWindowShowing() {
        return (mCountDownWindow != null);
    }

    public static void removeSportDataWindow(Context context) {
        if (bigWindow != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(bigWindow);
            bigWindow = null;
        }
    }
    /**
     * Hides or shows the existing bar without removing it; does nothing before
     * createSportDataWindow.
     */
    public static void showSportDataWindow(boolean show){
        if (bigWindow != null) {
            bigWindow.showSportDataWindow(show);
            Log.d(TAG,"showSportDataWindow");
        }
    }
    /**
     * Only GONE counts as hidden; an INVISIBLE bar still reports true.
     */
    public static boolean IsSportDataWindowShow(){
        return (bigWindow != null && bigWindow.getVisibility() != View.GONE);
    }
    /**
     * Uses the context's own window manager service, as createTouchFloatView does, not the cached
     * one.
     */
    public static void removeTouchFloatView(Context context){
        if (mTouchFloatView != null){
            WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
            windowManager.removeView(mTouchFloatView);
            mTouchFloatView = null;
        }
    }
    /**
     * Undoes both blocks set by createRunningAchievementWindow: keys 2 and 12 through
     * ignoreProcess and key 71 directly.
     */
    public static void removeRunningAchievementWindow(Context context) {
        if (mRunningAchievement != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mRunningAchievement);
            mRunningAchievement = null;
            ignoreProcess(false);
            KeyProcess.restoreKey(71);
        }
    }
    public static void removeAdjustTreadmillWindow(Context context) {
        if (mAdjustTreadmillFloatView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mAdjustTreadmillFloatView);
            mAdjustTreadmillFloatView = null;
            ignoreProcess(false);
        }
    }
    /**
     * Leaves blocked keys as they are.
     */
    public static void removeStartWindow(Context context) {
        if (mStartKeyFlowView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mStartKeyFlowView);
            mStartKeyFlowView = null;
        }
    }
    /**
     * With ignoreKey true, key 71 stays blocked after the start key is gone; the only
     * restoreKey(71) in this class is in removeRunningAchievementWindow.
     */
    public static void removeStartWindow(Context context,boolean ignoreKey) {
        if (mStartKeyFlowView != null) {
            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(mStartKeyFlowView);
            mStartKeyFlowView = null;
            if(ignoreKey)
                KeyProcess.ignoreKey(71);
        }
    }

    /**
     * The first context decides which window manager is cached; contexts passed later are used
     * only when none is cached yet.
     */
    private static WindowManager getWindowManager(Context context) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }
    // 更新SportData /状态
    public static void updateSportData() {
        if(bigWindow != null){
            bigWindow.updateSportData();
        }
    }

    /**
     * Skipped when the header bar is absent or the bundle is null.
     */
    public static void refreshTimeAndWifiStatus(Bundle bundle) {
        if (mTimeWifi == null) return;
        if (bundle != null)
            mTimeWifi.RefreshTimeAndWifi(bundle);
    }

    /**
     * Passes the flag to the header bar when it exists.
     */
    public static void enableWifiTime(boolean enable){
        if(mTimeWifi != null){
            mTimeWifi.Enable(enable);
        }
    }
    // 屏蔽或恢复按键 2 和 12
    private static void ignoreProcess(boolean b){
        // Logs every block or restore so the order of calls can be followed.
        Log.d(TAG,"ignoreProcess=" + b);
        // Used by the error, adjust, countdown and achievement windows: true when added, false
        // when removed.
        if(b){
            KeyProcess.ignoreKey(2);
            KeyProcess.ignoreKey(12);
        }
        else {
            KeyProcess.restoreKey(2);
            KeyProcess.restoreKey(12);
        }
    }

    /**
     * The first call adds the 1x1 view whether on is true or false; later calls only update its
     * flags.
     */
    public static void keepScreenOn(Context context,boolean on){
        WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        if (mEmptyView == null){
            mEmptyView = new View(context);
            emptyViewParams = new WindowManager.LayoutParams();
            if(Build.VERSION.SDK_INT >= 26){
                /**8.0新特性*/
                emptyViewParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }else {
                emptyViewParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            emptyViewParams.format = PixelFormat.RGBA_8888;
            emptyViewParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
            // The screen stays on only while a window with FLAG_KEEP_SCREEN_ON is visible, so this
            // flag on the tiny view is what keeps it lit.
            if(on) {
                emptyViewParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            }
            emptyViewParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            emptyViewParams.width = 1;
            emptyViewParams.height = 1;
            windowManager.addView(mEmptyView,emptyViewParams);
        }else{
            // Flags are rebuilt from the base set rather than toggled, so a call with on false
            // clears a flag set earlier.
            emptyViewParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;
            if(on) {
                emptyViewParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            }
            windowManager.updateViewLayout(mEmptyView,emptyViewParams);
        }
    }

    public static void createUserPhotoWindow(Context context) {}

    /**
     * Shows the sleep warning in the middle of the screen, or changes its text while it is up. It
     * takes no touch, so a tap reaches the screen below it.
     */
    public static void createSleepTipWindow(Context context, String tip) {
        if (mSleepTipView == null) {
            // The layout root must be a TextView for this cast; inflating with a null root means
            // the size comes from the WRAP_CONTENT params below.
            mSleepTipView = (TextView) LayoutInflater.from(context).inflate(R.layout.dialog_no_touch, null);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.RGBA_8888);
            params.gravity = Gravity.CENTER;
            getWindowManager(context).addView(mSleepTipView, params);
        }
        // Runs on both paths, so a call while the tip is up only changes its text.
        mSleepTipView.setText(tip);
    }

    /**
     * Nulling the field lets the next createSleepTipWindow inflate and add a new view.
     */
    public static void removeSleepTipWindow(Context context) {
        if (mSleepTipView != null) {
            getWindowManager(context).removeView(mSleepTipView);
            mSleepTipView = null;
        }
    }
}
