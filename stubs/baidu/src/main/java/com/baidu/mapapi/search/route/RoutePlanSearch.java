// Stand-in for the Baidu map SDK: with no road data, a driving route is the straight line from
// start to end (one step), reported to the listener on the main thread.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

public class RoutePlanSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public void drivingSearch(DrivingRoutePlanOption option) {
        DrivingRouteLine.DrivingStep step = new DrivingRouteLine.DrivingStep(Arrays.asList(option.from.location, option.to.location));
        DrivingRouteResult result = new DrivingRouteResult(Collections.singletonList(new DrivingRouteLine(Collections.singletonList(step))));
        handler.post(() -> {
            if (listener != null) listener.onGetDrivingRouteResult(result);
        });
    }

    public void destroy() {
        listener = null;
    }
}
