/*
 * Full-screen dialog showing the workout summary. onCreate sets the layout and window flags, fills
 * the fields through displayRunningAchievement, and schedules a dismissal 10 seconds later through
 * mHandler; the return button dismisses it at once. onStop then cancels pending messages, clears
 * Utility.isLogin, sends the FLOAT_WINDOW broadcast through close() and unregisters from EventBus,
 * matching the register call in onCreate. While registered, a Bluetooth event that reports on also
 * sends that broadcast.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.Event;
import com.telvatec.treadmill.bean.GlobalConfig;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.RuningUtil;
import com.telvatec.treadmill.util.Utility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserDataDialog extends Dialog {
	private static final int AUTO_CLOSE = 10;
	private static final String TAG = "UserDataDialog";
	/**
	 * Dismisses the dialog on any message, whatever its what value; it is bound to the looper of
	 * the thread that constructs the dialog.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			UserDataDialog.this.dismiss();
		}
	};


	public UserDataDialog(Context context) {
		super(context, R.style.Dialog_Fullscreen);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_user_data);

		// Immersive sticky mode hides the status and navigation bars, and they hide again after a
		// swipe reveals them.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The system-alert window type lets the dialog appear above other application windows,
		// which requires the overlay permission.
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		View t=findViewById(R.id.bg_user_data);
		// In imperial mode the background drawable is swapped, presumably for one with imperial
		// labels, so the units match the converted values below.
		if(GlobalConfig.ImperialUnit){
			t.setBackgroundResource(R.drawable.dialog_user_data_mi);
		}

		setCanceledOnTouchOutside(false);
		displayRunningAchievement();

		// close automatically after 10 seconds
		mHandler.sendEmptyMessageDelayed(0, 10000);
		EventBus.getDefault().register(this);

		findViewById(R.id.btn_home).setVisibility(View.INVISIBLE);

		findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserDataDialog.this.dismiss();
			}
		});

	}

	public void displayRunningAchievement() {
		TextView tvTime = findViewById(R.id.tvTime);
		TextView tvDistance = findViewById(R.id.tvDistance);
		TextView tvCalorie = findViewById(R.id.tvCalorie);
		TextView tvSpeed = findViewById(R.id.tvSpeed);
		TextView tvSteps = findViewById(R.id.tvSteps);
		TextView tvPulse = findViewById(R.id.tvPulse);


		int time = Treadmill.getTime();
		double distance = Treadmill.getDistance();
		double calorie = Treadmill.getCalories();
		// Average distance per hour in tenths, truncated to a short. For example, 2.5 distance
		// over 900 s gives 900/3600 = 0.25 h, 2.5/0.25 = 10, and stored 100. With time 0 the
		// division is by zero, but the value is then recomputed below.
		short speed = (short) ((distance / (time / 3600f)) * 10);
		int steps = Treadmill.getSteps();
		int pulse = Treadmill.getCurrentMaxPulse();

		// A time of 0 means the live counters hold no session, so values come from the saved
		// GlobalConfig.sportdata bundle. Each key falls back to the live value when it is absent.
		if (time == 0) {
			Bundle myAchievement = GlobalConfig.sportdata;
			time = myAchievement.getInt("TIME", Treadmill.getTime());
			distance = myAchievement.getFloat("DISTANCE", Treadmill.getDistance());
			calorie = myAchievement.getFloat("CALORIE", Treadmill.getCalories());
			steps = myAchievement.getInt("STEP", Treadmill.getSteps());
			pulse = myAchievement.getInt("MAXPULSE", Treadmill.getCurrentMaxPulse());
			speed = (short) ((distance / (time / 3600f)) * 10);
		}

		tvTime.setText(RuningUtil.secToTimeLong(time));
		// Distance is converted only when ImperialUnit is set, and shown with two decimals.
		tvDistance.setText(RuningUtil.floatFormat((float) RuningUtil.metricToImperial(distance,GlobalConfig.ImperialUnit), 2));
		tvCalorie.setText(RuningUtil.floatFormat(calorie, 1));
		// Dividing by 10.0 undoes the tenths scaling before conversion, so 100 shows as 10.0.
		tvSpeed.setText(RuningUtil.floatFormat((float) RuningUtil.metricToImperial(speed/10.0 ,GlobalConfig.ImperialUnit), 1));
		tvSteps.setText("" + steps);
		tvPulse.setText("" + pulse);

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
		// Removing pending messages first stops the delayed auto-close from calling dismiss on a
		// dialog that is already stopped.
		mHandler.removeCallbacksAndMessages(null);
		Utility.isLogin = false;
		close();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Only broadcasts the FLOAT_WINDOW action with value 110 to local receivers. It does not
	 * dismiss this dialog.
	 */
	public void close() {
		Intent intent = new Intent();
		intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
		intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 110);

		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothStatusEvent(Event.BluetoothStatusEvent BLEstatus) {
		if (BLEstatus.isOn()) {
			close();
		}
	}


}
