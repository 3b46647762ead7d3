/*
 * Process-wide static fields that any class reads and writes directly, with no locking or
 * persistence here. They include a general config map and single flags, counters, paths and
 * objects, such as the home activity class and a Bundle of sport data.
 */
package com.telvatec.treadmill.bean;

import android.content.Context;
import android.os.Bundle;
import androidx.collection.ArrayMap;

import com.telvatec.treadmill.activity.MainActivity;

import java.util.Map;

public class GlobalConfig {
    public static Map<String, Object> config = new ArrayMap<>(10);
    public static Class<?> mHome = MainActivity.class;
    public static Context Applicaton_Context; //全局上下文
    public static boolean ImperialUnit; //英制单位
    public static String MeterVersion = "Null";
    public static boolean screenOff = false;
    public static Bundle sportdata = new Bundle();
    public static long time = 0;
    public static boolean ShowSerialLog = false;
    public static boolean ScreenOn = true;
    public static float SumOilDistance = 0.0f; //油表累计距离

    public static String usb_storage = "/mnt/usb_storage"; //默认。
    public static boolean TestMode = false;
}
