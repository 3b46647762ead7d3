/*
 * Sets up a heart-rate-controlled run: the user picks one of four rows (grade, age, target time,
 * target pulse) and steps its value with the -/+ buttons, each change pushed at once to the static
 * Treadmill settings. Tapping a row records it in currentId, marks it selected and moves the -/+
 * buttons level with it. The buttons route through disposeLeftKey and disposeRightKey, which edit
 * only while the treadmill is STATIC. Age drives the maximum pulse, 220 minus age, and a default
 * target of 60 percent of that. StartRun re-sends all settings and broadcasts a local float-window
 * request, and EventBus events are received between onCreateView and onDestroyView.
 */
package com.telvatec.treadmill.fragment;

import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.Event;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.FormatTime;
import com.telvatec.treadmill.util.LongTouchButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HRCFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Top adjustable speed for each grade index 0 to 2, in tenths: 90 means 9.0 km/h.
     */
    private final static int[] maxSpeed = new int[]{90, 110, 130};//km/h*10
    private final static int[] maxSpeed_mi = new int[]{54, 66, 78};//mph*10
    /**
     * Bounds for valuePulseAdd's wraparound; valuePulseSub uses the same 80 and 180 as literals.
     */
    private final static int maxPulse = 180;
    private final static int minPulse = 80;
    /**
     * Age wraps between these bounds in valueAgeAdd and valueAgeSub.
     */
    private final static int maxAge = 80;
    private final static int minAge = 15;
    private final static int maxTime = 99;
    private final static int minTime = 5;
    private View mContentView;
    private View rootView;
    private TextView tvGrade;
    private TextView tvAge;
    private TextView tvTargetTime;
    private TextView tvTargetPulse;
    private ImageView btn_value_sub;
    private ImageView btn_value_add;
    private LevelListDrawable levelListDrawable;
    private View flGrade;
    /**
     * grade indexes maxSpeed and sets the drawable level; time is in seconds; pulse is in beats
     * per minute.
     */
    private int grade;
    private int time;
    private int age;
    private int pulse;
    /**
     * Id of the selected row container; it decides which value the -/+ buttons change.
     */
    private int currentId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = rootView = inflater.inflate(R.layout.layout_hrc, container, false);

        btn_value_sub = rootView.findViewById(R.id.btn_value_sub);
        btn_value_add = mContentView.findViewById(R.id.btn_value_add);
        tvGrade = mContentView.findViewById(R.id.tvGrade);
        levelListDrawable = (LevelListDrawable) tvGrade.getBackground();
        tvAge = mContentView.findViewById(R.id.tvAge);
        tvTargetTime = mContentView.findViewById(R.id.tvTargetTime);
        tvTargetPulse = mContentView.findViewById(R.id.tvTargetHeart);

        mContentView.findViewById(R.id.flGrade).setOnClickListener(itemClickListener);
        mContentView.findViewById(R.id.flAge).setOnClickListener(itemClickListener);
        mContentView.findViewById(R.id.flTargetTime).setOnClickListener(itemClickListener);
        mContentView.findViewById(R.id.flTargetHeart).setOnClickListener(itemClickListener);

        mContentView.findViewById(R.id.btn_start).setOnClickListener(this);

        btn_value_sub.setFocusable(false);
        btn_value_add.setFocusable(false);
        // Both buttons share one listener, and onExecute tells them apart by view id.
        LongTouchButton.init(btn_value_sub, 500, 100, valueChangeListener);
        LongTouchButton.init(btn_value_add, 500, 100, valueChangeListener);
        grade = 0;
        time = 1800;
        age = 25;
        // Defaults: 1800 s is 30 minutes, and age 25 gives (220-25)*0.6 = 117 as target pulse with
        // a maximum of 195.
        pulse = (int) ((220 - age) * 0.6);
        tvTargetTime.setText(com.telvatec.treadmill.util.FormatTime.FormatSecond(time));
        tvTargetPulse.setText("" + pulse);
        tvAge.setText("" + age);
        Treadmill.setMaxAdjustSpeed(maxSpeed[grade]);
        // The mode is switched only while idle, so opening this screen mid-session leaves the
        // running mode alone, though the targets below are still sent.
        if (Treadmill.getStatus() == Treadmill.STATIC) {
            Treadmill.setRunningMode(Treadmill.MODE_HRC);
        }
        Treadmill.setTargetPulse(pulse);
        Treadmill.setMaxPulse(220 - age);
        Treadmill.setTargetTime(time);

        // Registered once per created view and released in onDestroyView.
        EventBus.getDefault().register(this);

        // The grade row starts selected, matching the currentId that the -/+ buttons act on.
        currentId = R.id.flGrade;
        mContentView.findViewById(R.id.flGrade).setSelected(true);
        return mContentView;
    }


    /**
     * Same button alignment as itemClickListener, but triggered by focus and without changing the
     * selection; any layout failure is swallowed.
     */
    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                try {
                    int x = v.getId();
                    final int viewLocation[] = new int[2];
                    v.getLocationOnScreen(viewLocation);
                    Log.d(TAG, "onFocusChange() hasFocus 0x" + Integer.toHexString(x));
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn_value_sub.getLayoutParams();
                    layoutParams.topMargin = v.getTop() + 4;
                    btn_value_sub.setLayoutParams(layoutParams);

                    layoutParams = (LinearLayout.LayoutParams) btn_value_add.getLayoutParams();
                    layoutParams.topMargin = v.getTop() + 4;
                    btn_value_add.setLayoutParams(layoutParams);
                } catch (Exception e) {

                }
            }
        }
    };

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int x = v.getId();
            // The old row is deselected before currentId moves, so only one row shows as selected.
            mContentView.findViewById(currentId).setSelected(false);
            currentId = x;
            final int viewLocation[] = new int[2];
            v.getLocationOnScreen(viewLocation);
            v.setSelected(true);
            Log.d(TAG, "onFocusChange() hasFocus 0x" + Integer.toHexString(x));
            // Align the -/+ buttons with the selected row
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn_value_sub.getLayoutParams();
            // getTop is relative to the row's parent; adding 4 pixels keeps both buttons level
            // with the tapped row.
            layoutParams.topMargin = v.getTop() + 4;
            btn_value_sub.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) btn_value_add.getLayoutParams();
            layoutParams.topMargin = v.getTop() + 4;
            btn_value_add.setLayoutParams(layoutParams);
        }
    };

    private boolean disposeRightKey() {
        // Returns true without changing anything while the status is anything but STATIC, which
        // locks settings during a session; it returns false only when currentId matches no row.
        if (Treadmill.getStatus() != Treadmill.STATIC)
            return true;
        switch (currentId) {
            case R.id.flGrade:
                valueGradeAdd();
                return true;
            case R.id.flTargetTime:
                valueTimeAdd();
                return true;
            case R.id.flAge:
                valueAgeAdd();
                return true;
            case R.id.flTargetHeart:
                valuePulseAdd();
                return true;
        }
        return false;
    }

    /**
     * Mirror of disposeRightKey, stepping the selected value down instead of up.
     */
    private boolean disposeLeftKey() {
        if (Treadmill.getStatus() != Treadmill.STATIC)
            return true;

        switch (currentId) {
            case R.id.flGrade:
                valueGradeSub();
                return true;
            case R.id.flTargetTime:
                valueTimeSub();
                return true;
            case R.id.flAge:
                valueAgeSub();
                return true;
            case R.id.flTargetHeart:
                valuePulseSub();
                return true;
        }
        return false;
    }


    /**
     * Passed to LongTouchButton; onExecute applies one step, while onStart and onFinish do
     * nothing.
     */
    private LongTouchButton.OnLongTouchListener valueChangeListener = new LongTouchButton.OnLongTouchListener() {
        @Override
        public void onStart(View view) {

        }

        @Override
        public void onExecute(View view) {
            switch (view.getId()) {
                case R.id.btn_value_sub:
                    disposeLeftKey();
                    break;
                case R.id.btn_value_add:
                    disposeRightKey();
                    break;

            }
        }

        @Override
        public void onFinish(View view) {
        }
    };

    /**
     * Grades wrap: down from 0 goes to 2, up from 2 goes to 0; the same index sets the background
     * level and the speed cap.
     */
    private void valueGradeSub() {
        if (grade > 0)
            grade--;
        else
            grade = 2;

        levelListDrawable.setLevel(grade);
        Treadmill.setMaxAdjustSpeed(maxSpeed[grade]);
    }

    private void valueGradeAdd() {
        if (grade < 2)
            grade++;
        else
            grade = 0;
        levelListDrawable.setLevel(grade);
        Treadmill.setMaxAdjustSpeed(maxSpeed[grade]);
    }


    /**
     * Time steps by one minute between 300 s (5 min) and 5940 s (99 min) and wraps at either end,
     * e.g. stepping down from 300 gives 5940.
     */
    private void valueTimeSub() {
        if (time > 300)
            time -= 60;
        else
            time = 100 * 60 - 60;
        tvTargetTime.setText(com.telvatec.treadmill.util.FormatTime.FormatSecond(time));
        Treadmill.setTargetTime(time);
    }

    private void valueTimeAdd() {
        if (time < 100 * 60 - 60)
            time += 60;
        else
            time = 300;
        tvTargetTime.setText(com.telvatec.treadmill.util.FormatTime.FormatSecond(time));
        Treadmill.setTargetTime(time);
    }


    /**
     * Changing age recomputes the target pulse and overwrites any manual pulse edit; the cast
     * truncates, e.g. age 26 gives 194*0.6 = 116.4, sent as 116.
     */
    private void valueAgeSub() {
        if (age > minAge)
            age -= 1;
        else
            age = maxAge;
        tvAge.setText("" + age);
        pulse = (int) ((220 - age) * 0.6);
        tvTargetPulse.setText("" + pulse);
        Treadmill.setTargetPulse(pulse);
        Treadmill.setMaxPulse(220 - age);
    }


    private void valueAgeAdd() {
        if (age < maxAge)
            age += 1;
        else
            age = minAge;
        tvAge.setText("" + age);
        pulse = (int) ((220 - age) * 0.6);
        tvTargetPulse.setText("" + pulse);
        Treadmill.setTargetPulse(pulse);
        Treadmill.setMaxPulse(220 - age);
    }

    /**
     * Pulse is tuned by hand from 80 to 180, wrapping at either end, and leaves the age-based
     * maximum pulse unchanged.
     */
    private void valuePulseSub() {
        if (pulse > 80)
            pulse -= 1;
        else
            pulse = 180;
        tvTargetPulse.setText("" + pulse);
        Treadmill.setTargetPulse(pulse);
    }

    private void valuePulseAdd() {
        if (pulse < maxPulse)
            pulse += 1;
        else
            pulse = minPulse;
        tvTargetPulse.setText("" + pulse);
        Treadmill.setTargetPulse(pulse);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                StartRun();
                break;
            case R.id.btn_value_sub:
                disposeLeftKey();
                break;
            case R.id.btn_value_add:
                disposeRightKey();
                break;
        }
    }

    /**
     * Does nothing unless idle; re-sends every setting because another fragment may have changed
     * the shared Treadmill state in the meantime.
     */
    public void StartRun() {
        if (Treadmill.getStatus() != Treadmill.STATIC)
            return;
        Treadmill.setRunningMode(Treadmill.MODE_HRC);
        Treadmill.setTargetPulse(pulse);
        Treadmill.setMaxPulse(220 - age);
        Treadmill.setTargetTime(time);

        // Nothing here starts the belt directly; the request leaves as a local broadcast with this
        // action and an extra value of 50.
        final Intent intent = new Intent();
        intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread; status 51 calls Treadmill.IsActive, and every other status is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTreadmillStatusEvent(Event.TreadmillStatusEvent event) {
        if (event.getStatus() == 51) {
            Treadmill.IsActive();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment comes back into view while idle, HRC mode and this screen's targets
        // are restored, since another fragment may have set its own mode.
        if (!hidden) {
            if (Treadmill.getStatus() == Treadmill.STATIC) {
                Treadmill.setRunningMode(Treadmill.MODE_HRC);
                Treadmill.setTargetPulse(pulse);
                Treadmill.setMaxPulse(220 - age);
                Treadmill.setTargetTime(time);
            }
        }
    }
}
