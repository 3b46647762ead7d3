/*
 * Lets the user pick a workout target before a run and writes it into the static Treadmill
 * controller. The caller sets the running mode and style and then shows the dialog. Its first show
 * runs onCreate and initView, which choose the range, step, unit and six preset shortcuts for that
 * pair and write a default target. The user then taps a preset, or checks the custom button and
 * nudges curValue with the add and subtract buttons, each nudge rewriting the target at once.
 * Start reapplies the checked choice through setParam, sends a local float-window broadcast and
 * dismisses, while a cancel puts Treadmill back into manual mode.
 */
package com.telvatec.treadmill.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.LongTouchButton;

import java.util.Locale;

public class ParamSettingDialog extends Dialog implements View.OnClickListener {

    /**
     * Container that is visible only while the custom shortcut, shutcut0, is checked.
     */
    private View numberPicker1;
    private TextView tvValue;
    private RadioGroup radioGroup;
    /**
     * In mode 1, styles 1 to 4 select a time, distance, calorie or step target. Mode 2 always sets
     * a time target and uses the style only to pick a pattern. Both values must be set before the
     * first show, because initView reads them from onCreate.
     */
    private int runningMode;
    private int runningStyle;
    /**
     * Range and step of the custom value in the style's own unit. Distance is kept in thousandths,
     * so 1000 stands for 1.0.
     */
    private int minValue ;
    private int maxValue ;
    private int curValue ;
    private int step ;
    /**
     * Suffix appended to the value shown in tvValue.
     */
    private String unit;

    public ParamSettingDialog(@NonNull Context context) {
        super(context, R.style.FolderDialog);
    }

