// Stand-in for the Baidu map SDK: a map's state (overlays, status, listener) without drawing.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final List<Overlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private MapStatus status = new MapStatus(new LatLng(39.9087, 116.3975), 12, 0);
    private OnMapLongClickListener longClickListener;

    BaiduMap(MapView view) {
        projection = new Projection(this, view);
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public OnMapLongClickListener getOnMapLongClickListener() {
        return longClickListener;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options instanceof MarkerOptions ? new Marker((MarkerOptions) options) : new Overlay(options);
        overlays.add(overlay);
        return overlay;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void clear() {
        overlays.clear();
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public float getMaxZoomLevel() {
        return 21;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.apply(status);
    }

    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public Projection getProjection() {
        return projection;
    }
}
