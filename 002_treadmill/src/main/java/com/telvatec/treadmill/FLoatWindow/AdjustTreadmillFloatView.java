/*
 * Floating control panel that changes a running treadmill's speed and, when AppConfig.HaveIncline
 * is set, its incline, using preset buttons or hold-to-repeat plus/minus buttons. Every change
 * follows the same path: do nothing unless Treadmill reports running and not in cooldown, update
 * Treadmill's static state, then send command 7 through the SerialPort singleton with the offset
 * incline and the target speed. The plus/minus actions and incline presets also broadcast a
 * sport-data refresh so other screens can reread Treadmill. Handler message 0 works as an
 * inactivity timer: each interaction cancels it and re-arms it for 3000 ms, and when it fires the
 * panel broadcasts the float-window action with value 90.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.LongTouchButton;
import com.telvatec.treadmill.util.SerialPort;

public class AdjustTreadmillFloatView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "AdjustTreadmill";
    private Context mContext;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One shared refresh intent, reused by the four plus/minus methods so each step does not
     * allocate a new one.
     */
    private final Intent intent = new Intent("com.telvatec.treadmill.action.REFLASH_SPORTDATA");
    /**
     * Fires only for message 0, which is queued with a 3000 ms delay and removed whenever the user
     * touches a control; it reaches this method only after 3 seconds with no input.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = new Intent();
            intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
            intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 90);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    };
    public AdjustTreadmillFloatView(Context context) {
        super(context);
        mContext = context;
        // The flag picks one of two layouts with different button sets, so the click and
        // long-touch wiring must match the layout that was inflated.
        if(AppConfig.HaveIncline){
            LayoutInflater.from(context).inflate(R.layout.float_adjust_treadmill1, this);
            View incline_1 = findViewById(R.id.incline_1);
            View incline_2 = findViewById(R.id.incline_2);
            View incline_3 = findViewById(R.id.incline_3);
            View incline_4 = findViewById(R.id.incline_4);
            View incline_5 = findViewById(R.id.incline_5);
            View incline_6 = findViewById(R.id.incline_6);
            View incline_7 = findViewById(R.id.incline_7);
            View incline_8 = findViewById(R.id.incline_8);
            View incline_sub = findViewById(R.id.incline_sub);
            View incline_add = findViewById(R.id.incline_add);
            // In this layout the eight speed presets use the even ids speed_2 to speed_16, so
            // through onClick they give 20, 40 and so on up to 160 (speed_16 gives 160).
            View speed_1 = findViewById(R.id.speed_2);
            View speed_2 = findViewById(R.id.speed_4);
            View speed_3 = findViewById(R.id.speed_6);
            View speed_4 = findViewById(R.id.speed_8);
            View speed_5 = findViewById(R.id.speed_10);
            View speed_6 = findViewById(R.id.speed_12);
            View speed_7 = findViewById(R.id.speed_14);
            View speed_8 = findViewById(R.id.speed_16);
            View speed_sub = findViewById(R.id.speed_sub);
            View speed_add = findViewById(R.id.speed_add);
            View llstop = findViewById(R.id.llstop);
            speed_1.setOnClickListener(this);
            speed_2.setOnClickListener(this);
            speed_3.setOnClickListener(this);
            speed_4.setOnClickListener(this);
            speed_5.setOnClickListener(this);
            speed_6.setOnClickListener(this);
            speed_7.setOnClickListener(this);
            speed_8.setOnClickListener(this);
            incline_1.setOnClickListener(this);
            incline_2.setOnClickListener(this);
            incline_3.setOnClickListener(this);
            incline_4.setOnClickListener(this);
            incline_5.setOnClickListener(this);
            incline_6.setOnClickListener(this);
            incline_7.setOnClickListener(this);
            incline_8.setOnClickListener(this);
            llstop.setOnClickListener(this);
            // The plus/minus views are made clickable but get no click listener here; their
            // presses are handled through LongTouchButton, which calls valueChangeListener.
            speed_sub.setClickable(true);
            speed_add.setClickable(true);
            incline_sub.setClickable(true);
            incline_add.setClickable(true);
            // Field initializers run before the constructor body, so valueChangeListener is
            // already assigned when it is passed here.
            LongTouchButton.init(speed_sub, 500, 100, valueChangeListener);
            LongTouchButton.init(speed_add, 500, 100, valueChangeListener);
            LongTouchButton.init(incline_sub, 500, 100, valueChangeListener);
            LongTouchButton.init(incline_add, 500, 100, valueChangeListener);
        } else {
            LayoutInflater.from(context).inflate(R.layout.float_adjust_treadmill2, this);
            View speed_1 = findViewById(R.id.speed_1);
            View speed_2 = findViewById(R.id.speed_2);
            View speed_3 = findViewById(R.id.speed_3);
            View speed_4 = findViewById(R.id.speed_4);
            View speed_5 = findViewById(R.id.speed_5);
            View speed_6 = findViewById(R.id.speed_6);
            View speed_7 = findViewById(R.id.speed_7);
            View speed_8 = findViewById(R.id.speed_8);
            View speed_9 = findViewById(R.id.speed_9);
            View speed_10 = findViewById(R.id.speed_10);
            View speed_11 = findViewById(R.id.speed_11);
            View speed_12 = findViewById(R.id.speed_12);
            View speed_sub = findViewById(R.id.speed_sub);
            View speed_add = findViewById(R.id.speed_add);
            View llstop = findViewById(R.id.llstop);

            // This layout has twelve presets, speed_1 to speed_12, which give 10 to 120 in steps
            // of 10 in onClick.
            speed_2.setOnClickListener(this);
            speed_4.setOnClickListener(this);
            speed_6.setOnClickListener(this);
            speed_8.setOnClickListener(this);
            speed_10.setOnClickListener(this);
            speed_12.setOnClickListener(this);
            speed_1.setOnClickListener(this);
            speed_3.setOnClickListener(this);
            speed_5.setOnClickListener(this);
            speed_7.setOnClickListener(this);
            speed_9.setOnClickListener(this);
            speed_11.setOnClickListener(this);
            llstop.setOnClickListener(this);
            speed_sub.setClickable(true);
            speed_add.setClickable(true);
            LongTouchButton.init(speed_sub, 500, 100, valueChangeListener);
            LongTouchButton.init(speed_add, 500, 100, valueChangeListener);
        }
        // Must be assigned before any plus/minus action runs, because those methods broadcast
        // through this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Starts the inactivity timer, so the panel sends its timeout broadcast if it is shown and
        // never touched.
        mHandler.sendEmptyMessageDelayed(0, 3000);
    }

    /**
     * Shared by every plus/minus button; onExecute tells the buttons apart by view id, so the same
     * steps serve both layouts.
     */
    private final LongTouchButton.OnLongTouchListener valueChangeListener = new LongTouchButton.OnLongTouchListener() {
        @Override
        public void onStart(View v) {
            // Holding a button stops the inactivity timer, so the panel cannot time out during a
            // long press.
            mHandler.removeMessages(0);
        }
        @Override
        public void onExecute(View v) {
            // Each plus/minus method checks its own bounds and the running and cooldown state, so
            // repeated calls during a hold stop changing the value once a limit is reached.
            switch (v.getId()){
                case R.id.speed_sub:
                    Log.d(TAG,"Speed -");
                    SpeedSub();
                    break;
                case R.id.speed_add:
                    Log.d(TAG,"Speed +");
                    SpeedAdd();
                    break;
                case R.id.incline_sub:
                    Log.d(TAG,"Incline -");
                    InclineSub();
                    break;
                case R.id.incline_add:
                    Log.d(TAG,"Incline +");
                    InclineAdd();
                    break;
            }
        }

        @Override
        public void onFinish(View v) {
            // Re-arms the timer only after release, so the 3 seconds count from the end of the
            // press.
            mHandler.sendEmptyMessageDelayed(0, 3000);
        }
    };

    /**
     * Lowers the incline one step, but only while it is above AppConfig.MinIncline; at the minimum
     * nothing is sent or broadcast.
     */
    private void InclineSub() {
        if (!Treadmill.isTreadmillRunning()) {
            return;
        }

        if (Treadmill.isCooldownOn()) {
            return;
        }
        if (Treadmill.getIncline() > AppConfig.MinIncline) {
            Treadmill.decreaseIncline();
            // The device is sent the incline shifted by the size of MinIncline when incline is
            // supported. For example, if MinIncline were -3, an app incline of -3 would be sent as
            // 0 and an app incline of 2 as 5.
            int incline = Treadmill.getIncline() + (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0);
            int targetSpeed = Treadmill.getTargetSpeed();
            // The command carries both values, so the current target speed is sent again unchanged
            // with the new incline.
            SerialPort.getInstance().SendCommandToTreadmill((short) 7, (short) incline, (short) targetSpeed);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void InclineAdd() {
        if (!Treadmill.isTreadmillRunning()) {
            return;
        }

        if (Treadmill.isCooldownOn()) {
            return;
        }
        // The upper bound comes from Treadmill.getMaxIncline(), while the lower bound in
        // InclineSub comes from AppConfig.MinIncline.
        if (Treadmill.getIncline() < Treadmill.getMaxIncline()) {
            Treadmill.increaseIncline();
            int incline = Treadmill.getIncline() + (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0);
            int targetSpeed = Treadmill.getTargetSpeed();
            SerialPort.getInstance().SendCommandToTreadmill((short) 7, (short) incline, (short) targetSpeed);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void SpeedSub() {
        if (!Treadmill.isTreadmillRunning()) {
            return;
        }

        if (Treadmill.isCooldownOn()) {
            return;
        }
        // Only steps down while the target is above Treadmill.getMinSpeed(); the size of each step
        // is decided inside Treadmill.decreaseTargetSpeed().
        if (Treadmill.getTargetSpeed() > Treadmill.getMinSpeed()) {
            Treadmill.decreaseTargetSpeed();
            int targetSpeed = Treadmill.getTargetSpeed();
            // Copies the new target into the displayed speed right away, so the refresh broadcast
            // shows the value just sent, not the belt's reported speed.
            Treadmill.setSpeed(targetSpeed);
            int incline = Treadmill.getIncline() + (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0);
            SerialPort.getInstance().SendCommandToTreadmill((short) 7, (short) incline, (short) targetSpeed);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void SpeedAdd() {
        if (!Treadmill.isTreadmillRunning()) {
            return;
        }

        if (Treadmill.isCooldownOn()) {
            return;
        }
        // Mirror of SpeedSub, bounded above by Treadmill.getMaxSpeed().
        if (Treadmill.getTargetSpeed() < Treadmill.getMaxSpeed()) {
            Treadmill.increaseTargetSpeed();
            int targetSpeed = Treadmill.getTargetSpeed();
            Treadmill.setSpeed(targetSpeed);
            int incline = Treadmill.getIncline() + (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0);
            SerialPort.getInstance().SendCommandToTreadmill((short) 7, (short) incline, (short) targetSpeed);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sets the target to the preset value as given, with no min/max comparison. Unlike SpeedAdd
     * and SpeedSub, it neither calls setSpeed nor broadcasts a refresh.
     */
    private void adjustSpeed(int speed) {
        if (!Treadmill.isTreadmillRunning()) {
            return;
        }

        if (Treadmill.isCooldownOn()) {
            return;
        }
        Treadmill.setTargetSpeed(speed);
        int incline = Treadmill.getIncline() + (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0);
        SerialPort.getInstance().SendCommandToTreadmill((short) 7, (short) incline, (short) speed);
    }

    /**
     * Stores the preset incline in app terms and sends the same value shifted by the MinIncline
     * offset. The refresh broadcast goes out before the serial command.
     */
    private void adjustIncline(int incline) {
        if (!Treadmill.isTreadmillRunning()) {
            return;
        }

        if (Treadmill.isCooldownOn()) {
            return;
        }
        Treadmill.setIncline(incline);
        int targetSpeed = Treadmill.getTargetSpeed();
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvatec.treadmill.action.REFLASH_SPORTDATA"));
        SerialPort.getInstance().SendCommandToTreadmill((short) 7, (short) (incline + (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0)), (short) targetSpeed);
    }

    @Override
    public void onClick(View v) {
        // Any click cancels the pending timeout; it is re-armed at the end of this method.
        mHandler.removeMessages(0);
        int i = v.getId();
        // The stop button does not talk to the treadmill directly; it broadcasts the float-window
        // action with value 88 and leaves the handling to the receiver.
        if (i != R.id.llstop) {
            switch (i) {
                case R.id.speed_1:
                    adjustSpeed(10);
                    break;
                case R.id.speed_2:
                    adjustSpeed(20);
                    break;
                case R.id.speed_3:
                    adjustSpeed(30);
                    break;
                case R.id.speed_4:
                    adjustSpeed(40);
                    break;
                case R.id.speed_5:
                    adjustSpeed(50);
                    break;
                case R.id.speed_6:
                    adjustSpeed(60);
                    break;
                case R.id.speed_7:
                    adjustSpeed(70);
                    break;
                case R.id.speed_8:
                    adjustSpeed(80);
                    break;
                case R.id.speed_9:
                    adjustSpeed(90);
                    break;
                case R.id.speed_10:
                    adjustSpeed(100);
                    break;
                case R.id.speed_11:
                    adjustSpeed(110);
                    break;
                case R.id.speed_12:
                    adjustSpeed(120);
                    break;
                // speed_14 and speed_16 exist only in the incline layout. Preset ids not present
                // in the inflated layout never reach this switch.
                case R.id.speed_14:
                    adjustSpeed(140);
                    break;
                case R.id.speed_16:
                    adjustSpeed(160);
                    break;
                case R.id.incline_1:
                    adjustIncline(1);
                    break;
                case R.id.incline_2:
                    adjustIncline(2);
                    break;
                case R.id.incline_3:
                    adjustIncline(3);
                    break;
                case R.id.incline_4:
                    adjustIncline(4);
                    break;
                case R.id.incline_5:
                    adjustIncline(5);
                    break;
                case R.id.incline_6:
                    adjustIncline(6);
                    break;
                case R.id.incline_7:
                    adjustIncline(7);
                    break;
                case R.id.incline_8:
                    adjustIncline(8);
                    break;
            }
        } else {
            Intent intent = new Intent();
            intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
            intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 88);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
        // Re-armed after every click, including stop, so a timeout broadcast can still follow 3
        // seconds later while the panel stays attached.
        mHandler.sendEmptyMessageDelayed(0, 3000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the pending timeout so no float-window broadcast is sent after the panel has left
        // the window.
        mHandler.removeCallbacksAndMessages(null);
        Log.d(TAG,"onDetachedFromWindow");
    }

}
