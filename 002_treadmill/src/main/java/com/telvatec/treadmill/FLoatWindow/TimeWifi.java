/*
 * A floating header bar that sits in its own WindowManager window and shows a Wi-Fi signal icon, a
 * Bluetooth icon, a title and a row of buttons. Home, volume and return each send one shared local
 * broadcast action with a different integer extra. The Wi-Fi icon opens WifiActivity, and the fan
 * button toggles the global fan flag, its animation and a serial command. Eight taps on a hidden
 * area open the config screen when the treadmill is static. A Handler drives a 3-second signal
 * refresh and delayed show/hide, and Show/Show2 resize the window through mParams, so setParams
 * must be called before either.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.activity.AppConfActivity;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.SerialPort;
import com.telvatec.treadmill.wifi.WifiActivity;

public class TimeWifi extends FrameLayout implements View.OnClickListener{

    private static final String TAG = "TimeWifi";

    public static int viewHeight;
    public static int viewWidth;

    /**
     * Counts taps on the hidden area; reset after the eighth tap and whenever Show/Show2 actually
     * changes state.
     */
    private int mClickTimes = 0;

    ImageView mBluetooth;

    ImageView mIVWifi;
    ImageView mReturn;
    ImageView mVolume;
    ImageView mHome;

    View Root;

    private WifiManager mWifiManager;
    private WindowManager windowManager;

    /**
     * MSG_REFRESH re-posts itself every 3000 ms; MSG_HIDE and MSG_SHOW just call Show(false) or
     * Show(true).
     */
    private static final int MSG_REFRESH = 10;
    private static final int MSG_HIDE = 20;
    private static final int MSG_SHOW = 30;

    /**
     * Layout params of the window holding this view; Show and Show2 overwrite its height and push
     * it back through updateViewLayout.
     */
    private WindowManager.LayoutParams mParams;

    Context mContext;
    ImageView mFan;
    AnimationDrawable animation;
    TextView tvItem;

    public TimeWifi(Context context) {
        super(context);

        mContext = context;
        windowManager = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);

        LayoutInflater.from(mContext).inflate(R.layout.float_header, this);
        mBluetooth = findViewById(R.id.img_bluetooth);

        mIVWifi = findViewById(R.id.ico_wifi);
        mReturn = findViewById(R.id.btn_return);
        mVolume = findViewById(R.id.btn_volume);
        mHome   = findViewById(R.id.btn_home);
        // Root is the home button's parent container, and Show runs its slide animation on that
        // container rather than on this FrameLayout.
        Root = (View) mHome.getParent();
        tvItem = findViewById(R.id.tvItem);

        mFan = findViewById(R.id.btn_fan);
        mFan.setVisibility(View.VISIBLE);
        // Assumes the fan image drawable is an AnimationDrawable; frame 0 serves as the idle frame
        // when the fan is off.
        animation = (AnimationDrawable)mFan.getDrawable();
        mFan.setOnClickListener(this);

        mHome.setOnClickListener(this);
        mVolume.setOnClickListener(this);
        mReturn.setOnClickListener(this);
        mIVWifi.setOnClickListener(this);

        mWifiManager = (WifiManager)mContext.getSystemService(mContext.WIFI_SERVICE);
        // Sets the icon level once now, then starts the refresh loop, which runs until
        // onDetachedFromWindow clears the handler.
        RefreshTimeAndWifi();
        mHandle.sendEmptyMessageDelayed(MSG_REFRESH, 3000);

        // Matches the full-height layout just inflated; auto-hide stays off until
        // setAutoHide(true).
        mShow = true;
        mAutoHide = false;

        // The view with id android.R.id.empty in float_header is the hidden tap area counted
        // below.
        findViewById(android.R.id.empty).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();

        // Every click cancels a pending hide; the block at the end re-arms it, so with auto-hide
        // the bar stays up 3 s after the last tap.
        mHandle.removeMessages(MSG_HIDE);

        switch (id){
            case R.id.btn_fan:
                // FanOn is global state: it is flipped first, then both the animation and the
                // serial command follow its new value.
                GlobleConfig.FanOn = !GlobleConfig.FanOn;
                if(GlobleConfig.FanOn){
                    animation.start();
                }else{
                    animation.stop();
                    // Rewinds to the first frame so a stopped fan does not freeze on whichever
                    // frame was showing.
                    animation.selectDrawable(0);
                }
                controlFan(GlobleConfig.FanOn);

                break;

            case R.id.btn_home:
                intent = new Intent();
                intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 175);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            case R.id.btn_volume:
                intent = new Intent();
                intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 170);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            case R.id.btn_return:
                intent = new Intent();
                intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 160);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            case R.id.ico_wifi:
                intent = new Intent(mContext, WifiActivity.class);
                // NEW_TASK lets startActivity work even when mContext is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;

            case android.R.id.empty:
                // 连续点击8次空白区域，在状态10时打开配置界面
                mClickTimes++;
                Log.d(TAG, "ClickTimes = "+mClickTimes);
                // On the eighth tap the count goes back to 0 whatever happens next;
                // AppConfActivity opens only if the status is STATIC, otherwise those taps are
                // simply used up.
                if(mClickTimes >= 8){
                    mClickTimes = 0;
                    Log.d(TAG, "currentActivity = "+ControlerService.mCurrentActivityName);

                    if(Treadmill.getStatus()==Treadmill.STATIC){
                        intent = new Intent(mContext, AppConfActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
                break;
        }

        if(mAutoHide) {
            mHandle.sendEmptyMessageDelayed(MSG_HIDE, 3000);
        }
    }

    /**
     * This Bundle overload has an empty body and changes nothing.
     */
    public void RefreshTimeAndWifi(Bundle bundle){
    }

    public void RefreshTimeAndWifi(){

        // calculateSignalLevel maps the RSSI into levels 0 to 4, and setImageLevel picks the icon
        // frame by that level.
        int level = WifiManager.calculateSignalLevel(mWifiManager.getConnectionInfo().getRssi(), 5);            //强度分为5级，这里存放的是图片的等级
        mIVWifi.setImageLevel(level);
    }

    /**
     * Only disables the four navigation buttons; the fan button and hidden tap area still react.
     */
    public void Enable(boolean enable) {
        mHome.setEnabled(enable);
        mReturn.setEnabled(enable);
        mVolume.setEnabled(enable);
        mIVWifi.setEnabled(enable);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden buttons also give up their layout space.
     */
    public void Enable2(boolean enable) {
        mHome.setVisibility(enable?View.VISIBLE:View.GONE);
        mReturn.setVisibility(enable?View.VISIBLE:View.GONE);
        mVolume.setVisibility(enable?View.VISIBLE:View.GONE);
        mIVWifi.setVisibility(enable?View.VISIBLE:View.GONE);
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Shows the Bluetooth icon when the bluetooth_state extra is true; INVISIBLE keeps its
            // space so the header does not shift.
            if(action.equals("com.telvatec.treadmill.action.BLUETOOTH")) {
               if(intent.getBooleanExtra("bluetooth_state",false)){
                   mBluetooth.setVisibility(VISIBLE);
               }else{
                   mBluetooth.setVisibility(INVISIBLE);
               }
            }else if(action.equals(WifiManager.RSSI_CHANGED_ACTION)){
                RefreshTimeAndWifi();
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so messages
     * run on that thread.
     */
    private final Handler mHandle = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);

            if(msg.what==MSG_REFRESH){
                RefreshTimeAndWifi();
                sendEmptyMessageDelayed(MSG_REFRESH, 3000);
            }else if(msg.what == MSG_HIDE){
                Show(false);
            }else if(msg.what == MSG_SHOW){
                Show(true);
            }
        }
    };

    private boolean mShow;
    private boolean mAutoHide;
    /**
     * Schedules Show(true/false) after the given milliseconds; earlier queued show/hide messages
     * are not cancelled.
     */
    public void Show(boolean show, int after){
        mHandle.sendEmptyMessageDelayed(show?MSG_SHOW:MSG_HIDE, after);
    }


    public void Show(boolean show){
        // Returns early when already in the requested state, so repeated calls neither replay the
        // animation nor reset the tap count.
        if(mShow == show){
            return;
        }
        mClickTimes = 0;
        mShow = show;
        Animation anim = AnimationUtils.loadAnimation(getContext(), show?R.anim.top_in:R.anim.top_out);
        // FillAfter keeps Root at the animation's end position, so after top_out it stays out of
        // view.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
               // Reads mShow at the end instead of the captured argument, so a Show(true) during
               // the slide-out stops the collapse.
               if(!mShow){
                   // Shrinks the window to a 6 px strip, and the 6 px top padding pushes the
                   // content below that strip.
                   TimeWifi.this.setPadding(0, 6, 0, 0);
                   mParams.height = 6;
                   windowManager.updateViewLayout(TimeWifi.this, mParams); // 刷新显示
               }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // In both directions the window first goes back to full height so the animation is
        // visible; a hide collapses it only in onAnimationEnd.
        TimeWifi.this.setPadding(0, 0, 0, 0);
        Root.startAnimation(anim);
        mParams.height = getResources().getDimensionPixelSize(R.dimen.float_header_height);
        windowManager.updateViewLayout(this, mParams); // 刷新显示
    }


    /**
     * Same state and size change as Show, applied at once without animation.
     */
    public void Show2(boolean show){
        if(mShow == show){
            return;
        }
        mClickTimes = 0;
        mShow = show;

        if(!show){
            TimeWifi.this.setPadding(0, 6, 0, 0);
            mParams.height = 6;
            windowManager.updateViewLayout(this, mParams); // 刷新显示
        }else{
            TimeWifi.this.setPadding(0, 0, 0, 0);
            mParams.height = getResources().getDimensionPixelSize(R.dimen.float_header_height);
            windowManager.updateViewLayout(this, mParams); // 刷新显示
        }
    }

    public void setAutoHide(boolean autoHide){
        mAutoHide = autoHide;
        // Disabling clears any pending hide; enabling schedules nothing until the next click.
        if(!autoHide){
            mHandle.removeMessages(MSG_HIDE);
        }
    }

    public void setTitle(String title){
        tvItem.setText(title);
    }
    public void setTitle(int title){
        tvItem.setText(title);
    }

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.telvatec.treadmill.action.BLUETOOTH");
        // Only the Bluetooth action is added to this filter; it is registered with
        // LocalBroadcastManager and paired with the unregister in onDetachedFromWindow.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, myIntentFilter);
        Log.d(TAG, "onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if(mHandle != null) {
            // This also ends the MSG_REFRESH loop, which only the constructor starts, so a
            // re-attached view no longer refreshes the icon.
            mHandle.removeCallbacksAndMessages(null);          //停止刷新，清除所有待处理的消息
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
        Log.d(TAG, "onDetachedFromWindow");
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    public void controlFan(boolean b){
        // Only the last argument changes: 0x71 when the fan is switched on, 0x72 when it is
        // switched off.
        SerialPort.getInstance().SendCommandToTreadmill((short) 163, (short) 0x80, (short) (b?0x71:0x72));
    }
}
