/*
 * Android Application subclass that sets up process-wide state when the app starts. It creates a
 * LocationService, keeps the application context in a static field, loads saved settings into the
 * static AppConfig fields, installs CrashHandler and stores itself in
 * GlobleConfig.Applicaton_Context. ReadAppConf reads each setting from the default
 * SharedPreferences, using the current AppConfig value as the fallback, so a missing key keeps
 * whatever AppConfig already holds. Integer settings are kept as strings and parsed. On the first
 * launch it also creates a lasting numeric UUID and writes the loaded values back, so later
 * launches only read them.
 */
package com.telvatec.treadmill.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.LocationService;
import com.telvatec.treadmill.controler.TreadmillConfig;

import java.util.UUID;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    /**
     * Public so other code can reach the LocationService through the Application instance; it is
     * null until onCreate runs.
     */
    public LocationService locationService;

    /**
     * Holds the application context, not an activity context, so keeping it in a static field does
     * not hold on to any screen; it is null until onCreate.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();

        locationService = new LocationService(getApplicationContext());
        mContext = getApplicationContext();
        // Settings load before the crash handler and GlobleConfig.Applicaton_Context are set, so
        // later steps see the stored configuration.
        ReadAppConf();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
        GlobleConfig.Applicaton_Context=this;
    }

    private void ReadAppConf() {
        // Runs before any preference is read, so stored preference values replace whatever
        // AppConfig holds after this call, and absent keys leave it unchanged.
        TreadmillConfig config = new TreadmillConfig();
        config.getAppConfig();


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Integers are stored as text, to match the putString calls in the first-run block; the
        // fallback is the field turned into text, for example 300 becomes "300".
        String Value = preferences.getString("MaintenancePeriod", AppConfig.MaintenancePeriod + "");
        // An empty string falls back to 300, and the catch below also turns any unparsable text
        // into 300.
        if (Value.isEmpty())
            Value = "300";//防错

        try {
            AppConfig.MaintenancePeriod = Integer.parseInt(Value);
        }catch (Exception e){
            AppConfig.MaintenancePeriod = 300;
        }
        AppConfig.OilDistance = Integer.parseInt(preferences.getString("OilDistance", AppConfig.OilDistance + ""));
        AppConfig.OilTime = Integer.parseInt(preferences.getString("OilTime", AppConfig.OilTime + ""));
        AppConfig.DisplayXGZIco = preferences.getBoolean("DisplayXGZIco", AppConfig.DisplayXGZIco);
        AppConfig.DisplayFanIco = preferences.getBoolean("DisplayFanIco", AppConfig.DisplayFanIco);
        AppConfig.HaveSysBT = preferences.getBoolean("HaveSysBT", AppConfig.HaveSysBT);

        AppConfig.HaveIncline = preferences.getBoolean("HaveIncline", AppConfig.HaveIncline);
        AppConfig.DefaultIncline = Integer.parseInt(preferences.getString("DefaultIncline", (String.valueOf(AppConfig.DefaultIncline))));
        AppConfig.MinIncline = Integer.parseInt(preferences.getString("MinIncline", String.valueOf(AppConfig.MinIncline)));

        AppConfig.RealRun = preferences.getBoolean("RealRun", AppConfig.RealRun);
        AppConfig.DataOverflow = preferences.getBoolean("DataOverflow", AppConfig.DataOverflow);

        AppConfig.HavePause = preferences.getBoolean("HavePause", AppConfig.HavePause);
        AppConfig.DisplayQRCode = preferences.getBoolean("DisplayQRCode", AppConfig.DisplayQRCode);

        AppConfig.NoStepsToStop =  Integer.parseInt(preferences.getString("NoStepsToStop", AppConfig.NoStepsToStop + ""));
        AppConfig.Sleep =  Integer.parseInt(preferences.getString("Sleep", AppConfig.Sleep + ""));

        AppConfig.NoLogin = preferences.getBoolean("NoLogin", AppConfig.NoLogin);
        AppConfig.CustomerID = Integer.parseInt(preferences.getString("CustomerID", AppConfig.CustomerID + ""));
        AppConfig.BleDevice = Integer.parseInt(preferences.getString("BleDevice", AppConfig.BleDevice +""));

        // Unlike most keys, the fallback here is the fixed "0" rather than the AppConfig field,
        // and an empty stored string is also treated as 0.
        Value = preferences.getString("DistanceLock", "0");
        if(Value.isEmpty())
            Value="0";
        AppConfig.DistanceLock = Integer.parseInt(Value);
        // The fallback is a fixed string, not the field, so a missing key still gives a non-null
        // value even though AppConfig declares this field without a value.
        AppConfig.ModifyPassword = preferences.getString("ModifyPassword", "modify-password-placeholder");

        AppConfig.Model = preferences.getString("Model", AppConfig.Model);

        AppConfig.NoShowFitshow = preferences.getBoolean("NoShowFitshow", AppConfig.NoShowFitshow);
        AppConfig.NoShowStep = preferences.getBoolean("NoShowStep", AppConfig.NoShowStep);

        AppConfig.CustomAppEnabled = preferences.getBoolean("CustomAppEnabled", AppConfig.CustomAppEnabled);
        // Android's getStringSet returns the stored instance, which must not be changed in place.
        // The key is "CustomAppList" and the field is UserCustomAppList, and the first-run block
        // does not write this key.
        AppConfig.UserCustomAppList = preferences.getStringSet("CustomAppList", AppConfig.UserCustomAppList);

        AppConfig.InclineHaveDecimal  = preferences.getBoolean("InclineHaveDecimal", AppConfig.InclineHaveDecimal);
        AppConfig.UseELIGA = preferences.getBoolean("UseELIGA", AppConfig.UseELIGA);

        /**
         *  设备唯一标识，首次使用时随机生成并保存
         */
        AppConfig.UUID = preferences.getString("UUID", "");
        // Only when no UUID is stored. The code takes characters 1 to 7 of a random UUID, which
        // are 7 hex digits before the first hyphen, and parses them as hex. For example, "a3f09b2"
        // becomes "171903410". The result lies between 0 and 268435455 and is saved with apply,
        // which writes in the background.
        if(AppConfig.UUID.isEmpty()) {
            String uuid = UUID.randomUUID().toString().substring(1,8);
            Log.d(TAG, "uuid=" + uuid);
            AppConfig.UUID = Long.toString(Long.parseLong(uuid, 16));
            Log.d(TAG, "uuid=" + AppConfig.UUID);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("UUID", AppConfig.UUID);
            editor.apply();
        }


        //首次运行时把当前配置写入默认配置
        for(int i=0; i<5; i++) {
            if(preferences.getBoolean("FirstRun", true)) {
                // GlobleConfig.FirstRun turns true only on a launch where the FirstRun key is
                // missing or still true.
                GlobleConfig.FirstRun = true;
                SharedPreferences.Editor editor = preferences.edit();

                // Storing false together with the current values means later launches skip this
                // block and read these values back through the getString and getBoolean calls
                // above.
                editor.putBoolean("FirstRun", false);
                editor.putBoolean("HaveIncline", AppConfig.HaveIncline);
                editor.putBoolean("DisplayQRCode", AppConfig.DisplayQRCode);
                editor.putBoolean("RealRun", AppConfig.RealRun);
                editor.putBoolean("DataOverflow", AppConfig.DataOverflow);

                editor.putString("MinIncline", Integer.toString(AppConfig.MinIncline));
                editor.putString("DefaultIncline", Integer.toString(AppConfig.DefaultIncline));
                editor.putString("MaintenancePeriod", Integer.toString(AppConfig.MaintenancePeriod));
                editor.putString("OilDistance", Integer.toString(AppConfig.OilDistance));
                editor.putString("OilTime", Integer.toString(AppConfig.OilTime));

                editor.putBoolean("DisplayXGZIco", AppConfig.DisplayXGZIco);
                editor.putBoolean("DisplayFanIco", AppConfig.DisplayFanIco);

                editor.putBoolean("HaveSysBT", AppConfig.HaveSysBT);
                editor.putString("NoStepsToStop", Integer.toString(AppConfig.NoStepsToStop));
                editor.putBoolean("HavePause", AppConfig.HavePause);
                editor.putString("Sleep", Integer.toString(AppConfig.Sleep));

                editor.putBoolean("NoLogin", AppConfig.NoLogin);
                editor.putString("CustomerID", Integer.toString(AppConfig.CustomerID));
                editor.putString("BleDevice", Integer.toString(AppConfig.BleDevice));
                editor.putString("DistanceLock", Integer.toString(AppConfig.DistanceLock));
                editor.putString("ModifyPassword", AppConfig.ModifyPassword);
                editor.putString("Model",AppConfig.Model);

                editor.putBoolean("NoShowFitshow", AppConfig.NoShowFitshow);
                editor.putBoolean("NoShowStep", AppConfig.NoShowStep);

                editor.putBoolean("InclineHaveDecimal",AppConfig.InclineHaveDecimal);
                editor.putBoolean("UseELIGA", AppConfig.UseELIGA);
                // commit writes synchronously, unlike apply above, so FirstRun=false is stored
                // before onCreate goes on.
                editor.commit();
                break;
            }
        }
    }

    /**
     * Returns null if called before MyApplication.onCreate has run.
     */
    public static Context getContext() {
        return mContext;
    }
}
