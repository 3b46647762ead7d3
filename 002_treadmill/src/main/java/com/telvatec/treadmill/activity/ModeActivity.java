/*
 * Shows the run screen for the treadmill's current running mode: a target label, a completion
 * figure and a marker that moves around a drawn runway. onCreate reads the mode and style from
 * Treadmill and sets the target. onResume starts a once-a-second handler loop that moves the
 * marker and refreshes the completion text. It also registers a local receiver whose status
 * messages slide a pause panel in or out. Panel buttons and screen taps send FLOAT_WINDOW local
 * broadcasts with an int value, and onPause stops the loop and unregisters the receiver, so resume
 * and pause must stay paired.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.FLoatWindow.SportDataFloatView;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ModeActivity extends BaseActivity {
    private static final String TAG = "ModeActivity";
    private ImageView img_point_user;
    View dlg_pause;
    View btn_start;
    View btn_stop;
    TextView tvTarget;
    TextView tvCompleteValue;
    private boolean bShow;
    TextView tvTitle;
    private int targetRunningValue;
    private int runningMode;
    private int runningStyle;
    private float scale;

    /**
     * Copied once when the activity instance is built, so later changes to
     * GlobleConfig.ImperialUnit are not seen by this screen.
     */
    boolean ImperialUnit = GlobleConfig.ImperialUnit;

    /**
     * US symbols keep the decimal separator a '.', which Float.parseFloat in setTarget needs; for
     * example 5.0f formats as "5.0".
     */
    private DecimalFormat fnum = new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_mode_run);

        img_point_user = findViewById(R.id.img_point_user);
        dlg_pause = findViewById(R.id.dialog_pause);
        btn_start = dlg_pause.findViewById(R.id.btn_start);
        btn_stop = dlg_pause.findViewById(R.id.btn_stop);
        tvTarget = findViewById(R.id.tv_target);
        tvTitle = findViewById(R.id.tv_title);
        tvCompleteValue = findViewById(R.id.tv_complete_value);

        TextView tvItem = findViewById(R.id.tvItem);

        runningMode = Treadmill.getRunningMode();
        runningStyle = Treadmill.getRunningStyle();

        // mode 1: target run (style 1 time, 2 distance, 3 calories, 4 steps); 6: runway; 7: HRC
        if (runningMode == 1) {
            int style = Treadmill.getRunningStyle();
            if (style == 3) {
                tvItem.setText(getString(R.string.treadmill_4_calories));
                // Calories are scaled by 10 to keep one decimal in an int; the handler scales
                // current calories the same way, so the ratio in update stays consistent.
                setTarget((int) (Treadmill.getTargetCalories() * 10));
            } else if (style == 2) {
                tvItem.setText(getString(R.string.treadmill_3_distance));
                // Distance is scaled by 1000, so 5.0 becomes 5000; setTarget divides by 1000 again
                // for the label.
                setTarget((int) (Treadmill.getTargetDistance() * 1000));
            } else if (style == 1) {
                tvItem.setText(getString(R.string.treadmill_2_time));
                setTarget(Treadmill.getTargetTime());
            } else if (style == 4) {
                tvItem.setText(getString(R.string.step_countdown));
                setTarget(Treadmill.getTargetSteps());
            }
        } else if (runningMode == 6) {
            tvItem.setText(getString(R.string.treadmill_runway));
            setTarget(0);
        } else if (runningMode == 7) {
            tvItem.setText(getString(R.string.treadmill_HRC));
            setTarget(Treadmill.getTargetTime());
        } else {
            tvItem.setText(getString(R.string.treadmill_1_manual));
            setTarget(0);
        }
        ((SportDataFloatView) findViewById(R.id.SportDataFloatView)).setShowPauseDialog(false);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPauseDialog(false);
                Intent intent = new Intent();//定义Intent对象
                intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
                LocalBroadcastManager.getInstance(ModeActivity.this).sendBroadcast(intent);
            }
        });
        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPauseDialog(false);
                Intent intent = new Intent();//定义Intent对象
                intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 88);
                LocalBroadcastManager.getInstance(ModeActivity.this).sendBroadcast(intent);
            }
        });
        findViewById(R.id.activityMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();//定义Intent对象
                intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 20);
                LocalBroadcastManager.getInstance(ModeActivity.this).sendBroadcast(intent);
            }
        });
        // Maps the runway's 500-unit layout coordinates used by updatePosition to pixels; with a
        // runway_height of 250 px, scale is 0.5.
        scale = getResources().getDimensionPixelSize(R.dimen.runway_height) / 500f;
    }

    @Override
    protected boolean canCreateSportData() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the refresh loop at once; each REFRESH_CLOCK message schedules the next one.
        mHandle.sendEmptyMessage(REFRESH_CLOCK);

        // status 50: paused
        if (Treadmill.getStatus() == Treadmill.PAUSE) {
            dlg_pause.setVisibility(View.VISIBLE);
            bShow = true;
        } else {
            dlg_pause.setVisibility(View.GONE);
            bShow = false;
        }

        // Unregistered in onPause, so the receiver is active only while the screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("com.telvatec.treadmill.action.TREADMILL_STATUS"));  // 动态注册广播接收器
    }

    private final int REFRESH_CLOCK = 10;
    /**
     * Created without a Looper, so it uses the looper of the thread that builds the activity, the
     * main thread, where the view updates below must run.
     */
    private final Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_CLOCK:
                    updatePosition();

                    // Applies the same scaling as onCreate, so the value passed to update has the
                    // same units as targetRunningValue.
                    if (runningMode == 1) {
                        if (runningStyle == 3)
                            update((int) (Treadmill.getCalories() * 10));
                        else if (runningStyle == 2)
                            update((int) (Treadmill.getDistance() * 1000));
                        else if (runningStyle == 1)
                            update(Treadmill.getTime());
                        else if (runningStyle == 4)
                            update(Treadmill.getSteps());
                    } else if (runningMode == 7) {
                        update(Treadmill.getTime());
                    } else if (runningMode == 6 || runningMode == 0 || runningMode == 4) {
                        if (ImperialUnit)
                            update((int) (Treadmill.getDistance() * 1000 * 1.609344f));//英里
                        else
                            update((int) (Treadmill.getDistance() * 1000));
                    }

                    // Repeats every second until onPause removes the pending message.
                    mHandle.sendEmptyMessageDelayed(REFRESH_CLOCK, 1000);
                    break;
            }
        }
    };
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 判断暂停状态
            int value = intent.getIntExtra("status", 0);
            // A status of 50 shows the panel; any other value, including a missing extra that
            // defaults to 0, hides it.
            if (value == 50) {
                ShowPauseDialog(true);
            } else {
                ShowPauseDialog(false);
            }
        }
    };

    private void updatePosition() {
        float metersPassed = ImperialUnit ? Treadmill.getDistance() * 1.609344f : Treadmill.getDistance();
        // The distance, after any imperial conversion, is multiplied by 1000, and the remainder by
        // 400 gives the position within a 400 m lap; for example, 1.25 gives 1250 % 400 = 50.
        int passedCircle = (int) (metersPassed * 1000) % 400;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) img_point_user.getLayoutParams();
        // The lap has four segments: the bottom straight (0–87) from x 232 to 678 at y 428, a
        // half-circle of radius 214 about (678,214), the top straight (200–287) back to x 232, and
        // a half-circle about (232,214).
        if (passedCircle <= 87) {
            layoutParams.topMargin = (int) (428 * scale);
            // For example, at 50 m the left margin is 232 + 50*446/87 = 232 + 256 = 488 units,
            // times scale.
            layoutParams.leftMargin = (int) ((232 + passedCircle * 446 / 87) * scale);
        } else if (passedCircle > 87 && passedCircle < 200) {
            final double r2d = 36.0;
            // The angle is meters/36 radians, so the 113 m curve spans about 3.14 radians, a
            // half-circle; at 87 m it starts at (678,428), where the straight ends.
            double d = (passedCircle - 87) / r2d;
            layoutParams.topMargin = (int) ((214 + (int) (214 * Math.cos(d))) * scale);
            layoutParams.leftMargin = (int) ((678 + (int) (214 * Math.sin(d))) * scale);
        } else if (passedCircle >= 200 && passedCircle <= 287) {
            layoutParams.topMargin = (int) (0 * scale);
            layoutParams.leftMargin = (int) ((678 - 446 * (passedCircle - 200) / 87) * scale);
        } else {
            final double r2d = 36.0;
            // At 287 m, d is 0, which puts the marker at (232,0), the end of the top straight; by
            // 400 m it is back near (232,428).
            double d = (passedCircle - 287) / r2d;
            layoutParams.topMargin = (int) ((214 - (int) (214 * Math.cos(d))) * scale);
            layoutParams.leftMargin = (int) ((232 - (int) (214 * Math.sin(d))) * scale);
        }
        img_point_user.setLayoutParams(layoutParams);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null removes every pending message, which stops the REFRESH_CLOCK loop.
        mHandle.removeCallbacksAndMessages(null);
        FloatWindowManager.removeAdjustTreadmillWindow(getApplicationContext());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    public void setTarget(int number) {
        // Kept so that update can turn current progress into a percentage.
        targetRunningValue = number;
        if (runningMode == 1) {
            int style = runningStyle;
            if (style == 3) {
                // Integer division drops the tenths, so 125 shows as 12.
                tvTarget.setText(getString(R.string.target_total_calorie, number / 10));
            } else if (style == 2) {
                String text = ImperialUnit ?
                        getString(R.string.target_total_distance_mi, Float.parseFloat(fnum.format(number / 1000.0f)))
                        :
                        getString(R.string.target_total_distance, Float.parseFloat(fnum.format(number / 1000.0f)));
                tvTarget.setText(text);
            } else if (style == 1) {
                // Integer division by 60, so 1800 shows 30 and 90 shows 1.
                String text = getString(R.string.target_total_time, number / 60);
                tvTarget.setText(text);
            } else if (style == 4) {
                String text = getString(R.string.target_total_step, number);
                tvTarget.setText(text);
            }

        } else if (runningMode == 6) {
            // In runway mode the label shows the lap length, whatever the number passed in, and
            // the title switches to completed laps.
            String text = ImperialUnit ? getString(R.string.sigle_circle_mi, 0.25)
                    :
                    getString(R.string.sigle_circle, 400);
            tvTarget.setText(text);
            tvTitle.setText(R.string.already_complete_circle);

        } else if (runningMode == 7) {
            String text = getString(R.string.target_total_time, number / 60);
            tvTarget.setText(text);
        } else {
            String text = ImperialUnit ? getString(R.string.sigle_circle_mi, 0.25)
                    :
                    getString(R.string.sigle_circle, 400);
            tvTarget.setText(text);
            tvTitle.setText(R.string.already_complete_circle);
        }
    }

    private void update(int number) {
        if (runningMode == 1 || runningMode == 7) {
            // For example, 1500 of a 5000 target gives 30.0; any overshoot is capped so the label
            // stops at 100.0%.
            float percent = (number * 100f / targetRunningValue);
            if (percent > 100) {
                percent = 100f;
            }
            tvCompleteValue.setText(String.format(Locale.US, "%.1f%%", percent));
        } else if (runningMode == 6) {
            // Integer division gives whole 400 m laps, so 1250 shows 3.
            tvCompleteValue.setText("" + number / 400);
        } else {
            tvCompleteValue.setText("" + number / 400);
        }
    }

    private void ShowPauseDialog(final boolean show) {
        // Returns early when the state is unchanged, so the animation does not replay; bShow
        // changes at once, not when the animation ends.
        if (bShow == show) return;
        bShow = show;
        Animation animation = show ? AnimationUtils.loadAnimation(this, R.anim.left_in) : AnimationUtils.loadAnimation(this, R.anim.right_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding takes effect only after the slide-out animation finishes.
                dlg_pause.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        dlg_pause.startAnimation(animation);
        // The panel is made visible while it animates, so the slide-out can be seen before the
        // listener hides it.
        dlg_pause.setVisibility(View.VISIBLE);
    }

}
