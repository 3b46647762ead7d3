/*
 * Builds an error panel from the dialog_error layout, showing the given message and an optional
 * close button. Tapping close sends a local FLOAT_WINDOW broadcast with value 150, leaving the
 * response to whoever listens. Long-pressing the title turns on test mode, sets the treadmill to
 * STATIC, removes this error window through FloatWindowManager and keeps the screen on.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;

@SuppressLint("ViewConstructor")
public class ErrorFloatView extends LinearLayout {

    private final static String TAG = "==ErrorFloatView==";
    public static int viewWidth;
    public static int viewHeight;
    Context mContext;

    /**
     * Inflates nothing and leaves mContext null, so the listeners below are never set up.
     */
    public ErrorFloatView(Context context) {
        super(context);
    }

    public ErrorFloatView(Context context, String content, boolean cancelVisible) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.dialog_error, this);
        View view = findViewById(R.id.tvTitle);
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Test mode is set before the window is removed, so it is already in force once
                // the error panel is gone.
                GlobleConfig.TestMode = true;
                Treadmill.setStatus(Treadmill.STATIC);
                FloatWindowManager.removeErrorFloatWindow(mContext.getApplicationContext());
                FloatWindowManager.keepScreenOn(mContext.getApplicationContext(), true);
                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });
        TextView contentText = findViewById(R.id.tvContent);
        contentText.setText(content);
        View btn = findViewById(R.id.btnClose);
        if (cancelVisible) {
            btn.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, so the panel keeps the same size
            // either way. The click listener is still attached.
            btn.setVisibility(INVISIBLE);
        }
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value",150);
                LocalBroadcastManager.getInstance(ErrorFloatView.this.getContext()).sendBroadcast(intent);
            }
        });

    }
}