    public ParamSettingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ParamSettingDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_param_setting);
        // Hides the navigation and status bars; with immersive-sticky, a swipe shows them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setWindowAnimations(R.style.Dialog_Anim_Style);

        initView();

        // Only a cancel, such as the back key, resets the mode here. Start calls dismiss, which
        // does not fire this listener, so the chosen mode is kept.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Treadmill.setRunningMode(Treadmill.MODE_MANUAL);
            }
        });
        
    }

    /**
     * Must run before show(). Later calls change what onExecute and setParam write, but not the
     * ranges or shortcuts already set up.
     */
    public void setRunningMode(int runningMode){
        this.runningMode = runningMode;
    }

    public void setRunningStyle(int runningStyle){
        this.runningStyle = runningStyle;
    }

    public void initView(){
        numberPicker1 = findViewById(R.id.numberPicker1);
        View btnAdd = findViewById(R.id.btn_add);
        View btnSub = findViewById(R.id.btn_sub);
        tvValue = findViewById(R.id.tvValue);
        int[] viewId = new int[]{R.id.shutcut1,R.id.shutcut2,R.id.shutcut3,R.id.shutcut4,R.id.shutcut5,R.id.shutcut6};
        radioGroup = findViewById(R.id.radioGroup);
        // Registered before the initial check further down, so that check also reaches setParam.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checking the custom button blanks its label and reveals the picker. Any other
                // button restores the custom label and hides the picker.
                if(checkedId == R.id.shutcut0){
                   ((RadioButton) findViewById(R.id.shutcut0)).setText("");
                    numberPicker1.setVisibility(View.VISIBLE);
                }else{
                    ((RadioButton) findViewById(R.id.shutcut0)).setText(R.string.custom);
                    numberPicker1.setVisibility(View.INVISIBLE);
                }
                setParam();
            }
        });

        // Resets the controller's parameters first, then stores mode and style before any target
        // is written.
        Treadmill.initTreadmillParameter();
        Treadmill.setRunningMode(runningMode);
        Treadmill.setRunningStyle(runningStyle);
        if(runningMode == 1) {
            // Each style sets its own range, step, default and unit. For example, time runs from 5
            // to 360 minutes in steps of 5, starting at 15.
            if (runningStyle == 1) {
                minValue = 5;
                maxValue = 360;
                curValue = 15;
                step = 5;
                unit = getContext().getString(R.string.minute_long);
                // Each array entry reads as value,label. The value becomes the button tag that
                // setParam parses as an integer, and the label becomes the button text. Only the
                // first six entries are used, so every array needs at least six entries, each
                // containing a comma.
                String[] shutcuts = getContext().getResources().getStringArray(R.array.shutcut_time);
                for (int i = 0; i < 6; i++) {
                    RadioButton rb = findViewById(viewId[i]);
                    String[] kv = shutcuts[i].split(",");
                    rb.setTag(R.id.tag_value, kv[0]);
                    rb.setText(kv[1]);
                }
                // Fifteen minutes in seconds, matching the default curValue. The check of shutcut1
                // below then replaces it with that shortcut's value.
                Treadmill.setTargetTime(15 * 60);
            } else if (runningStyle == 2) {
                minValue = 500;
                maxValue = 50000;
                curValue = 1000;
                step = 500;
                // The imperial flag picks both the unit text and the matching shortcut array.
                unit = GlobleConfig.ImperialUnit ? "mi" : getContext().getString(R.string.kilometer);
                String[] shutcuts=null;
                if(GlobleConfig.ImperialUnit){
                    shutcuts = getContext().getResources().getStringArray(R.array.shutcut_distance_mi);
                }else{
                    shutcuts = getContext().getResources().getStringArray(R.array.shutcut_distance);
                }
                for (int i = 0; i < 6; i++) {
                    RadioButton rb = findViewById(viewId[i]);
                    String[] kv = shutcuts[i].split(",");
                    rb.setTag(R.id.tag_value, kv[0]);
                    rb.setText(kv[1]);
                }
                // 1.0 equals the default curValue of 1000 divided by 1000.
                Treadmill.setTargetDistance(1.0f);
            } else if (runningStyle == 3) {
                minValue = 50;
                maxValue = 2000;
                curValue = 300;
                step = 50;
                unit = getContext().getString(R.string.kCalories);
                String[] shutcuts = getContext().getResources().getStringArray(R.array.shutcut_calorie);
                for (int i = 0; i < 6; i++) {
                    RadioButton rb = findViewById(viewId[i]);
                    String[] kv = shutcuts[i].split(",");
                    rb.setTag(R.id.tag_value, kv[0]);
                    rb.setText(kv[1]);
                }
                Treadmill.setTargetCalories(300.0f);
            } else if (runningStyle == 4) {
                minValue = 100;
                maxValue = 20000;
                curValue = 3000;
                step = 100;
                unit = getContext().getString(R.string.steps);
                String[] shutcuts = getContext().getResources().getStringArray(R.array.shutcut_step);
                for (int i = 0; i < 6; i++) {
                    RadioButton rb = findViewById(viewId[i]);
                    String[] kv = shutcuts[i].split(",");
                    rb.setTag(R.id.tag_value, kv[0]);
                    rb.setText(kv[1]);
                }
                Treadmill.setTargetSteps(3000);
            }
        }else if(runningMode == 2){
            // Mode 2 reuses the time range and shortcuts, but shows the short minute string as its
            // unit.
            minValue = 5;
            maxValue = 360;
            curValue = 15;
            step = 5;
            unit = getContext().getString(R.string.minute);
            String[] shutcuts = getContext().getResources().getStringArray(R.array.shutcut_time);
            for (int i = 0; i < 6; i++) {
                RadioButton rb = findViewById(viewId[i]);
                String[] kv = shutcuts[i].split(",");
                rb.setTag(R.id.tag_value, kv[0]);
                rb.setText(kv[1]);
            }
            Treadmill.setTargetTime(15 * 60);
            // The pattern index is zero-based, so style 1 selects pattern 0.
            Treadmill.setmCurrentPattern((short) (runningStyle-1));
        }
        // Fires the listener above, which runs setParam and overrides the defaults with the first
        // shortcut's value.
        radioGroup.check(R.id.shutcut1);
        findViewById(R.id.start).setOnClickListener(this);
        // Distance is shown with one decimal and a space, so curValue 1500 shows as 1.5 followed
        // by the unit. Locale.US keeps the decimal point a dot. Other styles join the integer and
        // the unit directly.
        if(runningMode == 1 && runningStyle == 2){
            tvValue.setText(String.format(Locale.US,"%.1f %s",((float)curValue)/1000.0f,unit));
        }else {
            tvValue.setText(curValue+unit);
        }
        btnSub.setClickable(true);
        btnAdd.setClickable(true);
        // Both buttons feed the same listener, which tells them apart by view id.
        LongTouchButton.init(btnSub,100,100,valueChangeListener);
        LongTouchButton.init(btnAdd,100,100,valueChangeListener);
    }

    /**
     * Only onExecute acts; onStart and onFinish are empty.
     */
    private LongTouchButton.OnLongTouchListener valueChangeListener = new LongTouchButton.OnLongTouchListener() {
        @Override
        public void onStart(View v) {

        }

        @Override
        public void onExecute(View v) {
            // Moves curValue by one step; any other view id leaves it unchanged.
            switch (v.getId()) {
                case R.id.btn_add:
                    Log.d("ParamSetting2", "Value +");
                    curValue+=step;
                    break;
                case R.id.btn_sub:
                    Log.d("ParamSetting2", "Value -");
                    curValue-=step;
                    break;
            }
            // wrap around at the limits
            if(curValue<minValue){
                curValue=maxValue;
            }
            if(curValue>maxValue){
                curValue=minValue;
            }
            Log.d("ParamSetting","curValue="+curValue);
            // The label refresh goes through mHandler, which runs on the thread that created the
            // dialog.
            mHandler.sendEmptyMessage(0);
            // Writes the target at once with the same conversions as setParam, so 20 minutes
            // becomes 1200 seconds. This also happens while a preset is checked, and start then
            // reapplies the checked choice.
            if(runningMode == 1) {
                if (runningStyle == 1) {
                    Treadmill.setTargetTime(curValue * 60);
                } else if (runningStyle == 2) {
                    Treadmill.setTargetDistance(((float) curValue) / 1000.0f);
                } else if (runningStyle == 3) {
                    Treadmill.setTargetCalories((float) curValue);
                } else if (runningStyle == 4) {
                    Treadmill.setTargetSteps(curValue);
                }
            }else if(runningMode == 2){
                Treadmill.setTargetTime(curValue * 60);
            }
        }

        @Override
        public void onFinish(View v) {

        }
    };

    /**
     * Redraws tvValue from curValue using the same formatting as initView; the message content is
     * ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(runningMode == 1 && runningStyle == 2){
                tvValue.setText(String.format(Locale.US,"%.1f %s",((float)curValue)/1000.0f,unit));
            }else {
                tvValue.setText(curValue + unit);
            }
        }
    };

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.start){
            start();
        }
    }

    /**
     * setParam runs first, so the target matches the checked button at the moment of start. The
     * FLOAT_WINDOW broadcast carries the value 50, the same one PauseDialog's start button sends.
     */
    private void start(){
        setParam();
        Intent intent = new Intent();
        intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value",50);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        dismiss();
    }

    /**
     * The custom button takes curValue, and any other button parses its tag; the result is then
     * converted per style. A time tag of 30 gives 1800 seconds, and a distance tag of 2000 gives
     * 2.0. A mode or style outside the handled values writes nothing.
     */
    public void setParam(){
        if(runningMode == 1) {
            if (runningStyle == 1) {
                int checkedId = radioGroup.getCheckedRadioButtonId();
                int time = 0;
                if (checkedId == R.id.shutcut0){
                    time = curValue;
                }else {
                    time = Integer.parseInt((String) ((RadioButton) findViewById(checkedId)).getTag(R.id.tag_value));
                }
                Treadmill.setTargetTime(time*60);
            } else if (runningStyle == 2) {
                int checkedId = radioGroup.getCheckedRadioButtonId();
                float distance = 0;
                if (checkedId == R.id.shutcut0){
                    distance = curValue;
                }else {
                    // The tag is parsed as an int and widened to float before dividing by 1000.
                    distance = Integer.parseInt((String) ((RadioButton) findViewById(checkedId)).getTag(R.id.tag_value));
                }
                Treadmill.setTargetDistance(distance/1000.0f);
            } else if (runningStyle == 3) {
                int checkedId = radioGroup.getCheckedRadioButtonId();
                int calorie = 0;
                if (checkedId == R.id.shutcut0){
                    calorie = curValue;
                }else {
                    calorie = Integer.parseInt((String) ((RadioButton) findViewById(checkedId)).getTag(R.id.tag_value));
                }
                Treadmill.setTargetCalories(calorie);
            } else if (runningStyle == 4) {
                int checkedId = radioGroup.getCheckedRadioButtonId();
                // This local variable hides the step field only inside this branch.
                int step = 0;
                if (checkedId == R.id.shutcut0){
                    step = curValue;
                }else {
                    step = Integer.parseInt((String) ((RadioButton) findViewById(checkedId)).getTag(R.id.tag_value));
                }
                Treadmill.setTargetSteps(step);
            }
        }else if(runningMode == 2){
            int checkedId = radioGroup.getCheckedRadioButtonId();
            int time = 0;
            if (checkedId == R.id.shutcut0){
                time = curValue;
            }else {
                time = Integer.parseInt((String) ((RadioButton) findViewById(checkedId)).getTag(R.id.tag_value));
            }
            Treadmill.setTargetTime(time*60);
        }
    }

    /**
     * Only defers to the base Dialog stop handling.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
