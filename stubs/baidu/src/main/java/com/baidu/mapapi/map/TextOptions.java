// Stand-in for the Baidu map SDK.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class TextOptions extends OverlayOptions {
    private String text;
    private LatLng position;

    public TextOptions bgColor(int color) {
        return this;
    }

    public TextOptions align(int horizontal, int vertical) {
        return this;
    }

    public TextOptions fontSize(int size) {
        return this;
    }

    public TextOptions fontColor(int color) {
        return this;
    }

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public String getText() {
        return text;
    }

    public LatLng getPosition() {
        return position;
    }
}
