// Stand-in for the Baidu map SDK.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromAssetWithDpi(String asset) {
        return new BitmapDescriptor(0, asset);
    }
}
