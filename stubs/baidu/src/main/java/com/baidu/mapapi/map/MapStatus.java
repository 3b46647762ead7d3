// Stand-in for the Baidu map SDK: where the map looks.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
    public final LatLng target;
    public final float zoom, rotate;

    MapStatus(LatLng target, float zoom, float rotate) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
    }

    public static class Builder {
        private LatLng target;
        private float zoom = 12, rotate;

        public Builder() {
        }

        public Builder(MapStatus status) {
            target = status.target;
            zoom = status.zoom;
            rotate = status.rotate;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder rotate(float rotate) {
            this.rotate = rotate;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, rotate);
        }
    }
}
