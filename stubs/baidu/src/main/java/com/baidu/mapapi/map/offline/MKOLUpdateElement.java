// Stand-in for the Baidu map SDK: a downloaded offline city map.
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.model.LatLng;

public class MKOLUpdateElement {
    public final int cityID, ratio;
    public final String cityName;
    public final LatLng geoPt;

    MKOLUpdateElement(int cityID, String cityName, LatLng geoPt, int ratio) {
        this.cityID = cityID;
        this.cityName = cityName;
        this.geoPt = geoPt;
        this.ratio = ratio;
    }
}
