/*
 * Shows a pause prompt with resume and stop buttons. Each button sends a local FLOAT_WINDOW
 * broadcast, value 50 or 88, then closes the dialog. A timer also closes the dialog without
 * sending anything. Outside touches are ignored, and the pending timed close is cleared by either
 * button and by onStop.
 */
package com.telvatec.treadmill.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;

public class PauseDialog extends Dialog {
    public PauseDialog(@NonNull Context context) {
        super(context, R.style.FolderDialog);

    }

    public PauseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected PauseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pause);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A system-alert window type lets the dialog sit above other windows; it needs the overlay
        // permission on the device.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        getWindow().setWindowAnimations(R.style.Dialog_left_Style);

        initView();
    }

    private void initView(){
        View btnStart = findViewById(R.id.btn_start);
        View btnStop = findViewById(R.id.btn_stop);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value",50);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                // Clearing the pending close first stops the timed message from calling dismiss
                // again afterwards.
                mHandler.removeCallbacksAndMessages(null);
                dismiss();
            }
        });
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                // Same broadcast as the start button, but carrying 88.
                intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value",88);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                mHandler.removeCallbacksAndMessages(null);
                dismiss();
            }
        });
        // Outside touches no longer close it. Cancelable is left at its default, so the back key
        // can still cancel it.
        setCanceledOnTouchOutside(false);
        // close automatically after 3 seconds
        mHandler.sendEmptyMessageDelayed(0,3000);

    }

    /**
     * Performs the timed close. Any exception from dismiss is swallowed, for example when the
     * window is already gone.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            try{
                dismiss();
            }catch (Exception e){

            }
        }
    };
    @Override
    protected void onStop() {
        super.onStop();
        // Drops the pending close when the dialog stops, so it cannot fire later.
        mHandler.removeCallbacksAndMessages(null);
    }
}
