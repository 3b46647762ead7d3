/*
 * Main home screen of the treadmill app. onCreate restores the wallpaper and the saved city, picks
 * a language id, wires every tile to onClick, starts ControlerService, and registers three things:
 * local broadcasts for login, logout and treadmill status, a system receiver for the hourly
 * weather alarm, and the location listener. Location fixes write the weather code and city into
 * GlobleConfig.config and the "location" preferences; a network fix arms the repeating alarm whose
 * broadcasts run QueryWeather. The quick start button sends float-window broadcasts, and its look
 * follows status broadcasts and onResume. onDestroy undoes each registration made in onCreate.
 */
package com.telvatec.treadmill.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.google.gson.Gson;
import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.application.MyApplication;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.Event;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.bean.Wallpaper;
import com.telvatec.treadmill.bean.Weather;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.LocationService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.db.WeatherCode_db;
import com.telvatec.treadmill.util.Query;
import com.telvatec.treadmill.util.StatisticsUtil;
import com.telvatec.treadmill.util.SuUtil;
import com.telvatec.treadmill.util.UpdateManager;
import com.telvatec.treadmill.util.Utility;
import com.telvatec.treadmill.util.memInfo;
import com.telvatec.treadmill.wifi.WifiActivity;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick handles every tile, switching on the view id; the same switch also serves the
 * optional realview tile.
 */
public class XGZHomeActivity extends BaseActivity implements View.OnClickListener {

    private View quickstart, quickstop;
    private ImageView img_quickstart;
    private TextView txt_quickstart;
    private Dialog mParamSettingDialog;
    /**
     * Guards cache cleaning against repeated taps: set in onClick, cleared only when MSG_CLEAN_END
     * is handled.
     */
    private boolean cleaning = false;
    /**
     * Static, so it survives activity recreation; the statistics, maintenance and screen-timeout
     * block in onCreate runs once per process.
     */
    private static boolean FirstTime = true;
    private InfoDialog mInfoDialog;

    private static final String ACTION_UPDATE_WEATHER = "com.telvatec.action.UPDATE_WEATHER";
    /**
     * Created on the first MSG_UPDATE_WEATHER; the null check there keeps the repeating alarm from
     * being armed again on later network fixes.
     */
    private PendingIntent mPiUpdateWeather;

    private LoginDialog mLoginDialog;
    private ImageView img_fitshow;
    private ImageView img_userphoto;
    private TextView tvUsername;
    private View user;

    /**
     * Static count incremented in onCreate and decremented in onDestroy, never below zero; it is
     * only logged.
     */
    private static int instanceCount = 0;
    /**
     * Language index from the locale: 0 for zh_CN, 2 to 8 for de, it, fr, es, ru, tr, pt, and 1
     * for anything else.
     */
    private int langid;
    private Weather mWeather;
    private ImageView weatherpic;
    private TextView temperature;
    private TextView tvCity;
    /**
     * Message codes handled by mHandler: cache clean start and end, weather alarm arming and the
     * maintenance prompt.
     */
    private static final int MSG_CLEAN = 10;
    private static final int MSG_CLEAN_END = 11;
    private static final int MSG_UPDATE_WEATHER = 20;
    private static final int MSG_OIL = 30;

