// Stand-in for the Baidu map SDK: Web Mercator projection of the map status onto the view (rotation not applied).
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class Projection {
    private final BaiduMap map;
    private final View view;

    Projection(BaiduMap map, View view) {
        this.map = map;
        this.view = view;
    }

    public Point toScreenLocation(LatLng p) {
        MapStatus s = map.getMapStatus();
        double scale = 256 * Math.pow(2, s.zoom) / 360;
        return new Point((int) Math.round(view.getWidth() / 2.0 + (p.longitude - s.target.longitude) * scale),
                (int) Math.round(view.getHeight() / 2.0 - (y(p.latitude) - y(s.target.latitude)) * scale));
    }

    private static double y(double latitude) {
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
    }
}
