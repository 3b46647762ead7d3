// Stand-in for the Baidu map SDK: names an icon (a drawable resource or an asset); nothing is loaded.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    public final int resourceId;
    public final String asset;

    BitmapDescriptor(int resourceId, String asset) {
        this.resourceId = resourceId;
        this.asset = asset;
    }
}
