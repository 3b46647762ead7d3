/*
 * Shows the lifetime running distance and maintenance status read from the "statistics"
 * preferences, in miles or kilometers depending on GlobleConfig.ImperialUnit. Tapping the title
 * text five times zeroes both stored distances and redraws the text. showInfo rebuilds the whole
 * message on each call, so it runs at creation and again after each reset.
 */
package com.telvatec.treadmill.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.util.RuningUtil;

public class TreadmillActivity extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treadmill);
        showInfo();
        TextView textView = findViewById(R.id.textView);
        mClickTimes = 0;
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mClickTimes ++;
                // Taps are counted with no time limit, so the fifth tap from any point resets the
                // distances and the count starts over.
                if (mClickTimes >= 5){
                    mClickTimes = 0;
                    clear();
                    showInfo();
                }
            }
        });
    }

    private void showInfo() {
        TextView distanceText = findViewById(R.id.distance_text);
        SharedPreferences statistics = getSharedPreferences("statistics", Context.MODE_PRIVATE);
        long TotalDistance = statistics.getLong("TotalDistance", 0);
        long SumDistance = statistics.getLong("SumDistance", 0);

        // The maintenance period times 1000 gives the limit in the same unit as the stored
        // distances; the imperial branch compares this limit with a scaled distance.
        int MaintenanceMeter = AppConfig.MaintenancePeriod * 1000;
        StringBuilder builder = new StringBuilder();
        if (GlobleConfig.ImperialUnit){
            if (AppConfig.MaintenancePeriod != 0){
                builder.append(getString(R.string.maintenance_period_mi,AppConfig.MaintenancePeriod));
                builder.append("\n\n");
            }
            // 0.6213712 is the kilometer-to-mile factor, so the sum is scaled and then divided by
            // 1000.
            builder.append(getString(R.string.sum_distances_mi, RuningUtil.floatFormat(SumDistance * 0.6213712f / 1000.0,3)));
            if (AppConfig.MaintenancePeriod != 0) {
                builder.append("\n\n");
                // Example: a period of 500 and TotalDistance 120000 give a limit of 500000; the
                // scaled distance truncates to 74564, so the remaining distance is (500000 -
                // 74564) / 1000 = 425.436.
                if ((long) (TotalDistance * 0.6213712f) <= MaintenanceMeter) {
                    builder.append(getString(R.string.next_maintenance_distance_mi,
                            RuningUtil.floatFormat(Math.abs((MaintenanceMeter - (long) (TotalDistance * 0.6213712f)) / 1000.0), 3)));
                } else {
                    builder.append(getString(R.string.over_maintenance_distance_mi,
                            RuningUtil.floatFormat(Math.abs((MaintenanceMeter - (long) (TotalDistance * 0.6213712f)) / 1000.0), 3)));
                }
            }
        }
        else {
            // A period of 0 hides both the period line and the next/over line, leaving only the
            // sum.
            if (AppConfig.MaintenancePeriod != 0){
                builder.append(getString(R.string.maintenance_period,AppConfig.MaintenancePeriod));
                builder.append("\n\n");
            }
            builder.append(getString(R.string.sum_distances, RuningUtil.floatFormat(SumDistance / 1000.0,3)));
            if (AppConfig.MaintenancePeriod != 0) {
                builder.append("\n\n");
                // Equal distances still count as due. Past the limit, the same absolute difference
                // is shown as the overrun, so 520000 against 500000 shows 20.000.
                if (TotalDistance <= MaintenanceMeter) {
                    builder.append(getString(R.string.next_maintenance_distance,
                            RuningUtil.floatFormat(Math.abs(MaintenanceMeter - TotalDistance) / 1000.0, 3)));
                } else {
                    builder.append(getString(R.string.over_maintenance_distance,
                            RuningUtil.floatFormat(Math.abs(MaintenanceMeter - TotalDistance) / 1000.0, 3)));
                }
            }
        }
        distanceText.setText(builder.toString());
    }

    private void clear() {
        SharedPreferences.Editor edit = getSharedPreferences("statistics", Context.MODE_PRIVATE).edit();
        edit.putLong("SumDistance",0);
        edit.putLong("TotalDistance",0);
        // commit writes synchronously, so the showInfo call right after it reads the zeros.
        edit.commit();
    }
    private int mClickTimes = 0;
    @Override
    public boolean canCreateSportData() {
        return false;
    }
}
