/*
 * Shows the live screen of a treadmill workout. On creation it reads the current mode and style
 * from Treadmill to fill the workout name and target. It then redraws time, distance and a
 * progress marker each time the local UPDATE_SPORTDATA broadcast reaches mReceiver. In mode 9 a
 * second marker and lap labels compare a system distance with the user's distance on a loop of 400
 * (distance times 1000), while in every other mode only the user marker moves, scaled against the
 * target. EventBus events close the screen, float-window requests go out as local broadcasts, and
 * both the receiver and the EventBus subscription live from onCreate to onDestroy.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.Event;
import com.telvatec.treadmill.bean.GlobalConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.KeyProcess;
import com.telvatec.treadmill.util.RuningUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RunningActivity extends BaseActivity{
    private TextView tv_current;
    private TextView tv_target;
    private TextView tvTime;
    private TextView tvDistance;
    /**
     * Markers and labels moved or rewritten by updateSportData; race_point_sys, text_system and
     * text_user are hidden in onCreate for every mode but 9.
     */
    private View race_point_user;
    private View race_point_sys;
    private View race_runway;
    private TextView text_system;
    private TextView text_user;
    // Refreshes the sport data whenever an update broadcast arrives
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra("command", 0);
            updateSportData();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_running);
        tv_current = findViewById(R.id.tv_current);
        tv_target = findViewById(R.id.tv_target);
        tvTime = findViewById(R.id.tvTime);
        tvDistance = findViewById(R.id.tvDistance);
        race_point_user = findViewById(R.id.race_point_user);
        race_point_sys = findViewById(R.id.race_point_sys);
        race_runway = findViewById(R.id.race_runway);
        text_system = findViewById(R.id.text_system);
        text_user = findViewById(R.id.text_user);
        View v = findViewById(R.id.bg_running);
        if(GlobalConfig.ImperialUnit)v.setBackgroundResource(R.drawable.workout_mi);

        // Labels are filled only when the treadmill is not STATIC, and modes without a branch
        // below leave tv_current and tv_target as the layout set them.
        if (Treadmill.getStatus() != Treadmill.STATIC){
            int mode = Treadmill.getRunningMode();
            int style = Treadmill.getRunningStyle();
            // The index into this array depends on the mode: mode 1 uses style-1, so styles 1 to 3
            // pick entries 0 to 2, and mode 2 uses style+3, so style 1 picks entry 4.
            String[] runningStyles = getResources().getStringArray(R.array.mode_workout);
            if (mode == 7){
                tv_current.setText(getString(R.string.mode_hrc));
                tv_target.setText(RuningUtil.secToTimeLong3(Treadmill.getTargetTime()));
            } else if (mode == 8) {
                tv_current.setText(getString(R.string.mode_user_custom));
                tv_target.setText(RuningUtil.secToTimeLong3(Treadmill.getTargetTime()));
            }  else if (mode == 1) {
                // Style 2 shows a distance target in the unit chosen by GlobleConfig.ImperialUnit,
                // style 3 a calorie target, and any other style falls through to the time target.
                if (style == 2){
                    tv_current.setText(runningStyles[style-1]);
                    tv_target.setText(Treadmill.getTargetDistance() + " " + (GlobleConfig.ImperialUnit ? "mi" : getString(R.string.unit_km)));
                } else  if (style == 3){
                    tv_current.setText(runningStyles[style-1]);
                    tv_target.setText(Treadmill.getTargetCalories() + " " + getString(R.string.unit_kcal));
                } else {
                    tv_current.setText(runningStyles[style-1]);
                    tv_target.setText(RuningUtil.secToTimeLong3(Treadmill.getTargetTime()));
                }
            }else if (mode == 2){
                tv_current.setText(runningStyles[style+3]);
                tv_target.setText(RuningUtil.secToTimeLong3(Treadmill.getTargetTime()));
            }

            // Only mode 9 keeps the system marker and both lap labels visible.
            if (mode != 9){
                race_point_sys.setVisibility(View.GONE);
                text_system.setVisibility(View.GONE);
                text_user.setVisibility(View.GONE);
            }
        }

        // Same placeholder rule as updateSportData, applied here so the placeholders show before
        // the first broadcast arrives.
        if (AppConfig.NoBleSportData && Treadmill.getBluetoothOn()){
            tvTime.setText("  --");
            tvDistance.setText("--" );
        }

        // The action must match what the sender broadcasts through LocalBroadcastManager,
        // otherwise updateSportData is never called.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telvatec.treadmill.action.UPDATE_SPORTDATA");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
        // Enables the two @Subscribe methods below; onDestroy unregisters it together with
        // mReceiver.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs once per update broadcast and reads every value fresh from Treadmill, keeping no state
     * of its own between calls.
     */
    private void updateSportData(){
        // While Bluetooth sport data is suppressed, only the placeholders are shown and neither
        // marker moves.
        if (AppConfig.NoBleSportData && Treadmill.getBluetoothOn()) {
            tvTime.setText("  --");
            tvDistance.setText("--");
            return;
        }

        int mode = Treadmill.getRunningMode();
        int style = Treadmill.getRunningStyle();
        tvTime.setText(RuningUtil.secToTimeLong3(Treadmill.getTime()));
        // The distance goes through metricToImperial with the GlobalConfig.ImperialUnit flag
        // before it is formatted to two decimals.
        float distance = (float) RuningUtil.metricToImperial(Treadmill.getDistance(), GlobalConfig.ImperialUnit);
        tvDistance.setText(RuningUtil.floatFormat(distance, 2));

        if (mode == 9){
            ViewGroup.LayoutParams params2 = race_runway.getLayoutParams();
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) race_point_sys.getLayoutParams();
            // The marker wraps every 400 of distance times 1000: a system distance of 1.25 gives
            // 1250 % 400 = 50, so on a runway 800 wide the margin is 800 * 50 / 400 = 100.
            margin.leftMargin = params2.width * ((int)(Treadmill.getSysDistance()*1000) % 400 )/ 400;
            race_point_sys.setLayoutParams(margin);
            margin = (ViewGroup.MarginLayoutParams)race_point_user.getLayoutParams();
            margin.leftMargin = params2.width * ((int)(Treadmill.getDistance()*1000) % 400 )/ 400;
            race_point_user.setLayoutParams(margin);
            // Lap count is the whole number of 400s in distance times 1000: 1.25 gives 1250 / 400
            // = 3.125, shown as 3.
            text_system.setText("System "+ (int)(Treadmill.getSysDistance()*1000/400));
            text_user.setText("User "+ (int)(Treadmill.getDistance()*1000/400));
        }else {
            ViewGroup.LayoutParams params2 = race_runway.getLayoutParams();
            if (mode == 1) {
                if (style == 1) {
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) race_point_user.getLayoutParams();
                    // A zero target would make the division fail, so the marker is parked at the
                    // left edge instead.
                    if(Treadmill.getTargetTime() != 0) {
                        // Integer math that restarts each time the target is passed: target 600,
                        // time 750 gives 750 % 600 = 150, and a runway 800 wide gives 800 * 150 /
                        // 600 = 200.
                        margin.leftMargin = params2.width * (Treadmill.getTime() % (Treadmill.getTargetTime())) / (Treadmill.getTargetTime());
                    }else {
                        margin.leftMargin = 0;
                    }
                    race_point_user.setLayoutParams(margin);
                }else if (style == 2){
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) race_point_user.getLayoutParams();
                    if(Treadmill.getTargetDistance() != 0) {
                        // Same wrap-around formula applied to distance, with the result cast back
                        // to int for the margin.
                        margin.leftMargin = (int) (params2.width * (Treadmill.getDistance() % (Treadmill.getTargetDistance())) / (Treadmill.getTargetDistance()));
                    }else {
                        margin.leftMargin = 0;
                    }
                    race_point_user.setLayoutParams(margin);

                }else if (style == 3){
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) race_point_user.getLayoutParams();
                    if(Treadmill.getTargetCalories() != 0) {
                        // Same wrap-around formula applied to calories; in mode 1 a style other
                        // than 1, 2 or 3 leaves the marker where it was.
                        margin.leftMargin = (int) (params2.width * (Treadmill.getCalories() % (Treadmill.getTargetCalories())) / (Treadmill.getTargetCalories()));
                    }else {
                        margin.leftMargin = 0;
                    }
                    race_point_user.setLayoutParams(margin);

                }
            } else {
                // Every mode other than 1 and 9, including 2, 7 and 8, tracks elapsed time against
                // the target time.
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) race_point_user.getLayoutParams();
                if(Treadmill.getTargetTime() != 0) {
                    margin.leftMargin = params2.width * (Treadmill.getTime() % (Treadmill.getTargetTime())) / (Treadmill.getTargetTime());
                }else {
                    margin.leftMargin = 0;
                }
                race_point_user.setLayoutParams(margin);
            }
        }
    }

    /**
     * Sends a local FLOAT_WINDOW broadcast that carries 50 under the value extra; whatever is
     * registered for that action decides what 50 does.
     */
    public void StartRun(){
        Intent in1 = new Intent();
        in1.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        in1.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in1);
    }

    /**
     * Sends the same broadcast as StartRun, with 89 when b is true and 88 when it is false; the
     * confirm button of showExitDlg passes true.
     */
    public void StopRun(boolean b){
        Intent in1 = new Intent();
        in1.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        in1.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", b?89:88);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in1);
    }

    private void showExitDlg(){
        // Keys 12 and 2 stay ignored while the dialog is up; onDismiss restores them, so every way
        // of closing it puts them back.
        KeyProcess.ignoreKey(12);
        KeyProcess.ignoreKey(2);
        InfoDialog infoDialog = new InfoDialog(RunningActivity.this);
        infoDialog.setTitle(R.string.notice);
        infoDialog.setCancelable(false);
        infoDialog.setMessage(R.string.stop_exercise);
        // The negative slot holds the confirm label and stops the run, while the positive slot
        // holds the cancel label and only closes the dialog.
        infoDialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                StopRun(true);
            }
        });
        infoDialog.setPositiveButton(R.string.cancel,null);
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                KeyProcess.restoreKey(12);
                KeyProcess.restoreKey(2);
            }
        });
        infoDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen resumes, it shows the touch float view and removes the sport data
        // window.
        FloatWindowManager.createTouchFloatView(getApplicationContext());
        FloatWindowManager.removeSportDataWindow(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both unregistrations mirror onCreate; without them the destroyed activity would stay
        // registered for broadcasts and events.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread, so finish can be called directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSportFinishEvent(Event.SportFinishEvent event) {
        finish();
    }

    // Closes the screen when the treadmill leaves the running state
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void oneTreadmillStatusEvent(Event.TreadmillStatusEvent event) {
        // Status 51 closes the screen only when Treadmill.IsActive returns false, statuses 10 and
        // 60 always close it, and any other status is ignored.
        switch (event.getStatus()){
            case 51:
                if (!Treadmill.IsActive()){
                    finish();
                }
                break;
            case 10:
            case 60:
                finish();
                break;
        }
    }
}
