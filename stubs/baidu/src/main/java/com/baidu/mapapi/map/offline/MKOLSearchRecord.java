// Stand-in for the Baidu map SDK: a city found in the offline map catalogue.
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {
    public final int cityID;

    MKOLSearchRecord(int cityID) {
        this.cityID = cityID;
    }
}