    @Override
    protected boolean canCreateSportData() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_xgz);


        // Must run before onResume, which dereferences GlobleConfig.wallpaper.drawable without a
        // null check.
        LoadWallpaperConfig();

        // Seeds GlobleConfig.config with the saved weather code and city before the city label is
        // read below and before location fixes compare against the saved code.
        LoadConfig();

        // Serial logging is on only when the property string is exactly "1".
        GlobleConfig.ShowSerialLog = UpdateManager.getString("persist.show_serial_log").equals("1");

        // LoadWeather reads weather.json from this directory, so it has to be set first.
        Utility.FilesDir = getFilesDir().getPath();

        // The whole locale string is tested with contains, in this order, and the first match
        // wins. For example "pt_BR" gives 8, and "zh_TW" matches no test and gives 1.
        String language = getResources().getConfiguration().locale.toString();
        if (language.contains("zh_CN")) {
            langid = 0;
        } else if (language.contains("de")) {
            langid = 2;
        } else if (language.contains("it")) {
            langid = 3;
        } else if (language.contains("fr")) {
            langid = 4;
        } else if (language.contains("es")) {
            langid = 5;
        } else if (language.contains("ru")) {
            langid = 6;
        } else if (language.contains("tr")) {
            langid = 7;
        } else if (language.contains("pt")) {
            langid = 8;
        } else {
            langid = 1;
        }

        // AppConfig.LangID later decides which packages the two quick app tiles launch.
        AppConfig.LangID = langid;

        Utility.dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(Utility.dm);

        findViewById(R.id.localmusic).setOnClickListener(this);
        findViewById(R.id.localvideo).setOnClickListener(this);

        weatherpic = findViewById(R.id.weatherpic);
        temperature = findViewById(R.id.temperature);
        tvCity = findViewById(R.id.city);
        findViewById(R.id.wifi).setOnClickListener(this);
        findViewById(R.id.internet).setOnClickListener(this);
        findViewById(R.id.sport).setOnClickListener(this);
        user = findViewById(R.id.user);
        user.setOnClickListener(this);
        findViewById(R.id.setting).setOnClickListener(this);
        findViewById(R.id.datetime).setOnClickListener(this);
        View weather_view = findViewById(R.id.weather);
        weather_view.setOnClickListener(this);
        // The weather tile is shown only for langid 0; other languages hide it, although location
        // and weather still load.
        if (langid == 0) {
            weather_view.setVisibility(View.VISIBLE);
        } else {
            weather_view.setVisibility(View.GONE);
        }
        quickstart = findViewById(R.id.quickstart);
        quickstart.setOnClickListener(this);
        quickstop = findViewById(R.id.quickstop);
        quickstop.setOnClickListener(this);

        img_quickstart = findViewById(R.id.img_quickstart);
        txt_quickstart = findViewById(R.id.txt_quickstart);

        // The realview tile may be absent from this layout, hence the null check; the other
        // lookups assume their views exist.
        View realview = findViewById(R.id.realview);
        if (realview != null) {
            realview.setOnClickListener(this);
        }
        findViewById(R.id.quickapp1).setOnClickListener(this);
        findViewById(R.id.quickapp2).setOnClickListener(this);

        findViewById(R.id.skin).setOnClickListener(this);

        img_fitshow = findViewById(R.id.img_fitshow);
        img_userphoto = findViewById(R.id.img_userphoto);
        tvUsername = findViewById(R.id.tvUsername);

        // With ELIGA the tile shows a fixed logo and label. Otherwise the user photo and nickname
        // are restored only if someone is already logged in; later changes arrive through the
        // LOGIN and LOGOUT broadcasts.
        if (AppConfig.UseELIGA) {
            img_fitshow.setImageResource(R.drawable.logo_eliga);
            tvUsername.setText("专业");
        } else {
            if (Utility.isLogin) {
                img_userphoto.setImageBitmap(Utility.PERSON.getPhoto_bitmap());
                tvUsername.setText(Utility.PERSON.getNickname());

                img_userphoto.setVisibility(View.VISIBLE);
                img_userphoto.invalidate();
                img_fitshow.setVisibility(View.INVISIBLE);
            }
        }

        findViewById(R.id.cleancache).setOnClickListener(this);

        // Starts ControlerService with the literal action string "null", unlike the LocalMusic
        // action that stopPlay sends.
        Intent intent_boot = new Intent(this, ControlerService.class);
        intent_boot.setAction("null");
        startService(intent_boot);

        // Local broadcasts for login, logout and treadmill status, all handled by
        // broadcastReceiver; unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvatec.treadmill.action.LOGIN");
        filter.addAction("com.telvatec.treadmill.action.LOGOUT");
        filter.addAction("com.telvatec.treadmill.action.TREADMILL_STATUS");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

        // Registered with the system rather than LocalBroadcastManager, because the alarm's
        // PendingIntent delivers its broadcast through the system.
        IntentFilter intent = new IntentFilter();
        intent.addAction(ACTION_UPDATE_WEATHER);
        registerReceiver(UpdateWeatherReceiver, intent);

        // Starts location updates; results arrive in mListener, which may change the city and
        // trigger the weather alarm.
        initBDLocation();

        // Shows the saved city immediately, before any location fix, as long as it is non-empty.
        String cityname = (String) GlobleConfig.config.get("CityName");
        if (cityname != null && !cityname.isEmpty()) {
            tvCity.setText(cityname);
        }
        // Shows weather from the cached weather.json until the first hourly query returns.
        LoadWeather();

        Log.d(TAG, "instanceCount=" + instanceCount);
        instanceCount++;
        // The first creation in the process clears FirstTime so that activity recreation skips
        // this block.
        if (FirstTime) {
            FirstTime = false;
            SharedPreferences pref = getSharedPreferences("statistics", MODE_PRIVATE);
            long TotalDistance = pref.getLong("TotalDistance", 0);
            long SumDistance = pref.getLong("SumDistance", 0);

            // TotalDistance is reset to 0 when the maintenance prompt is confirmed, so it should
            // not exceed SumDistance. If it does, it is clamped and saved; for example 5000
            // against 3000 stores 3000.
            if (TotalDistance > SumDistance) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("TotalDistance", SumDistance);
                editor.commit();
                TotalDistance = SumDistance;
            }
            GlobleConfig.SumOilDistance = pref.getFloat("SumOilDistance", 0f);
            GlobleConfig.SumDistance = pref.getLong("SumDistance", 0);

            // Converts with the miles-per-kilometre factor; the compound assignment truncates back
            // to long, so 1000 becomes 621.
            if (GlobleConfig.ImperialUnit){
                TotalDistance *= 0.6213712f;
            }



            // A MaintenancePeriod of 300 gives a threshold of 300000 in TotalDistance's units. A
            // period of 0 disables the prompt.
            int maintenance = AppConfig.MaintenancePeriod * 1000;
            if (maintenance != 0) {
                if (TotalDistance >= maintenance) {
                    // Delayed one second through MSG_OIL so that ShowOilMsg runs after onCreate
                    // has finished.
                    mHandler.sendEmptyMessageDelayed(MSG_OIL, 1000);
                }
            }

            // AppConfig.Sleep counts minutes up to 100 and seconds above that. For example 10
            // gives 600000 ms and 300 gives 300000 ms; 0 is turned into Integer.MAX_VALUE below.
            int sleep = AppConfig.Sleep * 60 * 1000;
            if (AppConfig.Sleep > 100) {
                sleep = AppConfig.Sleep * 1000;
            }
            int time = 0;
            // If the setting is missing, time stays 0, which differs from any sleep value, so the
            // command below still runs.
            try {
                time = Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (sleep == 0) {
                sleep = Integer.MAX_VALUE;
            }
            Log.d(TAG, "SLEEP time " + time + " " + sleep);
            // The system screen_off_timeout setting is rewritten through SuUtil.exec only when it
            // differs from the computed value.
            if (time != sleep) {
                SuUtil.exec("settings put system screen_off_timeout " + sleep);
            }
        }
        // Needed for OnFinish to receive FinishEvent; paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        Log.d(TAG, "getCallingPackage()=" + this.getCallingPackage());
        Log.d(TAG, "getCallingActivity()=" + this.getCallingActivity());
    }

    private void LoadWallpaperConfig() {
        int wallpaperid = 0;
        Uri uri = null;
        Drawable drawable = null;
        SharedPreferences pref = getSharedPreferences("skin", MODE_PRIVATE);
        String wallpaperUri = pref.getString("wallpaper", "drawable://" + R.drawable.wallpaper1);
        uri = Uri.parse(wallpaperUri);
        if (uri.getScheme().equals("drawable")) {
            String path = uri.getAuthority();
            // For the drawable scheme, the authority holds the numeric resource id.
            wallpaperid = Integer.parseInt(path);

            int[] Wallpapers = new int[]{
                    R.drawable.wallpaper1,
                    R.drawable.wallpaper2,
                    R.drawable.wallpaper3,
                    R.drawable.wallpaper4,
                    R.drawable.wallpaper5,
                    R.drawable.wallpaper6,
                    R.drawable.wallpaper7,
                    R.drawable.wallpaper8,
            };
            // Only an id that is one of the eight built-in wallpapers is loaded; any other stored
            // id leaves drawable null and triggers the fallback.
            boolean Verify = false;
            for (int i = 0; i < Wallpapers.length; i++) {
                if (wallpaperid == Wallpapers[i]) {
                    Verify = true;
                    break;
                }
            }
            if (Verify) {
                try {
                    drawable = getResources().getDrawable(wallpaperid);
                } catch (Exception e) {

                }
            }
        } else {
            String filepath = uri.getPath();
            // createFromPath returns null when the file cannot be decoded, which also leads to the
            // fallback.
            drawable = Drawable.createFromPath(filepath);
        }
        if (drawable == null) {
            wallpaperid = R.drawable.wallpaper1;
            drawable = getResources().getDrawable(wallpaperid);
            uri = Uri.parse("drawable://" + wallpaperid);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("wallpaper", uri.toString());
            editor.apply();
        }
        // onResume applies this object to the root view.
        GlobleConfig.wallpaper = new Wallpaper(uri, drawable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.realview:
                startRunRealview();
                break;
            case R.id.quickstart:
                // A single quick button: when idle it resets parameters, selects manual mode and
                // starts; when running it stops; when paused it resumes. Its icon changes only
                // later, through status broadcasts or onResume.
                if (Treadmill.getStatus() == Treadmill.STATIC) {
                    Treadmill.initTreadmillParameter();
                    Treadmill.setRunningMode(Treadmill.MODE_MANUAL);
                    StartRun();
                } else if (Treadmill.isTreadmillRunning()) {
                    StopRun();
                } else if (Treadmill.getStatus() == Treadmill.PAUSE) {
                    StartRun();
                }
                break;
            case R.id.quickstop:
                // Acts only for status 50, the same value for which the status receiver shows this
                // stop button; the button look is reset here at once rather than waiting for a
                // broadcast.
                int status = Treadmill.getStatus();
                if (status == 50) {
                    StopRun();
                    img_quickstart.setImageResource(R.drawable.ic_startkey);
                    txt_quickstart.setText(R.string.quick_start);
                    quickstart.setBackgroundResource(R.color.start);
                    quickstop.setVisibility(View.GONE);
                }
                break;
            case R.id.setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.sport:
                startActivity(new Intent(this, SportActivity.class));
                break;
            case R.id.weather:
                Intent intent = new Intent(this, CitySelectionAcitivity.class);
                // The request code R.id.weather is the one onActivityResult checks to accept the
                // city selection.
                startActivityForResult(intent, R.id.weather);
                break;
            case R.id.wifi:
                startActivity(new Intent(this, WifiActivity.class));
                break;
            case R.id.user:
                // With ELIGA the tile opens ProTestActivity. Otherwise it opens the login dialog,
                // created once and reused, when nobody is logged in, or SelfActivity when someone
                // is.
                if (AppConfig.UseELIGA) {
                    startActivity(new Intent(this,ProTestActivity.class));
                } else {
                    if (!Utility.isLogin) {
                        if (mLoginDialog == null) {
                            mLoginDialog = new LoginDialog(this);
                        }
                        mLoginDialog.show();
                    } else {
                        startActivity(new Intent(this, SelfActivity.class));
                    }
                }
                break;
            case R.id.internet:
                new AppsDialog(this).show();
                break;
            case R.id.map:
                if (Treadmill.getStatus() == Treadmill.STATIC) {
                    Intent intent1 = new Intent(this, MapActivity.class);
                    intent1.putExtra("location", GlobleConfig.mLocation);
                    startActivity(intent1);
                } else if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
                    if (Treadmill.getRunningMode() == Treadmill.MODE_MAP) {
                        startActivity(new Intent(this, MapActivity.class));
                    } else if (Treadmill.getRunningMode() == Treadmill.MODE_MANUAL) {
                        Intent intent1 = new Intent(this, MapActivity.class);
                        intent1.putExtra("location", GlobleConfig.mLocation);
                        startActivity(intent1);
                    }
                }
                break;
            case R.id.skin:
                startActivity(new Intent(this, SkinActivity.class));
                break;
            case R.id.localmusic:
                startActivity(new Intent(this, LocalMusicActivity.class));
                break;
            case R.id.localvideo:
                startActivity(new Intent(this, LocalVideoActivity.class));
                break;
            // Other apps are killed except the target, which is then launched: a fixed video
            // package for LangID 0, a different one otherwise. stopPlay runs only if the launch
            // intent existed.
            case R.id.quickapp1:
                boolean success = false;
                if (AppConfig.LangID == 0) {
                    memInfo.KillOtherAppExclude(this, "com.qiyi.video.pad");
                    success = toOtherApp("com.qiyi.video.pad");
                } else {
                    memInfo.KillOtherAppExclude(this, "com.google.android.youtube");
                    success = toOtherApp("com.google.android.youtube");
                }
                if (success) {
                    stopPlay();
                }
                break;
            // LangID 0 goes to the TV app chooser; other languages kill apps except the browser
            // package and launch it.
            case R.id.quickapp2:
                boolean success1 = false;
                if (AppConfig.LangID == 0) {
                    success1 = toTvApp();
                } else {
                    memInfo.KillOtherAppExclude(this, "com.android.chrome");
                    success1 = toOtherApp("com.android.chrome");
                }
                if (success1) {
                    stopPlay();
                }
                break;
            case R.id.datetime:
                // Lollipop and later open the date settings through the settings action; older
                // systems use an explicit settings component. Both record a name in
                // ControlerService.mCurrentActivityName before launching, and then show the float
                // window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ControlerService.mCurrentActivityName = "android.settings.DATE_SETTINGS";
                    Intent intent1 = new Intent();
                    intent1.setAction("android.settings.DATE_SETTINGS");
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.putExtra("show_drawer_menu", false);
                    startActivity(intent1);
                } else {
                    ControlerService.mCurrentActivityName = "com.android.settings";
                    final ComponentName component;
                    final Intent intent1;
                    component = new ComponentName("com.android.settings", "com.android.settings.DateTimeSettingsSetupWizard");
                    intent1 = new Intent();
                    intent1.setComponent(component);
                    intent1.setAction("android.intent.action.VIEW");
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);
                }
                FloatWindowManager.showFloatWindow(getApplicationContext());
                break;
            case R.id.cleancache:
                // Only the first tap starts a clean; later taps are ignored until MSG_CLEAN_END
                // clears the flag.
                if (!cleaning) {
                    cleaning = true;
                    mHandler.sendEmptyMessage(MSG_CLEAN);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the maintenance prompt, but not while the treadmill reports ERROR and not while a
     * previous prompt is still showing.
     */
    private void ShowOilMsg() {
        if (Treadmill.getStatus() == Treadmill.ERROR) {
            return;
        }
        if (mInfoDialog != null) {
            if (mInfoDialog.isShowing()) {
                return;
            }
        }
        mInfoDialog = new InfoDialog(this);
        mInfoDialog.setCanceledOnTouchOutside(true);
        mInfoDialog.setCancelable(true);
        mInfoDialog.setTitle(R.string.prompt_top);
        if (GlobleConfig.ImperialUnit) {
            // The imperial or metric message is formatted with the configured MaintenancePeriod.
            mInfoDialog.setMessage(getString(R.string.over_300mi, AppConfig.MaintenancePeriod));
        } else {
            mInfoDialog.setMessage(getString(R.string.over_300km, AppConfig.MaintenancePeriod));
        }
        // The button labelled "sure" resets TotalDistance to 0, so the prompt does not come back
        // on the next process start; "cancel" only dismisses it.
        mInfoDialog.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = getSharedPreferences("statistics", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putLong("TotalDistance", 0);
                edit.commit();
            }
        });
        mInfoDialog.setPositiveButton(R.string.cancel, null);
        mInfoDialog.show();
    }

    /**
     * The field is initialised while the activity is constructed on the main thread, so its
     * messages are handled there and may touch views.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_CLEAN) {
                Log.d(TAG, "clean...");
                Utility.showToast(XGZHomeActivity.this, R.string.starting_clean, Toast.LENGTH_LONG);
                // Free memory is sampled before killing apps and clearing caches, carried in arg1
                // (cast to int), and compared one second later. For example old 500000 and now
                // 520000 give (20000)/1024 = 19.
                long unusedOld = memInfo.getmem_UNUSED(XGZHomeActivity.this);
                memInfo.KillApp(XGZHomeActivity.this);
                memInfo.clearCache(XGZHomeActivity.this);
                Message clean_msg = mHandler.obtainMessage();
                clean_msg.what = MSG_CLEAN_END;
                clean_msg.arg1 = (int) unusedOld;
                mHandler.sendMessageDelayed(clean_msg, 1000);
            } else if (msg.what == MSG_CLEAN_END) {
                long unusedOld = msg.arg1;
                long unusedNow = memInfo.getmem_UNUSED(XGZHomeActivity.this);
                long total_free = (unusedNow - unusedOld) / 1024;
                // If free memory shrank meanwhile, the toast reports 0 instead of a negative
                // amount.
                if (total_free < 0) {
                    total_free = 0;
                }
                Log.d(TAG, "unusedOld=" + unusedOld + " unusedNow=" + unusedNow);
                Utility.showToast(XGZHomeActivity.this, getString(R.string.total_free, total_free), Toast.LENGTH_SHORT);
                cleaning = false;
            } else if (msg.what == MSG_UPDATE_WEATHER) {
                // Armed once: fires first at the current elapsed time, then hourly, without waking
                // the device. Each firing broadcasts ACTION_UPDATE_WEATHER to
                // UpdateWeatherReceiver.
                if (mPiUpdateWeather == null) {
                    Intent intent_update_weather = new Intent(ACTION_UPDATE_WEATHER);
                    mPiUpdateWeather = PendingIntent.getBroadcast(XGZHomeActivity.this, 0, intent_update_weather, 0);
                    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    am.setRepeating(
                            AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime(),
                            AlarmManager.INTERVAL_HOUR,
                            mPiUpdateWeather);
                }
                // Runs on every MSG_UPDATE_WEATHER, which means every network fix, even after the
                // alarm is already armed.
                StatisticsUtil.send();
            } else if (msg.what == MSG_OIL) {
                ShowOilMsg();
            }

        }
    };

    /**
     * lastLocType limits the log lines to changes of result type; every fix still goes through the
     * handling below.
     */
    private BDLocationListener mListener = new BDLocationListener() {
        int lastLocType = 0;

        @Override
        public void onReceiveLocation(BDLocation location) {
            int locType = location.getLocType();
            if (lastLocType != locType) {
                lastLocType = locType;
                if (locType == 61) {
                    Log.d(TAG, locType + " GPS定位成功");
                } else if (locType == 161) {
                    Log.d(TAG, locType + " 网络定位成功");
                } else if (locType == 66) {
                    Log.d(TAG, locType + " 离线定位成功 ");
                } else if (locType == 167) {
                    Log.d(TAG, locType + " 服务端网络定位失败");
                } else if (locType == 63) {
                    Log.d(TAG, locType + " 网络不同导致定位失败，请检查网络是否通畅");
                } else if (locType == 62) {
                    Log.d(TAG, locType + " 无法获取有效定位依据导致定位失败");
                }
            }
            // Types logged as failures (167, 63, 62) return here without replacing the stored
            // location; all other types continue.
            if (locType == 167 || locType == 63 || locType == 62) {
                return;
            }
            // The last good fix is kept globally so that MapActivity can receive it.
            GlobleConfig.mLocation = location;

            String cityname = location.getCity();
            if (cityname != null && !cityname.isEmpty()) {
                Log.d(TAG, cityname + " " + location.getDistrict());
                // The city and district are mapped to a weather code through WeatherCode_db. Only
                // a non-empty code that differs from the saved one changes anything: the city name
                // is then taken from the database, and config, preferences and label are updated
                // together.
                WeatherCode_db db = new WeatherCode_db(XGZHomeActivity.this);
                String weatherCode = db.getWeatherCode(cityname, location.getDistrict());
                Log.d(TAG, "WeatherCode=" + weatherCode);

                if (weatherCode != null && !weatherCode.isEmpty()) {
                    String lastWeatherCode = (String) GlobleConfig.config.get("WeatherCode");
                    if (!weatherCode.equals(lastWeatherCode)) {
                        cityname = db.getCityName(weatherCode);
                        GlobleConfig.config.put("WeatherCode", weatherCode);
                        GlobleConfig.config.put("CityName", cityname);
                        SharedPreferences pref = getSharedPreferences("location", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("WeatherCode", weatherCode);
                        editor.putString("CityName", cityname);
                        editor.apply();

                        tvCity.setText(cityname);
                    }
                }
            }

            // Only type 161, logged as a network fix, arms the weather alarm and sends statistics.
            if (locType == 161) {
                mHandler.sendEmptyMessage(MSG_UPDATE_WEATHER);
            }

            // After the first fix of type 61 or 161 the service is stopped; other successful types
            // keep it running.
            if (locType == 61 || locType == 161) {
                locationService.stop();
            }
        }
    };

    private LocationService locationService;

    private void initBDLocation() {
        // The location service belongs to MyApplication and is shared; the listener is registered
        // before start so it is in place when fixes begin.
        locationService = ((MyApplication) getApplication()).locationService;
        locationService.registerListener(mListener);
        locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        locationService.start();
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // LOGIN shows the user's photo and nickname in place of the fitshow logo; LOGOUT
            // restores the default icon, logo and label.
            String action = intent.getAction();
            if (action.equals("com.telvatec.treadmill.action.LOGIN")) {
                img_userphoto.setVisibility(View.VISIBLE);
                img_userphoto.setImageBitmap(Utility.PERSON.getPhoto_bitmap());
                img_userphoto.invalidate();
                tvUsername.setText(Utility.PERSON.getNickname());
                img_fitshow.setVisibility(View.INVISIBLE);
            } else if (action.equals("com.telvatec.treadmill.action.LOGOUT")) {
                img_userphoto.setImageResource(R.drawable.ic_user);
                img_userphoto.invalidate();
                img_userphoto.setVisibility(View.INVISIBLE);
                img_fitshow.setVisibility(View.VISIBLE);
                tvUsername.setText(R.string.fitshow);
            } else if (action.equals("com.telvatec.treadmill.action.TREADMILL_STATUS")) {
                // Missing status defaults to 0, which matches no branch. 30 shows pause or stop
                // depending on HavePause; 50 shows start with the stop button visible; 80, 60 and
                // 10 show start with it hidden; other values leave the look unchanged.
                int status = intent.getIntExtra("status", 0);
                if (status == 30) {
                	if(AppConfig.HavePause){
                		img_quickstart.setImageResource(R.drawable.ic_pausekey);
                		txt_quickstart.setText(R.string.quick_pause);
                		quickstart.setBackgroundResource(android.R.color.holo_orange_dark);
                		quickstop.setVisibility(View.GONE);
                	}else{
                		img_quickstart.setImageResource(R.drawable.ic_stopkey);
                		txt_quickstart.setText(R.string.quick_stop);
                		quickstart.setBackgroundResource(R.color.stop);
                		quickstop.setVisibility(View.GONE);
                	}
                } else if (status == 50) {
                    img_quickstart.setImageResource(R.drawable.ic_startkey);
                    txt_quickstart.setText(R.string.quick_start);
                    quickstart.setBackgroundResource(R.color.start);
                    quickstop.setVisibility(View.VISIBLE);
                } else if (status == 80) {
                    img_quickstart.setImageResource(R.drawable.ic_startkey);
                    txt_quickstart.setText(R.string.quick_start);
                    quickstart.setBackgroundResource(R.color.start);
                    quickstop.setVisibility(View.GONE);
                } else if (status == 60) {
                    img_quickstart.setImageResource(R.drawable.ic_startkey);
                    txt_quickstart.setText(R.string.quick_start);
                    quickstart.setBackgroundResource(R.color.start);
                    quickstop.setVisibility(View.GONE);
                } else if (status == 10) {
                    img_quickstart.setImageResource(R.drawable.ic_startkey);
                    txt_quickstart.setText(R.string.quick_start);
                    quickstart.setBackgroundResource(R.color.start);
                    quickstop.setVisibility(View.GONE);
                }
            }
        }
    };

    //开始运动
    private void startRunRealview() {
        Log.d(TAG, "startRunRealview");
        // Both the idle branch and the running or paused branch open the scenario dialog; in any
        // other state the tap does nothing.
        if (Treadmill.getStatus() == Treadmill.STATIC) {
            mParamSettingDialog = new ScenarioSelectDialog(this);
            mParamSettingDialog.show();
        } else if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
            mParamSettingDialog = new ScenarioSelectDialog(this);
            mParamSettingDialog.show();
        }
    }

    /**
     * Asks the float-window side, through a local broadcast with value 50, to start; the button
     * look is not changed here.
     */
    private void StartRun() {
        Intent intent = new Intent();
        intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same broadcast as StartRun, with value 88.
     */
    private void StopRun() {
        Intent intent = new Intent();
        intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 88);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Home screen swallows all key presses
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super.onKeyDown, so the base class never receives key-down
        // events from this screen.
        return false;
    }

    /**
     * The launch intent is null when the package is absent or has no launcher entry; returning
     * false then tells onClick to skip stopPlay.
     */
    private boolean toOtherApp(String packagename) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packagename);
        if (intent != null) {
            startActivity(intent);
            FloatWindowManager.showFloatWindow(getApplicationContext());
            return true;
        }
        return false;
    }

    /**
     * Tries two TV packages in order and uses the first that has a launch intent. Before launching
     * it records the class name, mutes audio focus, kills other apps except the target and shows
     * the float window.
     */
    private boolean toTvApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.elinkway.tvlive2");
        Intent intent1 = getPackageManager().getLaunchIntentForPackage("com.dianshijia.newlive");
        if (intent != null) {
            ControlerService.mCurrentActivityName = intent.getComponent().getClassName();
            ControlerService.muteAudioFocus(getApplicationContext(), true);
            memInfo.KillOtherAppExclude(this, "com.elinkway.tvlive2");
            FloatWindowManager.showFloatWindow(getApplicationContext());
            startActivity(intent);
            return true;
        } else if (intent1 != null) {
            ControlerService.mCurrentActivityName = intent1.getComponent().getClassName();
            ControlerService.muteAudioFocus(getApplicationContext(), true);
            memInfo.KillOtherAppExclude(this, "com.dianshijia.newlive");
            FloatWindowManager.showFloatWindow(getApplicationContext());
            startActivity(intent1);
            return true;
        }
        return false;
    }

    /**
     * Sends music_command 50 with the LocalMusic action to ControlerService; called only after
     * another app was launched.
     */
    private void stopPlay() {
        Intent intent = new Intent(this, ControlerService.class);
        intent.setAction("com.telvatec.treadmill.action.LocalMusic");
        intent.putExtra("music_command", 50);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the quick button from the current Treadmill state, using the same looks the
        // status receiver applies: running shows pause or stop by HavePause, paused shows start
        // with the stop button, anything else shows start alone.
        if (Treadmill.isTreadmillRunning()) {
        	if (AppConfig.HavePause) {
        		img_quickstart.setImageResource(R.drawable.ic_pausekey);
        		txt_quickstart.setText(R.string.quick_pause);
        		quickstart.setBackgroundResource(android.R.color.holo_orange_dark);
        	} else {
        		img_quickstart.setImageResource(R.drawable.ic_stopkey);
        		txt_quickstart.setText(R.string.quick_stop);
        		quickstart.setBackgroundResource(R.color.stop);
        	}
        	quickstop.setVisibility(View.GONE);
        } else if (Treadmill.getStatus() == Treadmill.PAUSE) {
            img_quickstart.setImageResource(R.drawable.ic_startkey);
            txt_quickstart.setText(R.string.quick_start);
            quickstart.setBackgroundResource(R.color.start);
            quickstop.setVisibility(View.VISIBLE);
        } else {
            img_quickstart.setImageResource(R.drawable.ic_startkey);
            txt_quickstart.setText(R.string.quick_start);
            quickstart.setBackgroundResource(R.color.start);
            quickstop.setVisibility(View.GONE);
        }

        // The user tile is hidden when NoLogin or NoShowFitshow is set. Under ELIGA its visibility
        // is left as the layout defines it.
        if (!AppConfig.UseELIGA) {
            if (AppConfig.NoLogin) {
                user.setVisibility(View.GONE);
            } else if (AppConfig.NoShowFitshow) {
                user.setVisibility(View.GONE);
            } else {
                user.setVisibility(View.VISIBLE);
            }
        }

        // Read from GlobleConfig.wallpaper on every resume rather than once, so a new Wallpaper
        // object stored there is applied on return.
        findViewById(R.id.root).setBackground(GlobleConfig.wallpaper.drawable);
    }

    @Override
    protected void onDestroy() {
        // Each receiver, listener and EventBus registration made in onCreate is released here; the
        // location service is stopped as well.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        unregisterReceiver(UpdateWeatherReceiver);
        locationService.unregisterListener(mListener);
        locationService.stop();
        EventBus.getDefault().unregister(this);
        if (instanceCount > 0) {
            instanceCount--;
        }
        Log.d(TAG, "onDestroy");
    }

    /**
     * Missing entries default to empty strings, so after this call both config values are
     * non-null.
     */
    private void LoadConfig() {
        SharedPreferences pref;
        String WeatherCode, CityName;

        pref = getSharedPreferences("location", MODE_PRIVATE);
        WeatherCode = pref.getString("WeatherCode", "");
        CityName = pref.getString("CityName", "");

        GlobleConfig.config.put("WeatherCode", WeatherCode);
        GlobleConfig.config.put("CityName", CityName);
    }

    /**
     * Reads the cached weather.json with Gson. If the realtime date is today it shows realtime
     * data; otherwise it searches the forecast for today's entry. Any exception, such as a missing
     * file or a bad number, is logged and leaves the views unchanged.
     */
    private void LoadWeather() {
        if (Utility.FilesDir != null && !Utility.FilesDir.isEmpty()) {
            Utility.FilesDir = getFilesDir().getPath();
        }
        Gson gson = new Gson();
        InputStreamReader reader = null;

        try {
            reader = new InputStreamReader(new FileInputStream(Utility.FilesDir + "/weather.json"));
            mWeather = gson.fromJson(reader, Weather.class);
            if (mWeather == null) {
                return;
            }
            // Dates are compared as "yyyy-MM-dd" strings, so a cached file from an earlier day
            // falls through to the forecast search.
            String todaystr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (todaystr.equals(mWeather.realtime.date)) {
                weatherpic.setImageLevel(Integer.parseInt(mWeather.realtime.weather.img));
                temperature.setText(mWeather.realtime.weather.temperature + " ℃ " + mWeather.realtime.weather.info);
            } else {
                List<Weather.WeatherEntity> weatherEntities = mWeather.weather;
                for (int i = 0; i < weatherEntities.size(); i++) {
                    Weather.WeatherEntity entity = weatherEntities.get(i);
                    if (todaystr.equals(entity.date) && entity.info != null) {
                        // In a forecast day list, index 0 is the image level, index 1 the
                        // description and index 2 the temperature.
                        weatherpic.setImageLevel(Integer.parseInt(entity.info.day.get(0)));
                        temperature.setText(entity.info.day.get(2) + " ℃ " + entity.info.day.get(1));
                        break;
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Queries weather off the UI thread and stores the result in mWeather; onPostExecute then
     * shows its realtime data on the UI thread. The String result is always null and is not used.
     */
    class QueryWeather extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            mWeather = Query.queryWeather(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d(TAG, "mWeather=" + (mWeather != null));
            try {
                if (mWeather != null) {
                    weatherpic.setImageLevel(Integer.parseInt(mWeather.realtime.weather.img));
                    temperature.setText(mWeather.realtime.weather.temperature + " ℃ " + mWeather.realtime.weather.info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final BroadcastReceiver UpdateWeatherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fired by the hourly alarm; no query is made until a weather code has been saved.
            if (intent.getAction().equals(ACTION_UPDATE_WEATHER)) {
                Log.d(TAG, "recv ACTION_UPDATE_WEATHER");
                String weatherCode = (String) GlobleConfig.config.get("WeatherCode");
                if (weatherCode != null && !weatherCode.isEmpty()) {
                    new QueryWeather().execute(weatherCode);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the city selection started from the weather tile. A code equal to the saved
        // one changes nothing; a new code is saved to config and preferences, shown, and queried
        // at once.
        if (requestCode == R.id.weather) {
            Log.d(TAG, "onActivityResult=" + resultCode);
            if (resultCode == RESULT_OK) {
                String cityname = data.getStringExtra("CityName");
                String weatherCode = data.getStringExtra("WeatherCode");
                String lastWeatherCode = (String) GlobleConfig.config.get("WeatherCode");
                if (!weatherCode.equals(lastWeatherCode)) {
                    GlobleConfig.config.put("WeatherCode", weatherCode);
                    GlobleConfig.config.put("CityName", cityname);
                    SharedPreferences pref = getSharedPreferences("location", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("WeatherCode", weatherCode);
                    editor.putString("CityName", cityname);
                    editor.apply();
                    tvCity.setText(cityname);
                    new QueryWeather().execute(weatherCode);
                }
            }
        }
    }

    /**
     * Runs on the main thread when a FinishEvent is posted, and closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnFinish(Event.FinishEvent event) {
        Log.d(TAG, "OnFinish()");
        finish();
    }
}
