/*
 * Summary screen built as a plain FrameLayout from the same user-data layout. It fills time,
 * distance, calories, average speed and steps once, at construction, from the live Treadmill
 * counters. Unlike the dialog, it has no fallback to saved data and no imperial conversion.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.RuningUtil;

public class UserDataWindow extends FrameLayout {
	Context mContext;
	private final static String TAG = "UserDataWindow";

	public UserDataWindow(Context context) {
		super(context);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.fragment_user_data, this);
		Log.d(TAG, "UserDataWindow");

		displayRunningAchievement();
	}

	public void displayRunningAchievement() {
		TextView tvTime = findViewById(R.id.tvTime);
		TextView tvDistance = findViewById(R.id.tvDistance);
		TextView tvCalorie = findViewById(R.id.tvCalorie);
		TextView tvSpeed = findViewById(R.id.tvSpeed);
		TextView tvSteps = findViewById(R.id.tvSteps);


		int time = Treadmill.getTime();
		double distance = Treadmill.getDistance();
		double calorie = Treadmill.getCalories();
		// Same tenths-per-hour calculation as the dialog. For example, 3.0 distance over 1800 s
		// gives 3.0/0.5 = 6, stored as 60 and shown as 6.0.
		short speed = (short) ((distance / (time / 3600f)) * 10);
		int steps = Treadmill.getSteps();


		tvTime.setText(RuningUtil.secToTimeLong(time));
		// Shown in whatever unit Treadmill reports, with no imperial conversion.
		tvDistance.setText(RuningUtil.floatFormat(distance, 2));
		tvCalorie.setText(RuningUtil.floatFormat(calorie, 1));
		tvSpeed.setText(RuningUtil.floatFormat((float) (speed / 10.0f), 1));
		tvSteps.setText("" + steps);

	}

	


}
