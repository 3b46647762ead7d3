/*
 * Lets the user pick a workout target of time, distance or calories before a run, chosen by the
 * "Type" intent extra. onCreate loads one of three layouts, seeds currentValue with a default and
 * sends it to Treadmill at once. It then wires the plus and minus buttons to one shared long-touch
 * listener, which routes each press to valueSub or valueAdd. Those methods wrap the value within
 * its range, refresh the text view and send the new target, but only while Treadmill reports
 * STATIC. The start button only posts a local broadcast.
 */
package com.telvatec.treadmill.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.LongTouchButton;

import java.util.Locale;

public class WorkOutSettingActivity extends BaseActivity {
    private int mType = 0;//0:时间  1:距离  2:卡路里

    private TextView tvHour;
    private TextView tvMinute;
    private TextView tvDistance;
    private TextView tvCalorie;
    /**
     * Holds the target in the unit of the current mode: seconds for time, thousandths of the shown
     * distance for distance, and whole calories for calories. Its meaning depends on mType, so it
     * is never read across modes.
     */
    private int currentValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getIntent().getIntExtra("Type", 0);
        // Any Type other than 1 or 2 gets the time layout, but only Type 0 runs the time setup
        // block below. For example, Type 3 shows the time screen with no buttons bound and no
        // target sent.
        if (mType == 1)
            setContentView(R.layout.layout_workout_distance);
        else if (mType == 2)
            setContentView(R.layout.layout_workout_calorie);
        else
            setContentView(R.layout.layout_workout_time);

