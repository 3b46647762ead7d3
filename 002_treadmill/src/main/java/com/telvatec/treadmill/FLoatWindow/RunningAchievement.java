/*
 * A post-run summary panel. On construction it inflates the achievement layout, hides the step row
 * when AppConfig.NoShowStep is set, wires the close button to broadcast value 110 on the
 * float-window action, and fills the fields once. displayRunningAchievement reads time, distance,
 * calories and steps from Result and derives average speed and pace. It then formats each value
 * with units chosen by GlobleConfig.ImperialUnit, and can be called again to refresh the text.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.bean.Result;
import com.telvatec.treadmill.util.RuningUtil;

public class RunningAchievement extends LinearLayout {
    private final static String TAG="RunningArchievement";

    Context mContext;
    TextView mTVRATimer,mTVRADistance,mTVRAStep,mTVRACalories,mTVRASpeed,mTVRAPace,mTVRAName;

    public RunningAchievement(Context context) {
        super(context);

        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.dialog_archievement, this);

        mTVRATimer = findViewById(R.id.achievement_time);
        mTVRADistance = findViewById(R.id.achievement_distance);
        mTVRACalories = findViewById(R.id.achievement_calories);
        mTVRASpeed = findViewById(R.id.achievement_speed);
        mTVRAPace = findViewById(R.id.achievement_pace);
        mTVRAStep = findViewById(R.id.achievement_step);
        // Hiding the step TextView's parent removes its label along with the value.
        if(AppConfig.NoShowStep)
        {
            ((View)mTVRAStep.getParent()).setVisibility(GONE);
        }

        findViewById(R.id.btnClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 110);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });

        displayRunningAchievement();
    }

    public void displayRunningAchievement() {
        String timeStr,distanceStr,calorieStr,speedStr,paceStr,stepStr;
        double distance;
        double calorie;
        short speed,pace;
        int time;

        time = Result.getTime();
        distance = Result.getDistance();
        calorie = Result.getCalories();
        // Speed is distance per hour in tenths, truncated to a short: 5 units in 1800 s gives 5 /
        // 0.5 * 10 = 100, shown later as 10.0.
        speed = (short) (distance/((float)time/3600)*10);
        // Pace is seconds per distance unit, capped at 3600: 1800 s over 5 units gives 360. With
        // zero distance and nonzero time the division is infinite, so min returns 3600.
        pace = (short)Math.min((double)time/distance, 3600);

        // Runs longer than 3540 s (59 minutes) switch to the long-time unit label.
        if(time>(60*59))
            timeStr = RuningUtil.secToTime(time)+" "+mContext.getString(R.string.result_long_time_unit);
        else
            timeStr = RuningUtil.secToTime(time)+" "+mContext.getString(R.string.result_time_unit);

        calorieStr = RuningUtil.floatFormat(calorie,1)+" "+mContext.getString(R.string.result_calorie_unit) ;

        // Both branches show the same numbers; only the unit label depends on the imperial
        // setting.
        if(GlobleConfig.ImperialUnit) {
            distanceStr = RuningUtil.floatFormat(distance,2) + " mi";
            speedStr = RuningUtil.floatFormat((float) speed/10,1)+" mi/h";
        }
        else {
            distanceStr = RuningUtil.floatFormat(distance,2) + " "+mContext.getString(R.string.result_distance_unit);
            speedStr = RuningUtil.floatFormat((float) speed/10,1)+" "+mContext.getString(R.string.result_speed_unit);
        }

        // A pace at the 3600 cap is treated as having no meaningful value and is shown as zero.
        if(pace>=3600)
            pace = 0;
        paceStr = RuningUtil.secToTime(pace)+ " "+mContext.getString(R.string.result_time_unit);
        stepStr = Result.getSteps()+"";

        mTVRATimer.setText(timeStr);
        mTVRACalories.setText(calorieStr);
        mTVRADistance.setText(distanceStr);
        mTVRASpeed.setText(speedStr);
        mTVRAPace.setText(paceStr);
        mTVRAStep.setText(stepStr);
    }
}
