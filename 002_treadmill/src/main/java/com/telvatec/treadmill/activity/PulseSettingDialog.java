/*
 * Presents a dialog that sets up a heart-rate-based run (`Treadmill.MODE_HRC`) by stepping four
 * values with plus and minus buttons: duration, age (which derives the pulse values), target pulse
 * and a maximum speed chosen from a fixed list. Every step is written straight to the static
 * `Treadmill` setters, then a `Handler` message refreshes the matching label, so the treadmill
 * always holds what the dialog shows. `onCreate` inflates the layout before `initView`, and
 * `initView` finds the labels before `initDefaults` writes to them. The start button sends a local
 * broadcast and dismisses; cancelling instead puts the treadmill back into manual mode.
 */
package com.telvatec.treadmill.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.LongTouchButton;

public class PulseSettingDialog extends Dialog implements View.OnClickListener {

    /**
     * Time is kept in minutes here and sent to the treadmill in seconds, so the default 30 becomes
     * 1800.
     */
    private int minTime, maxTime, currentTime;
    private int minAge, maxAge, minPulse,maxPulse, currentAge, currentPulse;
    private int minSpeed, maxSpeed, currentSpeed;
    /**
     * Holds three speed strings for the current unit system; `currentSpeed` is an index into this
     * array, not a speed.
     */
    private String[] listMaxSpeed = new String[3];
    private final int UPDATE_VIEW1 = 1;
    private final int UPDATE_VIEW2 = 2;
    private final int UPDATE_VIEW3 = 3;
    private final int UPDATE_VIEW4 = 4;
    private TextView tvValue1,tvValue2,tvValue3, tvValue4;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW1:
                    tvValue1.setText(""+currentTime);
                    break;
                case UPDATE_VIEW2:
                    tvValue2.setText(""+currentAge);
                    tvValue3.setText(""+currentPulse);
                    break;
                case UPDATE_VIEW3:
                    tvValue3.setText(""+currentPulse);
                    break;
                case UPDATE_VIEW4:
                    tvValue4.setText(listMaxSpeed[currentSpeed]);
                    break;
            }
        }
    };

    /**
     * `onExecute` is the only callback with a body. Each branch steps one value by one and wraps
     * around its range: below the minimum jumps to the maximum and above the maximum jumps to the
     * minimum. For example, time 5 minus one gives 99, and speed index 2 plus one gives 0.
     */
    private LongTouchButton.OnLongTouchListener valueChangeListener = new LongTouchButton.OnLongTouchListener() {

        @Override
        public void onStart(View v) {
        }

        @Override
        public void onFinish(View v) {

        }

        @Override
        public void onExecute(View v) {
            int id = v.getId();
            if (id == R.id.btn_sub1) {
                currentTime -= 1;
                if (currentTime < minTime)
                    currentTime = maxTime;
                if (currentTime > maxTime)
                    currentTime = minTime;
                // Pushed on every step, so the treadmill target tracks the label without waiting
                // for start.
                Treadmill.setTargetTime(currentTime * 60);
                mHandler.sendEmptyMessage(UPDATE_VIEW1);
            } else if (id == R.id.btn_add1) {
                currentTime += 1;
                if (currentTime < minTime)
                    currentTime = maxTime;
                if (currentTime > maxTime)
                    currentTime = minTime;
                Treadmill.setTargetTime(currentTime * 60);
                mHandler.sendEmptyMessage(UPDATE_VIEW1);
            } else if (id == R.id.btn_sub2) {
                currentAge -= 1;
                if (currentAge < minAge)
                    currentAge = maxAge;
                if (currentAge > maxAge)
                    currentAge = minAge;
                // target pulse is 60% of the age-based maximum (220 - age)
                currentPulse = (int)((220-currentAge)*0.6);
                Treadmill.setTargetPulse(currentPulse);
                // Age sets both values, e.g. age 25 gives max 195 and target (int)(195*0.6)=117.
                // Across ages 15 to 80 the target runs from 123 down to 84, inside the 80 to 180
                // pulse range, so no clamp is needed here.
                Treadmill.setMaxPulse(220-currentAge);
                mHandler.sendEmptyMessage(UPDATE_VIEW2);
            } else if (id == R.id.btn_add2) {
                currentAge += 1;
                if (currentAge < minAge)
                    currentAge = maxAge;
                if (currentAge > maxAge)
                    currentAge = minAge;
                currentPulse = (int)((220-currentAge)*0.6);
                Treadmill.setTargetPulse(currentPulse);
                Treadmill.setMaxPulse(220-currentAge);
                mHandler.sendEmptyMessage(UPDATE_VIEW2);
            } else if (id == R.id.btn_sub3) {
                // A manual pulse change moves only the target; the age-based maximum set earlier
                // stays as it was.
                currentPulse -= 1;
                if (currentPulse < minPulse)
                    currentPulse = maxPulse;
                if (currentPulse > maxPulse)
                    currentPulse = minPulse;
                Treadmill.setTargetPulse(currentPulse);
                mHandler.sendEmptyMessage(UPDATE_VIEW3);
            } else if (id == R.id.btn_add3) {
                currentPulse += 1;
                if (currentPulse < minPulse)
                    currentPulse = maxPulse;
                if (currentPulse > maxPulse)
                    currentPulse = minPulse;
                Treadmill.setTargetPulse(currentPulse);
                mHandler.sendEmptyMessage(UPDATE_VIEW3);
            } else if (id == R.id.btn_sub4) {
                currentSpeed -= 1;
                if (currentSpeed < minSpeed)
                    currentSpeed = maxSpeed;
                if (currentSpeed > maxSpeed)
                    currentSpeed = minSpeed;
                // The chosen string is scaled by ten into an int, so "9.0" becomes 90 and "13.0"
                // becomes 130.
                Treadmill.setMaxAdjustSpeed((int) (Float.parseFloat(listMaxSpeed[currentSpeed]) * 10));
                mHandler.sendEmptyMessage(UPDATE_VIEW4);
            } else if (id == R.id.btn_add4) {
                currentSpeed += 1;
                if (currentSpeed < minSpeed)
                    currentSpeed = maxSpeed;
                if (currentSpeed > maxSpeed)
                    currentSpeed = minSpeed;
                Treadmill.setMaxAdjustSpeed((int) (Float.parseFloat(listMaxSpeed[currentSpeed]) * 10));
                mHandler.sendEmptyMessage(UPDATE_VIEW4);
            }
        }
    };

    /**
     * Without an explicit theme this constructor uses `FolderDialog`.
     */
    public PulseSettingDialog(Context context) {
        super(context, R.style.FolderDialog);
    }

    public PulseSettingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected PulseSettingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pulse_setting);
        // Hides the status and navigation bars while the dialog is shown, and keeps the screen on.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setWindowAnimations(R.style.Dialog_Anim_Style);
        initView();
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling resets the running mode. start() uses dismiss(), which does not call
                // this listener, so the mode set in initDefaults is kept.
                Treadmill.setRunningMode(Treadmill.MODE_MANUAL);
            }
        });
    }

    /**
     * Must run after `setContentView`, since every lookup here reads the inflated layout. It binds
     * all eight plus and minus buttons to the one shared listener, which tells them apart by view
     * id, then loads the defaults.
     */
    public void initView() {
        View btn_add1 = this.findViewById(R.id.btn_add1);
        View btn_sub1 = this.findViewById(R.id.btn_sub1);
        tvValue1 = this.findViewById(R.id.tvValue1);

        View btn_add2 = this.findViewById(R.id.btn_add2);
        View btn_sub2 = this.findViewById(R.id.btn_sub2);
        tvValue2 = this.findViewById(R.id.tvValue2);

        View btn_add3 = this.findViewById(R.id.btn_add3);
        View btn_sub3 = this.findViewById(R.id.btn_sub3);
        tvValue3 = this.findViewById(R.id.tvValue3);

        View btn_add4 = this.findViewById(R.id.btn_add4);
        View btn_sub4 = this.findViewById(R.id.btn_sub4);
        tvValue4 = this.findViewById(R.id.tvValue4);

        btn_sub1.setClickable(true);
        btn_add1.setClickable(true);
        btn_sub2.setClickable(true);
        btn_add2.setClickable(true);
        btn_sub3.setClickable(true);
        btn_add3.setClickable(true);
        btn_sub4.setClickable(true);
        btn_add4.setClickable(true);

        LongTouchButton.init(btn_sub1, 100, 100, valueChangeListener);
        LongTouchButton.init(btn_add1, 100, 100, valueChangeListener);
        LongTouchButton.init(btn_sub2, 100, 100, valueChangeListener);
        LongTouchButton.init(btn_add2, 100, 100, valueChangeListener);
        LongTouchButton.init(btn_sub3, 100, 100, valueChangeListener);
        LongTouchButton.init(btn_add3, 100, 100, valueChangeListener);
        LongTouchButton.init(btn_sub4, 100, 100, valueChangeListener);
        LongTouchButton.init(btn_add4, 100, 100, valueChangeListener);

        // Only the start button uses the plain click listener; the value buttons rely on
        // `LongTouchButton`.
        this.findViewById(R.id.btn_start).setOnClickListener(this);

        initDefaults();

    }

    /**
     * Resets the treadmill parameters first, then sets the HRC mode and each default on top of
     * that reset. Each time the dialog is built this gives 30 minutes, age 25, target pulse 117,
     * maximum pulse 195 and the lowest speed choice.
     */
    private void initDefaults() {
        Treadmill.initTreadmillParameter();
        Treadmill.setRunningMode(Treadmill.MODE_HRC);
        minTime = 5;
        maxTime = 99;
        currentTime = 30;
        Treadmill.setTargetTime(currentTime * 60);

        minAge = 15;
        maxAge = 80;
        currentAge = 25;
        minPulse = 80;
        maxPulse = 180;
        currentPulse = (int)((220-currentAge)*0.6);
        Treadmill.setTargetPulse(currentPulse);
        Treadmill.setMaxPulse(220-currentAge);

        // With imperial units the unit label is changed to mi/h and the lower mile-based list is
        // used; otherwise the layout's own unit label stays.
        if (GlobleConfig.ImperialUnit) {
            ((TextView) findViewById(R.id.tvSpeedUnit)).setText("mi/h");

            listMaxSpeed[0] = "5.4";
            listMaxSpeed[1] = "6.6";
            listMaxSpeed[2] = "7.8";
        } else {
            listMaxSpeed[0] = "9.0";
            listMaxSpeed[1] = "11.0";
            listMaxSpeed[2] = "13.0";
        }
        minSpeed = 0;
        // Derived from the array length (2 here), so wrapping in the listener can never index past
        // the list.
        maxSpeed = listMaxSpeed.length - 1;
        currentSpeed = 0;
        // Matches index 0 set just above, e.g. "9.0" sends 90 in metric.
        Treadmill.setMaxAdjustSpeed((int) (Float.parseFloat(listMaxSpeed[0]) * 10));

        tvValue1.setText(""+currentTime);
        tvValue2.setText(""+currentAge);
        tvValue3.setText(""+currentPulse);
        tvValue4.setText(listMaxSpeed[currentSpeed]);
    }


    @Override
    public void onClick(View v) {
        // `btn_start` is the only view registered with this listener.
        if (v.getId() == R.id.btn_start) {
            start();
        }
    }

    /**
     * All values were already sent to the treadmill while editing, so start only sends the
     * broadcast with extra value 50 and closes the dialog.
     */
    private void start() {
        Intent intent = new Intent();
        intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        dismiss();
    }

}
