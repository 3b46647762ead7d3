/*
 * Shows the numeric code of each key event received over a local broadcast for two seconds. A
 * receiver registered in onCreate reads an int extra and passes it to the main-thread handler as a
 * SHOW_RECV_KEY message. The handler writes the code to mDisplay and schedules CLEAR_RECV_KEY to
 * blank it. onDestroy drops pending messages and unregisters the receiver.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;

public class TestKeyActivity extends BaseActivity {
    private static final String TAG = "TestKeyActivity";

    private TextView mDisplay;

    BroadcastReceiver broadcastReceiver;
    private static final int SHOW_RECV_KEY = 60;
    private static final int CLEAR_RECV_KEY = 61;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                case SHOW_RECV_KEY:
                    // The pending clear is cancelled first, so every new key restarts the
                    // two-second timer: a key at 0 s and another at 1.5 s keeps the second code
                    // visible until 3.5 s.
                    mHandler.removeMessages(CLEAR_RECV_KEY);
                    mDisplay.setText(""+msg.arg1);
                    mHandler.sendEmptyMessageDelayed(CLEAR_RECV_KEY,2*1000);

                    break;
                case CLEAR_RECV_KEY:
                    mDisplay.setText("");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testkey);
        mDisplay = findViewById(R.id.display);
        initKey();
    }

    void initKey(){
        // The null check stops a second call from registering a second receiver.
        if (broadcastReceiver == null){
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without this extra shows 0.
                    int FuncID = intent.getIntExtra("com.telvatec.treadmill.action.TREADMILL_STUDY.value", 0);
                    Log.d(TAG,"broadcast recv FuncID = 0x" + Integer.toHexString(FuncID));
                    Message msg = mHandler.obtainMessage();
                    msg.what = SHOW_RECV_KEY;
                    msg.arg1 = FuncID;
                    mHandler.sendMessage(msg);
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.telvatec.treadmill.action.TREADMILL_STUDY"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every queued message, so no delayed clear runs after the activity
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (broadcastReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public boolean canCreateSportData() {
        return false;
    }
}
