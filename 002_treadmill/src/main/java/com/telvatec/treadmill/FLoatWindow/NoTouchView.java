/*
 * Full-frame view that inflates the no-touch layout, shows the given text, and sends a local
 * broadcast with the RESET_SLEEP action whenever it is tapped. The text can be replaced later
 * through setMessage.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvatec.treadmill.R;

public class NoTouchView extends FrameLayout {
	private final static String TAG = "==ErrorFloatView==";
	public static int viewWidth;
	public static int viewHeight;
	TextView tvContent;
	Context mContext;

	/**
	 * Inflates nothing, so tvContent stays null; setMessage needs a view built with the
	 * two-argument constructor.
	 */
	public NoTouchView(Context context) {
		super(context);
	}

	public NoTouchView(Context context, String content) {
		super(context);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.dialog_no_touch, this);
		tvContent = findViewById(R.id.tvContent);
		tvContent.setText(content);
		
		// The listener is on the whole frame, so a tap anywhere on it sends the broadcast, not
		// only a tap on the text.
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent("com.telvatec.treadmill.action.RESET_SLEEP");
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
				
			}
		});
	}

	public void setMessage(CharSequence str) {
		tvContent.setText(str);
	}
}
