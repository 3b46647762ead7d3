// Stand-in for the Baidu location SDK: reports the fix that system properties give
// (baidu.location.lat/lng/city/district/type) to its listeners on the main thread, once per start
// or every scan span; city and district only when the option asks for the address.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable fix = new Runnable() {
        @Override
        public void run() {
            BDLocation location = fromSettings(option != null && option.isNeedAddress);
            for (BDLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
            if (started && option != null && option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
        }
    };
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(fix);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(fix);
    }

    /** The fix the system properties give, with or without its address. */
    public static BDLocation fromSettings(boolean address) {
        return new BDLocation(
                Double.parseDouble(System.getProperty("baidu.location.lat", "39.9087")),
                Double.parseDouble(System.getProperty("baidu.location.lng", "116.3975")),
                address ? System.getProperty("baidu.location.city", "北京市") : null,
                address ? System.getProperty("baidu.location.district", "东城区") : null,
                Integer.parseInt(System.getProperty("baidu.location.type", "161")));
    }
}
