/*
 * Turns the screen off after the treadmill has sat idle for a configured time. init adds a 1x1
 * overlay whose touches reset the countdown and registers for screen on/off plus three local
 * actions. It also starts a one-second Timer that decrements tick while counting is on and the
 * treadmill is STATIC or ERROR. At 3, 2 and 1 minutes left a handler message shows a sleep tip. At
 * 0 the handler stops music, kills apps, stops a running treadmill and sends the power key. The
 * timer thread and the main thread share tick under the service's own monitor.
 */
package com.telvatec.treadmill.controler;

import android.app.Instrumentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.util.SerialPort;
import com.telvatec.treadmill.util.SuUtil;
import com.telvatec.treadmill.util.memInfo;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenDetect extends Service {
    private static final String TAG = "ScreenDetect";
    public final static String ACTION_OPEN_SLEEP = "com.telvatec.treadmill.action.OPEN_SLEEP";
    public final static String ACTION_CLOSE_SLEEP = "com.telvatec.treadmill.action.CLOSE_SLEEP";
    public final static String ACTION_RESET_SLEEP = "com.telvatec.treadmill.action.RESET_SLEEP";

    private Timer timerDetect;
    private View mDetectView;
    private PowerManager pm;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        init();
    }

    private void init() {
        pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        createDetect();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSystemReceiver, filter);

        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(ACTION_OPEN_SLEEP);
        filter1.addAction(ACTION_CLOSE_SLEEP);
        filter1.addAction(ACTION_RESET_SLEEP);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter1);
        startDetect();
    }

    /**
     * Seconds left before sleep. createDetect and resetTick replace this initial value, and they
     * also handle the seconds form of AppConfig.Sleep.
     */
    private int tick = AppConfig.Sleep * 60;
    /**
     * Counting happens only while this is true. It starts false, so nothing counts until
     * startDetect runs with AppConfig.ShowSleepTip set.
     */
    private boolean startDetect = false;

    private void createDetect() {
        // Values below 4, or from 101 to 239, leave no overlay and no timer, so the service never
        // puts the screen to sleep; for example, Sleep 150 does nothing.
        if (AppConfig.Sleep < 4 || (AppConfig.Sleep > 100 && AppConfig.Sleep < 240)) {
            //有效范围: 4-100, 240及以上
            return;
        }

        // Values up to 100 are minutes and larger ones are seconds: Sleep 5 gives 300 s, and Sleep
        // 300 also gives 300 s.
        if (AppConfig.Sleep > 100)//大于100时按秒计
            tick = AppConfig.Sleep;
        else
            tick = AppConfig.Sleep * 60;

        // Stops a second overlay and timer from being added if createDetect runs again.
        if (mDetectView != null) {
            return;
        }

        mDetectView = new View(this);
        // The 1x1 window is not focusable and not touch-modal, so touches reach other apps. With
        // FLAG_WATCH_OUTSIDE_TOUCH it still gets ACTION_OUTSIDE for touches elsewhere, so a tap
        // anywhere resets the countdown.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(mDetectView, params);

        mDetectView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetTick();
                FloatWindowManager.removeSleepTipWindow(getApplicationContext());
                // Returning false leaves the event unconsumed.
                return false;
            }
        });

        timerDetect = new Timer();
        timerDetect.schedule(new TimerTask() {
            @Override
            public void run() {
                // In any other treadmill state, such as running, counting pauses without
                // resetting.
                if (startDetect && (Treadmill.getStatus() == Treadmill.STATIC || Treadmill.getStatus() == Treadmill.ERROR)) {
                    synchronized (ScreenDetect.this) {
                        tick--;
                        // Posts only at tick 180, 120, 60 and 0, passing 3, 2, 1 and 0 minutes.
                        // Below 0, tick keeps falling but nothing more is posted until a reset.
                        if (tick >= 0 && tick <= 60 * 3 && tick % 60 == 0)
                            mHandle.sendMessage(mHandle.obtainMessage(MSG_SHOW_SLEEP, tick / 60, 0));
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Clears the flag, cancels the timer and removes the overlay. Afterwards timerDetect is null,
     * so the handler ignores any message still queued.
     */
    private void RemoveDetect() {
        startDetect = false;
        if (timerDetect != null) {
            timerDetect.cancel();
            timerDetect = null;
        }
        if (mDetectView != null) {
            WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.removeView(mDetectView);
            mDetectView = null;
        }
    }

    private final int MSG_SHOW_SLEEP = 10;
    /**
     * Built with the no-argument constructor on the thread that creates the service, which for a
     * service is the main thread. Messages from the timer thread are therefore handled there, and
     * the window calls run off the timer thread.
     */
    final Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null timerDetect means the detector was never created or has been removed, so late
            // messages do nothing.
            if (msg.what == MSG_SHOW_SLEEP && timerDetect != null) {
                if (msg.arg1 != 0) {
                    FloatWindowManager.createSleepTipWindow(getApplicationContext(), getString(R.string.sleep_content, msg.arg1));
                } else {
                    // The final step runs only while the screen is still on, so a message that
                    // arrives after the screen went off does not send the power key again.
                    if (pm.isScreenOn()) {
                        // When bit 0x08 of AppConfig.Option1 is set, the status switches to
                        // FLASH_CONFIG and two serial commands are sent before sleeping.
                        if ((AppConfig.Option1 & 0x08) != 0) {
                            Treadmill.setStatus(Treadmill.FLASH_CONFIG);
                            SerialPort.getInstance().SendCommandToTreadmill((short) 163, (short) 128, (short) 116);
                            SerialPort.getInstance().SendFunctionKey(112, new int[]{0xAA, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                        }

                        stopMusic();
                        memInfo.KillApp(getApplicationContext());
                        // Before the power key is sent, a running treadmill gets target speed 0,
                        // has its pause skipped and is put into DECELERATE_STOP.
                        if (Treadmill.isTreadmillRunning()) {
                            Treadmill.setTargetSpeed(0);
                            Treadmill.setSkipPause(true);
                            Treadmill.setStatus(Treadmill.DECELERATE_STOP);
                        }
                        SuUtil.sendKey(KeyEvent.KEYCODE_POWER);
                    }
                }
            }
        }
    };


    /**
     * Sends a key press from a new thread, because Instrumentation.sendKeyDownUpSync cannot be
     * called on the main thread. If it throws, the key goes through SuUtil instead.
     */
    public void actionKey2(final int keyCode) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    new Instrumentation().sendKeyDownUpSync(keyCode);
                } catch (Exception e) {
                    SuUtil.sendKey(keyCode);
                }
            }
        };
        thread.start();
    }

    /**
     * Posts value 113 on the local FLOAT_WINDOW action; the listener for that action acts on it.
     */
    public void stopMusic() {
        Intent intent = new Intent();
        intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 113);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * True when PowerManager reports the screen off, whatever the keyguard state.
     */
    public static final boolean isScreenLocked(Context c) {
        return !((PowerManager) c.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    BroadcastReceiver mSystemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive "+ action);
            // Screen off stops counting and resets tick, so the next screen-on starts a full
            // interval.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                stopDetect();
                FloatWindowManager.removeSleepTipWindow(getApplicationContext());
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                startDetect();
            }
        }
    };

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive "+ action);
            // CLOSE_SLEEP turns counting off. OPEN_SLEEP turns it back on only while the screen is
            // on. RESET_SLEEP restarts the interval without changing whether counting is on.
            if (action.equals(ACTION_CLOSE_SLEEP)) {
                stopDetect();
                FloatWindowManager.removeSleepTipWindow(getApplicationContext());
            } else if (action.equals(ACTION_OPEN_SLEEP)) {
                if (pm.isScreenOn())
                    startDetect();
            } else if (action.equals(ACTION_RESET_SLEEP)) {
                resetTick();
                FloatWindowManager.removeSleepTipWindow(getApplicationContext());
            }
        }
    };

    private void startDetect() {
        // With ShowSleepTip off, this does nothing and counting stays as it was.
        if(AppConfig.ShowSleepTip) {
            // Resetting before enabling keeps the timer from counting down from a stale value.
            resetTick();
            startDetect = true;
        }
    }

    private void stopDetect() {
        startDetect = false;
        resetTick();
    }

    /**
     * Synchronized on the service instance, the same monitor the timer task locks, so a reset
     * cannot interleave with a decrement. Unlike createDetect, it applies no range check.
     */
    private synchronized void resetTick() {
        if(AppConfig.Sleep > 100)//大于100时按秒计
            tick = AppConfig.Sleep;
        else
            tick = AppConfig.Sleep * 60;
    }

    public ScreenDetect() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped first, so a queued 0-minute message cannot put the screen
        // to sleep during teardown.
        mHandle.removeCallbacksAndMessages(null);
        RemoveDetect();
        unregisterReceiver(mSystemReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        FloatWindowManager.removeSleepTipWindow(getApplicationContext());
    }
}
