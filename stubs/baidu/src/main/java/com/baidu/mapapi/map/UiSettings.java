// Stand-in for the Baidu map SDK: the map takes no gestures, so there is nothing to switch.
package com.baidu.mapapi.map;

public class UiSettings {
    public void setOverlookingGesturesEnabled(boolean enabled) {
    }
}
