// Stand-in for the Baidu map SDK: offline maps. Its catalogue holds the one city the location
// settings name (city 1, at their position); a download completes at once and lasts for the process.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public class MKOfflineMap {
    private static final ArrayList<MKOLUpdateElement> downloaded = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKOfflineMapListener listener;

    public void init(MKOfflineMapListener listener) {
        this.listener = listener;
    }

    public ArrayList<MKOLSearchRecord> searchCity(String name) {
        ArrayList<MKOLSearchRecord> records = new ArrayList<>();
        if (name.equals(LocationClient.fromSettings(true).getCity())) records.add(new MKOLSearchRecord(1));
        return records;
    }

    public void start(int cityID) {
        if (cityID != 1 || getUpdateInfo(cityID) != null) return;
        BDLocation city = LocationClient.fromSettings(true);
        downloaded.add(new MKOLUpdateElement(cityID, city.getCity(), new LatLng(city.getLatitude(), city.getLongitude()), 100));
        handler.post(() -> {
            if (listener != null) listener.onGetOfflineMapState(0, cityID);
        });
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return new ArrayList<>(downloaded);
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        for (MKOLUpdateElement e : downloaded) if (e.cityID == cityID) return e;
        return null;
    }

    public void destroy() {
        listener = null;
    }
}
