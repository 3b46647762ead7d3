package com.telvatec.treadmill.bean;

import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * An installed application as listed by CustomAppActivity.
 */
public class AppInfo {
    public String appName, packageName, versionName;
    public int versionCode;
    public Drawable appIcon;

    public void print() {
        Log.v("AppInfo", "Name:" + appName + " Package:" + packageName + " versionName:" + versionName + " versionCode:" + versionCode);
    }
}
