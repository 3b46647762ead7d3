package com.telvatec.treadmill.bean;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide settings. The values set here are the fallbacks used when a preference key is
 * absent. MyApplication overwrites them at startup.
 */
public class AppConfig {
    public static int MaintenancePeriod = 300;
    public static int OilDistance;
    public static int OilTime;
    public static boolean DisplayXGZIco=false,DisplayFanIco = false;
    public static boolean HaveSysBT = false;

    public static boolean HaveIncline = true;
    public static int MinIncline=0,DefaultIncline=0;

    public static boolean RealRun = false,DataOverflow=false;

    public static int BleDevice = 0;

    public static int DriverType=0,LangID=0;

    public static boolean HavePause = true;//是否有暂停按钮
    public static boolean DisplayQRCode = true;//是否显示二维码

    /**
     * Defaults to 0 until it is read from preferences.
     */
    public static int NoStepsToStop;//连续多少秒无步测信号时则表示停止

    public static int InverterModel = 0xFF;

    public static int MinMemory = 200;

    public static String Model = "";

    public static int Sleep = 0;//多少秒后自动停机

    /**
     * ScreenDetect counts the idle time itself and warns before the sleep, instead of the system's
     * screen timeout.
     */
    public static boolean ShowSleepTip = false;

    /**
     * Option bits; 0x08: the idle sleep also stops the treadmill (status 90).
     */
    public static int Option1 = 0;

    /**
     * No time or distance on the running screen while a Bluetooth device is connected.
     */
    public static boolean NoBleSportData = false;

    public static boolean NoLogin = false;

    /**
     * Stays null until MyApplication reads it.
     */
    public static String ModifyPassword;//修改网站账号的密码

    public static int DistanceLock = 0;

    public static int CustomerID = 0;

    public static boolean NoShowFitshow = false,NoShowStep = false;

    public static boolean CustomAppEnabled = false;//自定义应用
    public static Set<String> UserCustomAppList = new HashSet<String>();

    public static boolean InclineHaveDecimal = false;

    public static boolean HaveTTS=false;

    public static boolean UseELIGA = false;//ELIGA系列设备专用
    /**
     * 唯一信息标识
     */
    public static String UUID = "";
}
