/*
 * Lets the user pick one of the user-defined programs U1 to Un, edit its speed or incline profile
 * on a chart, set a target time and start it. Profiles live in the shared
 * ControlerConstant.UserCustom array, indexed by program, then segment, then 0 for speed or 1 for
 * incline. onCreate reloads that array, and SelectProgram sets Treadmill's pattern and the chart.
 * While the activity is resumed, the hardware start key is routed here through ControlerService;
 * it copies the chart back and saves when any value differs. The on-screen start button sends a
 * local broadcast instead.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.controler.ControlerConstant;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.CustomDataUtil;
import com.telvatec.treadmill.util.LongTouchButton;
import com.telvatec.treadmill.view.ProgramChart2;

public class UserCustomSelectActivity extends BaseActivity {
    private ProgramChart2 mProgramChart;
    private ListView programList;
    /**
     * Starts at -1 so the first SelectProgram(0) call always proceeds.
     */
    private int current_pos = -1;
    private RadioGroup radioGroup;

    private ArrayAdapter<String> adapter;

    /**
     * Target time range in minutes, set in onCreate: 5 to 360 in steps of 5, starting at 15.
     */
    private int maxValue;
    private int minValue;
    private int step;
    private int curValue;
    private TextView tvValue;

    /**
     * The long-touch callback posts here to refresh tvValue; the message content is ignored.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tvValue.setText(curValue+getString(R.string.minute));
        }
    };

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra("status",0);
        }
    };

    private LongTouchButton.OnLongTouchListener valueSubListener = new LongTouchButton.OnLongTouchListener() {
        @Override
        public void onStart(View v) {
        }

        @Override
        public void onExecute(View v) {
            // Both buttons share this listener and are told apart by view id.
            switch (v.getId()) {
                case R.id.btn_add: {
                    Log.d(TAG, "Value +");
                    curValue += step;
                }
                break;
                case R.id.btn_sub: {
                    Log.d(TAG, "Value -");
                    curValue -= step;
                }
                break;
            }
            // Out-of-range values wrap around: 360 + 5 = 365 becomes 5, and 5 - 5 = 0 becomes 360.
            if(curValue < minValue){
                curValue = maxValue;
            }
            if(curValue > maxValue){
                curValue = minValue;
            }
            Log.d("ParamSetting","curValue="+curValue);
            // Treadmill takes the target in seconds, so 15 minutes becomes 900.
            Treadmill.setTargetTime(curValue*60);
            mHandler.sendEmptyMessage(0);

        }

        @Override
        public void onFinish(View v) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usercustom_select);
        // 恢复到初始数据
        for (int i = 0;i<ControlerConstant.UserCustom.length;i++){
            for (int j = 0;j<ControlerConstant.UserCustom[i].length;j++){
                // Every segment of every program is set to speed 20 and incline 1 or 0 before
                // CustomDataUtil.LoadCustom runs.
                ControlerConstant.UserCustom[i][j][0] = 20;
                ControlerConstant.UserCustom[i][j][1] = (short) (AppConfig.HaveIncline?1:0);
            }
        }
        CustomDataUtil.LoadCustom();
        // After loading, every incline is forced to 0 on machines without incline, whatever value
        // was loaded.
        for (int i = 0;i<ControlerConstant.UserCustom.length;i++){
            for (int j = 0;j<ControlerConstant.UserCustom[i].length;j++){
                if (!AppConfig.HaveIncline) {
                    ControlerConstant.UserCustom[i][j][1] = 0;
                }
            }
        }
        mProgramChart = findViewById(R.id.ProgramChar);
        programList = findViewById(R.id.listView);
        adapter = new ArrayAdapter<String>(this, R.layout.listview_highlight_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // The selected row is drawn green and all others white; SelectProgram refreshes
                // the list so the highlight moves.
                if (current_pos == position) {
                    view.setTextColor(0xFF00FF00);
                } else {
                    view.setTextColor(Color.WHITE);
                }
                return view;
            }
        };
        // There is one entry per program, labeled from U1, so list position i matches
        // UserCustom[i].
        for (int i = 1;i<=ControlerConstant.UserCustom.length;i++){
            adapter.add("U"+i);
        }
        programList.setAdapter(adapter);

        // 设置监听器
        programList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SelectProgram(i);
            }
        });

        radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                // The value passed to setCanAdjust (0, 1 or 2) follows the checked button.
                if (checkId == R.id.rdb_none){
                    mProgramChart.setCanAdjust(0);
                }
                else if (checkId == R.id.rdb_speed){
                    mProgramChart.setCanAdjust(1);
                }
                else if (checkId == R.id.rdb_incline){
                    mProgramChart.setCanAdjust(2);
                }
            }
        });

        // Without incline only speed can be edited, so the selector is hidden.
        if (!AppConfig.HaveIncline) {
            mProgramChart.setCanAdjust(1);
            radioGroup.setVisibility(View.GONE);
        }
        // check fires the listener above unless this button is already checked, which makes speed
        // the default thing to adjust.
        radioGroup.check(R.id.rdb_speed);

        minValue = 5;
        maxValue = 360;
        curValue = 15;
        step = 5;

        View btnAdd = findViewById(R.id.btn_add);
        View btnSub = findViewById(R.id.btn_sub);
        tvValue = findViewById(R.id.tvValue);
        tvValue.setText(curValue+getString(R.string.minute));

        btnSub.setClickable(true);
        btnAdd.setClickable(true);
        LongTouchButton.init(btnSub, 100, 100, valueSubListener);
        LongTouchButton.init(btnAdd, 100, 100, valueSubListener);
        // Sends the initial 15 minutes (900 s), so a start without touching + or - still has a
        // target.
        Treadmill.setTargetTime(curValue * 60);

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a stopped treadmill starts; presses while it is running are ignored.
                if (Treadmill.getStatus() == Treadmill.STATIC) {
                    startRun();
                }
            }
        });
        Treadmill.setRunningMode(Treadmill.MODE_USERCUSTOM);
        SelectProgram(0);
    }

    private void SelectProgram(int pos){
        // Choosing the current program again does nothing, which leaves the chart's unsaved edits
        // in place.
        if(current_pos == pos){
            return;
        }
        current_pos = pos;
        Treadmill.setmCurrentPattern(pos);
        // Redraws the rows so getView applies the new highlight.
        adapter.notifyDataSetInvalidated();
        mProgramChart.setValues(ControlerConstant.UserCustom[pos]);
    }

    private void startRun(){
        Treadmill.setRunningMode(Treadmill.MODE_USERCUSTOM);
        Intent intent = new Intent();
        intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        // The code 50 is passed as the extra's value; the receiver decides what it means.
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private ControlerService.OnClickKeyListener mOnClickKeyListener = new ControlerService.OnClickKeyListener() {
        @Override
        public void onClick(int keyValue) {
            startRun2();
        }
    };

    private void startRun2(){
        Treadmill.setRunningMode(Treadmill.MODE_USERCUSTOM);
        // The chart arrays are indexed by segment and must be at least as long as the program's
        // segment list.
        short[] speedValues = mProgramChart.getSpeedValues();
        short[] inclineValues = mProgramChart.getInclineValues();
        boolean dataChanged = false;
        // Segments are compared one by one and only differing values are written; the save runs at
        // most once, and only if something changed.
        for (int i = 0; i < ControlerConstant.UserCustom[current_pos].length; i++){
            if(ControlerConstant.UserCustom[current_pos][i][0]!=speedValues[i]){
                ControlerConstant.UserCustom[current_pos][i][0]=speedValues[i];
                dataChanged = true;
            }
            if(ControlerConstant.UserCustom[current_pos][i][1]!=inclineValues[i]){
                ControlerConstant.UserCustom[current_pos][i][1]=inclineValues[i];
                dataChanged = true;
            }
        }
        if (dataChanged){
            Log.d(TAG,"data changed");
            CustomDataUtil.SaveCustom();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ControlerService.setOnClickStartKey(mOnClickKeyListener);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("com.telvatec.treadmill.action.TREADMILL_STATUS"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running program keeps its mode; only a stopped treadmill is set back to manual when
        // the activity pauses.
        if (Treadmill.getStatus() == Treadmill.STATIC) {
            Treadmill.setRunningMode(Treadmill.MODE_MANUAL);
        }
        // Clearing the listener stops the start key from reaching this paused activity.
        ControlerService.setOnClickStartKey(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected boolean canCreateSportData() {
        return false;
    }
}
