/*
 * Process-wide mutable static state that components share without passing objects around.
 * MyApplication sets FirstRun and Applicaton_Context during startup.
 */
package com.telvatec.treadmill.bean;

import android.content.Context;

import androidx.collection.ArrayMap;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.telvatec.treadmill.activity.XGZHomeActivity;

import java.util.List;
import java.util.Map;

public class GlobleConfig {
    /**
     * ArrayMap with an initial capacity of 10 that grows as needed; it is not synchronized.
     */
    public static Map<String, Object> config = new ArrayMap<>(10);//全局对象保存

    public static boolean FirstRun = false;//设备第一次运行

    public static boolean MapActivity_CanbeStart = false;
    public static double MapActivity_TotalDistance = 0;
    public static LatLng MapActivity_mMarkerPoint;
    public static List<LatLng> MapActivity_points;

    public static BDLocation mLocation;

    public static Wallpaper wallpaper;

    public static String MeterVersion = " ";

    /**
     * Assigned in MyApplication.onCreate; it stays null before that.
     */
    public static Context Applicaton_Context;

    /**
     * Defaults to XGZHomeActivity, and it can be reassigned to change the main screen class.
     */
    public static Class<?> mHome = XGZHomeActivity.class;//主界面类

    /**
     * 标识风扇当前是否开启
     */
    public static boolean FanOn = false;

    /**
     * Both start at 0 and are float sums.
     */
    public static float SumOilDistance = 0,SumDistance = 0;

    public static boolean ImperialUnit = false;

    public static String usb_storage = "/mnt/usb_storage";

    public static boolean ShowSerialLog = false;//显示串口数据接收信息

    public static boolean TestMode = false;
}