        if (mType == 0) {
            View hour_sub = findViewById(R.id.btn_hour_sub);
            View hour_add = findViewById(R.id.btn_hour_add);
            View minute_sub = findViewById(R.id.btn_minute_sub);
            View minute_add = findViewById(R.id.btn_minute_add);

            LongTouchButton.init(hour_sub, 500, 100, valueChangeListener);
            LongTouchButton.init(hour_add, 500, 100, valueChangeListener);
            LongTouchButton.init(minute_sub, 500, 100, valueChangeListener);
            LongTouchButton.init(minute_add, 500, 100, valueChangeListener);

            // The default is 30 minutes: 1800 s splits into 1800 / 3600 = 0 hours and 1800 % 3600
            // / 60 = 30 minutes, shown as "00" and "30".
            currentValue = 60 * 30;
            tvHour = findViewById(R.id.tvHour);
            tvMinute = findViewById(R.id.tvMinute);
            int hour = currentValue / 3600;
            int minute = currentValue % 3600 / 60;
            tvHour.setText(String.format(Locale.US, "%02d", hour));
            tvMinute.setText(String.format(Locale.US, "%02d", minute));
            Treadmill.setTargetTime(currentValue);
        } else if (mType == 1) {
            View distance_sub = findViewById(R.id.btn_distance_sub);
            View distance_add = findViewById(R.id.btn_distance_add);
            LongTouchButton.init(distance_sub, 500, 100, valueChangeListener);
            LongTouchButton.init(distance_add, 500, 100, valueChangeListener);

            // 2000 thousandths is shown and sent as 2.0.
            currentValue = 2000;
            tvDistance = findViewById(R.id.tvDistance);
            tvDistance.setText(String.format(Locale.US, "%.1f", currentValue / 1000f));
            Treadmill.setTargetDistance(currentValue / 1000f);
        } else if (mType == 2) {
            View calorie_sub = findViewById(R.id.btn_calorie_sub);
            View calorie_add = findViewById(R.id.btn_calorie_add);
            LongTouchButton.init(calorie_sub, 500, 100, valueChangeListener);
            LongTouchButton.init(calorie_add, 500, 100, valueChangeListener);

            currentValue = 50;
            tvCalorie = findViewById(R.id.tvCalorie);
            tvCalorie.setText(String.format(Locale.US, "%d", currentValue));
            Treadmill.setTargetCalories(currentValue);
        }

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartRun();
            }
        });
        findViewById(R.id.btn_home).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Treadmill.getStatus();
    }

    /**
     * Shared by every plus and minus button; the view id alone decides between decrement and
     * increment, so a new button needs its id added to one of these case groups.
     */
    private LongTouchButton.OnLongTouchListener valueChangeListener = new LongTouchButton.OnLongTouchListener() {
        @Override
        public void onExecute(View view) {
            int btn = view.getId();
            switch (btn) {
                case R.id.btn_hour_sub:
                case R.id.btn_minute_sub:
                case R.id.btn_distance_sub:
                case R.id.btn_calorie_sub:
                    valueSub(btn);
                    break;
                case R.id.btn_hour_add:
                case R.id.btn_minute_add:
                case R.id.btn_distance_add:
                case R.id.btn_calorie_add:
                    valueAdd(btn);
                    break;
            }
        }

        @Override
        public void onFinish(View view) {

        }

        @Override
        public void onStart(View view) {

        }
    };

    private void valueSub(int btn) {
        // Presses are ignored unless the treadmill is STATIC, so the target cannot change during a
        // run.
        if (Treadmill.getStatus() != Treadmill.STATIC) return;
        if (btn == R.id.btn_hour_sub) {
            int hour = currentValue / 3600;
            int minute = currentValue % 3600 / 60;
            hour--;
            // Hours wrap from 0 back to 18 and keep the current minutes.
            if (hour < 0)
                hour = 18;

            tvHour.setText(String.format(Locale.US, "%02d", hour));
            currentValue = hour * 3600 + minute * 60;
            // The stored value is not clamped, but the value sent stays within 300..64800 seconds.
            // For example, 0 h 2 min is 120 s, so 300 is sent while the screen shows 00:02.
            Treadmill.setTargetTime(Math.min(64800, Math.max(300, currentValue)));
        }

        if (btn == R.id.btn_minute_sub) {
            int hour = currentValue / 3600;
            int minute = currentValue % 3600 / 60;
            minute--;
            if (minute < 0)
                minute = 59;
            tvMinute.setText(String.format(Locale.US, "%02d", minute));
            currentValue = hour * 3600 + minute * 60;
            Treadmill.setTargetTime(Math.min(64800, Math.max(300, currentValue)));
        } else if (btn == R.id.btn_distance_sub) {
            // Steps down by 500 (0.5 on screen) and wraps from 500 or below to 100000, so 0.5 goes
            // to 100.0 rather than to 0.
            if (currentValue > 500)
                currentValue -= 500;
            else
                currentValue = 100000;

            tvDistance.setText(String.format(Locale.US, "%.1f", currentValue / 1000f));
            Treadmill.setTargetDistance(currentValue / 1000f);
        } else if (btn == R.id.btn_calorie_sub) {
            // Steps down by 5 and wraps at 50 to 1000, keeping the shown range at 50..1000.
            if (currentValue > 50)
                currentValue -= 5;
            else
                currentValue = 1000;

            tvCalorie.setText(String.format(Locale.US, "%d", currentValue));
            Treadmill.setTargetCalories(currentValue);
        }
    }

    private void valueAdd(int btn) {
        // The same STATIC guard as in valueSub.
        if (Treadmill.getStatus() != Treadmill.STATIC) return;
        if (btn == R.id.btn_hour_add) {
            int hour = currentValue / 3600;
            int minute = currentValue % 3600 / 60;
            hour++;
            // Hours wrap from 18 back to 0.
            if (hour > 18)
                hour = 0;

            tvHour.setText(String.format(Locale.US, "%02d", hour));
            currentValue = hour * 3600 + minute * 60;
            Treadmill.setTargetTime(Math.min(64800, Math.max(300, currentValue)));
        }

        if (btn == R.id.btn_minute_add) {
            int hour = currentValue / 3600;
            int minute = currentValue % 3600 / 60;
            minute++;
            if (minute > 59)
                minute = 0;
            tvMinute.setText(String.format(Locale.US, "%02d", minute));
            currentValue = hour * 3600 + minute * 60;
            Treadmill.setTargetTime(Math.min(64800, Math.max(300, currentValue)));
        } else if (btn == R.id.btn_distance_add) {
            // Below 100000 this adds 500; at 100000 (100.0) the next press wraps to 500 (0.5).
            if (currentValue < 100000)
                currentValue += 500;
            else
                currentValue = 500;

            tvDistance.setText(String.format(Locale.US, "%.1f", currentValue / 1000f));
            Treadmill.setTargetDistance(currentValue / 1000f);
        } else if (btn == R.id.btn_calorie_add) {
            // Below 1000 this adds 5; at 1000 it wraps to 50.
            if (currentValue < 1000)
                currentValue += 5;
            else
                currentValue = 50;

            tvCalorie.setText(String.format(Locale.US, "%d", currentValue));
            Treadmill.setTargetCalories(currentValue);
        }
    }

    /**
     * Posts a local broadcast on the FLOAT_WINDOW action carrying value 50; this method touches
     * neither Treadmill nor the targets set above.
     */
    public void StartRun() {
        Intent intent = new Intent();
        intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes the floating touch view and the sport data window while this screen is in front.
        FloatWindowManager.removeTouchFloatView(getApplicationContext());
        FloatWindowManager.removeSportDataWindow(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
