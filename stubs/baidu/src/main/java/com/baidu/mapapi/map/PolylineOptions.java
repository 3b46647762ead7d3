// Stand-in for the Baidu map SDK.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
    private List<LatLng> points;

    public PolylineOptions points(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        return this;
    }

    public PolylineOptions width(int width) {
        return this;
    }

    public PolylineOptions focus(boolean focus) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions zIndex(int zIndex) {
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
