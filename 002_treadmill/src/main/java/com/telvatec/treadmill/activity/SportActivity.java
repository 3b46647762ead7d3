/*
 * Shows the workout picker: each tile either starts setting up a new run or leads back to the run
 * already under way. A click goes through onClick to a starter for that tile, and the starter
 * reads the shared Treadmill status. When the treadmill is STATIC, the starter shows a setup
 * dialog, opens a selection activity or, for runway, sets up Treadmill and broadcasts a start.
 * When it is running or paused, most starters route by Treadmill's current running mode instead. A
 * local receiver, registered in onCreate and removed in onDestroy, closes the dialog tracked in
 * mParamSettingDialog when some status codes arrive.
 */
package com.telvatec.treadmill.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.Utility;

public class SportActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SportActivity";
    
    /**
     * Holds the most recently shown setup dialog (parameter, scenario or pulse) so the receiver
     * can close it. Each new dialog replaces it, and it is never reset to null, so the receiver's
     * null check only matters before the first dialog.
     */
    private Dialog mParamSettingDialog;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.telvatec.treadmill.action.TREADMILL_STATUS")) {
                // A broadcast with no "status" extra reads as 0, which goes to default and does
                // nothing.
                int status = intent.getIntExtra("status", 0);
                switch (status) {
                // Statuses 30, 50 and 80 are listed but behave the same as default.
                case 30:
                case 50:
                case 80:
                    break;
                // Only statuses 51 and 60 act: each closes the tracked dialog if it is still on
                // screen; the isShowing check skips one the user already closed.
                case 51:
                    if (mParamSettingDialog != null && mParamSettingDialog.isShowing()) {
                        mParamSettingDialog.dismiss();
                    }
                    break;
                case 60:
                    if (mParamSettingDialog != null && mParamSettingDialog.isShowing()) {
                        mParamSettingDialog.dismiss();
                    }
                    break;

                default:
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The NoShowStep flag picks the layout. Step and map are null-checked below because a
        // layout may lack them. The other views are used directly and would throw
        // NullPointerException if a layout lacked one.
        if (AppConfig.NoShowStep) {
            setContentView(R.layout.activity_sport2);
        } else
            setContentView(R.layout.activity_sport);

        findViewById(R.id.time).setOnClickListener(this);
        findViewById(R.id.distance).setOnClickListener(this);
        findViewById(R.id.calorie).setOnClickListener(this);
        findViewById(R.id.program).setOnClickListener(this);
        View step = findViewById(R.id.step);
        if (step != null) {
            step.setOnClickListener(this);
        }
        View map = findViewById(R.id.map);
        if (map != null) {
            map.setOnClickListener(this);
        }
        findViewById(R.id.runway).setOnClickListener(this);
        findViewById(R.id.realview).setOnClickListener(this);
        findViewById(R.id.usercustom).setOnClickListener(this);
        findViewById(R.id.pulsecontrol).setOnClickListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telvatec.treadmill.action.TREADMILL_STATUS");
        // Registered with this activity as its context; it must be matched by the unregister in
        // onDestroy, or the manager keeps a reference to the destroyed activity.
        LocalBroadcastManager.getInstance(SportActivity.this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onClick(View view) {
        // Time, distance, calorie and step share one starter that picks the goal from the view id;
        // every other tile has its own starter. Views without a case are ignored.
        switch (view.getId()) {
        case R.id.time:
        case R.id.distance:
        case R.id.calorie:
        case R.id.step:
            StartRun(view.getId());
            break;
        case R.id.map:
            startRunMap();
            break;
        case R.id.runway:
            startRunRunway();
            break;
        case R.id.realview:
            startRunRealview();
            break;
        case R.id.program:
            startRunProgram();
            break;
        case R.id.usercustom:
            startRunCustom();
            break;
        case R.id.pulsecontrol:
            startRunHRC();
            break;
        }
    }

    /**
     * Tells the floating window by local broadcast to begin a run, with value 50; only the runway
     * starter calls it, after Treadmill has been set up.
     */
    private void StartRun() {
        Intent intent = new Intent();
        intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void StopRun() {
        Intent intent = new Intent();
        intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 88);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only on a STATIC treadmill does it open ParamSettingDialog with running mode 1 and a style
     * chosen by tile: time 1, distance 2, calorie 3, step 4. For example, tapping distance gives
     * mode 1, style 2. During a run or a pause it routes to the active run's screen instead; any
     * other status does nothing.
     */
    private void StartRun(int id) {
        if (Treadmill.getStatus() == Treadmill.STATIC) {
            ParamSettingDialog dialog = new ParamSettingDialog(this);
            mParamSettingDialog = dialog;
            if (id == R.id.calorie) {
                dialog.setRunningMode(1);
                dialog.setRunningStyle(3);
            } else if (id == R.id.distance) {
                dialog.setRunningMode(1);
                dialog.setRunningStyle(2);
            } else if (id == R.id.time) {
                dialog.setRunningMode(1);
                dialog.setRunningStyle(1);
            } else if (id == R.id.step) {
                dialog.setRunningMode(1);
                dialog.setRunningStyle(4);
            }
            dialog.show();
        } else if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
            gobackRunningActivity(1);
        }
    }

    private void startRunMap() {
        if (Treadmill.getStatus() == Treadmill.STATIC) {
            Intent intent = new Intent(this, MapActivity.class);
            // The map screen receives the shared GlobleConfig.mLocation under the "location" key.
            intent.putExtra("location", GlobleConfig.mLocation);
            startActivity(intent);
        } else if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
            gobackRunningActivity(5);
        }
    }
    
    /**
     * Unlike the other starters, this one opens ScenarioSelectDialog both when static and during a
     * run or pause, rather than routing back; any other status does nothing.
     */
    private void startRunRealview() {
        Log.d(TAG, "startRunRealview");
        if (Treadmill.getStatus() == Treadmill.STATIC) {
            ScenarioSelectDialog dialog = new ScenarioSelectDialog(this);
            mParamSettingDialog = dialog;
            dialog.show();
        } else if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
            ScenarioSelectDialog dialog = new ScenarioSelectDialog(this);
            mParamSettingDialog = dialog;
            dialog.show();
        }
    }

    /**
     * Needs no dialog. It resets Treadmill's parameters, then sets MODE_RUNWAY, then broadcasts
     * the start, so the mode is applied to freshly initialised parameters before the run begins.
     */
    private void startRunRunway() {
        if (Treadmill.getStatus() == Treadmill.STATIC) {
            Treadmill.initTreadmillParameter();
            Treadmill.setRunningMode(Treadmill.MODE_RUNWAY);
            StartRun();
        } else if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
            gobackRunningActivity(6);
        }
    }

    private void startRunHRC() {

        if (Treadmill.getStatus() == Treadmill.STATIC) {
            // Heart-rate runs start from PulseSettingDialog, which is tracked like the other
            // dialogs so status 51 or 60 can close it.
            PulseSettingDialog dialog = new PulseSettingDialog(this);
            mParamSettingDialog = dialog;
            dialog.show();
        } else if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
            gobackRunningActivity(7);
        }
    }
    
    private void gobackRunningActivity() {
        int runningMode = Treadmill.getRunningMode();
        switch (runningMode) {
        case 2:
        case 8:
        case 9:
            Intent intent = new Intent(this, ProgramActivity.class);
            startActivity(intent);
            break;
        case 0:
        case 1:
        case 4:
        case 6:
        case 7:
            Intent intent1 = new Intent(this, ModeActivity.class);
            startActivity(intent1);
            break;
        case 5:
            Intent intent3 = new Intent(this, MapActivity.class);
            startActivity(intent3);
            break;

        default:
            Utility.showToast(this, R.string.treadmill_is_running, Toast.LENGTH_SHORT);
            return;
        }
       
    }

    /**
     * The destination comes from Treadmill.getRunningMode(), and the argument plays no part in it.
     * Modes 2, 8 and 9 open ProgramActivity; 0, 1, 4, 6 and 7 open ModeActivity; 5 opens
     * MapActivity. For example, a run started from the time tile (mode 1) leads back to
     * ModeActivity. Any other mode only shows the treadmill-is-running toast.
     */
    private void gobackRunningActivity(int curRunningMode) {
        switch (Treadmill.getRunningMode()) {
        case 2:
        case 8:
        case 9:
            Intent intent = new Intent(this, ProgramActivity.class);
            startActivity(intent);
            break;
        case 0:
        case 1:
        case 4:
        case 6:
        case 7:
            Intent intent1 = new Intent(this, ModeActivity.class);
            startActivity(intent1);
            break;
        case 5:
            Intent intent3 = new Intent(this, MapActivity.class);
            startActivity(intent3);
            break;

        default:
            Utility.showToast(this, R.string.treadmill_is_running, Toast.LENGTH_SHORT);
            return;
        }
       
    }

    private void startRunProgram() {
        if (Treadmill.getStatus() == Treadmill.STATIC) {
            Intent intent = new Intent(this, ProgramSelectActivity.class);
            // NO_HISTORY keeps the selection screen off the back stack once the user leaves it, so
            // Back does not return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } else if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
            gobackRunningActivity(9);
        }
    }
    
    private void startRunCustom() {
        if (Treadmill.getStatus() == Treadmill.STATIC) {
            Intent intent = new Intent(this, UserCustomSelectActivity.class);
            // Same pattern as the program starter: custom selection opens only on a static
            // treadmill and is kept out of history.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } else if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
            gobackRunningActivity(8);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Pairs with the registration in onCreate, so status broadcasts stop reaching this
        // activity once it is destroyed.
        LocalBroadcastManager.getInstance(SportActivity.this).unregisterReceiver(broadcastReceiver);
        Log.d(TAG, "onDestroy");

    }

    /**
     * Overrides the BaseActivity hook to report true for this screen.
     */
    @Override
    protected boolean canCreateSportData() {
        return true;
    }

}
