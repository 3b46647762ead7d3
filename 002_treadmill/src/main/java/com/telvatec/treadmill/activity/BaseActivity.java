/*
 * A common base for the app's activities. It forces a landscape, title-less window and records the
 * foreground activity's class name in ControlerService.mCurrentActivityName. On each resume it
 * arranges the floating windows and shows the sport data window only when the subclass allows it
 * and the treadmill is running. On pause, only the most recently resumed instance clears the name
 * and broadcasts a local float-window message.
 */
package com.telvatec.treadmill.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.ActivityUtil;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {
    protected final String TAG = this.getClass().getSimpleName();
    /**
     * Holds the hashCode of the last instance to run onResume; onPause compares against it, so
     * only that instance sends the broadcast.
     */
    private static int lastActivity ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lifecycle("onCreate()");
        
        ControlerService.mCurrentActivityName = this.getClass().getName();
        // Must come before a subclass calls setContentView, which each subclass does after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Lifecycle("onResume()");
        lastActivity = this.hashCode();
        ControlerService.mCurrentActivityName = this.getClass().getName();
        Log.d(TAG,"CurrentActivityName="+ControlerService.mCurrentActivityName);
        FloatWindowManager.removeStartWindow(getApplicationContext());
        FloatWindowManager.showTouchFloatView(false);
        FloatWindowManager.createTimeWifiWindow(getApplicationContext());
        FloatWindowManager.ShowTimeWifiWindowAlways(true);
        FloatWindowManager.ShowTimeWifiWindow(0);
        
        // Subclasses return false from canCreateSportData to keep the sport data window hidden
        // even while the treadmill runs.
        if(canCreateSportData() && Treadmill.isTreadmillRunning()){
            FloatWindowManager.createSportDataWindow(getApplicationContext());
            FloatWindowManager.showSportDataWindow(true);
        }else{
            FloatWindowManager.showSportDataWindow(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Lifecycle("onPause()");
        if(lastActivity == hashCode()){
            // Clears the name only if ActivityUtil counts it as one of this app's activities, so a
            // class name recorded for a launched external app survives.
            if(ActivityUtil.isSelfActivity(ControlerService.mCurrentActivityName)){
                ControlerService.mCurrentActivityName = "";
            }
            Intent showTouchView = new Intent();
            showTouchView.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
            showTouchView.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW" + ".value", 113);
            LocalBroadcastManager.getInstance(this).sendBroadcast(showTouchView);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Lifecycle("onDestroy()");
    }
    
    private void Lifecycle(String show){
        // Produces log lines such as "BrightActivity@0a1b2c3d onResume()".
        Log.d("Lifecycle",String.format(Locale.US,"%s@%08x %s", TAG, this.hashCode(), show));
    }
    
    /**
     * Back to the home screen, closing the screens above it.
     */
    protected void goHome() {
        Intent intent = new Intent(this, GlobleConfig.mHome);
        // CLEAR_TOP makes an existing home instance in the task come forward and finishes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected boolean canCreateSportData(){
        return true;
    }
}
