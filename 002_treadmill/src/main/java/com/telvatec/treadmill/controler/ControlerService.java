/*
 * Runs the app's long-lived foreground service that links the treadmill's serial control board
 * with the Android screens. A monitor thread reads framed bytes from the board and turns them into
 * key presses, pulse, speed, incline, step, range and version data. It writes these into the
 * static Treadmill and config classes and hands screen work to a Handler created with the service.
 * A 100 ms thread ramps the actual speed toward the target and drives the stop, pause and finish
 * sequence. A one-second thread and a scheduled one-second tick resend running parameters to the
 * board and collect sport points for upload. Broadcast receivers for float-window buttons,
 * network, USB, screen and alarm events post into the same handler, and local broadcasts tell
 * activities to redraw. The service also plays local music through one MediaPlayer driven by
 * start-service intents and exposes its state through a local binder; onCreate wires up the port,
 * threads and receivers that onDestroy tears down.
 */
package com.telvatec.treadmill.controler;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.FLoatWindow.InfoFloatView;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.activity.AppConfActivity;
import com.telvatec.treadmill.activity.ModeActivity;
import com.telvatec.treadmill.activity.ProgramActivity;
import com.telvatec.treadmill.activity.VlcVideoActivity;
import com.telvatec.treadmill.activity.XGZHomeActivity;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.Event;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.bean.MusicBean;
import com.telvatec.treadmill.bean.Person;
import com.telvatec.treadmill.bean.Result;
import com.telvatec.treadmill.util.ActivityUtil;
import com.telvatec.treadmill.util.GetAllMusicFromSD;
import com.telvatec.treadmill.util.ImageUtil;
import com.telvatec.treadmill.util.KeyProcess;
import com.telvatec.treadmill.util.NetConnect;
import com.telvatec.treadmill.util.RuningUtil;
import com.telvatec.treadmill.util.SerialPort;
import com.telvatec.treadmill.util.SportPointsDataUtil;
import com.telvatec.treadmill.util.SuUtil;
import com.telvatec.treadmill.util.UpdateManager;
import com.telvatec.treadmill.util.UploadDataUtil;
import com.telvatec.treadmill.util.Utility;
import com.telvatec.treadmill.util.memInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends IntentService, but its work arrives through the overridden onStartCommand, its receivers
 * and its own threads. Most run state lives in the static Treadmill, FloatWindowManager, AppConfig
 * and GlobleConfig classes. The fields here are mostly thread handles, player state and latches,
 * and several threads read or write them at the same time.
 */
public class ControlerService extends IntentService {
    private static final String TAG = "ControlService";

    public static final String ACTION_LOCAL_MUSIC = "com.telvatec.treadmill.action.LOCAL_MUSIC";
    public static final String ACTION_FLOAT_WINDOW = "com.telvatec.treadmill.action.FLOAT_WINDOW";
    public static final String ACTION_ADJUST_TREADMILL = "com.telvatec.treadmill.action.ADJUST_TREADMILL";

    /**
     * Extra key on ACTION_LOCAL_MUSIC broadcasts; its int value is one of the LOCAL_MUSIC_* codes
     * declared further down.
     */
    public static final String LOCAL_MUSIC_VALUE = ACTION_LOCAL_MUSIC + ".value";
    /**
     * VALUE holds one of the int button codes such as START_KEY_FLOAT_VIEW_START_KEY_VALUE. PARAM
     * holds that button's argument: a target speed, an absolute incline or a countdown second.
     */
    public static final String FLOAT_WINDOWS_BROADCAST_VALUE = ACTION_FLOAT_WINDOW + ".value";
    public static final String FLOAT_WINDOWS_BROADCAST_PARAM = ACTION_FLOAT_WINDOW + ".param";

    /**
     * Study broadcasts carry a key or function code in VALUE. Frames that start with 0xFB also
     * carry a second byte in VALUE2.
     */
    public static final String TREADMILL_STUDY_BROADCAST_VALUE = "com.telvatec.treadmill.action.TREADMILL_STUDY.value";
    public static final String TREADMILL_STUDY_BROADCAST_VALUE2 = "com.telvatec.treadmill.action.TREADMILL_STUDY.value2";

    public static final String ACTION_TREADMILL_STUDY = "com.telvatec.treadmill.action.TREADMILL_STUDY";
    public static final String ACTION_TREADMILL_STATUS = "com.telvatec.treadmill.action.TREADMILL_STATUS";
    public static final String ACTION_REFLASH_SPORTDATA = "com.telvatec.treadmill.action.REFLASH_SPORTDATA";
    public static final String ACTION_BLUETOOTH = "com.telvatec.treadmill.action.BLUETOOTH";
    public static final String ACTION_ONE_HOUR = "com.telvatec.action.ONE_HOUR";

    public static final String NO_USE_STRING = "NO_USE_STRING";
    /**
     * Sentinel 65535 that the LocalBinder getters return when no MediaPlayer exists, so callers
     * can tell "no player" from a real position or duration.
     */
    public static final int NO_USE_VALUE = 0xFFFF;

    public static final String EXTRA_VALUE = "value";
    public static final String EXTRA_COMMAND = "command";
    /**
     * Codes for EXTRA_COMMAND on ACTION_REFLASH_SPORTDATA. They tell listeners which part changed.
     * Many refresh broadcasts here carry no command at all and leave the choice to the receiver's
     * default.
     */
    public static final int COMMAND_UPDATE_ALL = 0;
    public static final int COMMAND_CLEAR = 1;
    public static final int COMMAND_UPDATE_PULSE = 2;
    public static final int COMMAND_UPDATE_STEP = 3;
    public static final int COMMAND_UPDATE_UNIT = 4;
    public static final int COMMAND_BIG_SPEED = 5;
    public static final int COMMAND_UPDATE_SPEED = 6;
    public static final int COMMAND_UPDATE_INCLINE = 7;
    public static final int COMMAND_UPDATE_TARGET_SPEED = 8;
    public static final int COMMAND_UPDATE_PRO_DATA = 9;

    public static final String EXTRA_BLUETOOTH_STATUS = "bluetooth_state";

    public static final String EXTRA_STATUS = "status";   //设备当前状态

    public static final String ACTION_GET_ACTIVITY = "com.ttpaobu.telvatec.Controler.ControlerService.FloatWindow";

    public static final String EXTRA_ACTIVITY = "activity";

    public static final String EXTRA_ACTIVITYNAME = ACTION_GET_ACTIVITY + ".param";

    /**
     * Requests transient music focus when bMute is true and abandons focus otherwise, passing a
     * null listener both times. Returns true only when the AudioManager answers
     * AUDIOFOCUS_REQUEST_GRANTED, and false at once for a null context. playMusic calls it with
     * true before preparing a track; the stop command and player teardown call it with false.
     */
    public static boolean muteAudioFocus(Context context, boolean bMute) {
        if (context == null) {
            return false;
        }
        AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean result = false;
        if (bMute) {
            int status = audioMgr.requestAudioFocus(null,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            result = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == status);
        } else {
            int status = audioMgr.abandonAudioFocus(null);
            result = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == status);
        }
        return result;
    }

    public final static String ACTION_GET_CURRENTACTIVITY = "com.telvatec.action.GET_CURRENTACTIVITY";
    public final static String WIFI_STATUS = "com.telvatec.treadmill.control.ControlerService.WifiStatus";
    public final static int WIFI_DISCONNECT = 10;
    public final static int WIFI_CONNECT = 20;
    public final static int USER_LOGIN = 30;
    public final static int USER_OUTLOGIN = 40;

    public final static int GET_CURRENT_ACTIVITY  = 112;

    /**
     * Created lazily on the first MSG_CONNECT_WIFI message, reused for later update checks, and
     * released in onDestroy.
     */
    private UpdateManager manager;
    /**
     * 'what' codes handled only by handleMessage. They only need to be distinct from each other,
     * because the public float-window codes below travel in an intent extra rather than in
     * Message.what. The toast message uses the literal 655 instead of a named constant.
     */
    private final static int
            REFRESH_RUNNING_PARAMETER = 10,
            DISPLAY_RUNNING_ACHIEVEMENT = 30,
            RESET_TREADMILL_PARAMETER = 40,
            CREATE_SPORTDATA_FLOAT_WINDOW = 70,
            REMOVE_SPORTDATA_FLOAT_WINDOW = 71,
            CREATE_START_FLOAT_WINDOW = 80,
            CREATE_SAFEKEY_FLOAT_WINDOW = 90,
            ERROR_ZY_DRIVER = 100,
            ERROR_ZY_INVERTER = 231,
            MSG_DISPOSE_VOLUME_ADD_KEY = 240,
            MSG_DISPOSE_VOLUME_SUB_KEY = 250,
            MEDIA_NEXT_SONG = 251,
            MEDIA_PRE_SONG = 252,
            MEDIA_PLAY_PAUSE = 253,
            MEDIA_MUTE = 254,
            MEDIA_STOP = 255,
            MEDIA_PAUSE = 256,
            MSG_DISPOSE_KEY_HOME = 260,

            MSG_DISPOSE_KEY_RETURN = 261,
            LOW_MEMORY = 270,
            ERROR_OTHER_INVERTER = 280,
            KEY_STUDY = 281,
            MSG_DISPOSE_OIL_KEY = 282,
            MSG_ACTIVITY_CHANGED = 283,
            MSG_DISPOSE_START_KEY = 284,
            MSG_DISPOSE_STOP_KEY = 285,
            MSG_DISPOSE_PLAY_PAUSE_KEY = 286,
            MSG_DISPOSE_PRE_KEY = 287,
            MSG_DISPOSE_NEXT_KEY = 288,
            MSG_DISPOSE_MUTE_KEY = 289,
            CREATE_PAUSE_FLOAT_WINDOW = 290,
            CREATE_COUNT_DOWN = 291,
            CREATE_COUNT_DOWN2 = 292,
            CREATE_WAITING_DIALOG = 293,
            MSG_DISPOSE_STOP_KEY2 = 294,
            MSG_DISPOSE_POWER_KEY = 295,
            COUNT_DOWN = 296,
            MSG_WAKEUP = 299,
            MSG_ADJUST_INCLINE = 300,
            MSG_CHECK_GET_VERSION = 304,
            MSG_CONNECT_WIFI = 306,
            MSG_ONE_SECOND_UPDATE = 307;

    /**
     * Button codes sent by the float windows in FLOAT_WINDOWS_BROADCAST_VALUE and read by
     * mReceiveBroadcastFromFloatWinows. The service also sends some of them to itself, for example
     * COUNT_DOWN_SHOW_KEY_VALUE during the countdown and RUNNING_ACHIEVEMENT_CLOSE_KEY_VAlUE from
     * key handlers.
     */
    public static final int
            START_KEY_FLOAT_VIEW_START_KEY_VALUE = 50,
            HINT_FLOAT_VIEW_EXPLORE_KEY_VALUE = 30,
            SPORT_DATA_FLOAT_VIEW_HIDE_KEY_VALUE = 10,
            SPORT_DATA_FLOAT_VIEW_ADJUST_TREADMILL_KEY_VALUE = 20,
            ADJUST_TREADMILL_SPEED_KEY_VALUE = 40,
            ADJUST_TREADMILL_INCLINE_KEY_VALUE = 41,
            ADJUST_TREADMILL_INCLINE_ADD_KEY_VALUE = 74,
            ADJUST_TREADMILL_INCLINE_SUB_KEY_VALUE = 75,
            COUNT_DOWN_COMPLETE_KEY_VALUE = 100,
            ADJUST_TREADMILL_3_SECOND_KEY_VAlUE = 90,
            ADJUST_TREADMILL_SPEED_ADD_KEY_VALUE = 60,
            ADJUST_TREADMILL_SPEED_SUB_KEY_VALUE = 61,
            ADJUST_TREADMILL_STOP_KEY_VAlUE = 88,
            LOCAL_VEDIO_GOTO_HOME = 250,
            LOCAL_VEDIO_PRE = 260,
            SIMILAR_SYSTEM_RETURN = 160,
            SIMILAR_SYSTEM_VOLUME = 170,
            SIMILAR_SYSTEM_HOME = 175,
            SUPERSU = 180,
            GOTO_APPCONFIG_ACTIVITY = 181,
            INFO_WINDOW_CLOSE_KEY_VAlUE = 111,
            COUNT_DOWN_SHOW_KEY_VALUE = 101,
            LOCAL_VEDIO_NEXT = 270,
            LOCAL_VEDIO_PLAY_PAUSE = 280,
            STOP_SCENARIO_DISPLAY = 290,
            SIMILAR_GOTO_HOME = 300,
            RUNNING_ACHIEVEMENT_CLOSE_KEY_VAlUE = 110,
            DISPLAY_SPEED_VALUE_CHANGE = 120,
            REFLASH_SPORTDATA = 119,
            ACTIVITY_PAUSE = 113,
            EXIT_ERROR_VALUE = 150;

    /**
     * Status codes sent to music screens in LOCAL_MUSIC_VALUE, for example SCAN_COMPLETE after
     * scanMusic finishes and MEDIA_OK once a track is prepared.
     */
    public static final int
            LOCAL_MUSIC_SCAN_COMPLETE = 10,
            LOCAL_MUSIC_INSERT_USB = 20,
            LOCAL_MUSIC_POP_USB = 30,
            LOCAL_MUSIC_MEDIA_OK = 40,
            LOCAL_MUSIC_PLAY = 50,
            LOCAL_MUSIC_PAUSE = 60,
            LOCAL_MUSIC_CONTINUE_PLAY = 70;


    public interface OnClickKeyListener {
        void onClick(int which);
    }

    /**
     * Static, so a listener registered through setOnClickStartKey is kept across service
     * instances. disposeKeyStart calls it with 0 before any lock or status check, so it fires even
     * when the start is then refused.
     */
    private static OnClickKeyListener mOnClickKeyListener;

    /**
     * Every cross-thread UI action goes through this handler. The serial, 100 ms and login threads
     * post 'what' codes here instead of touching windows directly.
     */
    private final MyHandler mHandle;

    /**
     * The handler is built in the constructor, so it binds to the looper of the thread that
     * constructs the service. That looper runs handleMessage for every code, including the error
     * windows.
     */
    public ControlerService() {
        super(TAG);
        mHandle = new MyHandler(this);
    }

    /**
     * Clears every overlay that could cover an error message. The callers then create the error
     * window themselves, and each caller first sets the ERROR status and broadcasts it.
     */
    private void removeFloatWindowForError() {
        FloatWindowManager.showSportDataWindow(false);
        FloatWindowManager.removeStartWindow(getApplicationContext());
        FloatWindowManager.removeAdjustTreadmillWindow(getApplicationContext());
        FloatWindowManager.removeRunningAchievementWindow(getApplicationContext());
        FloatWindowManager.removeInfoFloatWindow(getApplicationContext());
        FloatWindowManager.removeWaitingWindow(getApplicationContext());
    }

    /**
     * Reads the serial stream forever, one frame per dispose call. The frames update Treadmill
     * state directly on this thread and post window work to mHandle.
     */
    private class SerialPortMonitorThread extends Thread {
        /**
         * Frame layout: a header byte, a code byte, a fixed payload for that code, a checksum
         * equal to the low byte of the code plus the payload, and an end byte that is read but
         * never checked. Unknown codes below 0x80 read nothing more, and the following bytes are
         * dropped one by one until a 0xFB or 0xFD header shows up again.
         */
        public void dispose() {
            int headByte = mSerialPort.ReadOneByteFromSerial();                     //0xFD
            // A 0xFB header opens a study frame of 16 more bytes, which DisposeTreadmillStudy
            // consumes completely.
            if (headByte == 0xfb) {              //key study command
                DisposeTreadmillStudy();
                return;
            }

            // Any byte other than the two headers is discarded. This is how the reader gets back
            // in step after a bad or unknown frame.
            if (headByte != 0xfd)
                return;
            int code = mSerialPort.ReadOneByteFromSerial();
            // Key frame: FD 20 01 key checksum FE. For key 7 (volume up) the checksum must be
            // (0x20 + 1 + 7) & 0xff = 0x28.
            if (code == 0x20) {                                                 //key usart command ,1 byte key code,1 byte cecksum
                headByte = mSerialPort.ReadOneByteFromSerial();
                if (headByte == 1) {
                    int value = mSerialPort.ReadOneByteFromSerial();
                    int checkByte = mSerialPort.ReadOneByteFromSerial();  //cecksum
                    int endByte = mSerialPort.ReadOneByteFromSerial();  //0xFE
                    // If the checksum fails, the key is dropped. All six bytes have already been
                    // read, so the stream stays aligned.
                    if (((code + headByte + value) & 0xff) != checkByte) {
                        Log.d(TAG, "checksum eror");
                        return;
                    }

                    //学习键
                    if (value < 73 && (mCurrentActivityName.equals("com.telvatec.treadmill.activity.CheckActivity")
                            || mCurrentActivityName.equals("com.telvatec.treadmill.activity.TestKeyActivity"))) {
                        Intent intent = new Intent();
                        intent.setAction(ACTION_TREADMILL_STUDY);
                        intent.putExtra(TREADMILL_STUDY_BROADCAST_VALUE, value);
                        localBroadcastManager.sendBroadcast(intent);
                        return;
                    }

                    Log.d(TAG, "value=" + value);

                    // With the screen off, the safe key, 118 and the error codes are ignored
                    if (!pm.isScreenOn() && (value == 73 || value == 118 || (value >= 79 && value < 100))) {
                        return;
                    }

                    // KeyProcess can turn a key off. Key 71 (start) is turned back on by
                    // KeyProcess.restoreKey(71) whenever a run pauses or completes in this class.
                    if (KeyProcess.isIgnore(value)) {
                        Log.d(TAG, "key=" + value + " ignored");
                        return;
                    }

                    if (value == 0x0B) {              //<-
                        mHandle.sendEmptyMessage(MSG_DISPOSE_PRE_KEY);
                    } else if (value == 0x0A) {          //->
                        mHandle.sendEmptyMessage(MSG_DISPOSE_NEXT_KEY);
                    } else if (value == 7) {                   //音量+
                        mHandle.sendEmptyMessage(MSG_DISPOSE_VOLUME_ADD_KEY);
                    } else if (value == 8) {                   //音量-
                        mHandle.sendEmptyMessage(MSG_DISPOSE_VOLUME_SUB_KEY);
                    } else if (value == 9) {                   //静音
                        mHandle.sendEmptyMessage(MSG_DISPOSE_MUTE_KEY);
                    } else if (value == 0x01) {                  //播放/暂停
                        mHandle.sendEmptyMessage(MSG_DISPOSE_PLAY_PAUSE_KEY);
                    } else if (value == 0x02) {
                        mHandle.sendEmptyMessage(MSG_DISPOSE_KEY_RETURN);    //返回
                    } else if (value == 0x0C) {
                        mHandle.sendEmptyMessage(MSG_DISPOSE_KEY_HOME);    //主页
                    } else if (value == 105) {
                        // The oil key only shows the maintenance info while the treadmill is
                        // STATIC. It returns early, so no later branch sees key 105.
                        if (Treadmill.getStatus() == Treadmill.STATIC)
                            mHandle.sendEmptyMessage(MSG_DISPOSE_OIL_KEY);
                        return;
                    } else if (value == 71) {
                        mHandle.sendEmptyMessage(MSG_DISPOSE_START_KEY);
                    } else if (value == 72) {
                        // The stop key waits 500 ms. If key 106 arrives within that time, the
                        // pending stop is removed and replaced by stop type 2, which skips the
                        // pause window.
                        mHandle.sendEmptyMessageDelayed(MSG_DISPOSE_STOP_KEY, 500);
                    } else if (value == 106) { //stop for pause
                        mHandle.removeMessages(MSG_DISPOSE_STOP_KEY);
                        mHandle.sendEmptyMessage(MSG_DISPOSE_STOP_KEY2);
                    } else if (value == 107) { //关机
                        mHandle.sendEmptyMessage(MSG_DISPOSE_POWER_KEY);
                    } else if (value == 116) { //省电键
                        // Tells mSystemReceiver that the next screen-off came from this key, so it
                        // does not send the 0x70 function key back to the board. The flag is
                        // cleared on that screen-off.
                        pressScreenKey = true;
                        mHandle.sendEmptyMessage(MSG_DISPOSE_POWER_KEY);
                    } else if (value >= 13 && value < 73) {//加减速度 坡度键 预设键值
                        disposeKeyTreadmill(value);
                    } else if (value == 73) {
                        if (GlobleConfig.TestMode)
                            return;
                        if (bSafeKeyOff)
                            return;
                        bSafeKeyOff = true;
                        mHandle.sendEmptyMessage(CREATE_SAFEKEY_FLOAT_WINDOW);
                    } else if (value == 78) {
                            mHandle.sendEmptyMessage(RESET_TREADMILL_PARAMETER);
                    } else if (value >= 79 && value < 100) {
                        if (GlobleConfig.TestMode)
                            return;
                        if (bOtherInverter) {
                            Message message = mHandle.obtainMessage();
                            message.arg1 = mInverterModel;
                            message.arg2 = value;
                            message.what = ERROR_OTHER_INVERTER;
                            mHandle.sendMessage(message);
                        } else if (bCurrentDriver) {
                            Message message = mHandle.obtainMessage();
                            message.arg1 = value;
                            message.what = ERROR_ZY_DRIVER;
                            mHandle.sendMessage(message);
                        } else {
                            Message message = mHandle.obtainMessage();
                            message.arg1 = value;
                            message.what = ERROR_ZY_INVERTER;
                            mHandle.sendMessage(message);
                        }
                    } else if (value == 110) { //冷却键
                        // The cooldown key acts at once on this thread. Afterwards
                        // disposeKeyTreadmill ignores speed and incline keys while cooldown is on.
                        Treadmill.startCooldown();
                    }
                }
                // A key frame whose third byte is not 1 ends here with its remaining bytes unread.
                // Those bytes are then dropped by the header resync.
                return;
            } else if (code == 0x40) {             //蓝牙心采数据
                int bluetooth = mSerialPort.ReadOneByteFromSerial();            //蓝牙状态
                int pulse = mSerialPort.ReadOneByteFromSerial();                //蓝牙心采数据
                int checkByte = mSerialPort.ReadOneByteFromSerial();            //checksum byte
                mSerialPort.ReadOneByteFromSerial();                              //endByte
                if (((code + bluetooth + pulse) & 0xff) != checkByte)
                    return;
                // The change is detected before setPulse overwrites the old value.
                boolean needRefresh = pulse != Treadmill.getPulse();
                Treadmill.setPulse(pulse);

                boolean bluetoothOn = bluetooth == 0xAA;
                // Activities are told about the Bluetooth state only on a change, not on every
                // frame.
                if (Treadmill.getBluetoothOn() != bluetoothOn) {
                    Treadmill.setBluetoothOn(bluetoothOn);
                    Intent intent = new Intent(ACTION_BLUETOOTH);
                    intent.putExtra(EXTRA_BLUETOOTH_STATUS, bluetoothOn);
                    localBroadcastManager.sendBroadcast(intent);
                }

                // While a run is active, UpdateThread's periodic refresh already redraws the data.
                // An explicit pulse refresh is therefore sent only in the idle, paused and
                // finished states, and only when the value changed.
                if ((Treadmill.getStatus() == Treadmill.STATIC
                        || Treadmill.getStatus() == Treadmill.PAUSE
                        || Treadmill.getStatus() == Treadmill.RUNNING_COMPLETE)
                        && needRefresh) {
                    Intent intent = new Intent(ACTION_REFLASH_SPORTDATA);
                    intent.putExtra(EXTRA_COMMAND, COMMAND_UPDATE_PULSE);
                    localBroadcastManager.sendBroadcast(intent);
                }
                return;
            } else if (code == 0x60) {           //控制板返回的坡度和速度
                short currentIncline = (short) mSerialPort.ReadOneByteFromSerial();
                short currentSpeed = (short) mSerialPort.ReadOneByteFromSerial();
                int checkSum = mSerialPort.ReadOneByteFromSerial();
                mSerialPort.ReadOneByteFromSerial();
                if (((currentIncline + currentSpeed + code) & 0xFF) != checkSum)
                    return;

                int status = Treadmill.getStatus();
                if (status == 10
                        || status == 80
                        || status == 52
                        || status == 51) {
                    return;
                }
                Treadmill.setTargetSpeed(currentSpeed);
                Treadmill.setIncline(currentIncline);
                Log.d("get0x60", currentSpeed + " " + currentIncline);
            } else if (code == 0x55) {           //检测步数
                int byte1 = mSerialPort.ReadOneByteFromSerial();
                int byte2 = mSerialPort.ReadOneByteFromSerial();
                int checkByte = mSerialPort.ReadOneByteFromSerial();
                mSerialPort.ReadOneByteFromSerial();
                if (((code + byte1 + byte2) & 0xff) != checkByte || byte1 != 0xa5 || byte2 != 0x5a)   //对数据和校验位
                    return;
                if (Treadmill.isTreadmillRunning()) {
                    Treadmill.increaseStep();
                    Intent intent = new Intent(ACTION_REFLASH_SPORTDATA);
                    intent.putExtra(EXTRA_COMMAND, COMMAND_UPDATE_STEP);
                    localBroadcastManager.sendBroadcast(intent);
                }
            } else if (code == 0x10) {
                byte version = (byte) mSerialPort.ReadOneByteFromSerial();
                byte inverterModel = (byte) mSerialPort.ReadOneByteFromSerial();
                int checkByte = mSerialPort.ReadOneByteFromSerial();
                mSerialPort.ReadOneByteFromSerial();

                if (((code + version + inverterModel) & 0xff) == checkByte) {
                    if (mInverterModel != inverterModel)
                        Log.d(TAG, "InverterModel=" + mInverterModel);
                    // Nothing in this class clears bOtherInverter again. After one valid 0x10
                    // frame, every later error code uses disposeOhterInverterError.
                    bOtherInverter = true;
                    // The mask turns a signed byte into 0 to 255. For example, byte -1 becomes 255
                    // and byte -2 becomes 254, which are the two model cases that reuse the fixed
                    // tables.
                    mInverterModel = inverterModel & 0xff;
                }
            } else if (code == 0x70) {
                int b1 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int b2 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                // Example: bytes 0x01 0x2C give time 0x012C = 300.
                int time = b1 << 8 | b2;

                b1 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                b2 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int distance = b1 << 8 | b2;

                b1 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                b2 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int calories = b1 << 8 | b2;

                int currentSpeed = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int currentIncline = mSerialPort.ReadOneByteFromSerial() & 0xff;

                int checkSum = mSerialPort.ReadOneByteFromSerial() & 0xff;
                mSerialPort.ReadOneByteFromSerial();

                // The checksum adds all ten bytes one by one, plus the code, and keeps the low
                // byte.
                b1 = time & 0xff;
                b1 += time >> 8 & 0xff;
                b1 += distance & 0xff;
                b1 += distance >> 8 & 0xff;
                b1 += calories & 0xff;
                b1 += calories >> 8 & 0xff;
                b1 += currentSpeed;
                b1 += currentIncline;
                b1 += code;
                b1 &= 0xff;
                if (b1 != checkSum)
                    return;
                Treadmill.setTime(time);
                // Distance comes in thousandths and calories in tenths. For example, distance 1500
                // gives 1.5 and calories 456 give 45.6.
                Treadmill.setDistance(distance / 1000.0f);
                Treadmill.setCalories(calories / 10.f);

                // Bit 7 of the incline byte carries speed bit 7. For example, incline byte 0x85
                // with speed byte 0x10 gives incline 5 and speed 16 + 128 = 144.
                if ((currentIncline & 0x80) == 0x80) {
                    currentIncline &= 0x7f;
                    currentSpeed += 128;
                }

                // While the speed is ramping or the belt is stopping, the reported speed is not taken over
                if (Treadmill.getStatus() != Treadmill.ACCELERATE
                        && Treadmill.getStatus() != Treadmill.DECELERATE
                        && Treadmill.getStatus() != Treadmill.DECELERATE_STOP
                        && currentSpeed != 0)
                    Treadmill.setTargetSpeed(currentSpeed);

                // The board incline is offset by |MinIncline|. For example, a raw 8 with
                // MinIncline -3 gives 5. incline0 is always updated, but the shown incline is not
                // updated during DECELERATE_STOP or PAUSE, because M100msThread sets it to 0
                // there.
                Treadmill.setIncline0(currentIncline - Math.abs(AppConfig.MinIncline));
                if (Treadmill.getStatus() != Treadmill.DECELERATE_STOP && Treadmill.getStatus() != Treadmill.PAUSE)
                    Treadmill.setIncline(currentIncline - Math.abs(AppConfig.MinIncline));
                Intent intent = new Intent(ACTION_REFLASH_SPORTDATA);
                localBroadcastManager.sendBroadcast(intent);
            } else if (code == 0x72) {
                mSerialPort.ReadOneByteFromSerial();
                int num = mSerialPort.ReadOneByteFromSerial();
                mSerialPort.ReadOneByteFromSerial();
                mSerialPort.ReadOneByteFromSerial();
                Log.d(TAG, "num=" + num);
                Message message = new Message();
                message.what = CREATE_COUNT_DOWN;
                message.arg1 = num;
                mHandle.sendMessage(message);
                Treadmill.setBluetoothOn(true);
                Treadmill.setActive(false);
            } else if (code == 0x73) {
              for (int i = 0; i < 4; i++) {
                  mSerialPort.ReadOneByteFromSerial();
              }
            } else if (code == 0x76) {
                int byte1 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int byte2 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int byte3 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int byte4 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                // Example: bytes 00 00 03 E8 give distance 1000.
                int distance = byte1 << 24 | byte2 << 16 | byte3 << 8 | byte4;
                int sum = code + byte1 + byte2 + byte3 + byte4;

                String s = String.format("%02X ", byte1) + String.format("%02X ", byte2) + String.format("%02X ", byte3) + String.format("%02X ", byte4);

                byte1 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                byte2 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                byte3 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                byte4 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int steps = byte1 << 24 | byte2 << 16 | byte3 << 8 | byte4;
                sum += byte1 + byte2 + byte3 + byte4;

                s += String.format("%02X ", byte1) + String.format("%02X ", byte2) + String.format("%02X ", byte3) + String.format("%02X ", byte4);

                int b1 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int b2 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int stride = b1 << 8 | b2;
                sum += b1 + b2;

                s += String.format("%02X ", b1) + String.format("%02X ", b2);

                b1 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                b2 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int touchdownTime = b1 << 8 | b2;
                sum += b1 + b2;

                s += String.format("%02X ", b1) + String.format("%02X ", b2);
                Log.i(TAG, s);
                int checkSum = mSerialPort.ReadOneByteFromSerial() & 0xff;
                mSerialPort.ReadOneByteFromSerial();
                // The whole 12-byte sum must match. An UpdateEvent is posted only when
                // Treadmill.setProData returns a positive value, but the PRO_DATA refresh is
                // broadcast on every valid frame.
                if (checkSum == (sum & 0xff)) {
                    if (Treadmill.setProData(distance, steps, stride, touchdownTime) > 0)
                        EventBus.getDefault().post(new Event.UpdateEvent());
                    Log.d(TAG, String.format(Locale.US, "distance=%d steps=%d stride=%d " +
                                    "touchDown=%d",
                            distance, steps, stride, touchdownTime));
                    Intent intent = new Intent(ACTION_REFLASH_SPORTDATA);
                    intent.putExtra(EXTRA_COMMAND, COMMAND_UPDATE_PRO_DATA);
                    localBroadcastManager.sendBroadcast(intent);
                }
            } else if (code == 0xa6) {
                code = mSerialPort.ReadOneByteFromSerial();
                if (code == 0x10) {
                    Log.d(TAG, "recv 0xa6 cmd=0x10");
                    int version = mSerialPort.ReadOneByteFromSerial() & 0xff;
                    int subVersion = mSerialPort.ReadOneByteFromSerial() & 0xff;
                    // Example: version 0 and subVersion 12 give v = 12, and MeterVersion becomes
                    // "v1.2". This replaces the placeholder that MSG_CHECK_GET_VERSION keeps
                    // retrying for.
                    int v = subVersion | (version << 8);
                    GlobleConfig.MeterVersion = "v" + v / 10.0;
                    for (int i = 0; i < 12; i++)
                        mSerialPort.ReadOneByteFromSerial();
                } else if (code == 0x20) { //公英制
                    Log.d(TAG, "recv 0xa6 cmd=0x20");
                    int value = mSerialPort.ReadOneByteFromSerial() & 0xff;
                    Log.d(TAG, "ImperialUnit=" + value);
                    // A value of 1 means imperial units. The unit refresh is broadcast only when
                    // imperial is reported, not when metric is.
                    GlobleConfig.ImperialUnit = value == 1;
                    Log.d(TAG, "ImperialUnit=" + GlobleConfig.ImperialUnit);
                    if (GlobleConfig.ImperialUnit) {
                        Intent intent = new Intent(ACTION_REFLASH_SPORTDATA);
                        intent.putExtra(EXTRA_COMMAND, COMMAND_UPDATE_UNIT);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    for (int i = 0; i < 13; i++)
                        mSerialPort.ReadOneByteFromSerial();
                } else if (code == 0x30) {
                    Log.d(TAG, "recv 0xa6 cmd=0x30");
                    // The 12 card bytes and 2 trailing bytes are read to keep framing. The
                    // ReadCardEvent is posted without that data.
                    byte[] data = new byte[12];
                    for (int i = 0; i < 12; i++) {
                        data[i] = (byte) (mSerialPort.ReadOneByteFromSerial() & 0xff);
                    }
                    EventBus.getDefault().post(new Event.ReadCardEvent());
                    mSerialPort.ReadOneByteFromSerial();
                    mSerialPort.ReadOneByteFromSerial();
                } else {
                    for (int i = 0; i < 14; i++)
                        mSerialPort.ReadOneByteFromSerial();
                }
            } else if ((code & 0x80) == 0x80) {       //控制板的坡度和速度范围
                // Example: code 0x8F with MinIncline -3 gives a maximum incline of 15 - 3 = 12.
                int incline = (code & 0x7f) - Math.abs(AppConfig.MinIncline);
                int speed1 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int speed2 = mSerialPort.ReadOneByteFromSerial() & 0xff;
                int checkSum = mSerialPort.ReadOneByteFromSerial();
                mSerialPort.ReadOneByteFromSerial();
                if (((code + speed1 + speed2) & 0xff) != checkSum)
                    return;

                // A zero byte means the board gave no range, so the defaults 10 and 160 are used.
                if (speed1 == 0)
                    speed1 = 10;
                if (speed2 == 0)
                    speed2 = 160;

                Treadmill.setMaxIncline(incline);
                // The low 6 bits of speed1 are the minimum speed. Bit 6 adds 128 to the maximum.
                // For example, speed1 0x4A and speed2 0x20 give minimum 10 and maximum 32 + 128 =
                // 160.
                Treadmill.setMinSpeed(speed1 & 0x3f);
                if ((speed1 & 0x40) == 0x40)
                    speed2 += 128;
                if (speed2 != Treadmill.getMaxSpeed()) {
                    Log.d(TAG, String.format(Locale.US, "Speed range=%d~%d", speed1, speed2));
                    Log.d(TAG, String.format(Locale.US, "Incline range=%d~%d", AppConfig.MinIncline, incline));
                }
                Treadmill.setMaxSpeed(speed2);
                // Bit 7 of speed1 clear means driver-type error codes. Until a 0x10 frame sets
                // bOtherInverter, this flag picks the error table.
                bCurrentDriver = (speed1 & 0x80) == 0;
            }
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the serial thread after a 0xFB header. The first byte goes out as VALUE2, the second
     * as VALUE (the function id), and 14 trailing bytes are then read so the frame is fully
     * consumed.
     */
    void DisposeTreadmillStudy() {
        int value1 = mSerialPort.ReadOneByteFromSerial();
        int value2 = mSerialPort.ReadOneByteFromSerial();

        Log.d(TAG, "Serial recv FuncID=" + Integer.toHexString(value2));
        Intent intent = new Intent();
        intent.setAction(ACTION_TREADMILL_STUDY);
        intent.putExtra(TREADMILL_STUDY_BROADCAST_VALUE, value2);
        intent.putExtra(TREADMILL_STUDY_BROADCAST_VALUE2, value1);
        localBroadcastManager.sendBroadcast(intent);

        for (int i = 0; i < 14; i++)
            mSerialPort.ReadOneByteFromSerial();
    }

    /**
     * Shared by all inverter models: it sets ERROR, broadcasts it, clears overlays and lets the
     * screen turn off, then picks a text table by model. Callers only forward codes 79 to 99 (0x4F
     * to 0x63), so index 0 is the first error.
     */
    private void disposeOhterInverterError(int InverterModel, int value) {
        Treadmill.setStatus(Treadmill.ERROR);
        Intent intent = new Intent(ACTION_TREADMILL_STATUS);
        intent.putExtra(EXTRA_STATUS, Treadmill.ERROR);
        localBroadcastManager.sendBroadcast(intent);

        removeFloatWindowForError();
        FloatWindowManager.keepScreenOn(getApplicationContext(), false);

        // Model 0 has 16 codes, 0x4F to 0x5E. For example, 0x51 gives index 2 and the text
        // hz_inverter_e03. Entry 1 has no text and shows the unknown-error text with number 2.
        if (InverterModel == 0) {
            if (value >= 0x4f && value <= 0x5e) {
                int index = value - 0x4f;
                final String hzErrors[] = {getString(R.string.hz_inverter_e01),
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.hz_inverter_e03),
                        getString(R.string.hz_inverter_e04),
                        getString(R.string.hz_inverter_e05),
                        getString(R.string.hz_inverter_e06),
                        getString(R.string.hz_inverter_e07),
                        getString(R.string.hz_inverter_e08),
                        getString(R.string.hz_inverter_e09),
                        getString(R.string.hz_inverter_e10),
                        getString(R.string.hz_inverter_e11),
                        getString(R.string.hz_inverter_e12),
                        getString(R.string.hz_inverter_e13),
                        getString(R.string.hz_inverter_e14),
                        getString(R.string.hz_inverter_e15),
                        getString(R.string.hz_inverter_e16),
                };
                FloatWindowManager.createErrorWindow(getApplicationContext(), hzErrors[index], true);
            } else {
                // A code outside the table still gets a number: value - 0x4F + 1. For example,
                // 0x60 shows unknown error 18.
                FloatWindowManager.createErrorWindow(getApplicationContext(), getString(R.string.unknown_error, value - 0x4f + 1), true);
            }
        } else if (InverterModel == 1) {
            // Model 1 has 15 codes, 0x4F to 0x5D. Entries 6, 8 and 13 have no text and fall back
            // to the numbered unknown error.
            if (value >= 0x4f && value <= 0x5d) {
                int index = value - 0x4f;
                final String yyErrors[] = {
                        getString(R.string.yy_inverter_e01),
                        getString(R.string.yy_inverter_e02),
                        getString(R.string.yy_inverter_e03),
                        getString(R.string.yy_inverter_e04),
                        getString(R.string.yy_inverter_e05),
                        getString(R.string.yy_inverter_e06),
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.yy_inverter_e08),
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.yy_inverter_e10),
                        getString(R.string.yy_inverter_e11),
                        getString(R.string.yy_inverter_e12),
                        getString(R.string.yy_inverter_e13),
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.yy_inverter_e15),
                };
                FloatWindowManager.createErrorWindow(getApplicationContext(), yyErrors[index], true);
            } else {
                FloatWindowManager.createErrorWindow(getApplicationContext(), getString(R.string.unknown_error, value - 0x4f + 1), true);
            }
        } else if (InverterModel == 2) {
            // Model 2 accepts up to 0x77, but the serial path only forwards codes up to 99, so
            // index is at most 20 here.
            if (value >= 0x4f && value <= 0x77) {
                int index = value - 0x4f;
                // codes 17 to 20 have no text and take the unknown entry of code 16; codes 21 to
                // 29 follow it
                int row = index >= 20 && index <= 28 ? index - 4 : Math.min(index, 15);
                // Example of the row mapping: value 0x60 gives index 17, which clamps to row 15,
                // the unknown entry, with the number 18. Value 0x63 gives index 20, which maps to
                // row 16 and the text nm_inverter_e21.
                final String nmErrors[] = {
                        getString(R.string.nm_inverter_e01),  //01
                        getString(R.string.nm_inverter_e02),//02
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.nm_inverter_e04),//04
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.nm_inverter_e06),//06
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.nm_inverter_e08),//08
                        getString(R.string.nm_inverter_e09),//09
                        getString(R.string.nm_inverter_e10),//10
                        getString(R.string.nm_inverter_e11),//11
                        getString(R.string.nm_inverter_e12),//12
                        getString(R.string.nm_inverter_e13),//13
                        getString(R.string.nm_inverter_e14),//14
                        getString(R.string.nm_inverter_e15),//15
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.nm_inverter_e21),//21
                        getString(R.string.nm_inverter_e22),//22
                        getString(R.string.nm_inverter_e23),//23
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.nm_inverter_e25),//25
                        getString(R.string.nm_inverter_e26),//26
                        getString(R.string.nm_inverter_e27),//27
                        getString(R.string.nm_inverter_e28),//28
                        getString(R.string.nm_inverter_e29),//29

                };
                FloatWindowManager.createErrorWindow(getApplicationContext(), nmErrors[row], true);
            } else {
                FloatWindowManager.createErrorWindow(getApplicationContext(), getString(R.string.unknown_error, value - 0x4f + 1), true);
            }
        } else if (InverterModel == 4) {
            // Model 4 has only six codes, 0x4F to 0x54, indexed directly from 0x4F.
            if (value >= 0x4f && value <= 0x54) {
                final String ylnErrors[] = {
                        getString(R.string.yln_inverter_e01),
                        getString(R.string.yln_inverter_e02),
                        getString(R.string.yln_inverter_e03),
                        getString(R.string.yln_inverter_e04),
                        getString(R.string.yln_inverter_e05),
                        getString(R.string.yln_inverter_e06),
                };
                FloatWindowManager.createErrorWindow(getApplicationContext(), ylnErrors[value - 0x4f], true);
            } else {
                FloatWindowManager.createErrorWindow(getApplicationContext(), getString(R.string.unknown_error, value - 0x4f + 1), true);
            }
        } else if (InverterModel == 255) {
            if (value >= 0x4f && value <= 0x5d) {
                int index = value - 0x4f;
                final String zyInverterErrors[] = {
                        getString(R.string.zy_inverter_e01),
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.zy_inverter_e04),
                        getString(R.string.zy_inverter_e05),
                        getString(R.string.zy_inverter_e06),
                        getString(R.string.zy_inverter_e07),
                        getString(R.string.zy_inverter_e08),
                        getString(R.string.zy_inverter_e09),
                        getString(R.string.zy_inverter_e10),
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.zy_inverter_e01),
                };
                FloatWindowManager.createErrorWindow(getApplicationContext(), zyInverterErrors[index], true);
            } else {
                FloatWindowManager.createErrorWindow(getApplicationContext(), getString(R.string.unknown_error, value - 0x4f + 1), true);
            }
        } else if (InverterModel == 254) {
            if (value >= 0x4f && value <= 0x5d) {
                int index = value - 0x4f;
                final String zyDriverErrors[] = {
                        getString(R.string.zy_driver_e01),
                        getString(R.string.zy_driver_e02),
                        getString(R.string.zy_driver_e03),
                        getString(R.string.zy_driver_e04),
                        getString(R.string.zy_driver_e05),
                        getString(R.string.zy_driver_e06),
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.zy_driver_e08),
                        getString(R.string.zy_driver_e09),
                        getString(R.string.zy_driver_e10),
                        getString(R.string.zy_driver_e11),
                        getString(R.string.unknown_error, index + 1),
                        getString(R.string.zy_driver_e01),
                        getString(R.string.zy_driver_e14),
                        getString(R.string.unknown_error, index + 1),
                };
                FloatWindowManager.createErrorWindow(getApplicationContext(), zyDriverErrors[index], true);
            } else {
                FloatWindowManager.createErrorWindow(getApplicationContext(), getString(R.string.unknown_error, value - 0x4f + 1), true);
            }
        } else {
            // Any other model number shows the unknown-inverter text, still numbered from 0x4F.
            FloatWindowManager.createErrorWindow(getApplicationContext(), getString(R.string.unknown_inverter, value - 0x4f + 1), true);
        }
    }

    /**
     * Used when no 0x10 frame has been seen and the range frame had bit 7 of speed1 clear. Its
     * status, overlay and screen steps are the same as in disposeOhterInverterError.
     */
    private void disposeZYDriverError(int value) {
        Treadmill.setStatus(Treadmill.ERROR);
        Intent intent = new Intent(ACTION_TREADMILL_STATUS);
        intent.putExtra(EXTRA_STATUS, Treadmill.ERROR);
        localBroadcastManager.sendBroadcast(intent);

        removeFloatWindowForError();
        FloatWindowManager.keepScreenOn(getApplicationContext(), false);

        // 15 entries for 0x4F to 0x5D. Index 12 (code 13) repeats the e01 text, and indices 6, 11
        // and 14 show the numbered unknown error.
        if (value >= 0x4f && value <= 0x5d) {
            int index = value - 0x4f;
            String zyDriverErrors[] = {
                    getString(R.string.zy_driver_e01),
                    getString(R.string.zy_driver_e02),
                    getString(R.string.zy_driver_e03),
                    getString(R.string.zy_driver_e04),
                    getString(R.string.zy_driver_e05),
                    getString(R.string.zy_driver_e06),
                    getString(R.string.unknown_error, index + 1),
                    getString(R.string.zy_driver_e08),
                    getString(R.string.zy_driver_e09),
                    getString(R.string.zy_driver_e10),
                    getString(R.string.zy_driver_e11),
                    getString(R.string.unknown_error, index + 1),
                    getString(R.string.zy_driver_e01),
                    getString(R.string.zy_driver_e14),
                    getString(R.string.unknown_error, index + 1),
            };
            FloatWindowManager.createErrorWindow(getApplicationContext(), zyDriverErrors[index], true);
        } else {
            FloatWindowManager.createErrorWindow(getApplicationContext(), getString(R.string.unknown_error, value - 0x4f + 1), true);
        }
    }

    /**
     * Used when neither bOtherInverter nor bCurrentDriver is set. Index 14 (code 15) repeats the
     * e01 text, and indices 1, 2 and 10 to 13 show the numbered unknown error.
     */
    private void disposeZYInverterError(int value) {
        Treadmill.setStatus(Treadmill.ERROR);
        Intent intent = new Intent(ACTION_TREADMILL_STATUS);
        intent.putExtra(EXTRA_STATUS, Treadmill.ERROR);
        localBroadcastManager.sendBroadcast(intent);

        removeFloatWindowForError();
        FloatWindowManager.keepScreenOn(getApplicationContext(), false);

        if (value >= 0x4f && value <= 0x5d) {
            int index = value - 0x4f;
            final String zyInverterErrors[] = {
                    getString(R.string.zy_inverter_e01),
                    getString(R.string.unknown_error, index + 1),
                    getString(R.string.unknown_error, index + 1),
                    getString(R.string.zy_inverter_e04),
                    getString(R.string.zy_inverter_e05),
                    getString(R.string.zy_inverter_e06),
                    getString(R.string.zy_inverter_e07),
                    getString(R.string.zy_inverter_e08),
                    getString(R.string.zy_inverter_e09),
                    getString(R.string.zy_inverter_e10),
                    getString(R.string.unknown_error, index + 1),
                    getString(R.string.unknown_error, index + 1),
                    getString(R.string.unknown_error, index + 1),
                    getString(R.string.unknown_error, index + 1),
                    getString(R.string.zy_inverter_e01),
            };
            FloatWindowManager.createErrorWindow(getApplicationContext(), zyInverterErrors[index], true);
        } else {
            FloatWindowManager.createErrorWindow(getApplicationContext(), getString(R.string.unknown_error, value - 0x4f + 1), true);
        }
    }

    /**
     * Holds the service only weakly, so messages still queued after the service is gone are
     * dropped instead of running on a dead service.
     */
    private static final class MyHandler extends Handler {

        private final WeakReference<ControlerService> mService;

        MyHandler(ControlerService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ControlerService service = mService.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }

    /**
     * Every 100 ms, moves the actual speed one step toward the target speed and handles the end of
     * a stop. This is the only place that finishes DECELERATE_STOP into PAUSE or RUNNING_COMPLETE,
     * apart from the direct finish in disposeKeyStop.
     */
    private class M100msThread extends Thread {
        @Override
        public void run() {
            // An interrupt that arrives while dispose is running leaves the thread's flag set, so
            // the next sleep throws at once and the loop still ends.
            while (true) {
                try {
                    dispose();
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void dispose() {
            if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.DECELERATE_STOP) {
                // Example: speed 60 and target 40 call decreaseSpeed on each tick until the gap is
                // 1 or less, then the speed snaps to 40. The checks after each step stop the speed
                // from passing the target.
                if (Treadmill.getSpeed() != Treadmill.getTargetSpeed()) {
                    // The video screen gets a RUN status broadcast on every ramp tick while it is
                    // in front.
                    if (mCurrentActivityName.equals("com.telvatec.treadmill.activity.VlcVideoActivity")) {
                        Intent intent = new Intent(ACTION_TREADMILL_STATUS);
                        intent.putExtra(EXTRA_STATUS, Treadmill.RUN);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    int temp = 1;
                    if (Treadmill.getSpeed() > Treadmill.getTargetSpeed()) {
                            if (Treadmill.getSpeed() - Treadmill.getTargetSpeed() <= temp)
                                Treadmill.setSpeed(Treadmill.getTargetSpeed());
                            else Treadmill.decreaseSpeed();
                            if (Treadmill.getSpeed() < Treadmill.getTargetSpeed())
                                Treadmill.setSpeed(Treadmill.getTargetSpeed());
                            // A target of 0 means a stop is in progress. The incline is set to 0
                            // and CREATE_WAITING_DIALOG is posted on every tick of the descent.
                            if (Treadmill.getTargetSpeed() == 0) {
                                Treadmill.setIncline(0);
                                Treadmill.setStatus(Treadmill.DECELERATE_STOP);
                                mHandle.sendEmptyMessage(CREATE_WAITING_DIALOG);
                            } else
                                Treadmill.setStatus(Treadmill.DECELERATE);
                    } else {
                        if (Treadmill.getTargetSpeed() - Treadmill.getSpeed() <= temp)
                            Treadmill.setSpeed(Treadmill.getTargetSpeed());
                        else Treadmill.increaseSpeed();
                        if (Treadmill.getSpeed() > Treadmill.getTargetSpeed())
                            Treadmill.setSpeed(Treadmill.getTargetSpeed());
                        Treadmill.setStatus(Treadmill.ACCELERATE);
                    }
                    Intent intent = new Intent(ACTION_REFLASH_SPORTDATA);
                    localBroadcastManager.sendBroadcast(intent);

                    // A board-active run gets the running parameters in the board's units:
                    // distance times 100, calories times 10, and the incline offset by
                    // |MinIncline| when inclines exist. For example, distance 1.23 is sent as 123.
                    // A run that is not active only gets command 10 while stopping.
                    if (mSerialPort != null) {
                        if (Treadmill.IsActive()) {
                            if (Treadmill.getSpeed() != 0)
                                mSerialPort.SendRunningParamter((short) Treadmill.getTime(),
                                        (short) (Treadmill.getDistance() * 100),
                                        (short) (Treadmill.getCalories() * 10),
                                        (short) Treadmill.getSpeed(),
                                        (short) (Treadmill.getIncline() + ((AppConfig.HaveIncline) ? Math.abs(AppConfig.MinIncline) : 0)));
                        } else if (Treadmill.getStatus() == Treadmill.DECELERATE_STOP) {
                            mSerialPort.SendCommandToTreadmill((short) 10,
                                    (short) (Treadmill.getIncline() + ((AppConfig.HaveIncline) ? Math.abs(AppConfig.MinIncline) : 0)),
                                    (short) Treadmill.getSpeed());
                        }
                    }
                } else {
                    // The speed has reached the target of 0. Which path runs depends on the
                    // skipPause flag set by disposeKeyStop or by the countdown end.
                    if (Treadmill.getStatus() == Treadmill.DECELERATE_STOP) {
                        Treadmill.setIncline(0);
                        Intent intent = new Intent(ACTION_REFLASH_SPORTDATA);
                        localBroadcastManager.sendBroadcast(intent);
                        if (!Treadmill.getSkipPause()) {
                            if (mSerialPort != null && Treadmill.IsActive())
                                mSerialPort.SendRunningParamter((short) Treadmill.getTime(),
                                        (short) (Treadmill.getDistance() * 100),
                                        (short) (Treadmill.getCalories() * 10),
                                        (short) 0,
                                        (short) 255);
                            // The pause window waits until the board reports incline 0 in a 0x70
                            // frame. Until the handler sets PAUSE, each tick sends the parameters
                            // again and may post the message again.
                            if (Treadmill.getIncline0() == 0) {
                                Log.d(TAG, "CREATE_PAUSE_FLOAT_WINDOW");
                                mHandle.sendEmptyMessage(CREATE_PAUSE_FLOAT_WINDOW);
                            }
                        } else {
                            // Finishing path: zero the state, stop the board, set RUNNING_COMPLETE
                            // and show the results. Key 71 is turned back on and the run's data is
                            // uploaded once.
                            Treadmill.setSpeed(0);
                            Treadmill.setTargetSpeed(0);
                            Treadmill.setIncline(0);
                            intent = new Intent(ACTION_REFLASH_SPORTDATA);
                            localBroadcastManager.sendBroadcast(intent);
                            mSerialPort.SendCommandToTreadmill((short) 0,
                                    (short) (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0),
                                    (short) 0);
                            if (Treadmill.IsActive())
                                mSerialPort.SendRunningParamter((short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
                            Treadmill.setStatus(Treadmill.RUNNING_COMPLETE);
                            intent = new Intent(ACTION_TREADMILL_STATUS);
                            intent.putExtra(EXTRA_STATUS, Treadmill.RUNNING_COMPLETE);
                            localBroadcastManager.sendBroadcast(intent);
                            mHandle.sendEmptyMessage(DISPLAY_RUNNING_ACHIEVEMENT);
                            KeyProcess.restoreKey(71);
                            UploadData();
                        }
                    } else
                        Treadmill.setStatus(Treadmill.RUN);
                }
            }
        }
    }

    /**
     * Broadcasts a plain sport-data refresh every 'delay' ms while a run is active. It reuses one
     * Intent, which is never changed after construction. onCreate picks 200 ms or 500 ms.
     */
    private class UpdateThread extends Thread {
        private final Intent intent = new Intent(ACTION_REFLASH_SPORTDATA);
        private int delay = 1000;
        public UpdateThread(int delay) {
            this.delay = delay;
        }

        private void dispose() {
            if (Treadmill.isTreadmillRunning())
                localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    dispose();
                    sleep(delay);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs in in the background with stored credentials (params[0] user, params[1] password) and
     * fills Utility.PERSON from the JSON reply. The outcome is read from Utility.isLogin, not from
     * the task's result, which is always null.
     */
    class AutoLogin extends AsyncTask<String, String, String> {

        @SuppressWarnings({"deprecation", "unchecked", "rawtypes"})
        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG, "autoLogin ...");
            NetConnect mNetConnect = new NetConnect(ControlerService.this);
            // Without an open and available network it returns at once. onPostExecute then sees
            // isLogin false and schedules a retry.
            if (!mNetConnect.isNetOpen() || !mNetConnect.isNetAvailable()) {
                return null;
            }
            List pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("username", params[0]));
            pairs.add(new BasicNameValuePair("password", params[1]));
            pairs.add(new BasicNameValuePair("system", ""));
            pairs.add(new BasicNameValuePair("version", ""));
            pairs.add(new BasicNameValuePair("language", ""));
            pairs.add(new BasicNameValuePair("timezone", ""));
            pairs.add(new BasicNameValuePair("cityzone", ""));
            // A null or empty reply, a reply that is not JSON, or one without "uid" leaves isLogin
            // unchanged, so the retry path runs.
            String resoult = mNetConnect.sendHttp(Utility.Login_url, pairs);


            if (resoult == null || resoult.length()==0) {
                return null;
            }
            JSONObject object = null;
            try {
                object = new JSONObject(resoult);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "recv: " + resoult);
            }
            if (object == null || !object.has("uid"))
                return null;

            try {
                // PERSON is replaced before the fields are read. Missing optional fields become
                // empty strings, and uid is the only required one.
                Utility.PERSON = new Person();
                String email = object.has("email") ? object.getString("email") : "";
                String birthday = object.has("birthday") ? object.getString("birthday") : "";
                String gender = object.has("gender") ? object.getString("gender") : "";
                String height = object.has("height") ? object.getString("height") : "";

                String nickname = object.has("nickname") ? object.getString("nickname") : "";
                String username = object.has("username") ? object.getString("username") : "";
                String weight = object.has("weight") ? object.getString("weight") : "";
                String summary = object.has("summary") ? object.getString("summary") : "";
                String uid = object.getString("uid");

                String photo = object.has("photo") ? object.getString("photo") : "";
                String signature = object.has("signature") ? object.getString("signature") : "";
                String interest = object.has("interest") ? object.getString("interest") : "";
                String disease = object.has("disease") ? object.getString("disease") : "";


                //信息为 "null" 时置为空值
                if (email.equals("null")) {
                    email = "";
                }
                if (nickname.equals("null")) {
                    nickname = "";
                }
                if (signature.equals("null")) {
                    signature = "";
                }
                Utility.PERSON.setEmail(email);
                Utility.PERSON.setBirthday(birthday);
                Utility.PERSON.setGender(gender);
                Utility.PERSON.setHeight(height);
                Utility.PERSON.setNickname(nickname);
                Utility.PERSON.setUsername(username);
                Utility.PERSON.setWeight(weight);
                Utility.PERSON.setUid(uid);
                Utility.PERSON.setPhoto(photo);
                Utility.PERSON.setSignature(signature);
                Utility.PERSON.setSummary(summary);
                Utility.PERSON.setDisease(disease);
                Utility.PERSON.setInterest(interest);

                // The login is marked as done before the photo work, so a failed photo load never
                // undoes it.
                Utility.isLogin = true;

                // "0.png" means no custom photo, and the bundled default icon is used.
                if (!photo.equals("0.png")) {
                    Bitmap bitmap = null;
                    // A non-empty cached file wins and is scaled to 256x256. Otherwise the image
                    // is downloaded from the host in system property treadmill.host and stored
                    // through ImageUtil.set_photo.
                    File file = new File(Utility.photo_SDcare + photo);
                    if (file.exists() && file.length() > 0) {
                        bitmap = ImageUtil.get_photo(Utility.photo_SDcare + photo, 256, 256);
                    } else {
                        try {
                            URL url = new URL(System.getProperty("treadmill.host", "https://api.example") + "/interface/" + Utility.photo_url
                                    + "&image=" + photo);
                            URLConnection connect = url.openConnection();
                            connect.connect();
                            InputStream is = connect.getInputStream();
                            try {
                                bitmap = BitmapFactory.decodeStream(is);
                            } finally {
                                is.close();
                            }
                            ImageUtil.set_photo(photo, bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // A missing or nearly empty bitmap (under 10 bytes) is replaced by the default
                    // icon.
                    if (bitmap != null && bitmap.getByteCount()>=10) {
                        Utility.PERSON.setPhoto_bitmap(bitmap);
                    } else {
                        Utility.PERSON.setPhoto_bitmap(BitmapFactory.decodeResource(getResources(),R.drawable.usericon2x));
                    }
                } else {
                    Utility.PERSON.setPhoto_bitmap(BitmapFactory.decodeResource(getResources(),R.drawable.usericon2x));
                }
                // Both broadcasts are local. They go out only after PERSON is fully filled.
                Intent intent = new Intent(ACTION_LOGIN);
                localBroadcastManager.sendBroadcast(intent);
                intent = new Intent(ACTION_UPLOAD_DATA);
                localBroadcastManager.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On failure, tries again after 60,000 ms with the credentials stored at that moment.
            // "0" is the default for a missing key, so it only retries when both username and
            // password are stored.
            if (Utility.isLogin) {
                Log.d(TAG, "Login sucess");
            } else {
                Log.d(TAG, "Login fail, will be retry");
                mHandle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences settings = getSharedPreferences("login", 0);
                        String name = settings.getString("username", "0");
                        String pass = settings.getString("password", "0");
                        if (!name.equals("0") && !pass.equals("0")) {
                            // Only one AutoLogin runs at a time. A new one starts only when none
                            // exists or the last one has finished.
                            if (mAutoLogin == null || mAutoLogin.getStatus() == AsyncTask.Status.FINISHED) {
                                mAutoLogin = new AutoLogin();
                                mAutoLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name, pass);
                            }
                        }
                    }
                }, 60000);
            }
        }

    }

    /**
     * Fires from the repeating alarm set in onCreate: first after 60,000 ms, then every 3,600,000
     * ms. Errors are logged so a failing check cannot crash the receiver.
     */
    private final BroadcastReceiver mOneHourReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                checkSdCard();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Checks free space only while the treadmill is STATIC, so no dialog covers an active run.
     */
    private void checkSdCard() {
        if (Treadmill.getStatus() != Treadmill.STATIC)
            return;
        File sdcardDir = Environment.getExternalStorageDirectory();
        long usableSpace = sdcardDir.getUsableSpace();
        long totalSpace= sdcardDir.getTotalSpace();

        String usable = Formatter.formatFileSize(this, usableSpace);
        String total = Formatter.formatFileSize(this, totalSpace);
        Log.d(TAG, "usableSpace=" + usable);
        Log.d(TAG,"totalSpace="+total);

        // The limit is 200 * 1024 * 1024 = 209,715,200 usable bytes. Below it, the info window is
        // shown, and button index 1 clears the cache and the sdcard data.
        if (usableSpace < 200 * 1024 * 1024) {
            FloatWindowManager.createInfoWindow(getApplicationContext(),
                    getString(R.string.prompt_top),
                    getString(R.string.sdcard_low), true)
                    .setOnClickCallback(new InfoFloatView.OnClickListener() {
                        @Override
                        public void onReturn(int index) {
                            if (index == 1) {
                                memInfo.clearCache(getApplicationContext());
                                memInfo.clearSdcard(getApplicationContext());
                            }
                        }
                    });
        }
    }

    /**
     * Handles button codes from the float windows and from the service's own countdown. Start and
     * stop go through the handler. Speed and incline buttons act only during a run. The remaining
     * codes are independent of the run state.
     */
    private final BroadcastReceiver mReceiveBroadcastFromFloatWinows = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int value = intent.getIntExtra(FLOAT_WINDOWS_BROADCAST_VALUE, 0);

            // Start and stop are posted before the running check, so they work whatever the status
            // is.
            if (value == START_KEY_FLOAT_VIEW_START_KEY_VALUE) {
                mHandle.sendEmptyMessage(MSG_DISPOSE_START_KEY);
            } else if (value == ADJUST_TREADMILL_STOP_KEY_VAlUE) {
                mHandle.sendEmptyMessage(MSG_DISPOSE_STOP_KEY);
            }

            if (Treadmill.isTreadmillRunning()) {
                if (value == SPORT_DATA_FLOAT_VIEW_ADJUST_TREADMILL_KEY_VALUE) {
                    FloatWindowManager.createAdjustTreadmillWindow(getApplicationContext());
                } else if (value == ADJUST_TREADMILL_SPEED_ADD_KEY_VALUE) {
                    // The target speed stays between getMinSpeed and getMaxSpeed. The steps are
                    // applied to the target only; M100msThread ramps the actual speed toward it.
                    if (Treadmill.getTargetSpeed() < Treadmill.getMaxSpeed())
                        Treadmill.increaseTargetSpeed();
                } else if (value == ADJUST_TREADMILL_SPEED_SUB_KEY_VALUE) {
                    if (Treadmill.getTargetSpeed() > Treadmill.getMinSpeed())
                        Treadmill.decreaseTargetSpeed();
                } else if (value == ADJUST_TREADMILL_SPEED_KEY_VALUE) {
                    // Absolute speed from the window, default 10 when no parameter came. Command 7
                    // sends it to the board together with the current incline offset by
                    // |MinIncline|.
                    int targetSpeed = intent.getIntExtra(FLOAT_WINDOWS_BROADCAST_PARAM, 10);
                    Treadmill.setTargetSpeed(targetSpeed);
                    mSerialPort.SendCommandToTreadmill((short)7,
                            (short)(Treadmill.getIncline() + ((AppConfig.HaveIncline)?Math.abs(AppConfig.MinIncline):0)),
                            (short)targetSpeed);
                    Log.d(TAG, "adjust speed:" + targetSpeed);
                }
                else if (value == ADJUST_TREADMILL_INCLINE_ADD_KEY_VALUE) {
                    if (Treadmill.getIncline() < Treadmill.getMaxIncline()) {
                        Treadmill.increaseIncline();
                        Intent intent1 = new Intent(ACTION_REFLASH_SPORTDATA);
                        localBroadcastManager.sendBroadcast(intent1);
                    }
                }
                else if (value == ADJUST_TREADMILL_INCLINE_SUB_KEY_VALUE) {
                    // The lower incline bound is AppConfig.MinIncline itself, while the upper
                    // bound comes from the board's range frame.
                    if (Treadmill.getIncline() > AppConfig.MinIncline) {
                        Treadmill.decreaseIncline();
                        Intent intent1 = new Intent(ACTION_REFLASH_SPORTDATA);
                        localBroadcastManager.sendBroadcast(intent1);
                    }
                }
                else if (value == ADJUST_TREADMILL_INCLINE_KEY_VALUE) {
                    // An absolute incline from the window is applied right away and sent with the
                    // current actual speed, not the target speed.
                    int inclineIncrease = intent.getIntExtra(FLOAT_WINDOWS_BROADCAST_PARAM, 0);
                    Treadmill.setIncline(inclineIncrease);
                    Intent intent1 = new Intent(ACTION_REFLASH_SPORTDATA);
                    localBroadcastManager.sendBroadcast(intent1);

                    mSerialPort.SendCommandToTreadmill((short)7,
                            (short)(inclineIncrease + ((AppConfig.HaveIncline)?Math.abs(AppConfig.MinIncline):0)),
                            (short)Treadmill.getSpeed());
                }
            }

            if (value == ADJUST_TREADMILL_3_SECOND_KEY_VAlUE) {
                FloatWindowManager.removeAdjustTreadmillWindow(getApplicationContext());
            } else if (value == COUNT_DOWN_COMPLETE_KEY_VALUE) {
                FloatWindowManager.removeCountDownWindow(getApplicationContext());
                if (!ActivityUtil.isSelfActivity(mCurrentActivityName)) {     //countdown_float_window
                    FloatWindowManager.createSportDataWindow(getApplicationContext());
                    FloatWindowManager.showSportDataWindow(true);
                }
                if (Treadmill.getStatus() == Treadmill.ERROR)
                    return;
                Treadmill.setStatus(Treadmill.RUN);
                Intent intent1 = new Intent(ACTION_TREADMILL_STATUS);
                intent1.putExtra(EXTRA_STATUS, Treadmill.RUN);
                localBroadcastManager.sendBroadcast(intent1);
                // Clearing this flag allows exactly one UploadData call for this run. UploadData
                // sets it again.
                mUploatData = false;
                Treadmill.setSkipPause(true);
                // Time below 1 means a fresh run rather than a resume from pause. Only a fresh
                // board-active run loads the program, mode 9 program or custom program, or the
                // default incline. Every other case starts at the minimum speed.
                boolean needAdjust = Treadmill.getTime() < 1;
                int mode = Treadmill.getRunningMode();
                if (needAdjust && Treadmill.IsActive()) {
                    if (mode == 2) {
                        Treadmill.calcluteProgramParameter();
                    } else if (mode == 9) {
                        Treadmill.calcluteProgram2Parameter();
                    } else if (mode == 8) {
                        Treadmill.calcluteCustomProgramParameter();
                    } else {
                        Treadmill.setIncline(AppConfig.DefaultIncline);
                        Treadmill.setTargetSpeed(Treadmill.getMinSpeed());
                    }
                } else {
                    Treadmill.setTargetSpeed(Treadmill.getMinSpeed());
                }
            } else if (value == COUNT_DOWN_SHOW_KEY_VALUE) {
                // Each countdown second is also sent to the board as command 0xA2 with that
                // second.
                int time = intent.getIntExtra(FLOAT_WINDOWS_BROADCAST_PARAM, 0);
                mSerialPort.SendCommandToTreadmill((short) 0xa2, (short) 0, (short) time);
            } else if (value == RUNNING_ACHIEVEMENT_CLOSE_KEY_VAlUE) {
                // Closing the results returns running screens to home and restores the start
                // windows. RESET_TREADMILL_PARAMETER then clears the run state.
                if (ActivityUtil.isRunningActivity(mCurrentActivityName))
                    goHome();
                if (mCurrentActivityName.equals("com.telvatec.treadmill.activity.LocalMusicActivity")
                        || mCurrentActivityName.equals("com.telvatec.treadmill.activity.LocalVideoActivity")) {
                    FloatWindowManager.createStartWindow(getApplicationContext());
                }
                if (!ActivityUtil.isSelfActivity(mCurrentActivityName))
                    mHandle.sendEmptyMessage(CREATE_START_FLOAT_WINDOW);
                mHandle.sendEmptyMessage(RESET_TREADMILL_PARAMETER);
            } else if (value == EXIT_ERROR_VALUE) {
                mHandle.sendEmptyMessage(RESET_TREADMILL_PARAMETER);
            } else if (value == INFO_WINDOW_CLOSE_KEY_VAlUE) {
                FloatWindowManager.removeInfoFloatWindow(getApplicationContext());
            } else if (value == SIMILAR_SYSTEM_RETURN) {
                mHandle.sendEmptyMessage(MSG_DISPOSE_KEY_RETURN);
            } else if (value == SIMILAR_SYSTEM_VOLUME) {
                AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            } else if (value == SIMILAR_SYSTEM_HOME) {
                mHandle.sendEmptyMessage(MSG_DISPOSE_KEY_HOME);
            } else if (value == SUPERSU) {
            } else if (value == GOTO_APPCONFIG_ACTIVITY) {
               Log.d(TAG,"currentActivity1 = "+mCurrentActivityName);
               // The config screen opens only from the home activity while the treadmill is
               // STATIC.
               if (Treadmill.getStatus() == Treadmill.STATIC
                       && mCurrentActivityName.equals(XGZHomeActivity.class.getName())){
                   Intent confIntent = new Intent(getBaseContext(), AppConfActivity.class);
                   confIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   startActivity(confIntent);
               }
            } else if (value == ACTIVITY_PAUSE) {
                // The 200 ms delay lets the activity change finish before the overlays are
                // rebuilt.
                mHandle.sendEmptyMessageDelayed(MSG_ACTIVITY_CHANGED, 200);
            }
        }
    };

    /**
     * Gives bound clients direct access to the service and its music state. The getters read plain
     * fields that other threads write, without any locking.
     */
    public class LocalBinder extends Binder {
        public ControlerService getService() {
            return ControlerService.this;
        }

        public int getWifi() {
            return mWifiStatusValue;
        }

        /**
         * Returns the current list object. scanMusic clears it and the scan thread later assigns a
         * new list, so a reference held from before a rescan will not show the new results.
         */
        public ArrayList<MusicBean> getMusicList() {
            return fileBeanList;
        }

        public boolean isMediaPlay() {
            return mMediaPlayer != null && mMediaPlayer.isPlaying();
        }

        public boolean isMedia() {
            return mMediaPlayer != null;
        }

        public int getPlayLocation() {
            if (mMediaPlayer == null) {
                return NO_USE_VALUE;
            }
            return mMediaPlayer.getCurrentPosition();
        }

        public int getSongPeriod() {
            if (mMediaPlayer == null) {
                return NO_USE_VALUE;
            }
            return mMediaPlayer.getDuration();
        }

        public int getMediaID() {
            if (mMediaPlayer == null) {
                return NO_USE_VALUE;
            }
            return mMediaPlayer.getAudioSessionId();
        }

        public int getMusicLocal() {
            return currentListItem;
        }

        public int getPlayMode() {
            return playMode;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Holds WIFI_CONNECT or WIFI_DISCONNECT from the network receiver, or the login codes, and is
     * read by LocalBinder.getWifi.
     */
    private int mWifiStatusValue;
    private int mLastWifiStatusValue;
    private AutoLogin mAutoLogin;
    /**
     * Registered only for NETWORK_STATE_CHANGED_ACTION in onCreate. On a connect, it starts
     * auto-login when logins are allowed and stored, and schedules an update check.
     */
    private final BroadcastReceiver mNetworkConnectChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            }
            else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;

                    if (isConnected) {
                        if (!AppConfig.NoLogin && !Utility.isLogin) {
                            SharedPreferences settings = getSharedPreferences("login", 0);
                            String name = settings.getString("username", "0");
                            String pass = settings.getString("password", "0");
                            if (!name.equals("0") && !pass.equals("0")) {
                                if (mAutoLogin == null || mAutoLogin.getStatus() == AsyncTask.Status.FINISHED) {
                                    mAutoLogin = new AutoLogin();
                                    mAutoLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name, pass);
                                }
                            }
                        }
                        // Drops any pending update check and schedules a new one 2,000 ms later,
                        // so quick reconnects lead to one UpdateManager check.
                        mHandle.removeMessages(MSG_CONNECT_WIFI);
                        mHandle.sendEmptyMessageDelayed(MSG_CONNECT_WIFI, 2000);
                        mWifiStatusValue = WIFI_CONNECT;
                    } else {
                        mWifiStatusValue = WIFI_DISCONNECT;
                        mHandle.removeMessages(MSG_CONNECT_WIFI);
                    }
                }
            }
        }
    };

    private final static int ONE_SECOND_PERIOD = 1000;
    private final static int MONITOR_100MS_PERIOD = 100;
    private final static int MONITOR_SERIAL_PERIOD = 2;
    /**
     * onCreate registers it only for ACTION_GET_CURRENTACTIVITY, so the activity-name branch is
     * the one that runs.
     */
    private final BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_LOGIN)) {
                mWifiStatusValue = USER_LOGIN;
            }
            else if (intent.getAction().equals(ACTION_LOGOUT)) {
                mWifiStatusValue = USER_OUTLOGIN;
            }
            else if (intent.getAction().equals(ACTION_GET_CURRENTACTIVITY)) {
                String activity = intent.getStringExtra(EXTRA_ACTIVITY);
                // The name is stored only when it differs from the last one, so a repeated report
                // does not rebuild the overlays.
                if (activity != null && !activity.equals(mLastActivityName)) {
                    mCurrentActivityName = activity;
                    mLastActivityName = mCurrentActivityName;

                    Log.d(TAG,"mCurrentActivityName:"+mCurrentActivityName);

                    // When the user leaves the app's own screens during a run or pause, the
                    // sport-data overlay is shown so the run stays visible.
                    if (!ActivityUtil.isSelfActivity(mCurrentActivityName)
                            && (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE))
                        mHandle.sendEmptyMessage(CREATE_SPORTDATA_FLOAT_WINDOW);
                    mHandle.sendEmptyMessage(MSG_ACTIVITY_CHANGED);
                }
            }
        }
    };

    private LocalBroadcastManager localBroadcastManager;
    private final static String ACTION_LOGIN = "com.telvatec.treadmill.action.LOGIN";
    private final static String ACTION_LOGOUT = "com.telvatec.treadmill.action.LOGOUT";

    private final static String ACTION_UPLOAD_DATA = "com.telvatec.treadmill.action.UPLOAD_DATA";
    /**
     * Static and shared across threads. The serial thread, the handler and the receivers call
     * equals on it, so it must be set before keys or window events arrive.
     */
    public static String mCurrentActivityName;
    private String mLastActivityName;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"onCreate()");
        File file =new File("/sdcard/ZY");
        if(!file.exists()){
            file.mkdirs();
        }
        // Must be assigned before initTreadmill, because initTreadmill sends a local broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        mSerialPort = SerialPort.getInstance();
        initTreadmill();
        SuUtil.initSupertool();
        // The monitor thread starts only when the port is available, but the query commands below
        // are still sent.
        if (mSerialPort.isAvailable()) {
            if (mSerialMonitorThread == null) {
                mSerialMonitorThread = new SerialPortMonitorThread();
                mSerialMonitorThread.start();
            }
        }

        // Asks the board for its version with 12 zero data bytes. The 0xA6/0x10 reply fills
        // MeterVersion, and MSG_CHECK_GET_VERSION asks again every 2,000 ms until it does.
        int[] data = new int[12];
        mSerialPort.SendOtherCommand((byte) 0x10, data);

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        // A display exactly 1024 pixels wide gets a 200 ms refresh. Any other width gets 500 ms.
        if (dm.widthPixels == 1024) {
            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread(200);
                mUpdateThread.start();
            }
        } else {
            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread(500);
                mUpdateThread.start();
            }
        }

        if (mOneSecondThread == null) {
            mOneSecondThread = new OneSecondThread();
            mOneSecondThread.start();
        }

        if (mM100msThread == null) {
            mM100msThread = new M100msThread();
            mM100msThread.start();
        }
        // Starts as true, so UploadData does nothing until a countdown completes and clears it.
        mUploatData = true;


        mSerialPort.SendOtherCommand((byte) 0x20, data);  //查询公英制
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        // timeTick runs every 1,000 ms on its own single scheduler thread, starting right away.
        scheduledExecutor.scheduleAtFixedRate(timeTick,0,1000, TimeUnit.MILLISECONDS);

        // Float-window buttons use the local broadcast manager. System, network and activity
        // events use global registration.
        localBroadcastManager.registerReceiver(mReceiveBroadcastFromFloatWinows, new IntentFilter(ACTION_FLOAT_WINDOW));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mNetworkConnectChangedReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GET_CURRENTACTIVITY);
        registerReceiver(mLoginReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // The media-mount actions carry a file: URI, so this filter needs the file scheme to match
        // them.
        intentFilter.addDataScheme("file");
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mUSBStatusReceiver, intentFilter);

        IntentFilter usbFilter = new IntentFilter();
        // USB detach intents carry no data, so they need a second filter without a data scheme.
        // That is why the same receiver is registered twice.
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUSBStatusReceiver, usbFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSystemReceiver, intentFilter);

        // Falls back to a fixed path when reflection finds no mounted removable volume.
        GlobleConfig.usb_storage = getUSBStorage();
        scanMusic();
        GlobleConfig.FanOn = false;
        SerialPort.getInstance().SendCommandToTreadmill((short) 0xa3, (short) 0x80, (short) 0x72);
        SerialPort.getInstance().SendCommandToTreadmill((short) 0xa3, (short) 0x80, (short) 0x73);

        pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // A partial wake lock held for the whole service life keeps the CPU, and so the serial and
        // timer threads, running while the screen is off. onDestroy releases it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZY:Wakelock");
        if (wakeLock != null)
            wakeLock.acquire();
        memInfo.KillOtherAppExclude(getApplicationContext(),getPackageName());
        if (NetConnect.isNetworkConnected(getApplicationContext()))
            mHandle.sendEmptyMessageDelayed(MSG_CONNECT_WIFI, 2000);

        if (mSerialPort.isAvailable()) {
            mHandle.sendEmptyMessageDelayed(MSG_CHECK_GET_VERSION, 2000);
        }

        // FLAG_CANCEL_CURRENT replaces any alarm intent left from an earlier start, and onDestroy
        // cancels the same PendingIntent.
        mOneHourIntent =PendingIntent.getBroadcast(this,0,new Intent(ACTION_ONE_HOUR), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am =(AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+1*60*1000,1*60*60*1000,mOneHourIntent);
        IntentFilter hourFilter = new IntentFilter();
        hourFilter.addAction(ACTION_ONE_HOUR);
        registerReceiver(mOneHourReceiver, hourFilter);
    }

    /**
     * Every start call promotes the service to foreground with notification id 123. It then
     * handles music commands sent by this class or by music screens.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, XGZHomeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this).setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(false).setContentIntent(contentIntent).build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(123, notification);
        if (intent != null && ACTION_LOCAL_MUSIC_ACTION.equals(intent.getAction())) {
            // Commands: 10 play at a position (sent as 0x0A by the key handlers), 20 resume, 25
            // seek, 30 pause, 40 set the play mode, 50 stop and release, 60 next, 70 previous.
            int command = intent.getIntExtra("music_command", 0);
            if (command == 10) {          // play at position
                currentListItem = intent.getIntExtra("music_position", 0);
                try {
                    playMusic(currentListItem);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (command == 20) {   // resume
                // Resume announces MEDIA_OK before starting, so the music screen can update.
                if (mMediaPlayer != null) {
                    memInfo.KillOtherAppExclude(getApplicationContext(), getPackageName());
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_LOCAL_MUSIC);
                    broadcast.putExtra(LOCAL_MUSIC_VALUE, LOCAL_MUSIC_MEDIA_OK);
                    localBroadcastManager.sendBroadcast(broadcast);
                    mMediaPlayer.start();
                }
            } else if (command == 25) {   // seek
                int seek = intent.getIntExtra("music_seek", 0);
                if (mMediaPlayer != null) {
                    mMediaPlayer.seekTo(seek);
                }
            } else if (command == 40) {
                // Play mode 0 steps through the list in order, and 1 picks at random (see
                // createNextPosition). Any other value keeps the same track on next, previous and
                // completion.
                playMode = intent.getIntExtra("music_mode", 0);
            } else if (command == 30) {   // pause
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                }
            } else if (command == 50) {   // stop
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    // The player is released and set to null, so later commands create a new one
                    // through playMusic.
                    muteAudioFocus(this, false);
                }
            } else if (command == 60) {   // next
                // Next and previous act only while a track is playing. A paused player ignores
                // them.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    createNextPosition(true);
                    try {
                        playMusic(currentListItem);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (command == 70) {   // previous
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    createNextPosition(false);
                    try {
                        playMusic(currentListItem);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // If the process is killed, Android restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Pending messages are cleared before the threads stop and the port closes, so no queued
     * handler work runs against a closed port.
     */
    @Override
    public void onDestroy() {
        stopForeground(true);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(mOneHourIntent);
        unregisterReceiver(mOneHourReceiver);
        FloatWindowManager.removeSportDataWindow(getApplicationContext());
        FloatWindowManager.removeCountDownWindow(getApplicationContext());
        FloatWindowManager.removeAdjustTreadmillWindow(getApplicationContext());
        FloatWindowManager.removeStartWindow(getApplicationContext());
        FloatWindowManager.removeRunningAchievementWindow(getApplicationContext());
        FloatWindowManager.removeTimeWifi(getApplicationContext());
        FloatWindowManager.removeTouchFloatView(getApplicationContext());
        if (mHandle != null) {
            mHandle.removeCallbacksAndMessages(null);
        }
        if (mSerialMonitorThread != null) {
            mSerialMonitorThread.interrupt();
            mSerialMonitorThread = null;
        }
        if (mUpdateThread != null) {
            mUpdateThread.interrupt();
            mUpdateThread = null;
        }
        if (mOneSecondThread != null) {
            mOneSecondThread.interrupt();
            mOneSecondThread = null;
        }
        if (mM100msThread != null) {
            mM100msThread.interrupt();
            mM100msThread = null;
        }
        // The port closes only after its reader thread has been interrupted.
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
        unregisterReceiver(mUSBStatusReceiver);
        unregisterReceiver(mNetworkConnectChangedReceiver);
        unregisterReceiver(mLoginReceiver);
        unregisterReceiver(mSystemReceiver);
        localBroadcastManager.unregisterReceiver(mReceiveBroadcastFromFloatWinows);
        Log.d(TAG, "onDestroy()");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (manager != null) {
            manager.release();
            manager = null;
        }
    }


    PowerManager pm;
    private PowerManager.WakeLock wakeLock;
    private ScheduledExecutorService scheduledExecutor;

    /**
     * Runs each second on the scheduler thread during a run. It advances Treadmill's per-second
     * data and records a sport point every fifth tick for the later upload.
     */
    private final Runnable timeTick = new Runnable() {
        private final Intent intent = new Intent(ACTION_REFLASH_SPORTDATA);

        private void dispose() {
            if (Treadmill.isTreadmillRunning()) {
                Treadmill.refreshSportDataOneSecond();
                mUploatDataTime++;
                if (mUploatDataTime >= 5) {
                    mUploatDataTime = 0;
                    // Example: speed 85 is stored as "8.5" and incline 35 as "3" (integer
                    // division). Distance 1.234 is stored as "1234".
                    sportPointsDataUtil.addSportData(RuningUtil.floatFormat(Treadmill.getSpeed()/10.0f,1),
                            Treadmill.getIncline() / 10 + "",
                            "0", // height
                            Treadmill.getPulse() + "",
                            Treadmill.getTime() + "",
                            (int) (Treadmill.getDistance() * 1000) + "",
                            "0");
                }
            }
        }

        @Override
        public void run() {
            try {
                dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is released right after,
     * so it only wakes the display and does not hold it.
     */
    private void wakeUp() {
        PowerManager.WakeLock wakeupWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ZY:bright");
        wakeupWakeLock.acquire(10000);
        wakeupWakeLock.release();
    }

    private long lastPowerKeyTime = 0;
    /**
     * Set by serial frames on the monitor thread and read there to pick the error table. These
     * flags are not reset in initTreadmill.
     */
    private boolean bOtherInverter, bCurrentDriver;
    private int mInverterModel;
    /**
     * Returns the board and the UI to idle: clears the safe-key latch, sends stop and zero
     * parameters to the board, resets Treadmill, hides run overlays and tells screens to clear
     * their data.
     */
    private void initTreadmill() {
        bSafeKeyOff = false;
        if (mSerialPort != null) {
            // Stop command 0 with the resting incline |MinIncline| when the machine has inclines,
            // otherwise 0.
            mSerialPort.SendCommandToTreadmill((short) 0, (short) (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0), (short) 0);
            mSerialPort.SendRunningParamter((short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
        }
        Treadmill.initTreadmillParameter();
        FloatWindowManager.showSportDataWindow(false);
        FloatWindowManager.removeAdjustTreadmillWindow(getApplicationContext());
        FloatWindowManager.removeRunningAchievementWindow(getApplicationContext());
        FloatWindowManager.removeErrorFloatWindow(getApplicationContext());
        FloatWindowManager.removeWaitingWindow(getApplicationContext());
        Intent intent = new Intent(ACTION_REFLASH_SPORTDATA);
        intent.putExtra(EXTRA_COMMAND, COMMAND_CLEAR);
        localBroadcastManager.sendBroadcast(intent);
    }

    PendingIntent mOneHourIntent;

    /**
     * Runs every UI action that other threads post. It is a chain of ifs on msg.what, so an
     * unknown code does nothing.
     */
    private void handleMessage(Message msg) {
        if (msg.what == REFRESH_RUNNING_PARAMETER)
            FloatWindowManager.updateSportData();
        else if (msg.what == DISPLAY_RUNNING_ACHIEVEMENT) {
            // The ELIGA path takes distance from the pro frames divided by 100,000 and adds
            // stride, touchdown and cadence series. The other path uses the basic time, calories,
            // distance and steps.
            if (AppConfig.UseELIGA) {
                Result.setTime(Treadmill.getTime());
                Result.setCalories(Treadmill.getCalories());
                Result.setDistance(Treadmill.getDistancePro()/100000.0f);
                Result.setSteps(Treadmill.getStepsPro());
                Result.setAvgStride(Treadmill.getAvgStride());
                Result.setAvgTouchdownTime(Treadmill.getAvgTouchdownTime());
                Result.setPaceData(Treadmill.getPaceData());
                Result.setStrideData(Treadmill.getStrideData());
                Result.setCadenceData(Treadmill.getCadenceData());
                Result.setTouchdownTimeData(Treadmill.getTouchdownTimeData());
            } else {
                Result.setTime(Treadmill.getTime());
                Result.setCalories(Treadmill.getCalories());
                Result.setDistance(Treadmill.getDistance());
                Result.setSteps(Treadmill.getSteps());
            }
            FloatWindowManager.removeWaitingWindow(getApplicationContext());
            FloatWindowManager.createRunningAchievementWindow(getApplicationContext());
            FloatWindowManager.keepScreenOn(getApplicationContext(), false);
        } else if (msg.what == CREATE_WAITING_DIALOG) {
            FloatWindowManager.createWaitingWindow(getApplicationContext());
        } else if (msg.what == RESET_TREADMILL_PARAMETER) {
            initTreadmill();
            if (ActivityUtil.isRunningActivity(mCurrentActivityName))
                goHome();
            if (mCurrentActivityName.equals("com.telvatec.treadmill.activity.LocalMusicActivity")
                    || mCurrentActivityName.equals("com.telvatec.treadmill.activity.LocalVideoActivity")) {
                FloatWindowManager.createStartWindow(getApplicationContext());
                FloatWindowManager.showStartFloatView(true);
            }
            if (!ActivityUtil.isSelfActivity(mCurrentActivityName)
                    && FloatWindowManager.IsTouchFloatViewChecked()) {
                FloatWindowManager.createStartWindow(getApplicationContext());
                FloatWindowManager.showStartFloatView(true);
            }
        } else if (msg.what == MSG_DISPOSE_KEY_RETURN) {
            actionKey2(KeyEvent.KEYCODE_BACK);
        } else if (msg.what == MSG_DISPOSE_KEY_HOME) {
            if (!mCurrentActivityName.equals(XGZHomeActivity.class.getName())) {
                goHome();
            }
        } else if (msg.what == CREATE_SPORTDATA_FLOAT_WINDOW) {
            FloatWindowManager.createSportDataWindow(getApplicationContext());
            FloatWindowManager.showSportDataWindow(true);
        } else if (msg.what == REMOVE_SPORTDATA_FLOAT_WINDOW) {
            FloatWindowManager.showSportDataWindow(false);
        } else if (msg.what == CREATE_START_FLOAT_WINDOW) {
            FloatWindowManager.createStartWindow(getApplicationContext());
            FloatWindowManager.showStartFloatView(true);
            FloatWindowManager.createTouchFloatView(getApplicationContext());
            FloatWindowManager.showTouchFloatView(true);
            FloatWindowManager.ShowTimeWifiWindowAlways(true);
        } else if (msg.what == CREATE_SAFEKEY_FLOAT_WINDOW) {
            Treadmill.setStatus(Treadmill.ERROR);
            Intent intent = new Intent(ACTION_TREADMILL_STATUS);
            intent.putExtra(EXTRA_STATUS, Treadmill.ERROR);
            localBroadcastManager.sendBroadcast(intent);

            removeFloatWindowForError();
            FloatWindowManager.keepScreenOn(getApplicationContext(), false);
            FloatWindowManager.removeErrorFloatWindow(getApplicationContext());
            FloatWindowManager.removeCountDownWindow(getApplicationContext());
            FloatWindowManager.createErrorWindow(getApplicationContext(), getString(R.string.lock_off), false);
            UploadData();
        } else if (msg.what == ERROR_ZY_DRIVER) {
            disposeZYDriverError(msg.arg1);
        } else if (msg.what == ERROR_ZY_INVERTER) {
            disposeZYInverterError(msg.arg1);
        } else if (msg.what == ERROR_OTHER_INVERTER) {
            disposeOhterInverterError(msg.arg1, msg.arg2);
        } else if (msg.what == MSG_DISPOSE_VOLUME_ADD_KEY) {
            AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else if (msg.what == MSG_DISPOSE_VOLUME_SUB_KEY) {
            AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        } else if (msg.what == MEDIA_PLAY_PAUSE) {
            actionKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else if (msg.what == MEDIA_STOP) {
            actionKey(KeyEvent.KEYCODE_MEDIA_STOP);
        } else if (msg.what == MEDIA_PAUSE) {
            actionKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        } else if (msg.what == LOW_MEMORY) {
            FloatWindowManager.createInfoWindow(getApplicationContext(),
                    getString(R.string.prompt_top),
                    getString(R.string.memory_low), false);
        } else if (msg.what == CREATE_PAUSE_FLOAT_WINDOW) {
            Treadmill.setStatus(Treadmill.PAUSE);
            FloatWindowManager.removeWaitingWindow(getApplicationContext());
            if (!ActivityUtil.isRunningActivity(mCurrentActivityName))
                FloatWindowManager.createPauseWindow(getApplicationContext());
            Intent intent = new Intent(ACTION_TREADMILL_STATUS);
            intent.putExtra(EXTRA_STATUS, Treadmill.PAUSE);
            localBroadcastManager.sendBroadcast(intent);
            KeyProcess.restoreKey(71);
        } else if (msg.what == CREATE_COUNT_DOWN) {
            if (Treadmill.getStatus() == Treadmill.RUNNING_COMPLETE) {
                initTreadmill();
                if (ActivityUtil.isRunningActivity(mCurrentActivityName))
                    goHome();
                if (!mCurrentActivityName.equals(XGZHomeActivity.class.getName())) { //主界面不创建数据表
                    FloatWindowManager.createSportDataWindow(getApplicationContext());
                    FloatWindowManager.showSportDataWindow(true);
                }
                Treadmill.setStatus(Treadmill.COUNT_DOWN);
                Intent intent = new Intent(ACTION_TREADMILL_STATUS);
                intent.putExtra(EXTRA_STATUS, Treadmill.COUNT_DOWN);
                localBroadcastManager.sendBroadcast(intent);
            } else if (Treadmill.getStatus() == Treadmill.STATIC) {
                if (!mCurrentActivityName.equals(XGZHomeActivity.class.getName())) { //主界面不创建数据表
                    FloatWindowManager.createSportDataWindow(getApplicationContext());
                    FloatWindowManager.showSportDataWindow(true);
                }
                Treadmill.setStatus(Treadmill.COUNT_DOWN);
                Intent intent = new Intent(ACTION_TREADMILL_STATUS);
                intent.putExtra(EXTRA_STATUS, Treadmill.COUNT_DOWN);
                localBroadcastManager.sendBroadcast(intent);
            }
            Treadmill.setRunningMode(0x00);
            // The screen is kept on only when the count starts at 3.
            if (msg.arg1 == 3)
                FloatWindowManager.keepScreenOn(getApplicationContext(), true);
            FloatWindowManager.removeStartWindow(getApplicationContext());
            FloatWindowManager.createCountDownWindow(getApplicationContext(), msg.arg1, 1);
        }

        else if (msg.what == CREATE_COUNT_DOWN2) {
            Treadmill.setStatus(Treadmill.COUNT_DOWN);
            Intent intent = new Intent(ACTION_TREADMILL_STATUS);
            intent.putExtra(EXTRA_STATUS, Treadmill.COUNT_DOWN);
            localBroadcastManager.sendBroadcast(intent);
            mHandle.sendMessage(mHandle.obtainMessage(COUNT_DOWN, 3, 0));
        }
        else if (msg.what == COUNT_DOWN) {
            // Example: 3, 2, 1 and 0 are each shown one second apart, and each is also sent to the
            // board through the float-window receiver. When arg1 reaches -1, COUNT_DOWN_COMPLETE
            // is broadcast about four seconds after the start.
            if (msg.arg1 >= 0 && msg.arg1 <= 3) {
                Intent intent = new Intent();
                intent.setAction(ACTION_FLOAT_WINDOW);
                intent.putExtra(FLOAT_WINDOWS_BROADCAST_VALUE, COUNT_DOWN_SHOW_KEY_VALUE);
                intent.putExtra(FLOAT_WINDOWS_BROADCAST_PARAM, msg.arg1);
                localBroadcastManager.sendBroadcast(intent);
                if (!screenOff)
                    FloatWindowManager.createCountDownWindow(getApplicationContext(), msg.arg1, 0);
                msg.arg1--;
                mHandle.sendMessageDelayed(mHandle.obtainMessage(COUNT_DOWN, msg.arg1, 0), 1000);
            } else {
                Intent intent = new Intent();
                intent.setAction(ACTION_FLOAT_WINDOW);
                intent.putExtra(FLOAT_WINDOWS_BROADCAST_VALUE, COUNT_DOWN_COMPLETE_KEY_VALUE);
                localBroadcastManager.sendBroadcast(intent);
            }
        } else if (msg.what == KEY_STUDY) {
            new TreadmillConfig().Init(this, 1);
        } else if (msg.what == MSG_DISPOSE_OIL_KEY) {
            // Remaining distance until maintenance: the period times 1,000 minus the stored total,
            // shown divided by 1,000 with three decimals. For example, a period of 500 and a total
            // of 480,000 show "20.000" as the next maintenance. A total past the period uses the
            // overdue text.
            long totalDistance = getSharedPreferences("statistics", 0).getLong("TotalDistance", 0);
            int maintenance = AppConfig.MaintenancePeriod * 1000;
            double remain = maintenance - totalDistance;
            String info = getString(totalDistance <= maintenance ? R.string.next_maintenance_distance : R.string.over_maintenance_distance,
                    RuningUtil.floatFormat(Math.abs(remain / 1000.0), 3));
            FloatWindowManager.createInfoWindow(getApplicationContext(), getString(R.string.prompt_top), info, false);
        } else if (msg.what == MSG_DISPOSE_START_KEY) {
            disposeKeyStart();
        } else if (msg.what == MSG_DISPOSE_STOP_KEY) {
            disposeKeyStop(1);
        } else if (msg.what == MSG_DISPOSE_STOP_KEY2) {
            disposeKeyStop(2);
        } else if (msg.what == MSG_DISPOSE_PRE_KEY) {
            disposeKeyPre();
        } else if (msg.what == MSG_DISPOSE_NEXT_KEY) {
            disposeKeyNext();
        } else if (msg.what == MSG_DISPOSE_MUTE_KEY) {
            disposeKeyMute();
        } else if (msg.what == MSG_DISPOSE_PLAY_PAUSE_KEY) {
            disposeKeyPlayPause();
        } else if (msg.what == MSG_ACTIVITY_CHANGED) {
            if (!mCurrentActivityName.equals("com.telvatec.treadmill.activity.LocalMusicActivity")
                    && !mCurrentActivityName.equals("com.telvatec.treadmill.activity.LocalVideoActivity")) {
                if (ActivityUtil.isSelfActivity(mCurrentActivityName)) {
                    FloatWindowManager.removeStartWindow(getApplicationContext());
                    FloatWindowManager.showTouchFloatView(false);
                    FloatWindowManager.createTimeWifiWindow(getApplicationContext());  //show time on the top
                    FloatWindowManager.ShowTimeWifiWindowAlways(true);
                } else {
                    //touch if not create
                    if (!FloatWindowManager.IsTouchFloatViewShown()) {
                        FloatWindowManager.createTouchFloatView(getApplicationContext());
                        FloatWindowManager.showTouchFloatView(true);
                        FloatWindowManager.createTimeWifiWindow(getApplicationContext()); //show time on the top
                        FloatWindowManager.ShowTimeWifiWindowAlways(true);
                        if (Treadmill.getStatus() == Treadmill.STATIC) {
                            FloatWindowManager.createStartWindow(getApplicationContext());
                            FloatWindowManager.showStartFloatView(true);
                        } else if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
                            FloatWindowManager.createSportDataWindow(getApplicationContext());
                        }
                    }
                }
            }
        }
        else if (msg.what == MSG_DISPOSE_POWER_KEY) {
            disposeKeyPower();
        } else if (msg.what == 655) {
            Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
        } else if (msg.what == MSG_WAKEUP) {
            wakeUp();
        } else if (msg.what == MSG_ADJUST_INCLINE) {
            SerialPort.getInstance().SendCommandToTreadmill((short) 7,
                    (short)(Treadmill.getIncline() + ((AppConfig.HaveIncline)?Math.abs(AppConfig.MinIncline):0)),
                    (short)Treadmill.getTargetSpeed());
        } else if (msg.what == MSG_CONNECT_WIFI) {
            if (manager == null) {
                manager = new UpdateManager(getApplicationContext());
            }
            manager.checkUpdate();
        } else if (msg.what == MSG_CHECK_GET_VERSION) {
            // Keeps asking every 2,000 ms while MeterVersion still holds the one-space
            // placeholder. The first valid 0xA6/0x10 reply ends the loop.
            if (" ".equals(GlobleConfig.MeterVersion)) {
                int[] data = new int[12];
                mSerialPort.SendOtherCommand((byte) 0x10, data);
                mHandle.sendEmptyMessageDelayed(MSG_CHECK_GET_VERSION, 2000);
            }
        }
        else if (msg.what == MSG_ONE_SECOND_UPDATE) {
            disposeOneSecond();
        }
    }

    /**
     * Does the same status-based board update as OneSecondThread.process, but on the handler
     * thread.
     */
    private void disposeOneSecond() {
        if (mSerialPort != null) {
            int status = Treadmill.getStatus();
            // Status 30 resends live parameters for a board-active run. ERROR sends command 1,
            // STATIC sends command 0, RUNNING_COMPLETE sends zeros, and PAUSE sends speed 0 with
            // incline 255.
            if (status == 30) {
                if (Treadmill.IsActive())
                    mSerialPort.SendRunningParamter((short) Treadmill.getTime(),
                            (short) (Treadmill.getDistance() * 100),
                            (short) (Treadmill.getCalories() * 10),
                            (short) Treadmill.getSpeed(),
                            (short) (Treadmill.getIncline() + ((AppConfig.HaveIncline) ? Math.abs(AppConfig.MinIncline) : 0)));
            } else if (Treadmill.getStatus() == Treadmill.ERROR) {
                mSerialPort.SendCommandToTreadmill((short) 1, (short) (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0), (short) 0);
            } else if (Treadmill.getStatus() == Treadmill.STATIC) {
                mSerialPort.SendCommandToTreadmill((short) 0, (short) (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0), (short) 0);
            } else if (Treadmill.getStatus() == Treadmill.RUNNING_COMPLETE) {
                if (Treadmill.IsActive())
                    mSerialPort.SendRunningParamter((short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
            } else if (Treadmill.getStatus() == Treadmill.PAUSE) {
                if (Treadmill.IsActive())
                    mSerialPort.SendRunningParamter((short) Treadmill.getTime(),
                            (short) (Treadmill.getDistance() * 100),
                            (short) (Treadmill.getCalories() * 10),
                            (short) 0,
                            (short) 255);
            }
        }
        if (Treadmill.isTreadmillRunning())
            CheckAndAddOil();
    }

    /**
     * Play/pause depends on the screen in front. The music screen controls the player or starts it
     * through command 10. The video screen gets a broadcast. Other own screens (except
     * PlayScenario) toggle background music.
     */
    private void disposeKeyPlayPause() {
        if (mCurrentActivityName.equals("com.telvatec.treadmill.activity.LocalMusicActivity")) {
            if (mMediaPlayer == null) {
                Intent intent = new Intent(this, ControlerService.class);
                intent.setAction(ACTION_LOCAL_MUSIC_ACTION);
                intent.putExtra("music_command", 0x0a);
                intent.putExtra("music_position", currentListItem);
                startService(intent);
            } else {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    Intent intent = new Intent();
                    intent.setAction(ACTION_LOCAL_MUSIC);
                    intent.putExtra(LOCAL_MUSIC_VALUE, LOCAL_MUSIC_PAUSE);
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    mMediaPlayer.start();
                    Intent intent = new Intent();
                    intent.setAction(ACTION_LOCAL_MUSIC);
                    intent.putExtra(LOCAL_MUSIC_VALUE, LOCAL_MUSIC_CONTINUE_PLAY);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        } else if (mCurrentActivityName.equals("com.telvatec.treadmill.activity.LocalVideoActivity")) {
            Intent intent = new Intent();
            intent.setAction(ACTION_FLOAT_WINDOW);
            intent.putExtra(FLOAT_WINDOWS_BROADCAST_VALUE, LOCAL_VEDIO_PLAY_PAUSE);
            localBroadcastManager.sendBroadcast(intent);
        } else if (!mCurrentActivityName.equals("com.telvatec.treadmill.activity.PlayScenario")) {
            if (ActivityUtil.isSelfActivity(mCurrentActivityName)) {
                // Stops other apps' background playback before toggling the service's own music.
                memInfo.KillApp(getApplicationContext()); //释放后台播放的音乐
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                    } else {
                        // Start and play commands are sent only when the scan found at least one
                        // track.
                        if (fileBeanList.size() > 0)
                            mMediaPlayer.start();
                    }
                } else {
                    if (fileBeanList.size() > 0) {
                        Intent intent = new Intent(this, ControlerService.class);
                        intent.setAction(ACTION_LOCAL_MUSIC_ACTION);
                        intent.putExtra("music_command", 0x0a);
                        intent.putExtra("music_position", currentListItem);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Next goes through the same onStartCommand path (command 60) so the list index logic stays in
     * one place. On other own screens it acts only while music is playing.
     */
    private void disposeKeyNext() {
        if (mCurrentActivityName.equals("com.telvatec.treadmill.activity.LocalMusicActivity")) {
            Intent intent = new Intent(this, ControlerService.class);
            intent.setAction(ACTION_LOCAL_MUSIC_ACTION);
            intent.putExtra("music_command", 60);
            startService(intent);
        } else if (mCurrentActivityName.equals("com.telvatec.treadmill.activity.LocalVideoActivity")) {
            Intent intent = new Intent();
            intent.setAction(ACTION_FLOAT_WINDOW);
            intent.putExtra(FLOAT_WINDOWS_BROADCAST_VALUE, LOCAL_VEDIO_NEXT);
            localBroadcastManager.sendBroadcast(intent);
        }
        else if (!mCurrentActivityName.equals("com.telvatec.treadmill.activity.PlayScenario")) {
            if (ActivityUtil.isSelfActivity(mCurrentActivityName)) {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    Intent intent = new Intent(this, ControlerService.class);
                    intent.setAction(ACTION_LOCAL_MUSIC_ACTION);
                    intent.putExtra("music_command", 60);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Previous skips ScenarioActivity and VlcVideoActivity, whereas play/pause, next and mute skip
     * PlayScenario.
     */
    private void disposeKeyPre() {
        if (mCurrentActivityName.equals("com.telvatec.treadmill.activity.LocalMusicActivity")) {
            Intent intent = new Intent(this, ControlerService.class);
            intent.setAction(ACTION_LOCAL_MUSIC_ACTION);
            intent.putExtra("music_command", 70);
            startService(intent);
        } else if (mCurrentActivityName.equals("com.telvatec.treadmill.activity.LocalVideoActivity")) {
            Intent intent = new Intent();
            intent.setAction(ACTION_FLOAT_WINDOW);
            intent.putExtra(FLOAT_WINDOWS_BROADCAST_VALUE, LOCAL_VEDIO_PRE);
            localBroadcastManager.sendBroadcast(intent);
        } else if (!mCurrentActivityName.equals("com.telvatec.treadmill.activity.ScenarioActivity")
                && !mCurrentActivityName.equals(VlcVideoActivity.class.getName())) {
            if (ActivityUtil.isSelfActivity(mCurrentActivityName)) {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    Intent intent = new Intent(this, ControlerService.class);
                    intent.setAction(ACTION_LOCAL_MUSIC_ACTION);
                    intent.putExtra("music_command", 70);
                    startService(intent);
                }
            }
        }
    }

    /**
     * bMute flips on every press. The player volume is set only while a track is playing. With no
     * player at all, a system mute key is sent instead.
     */
    private void disposeKeyMute() {
        if (!mCurrentActivityName.equals("com.telvatec.treadmill.activity.PlayScenario")) {
            bMute = !bMute;
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    if (bMute) {
                        mMediaPlayer.setVolume(0, 0);
                    } else {
                        mMediaPlayer.setVolume(1.0f, 1.0f);
                    }
                }
            } else {
                actionKey(KeyEvent.KEYCODE_MUTE);
            }
        }
    }

    private boolean bMute = false;
    /**
     * Runs on the serial thread. During a run, keys 43 to 68 set the target speed to (key - 43) *
     * 10, so key 50 gives 70. Keys 17 to 39 set the incline to key - 17. Keys 13 and 14 step the
     * incline, keys 15 and 16 step the speed, and other keys in range only trigger a refresh.
     */
    private void disposeKeyTreadmill(int value) {
        if (Treadmill.isTreadmillRunning()) {
            // All of these keys are ignored while cooldown is on.
            if (Treadmill.isCooldownOn())
                return;
            if (value >= 43 && value <= 68) {
                Treadmill.setTargetSpeed((value - 43) * 10);
            }
            else if (value >= 17 && value <= 39) {
                Treadmill.setIncline(value - 17);
            }
            else if (value == 13) {
                // Incline steps change the Treadmill value here and leave the board command to
                // MSG_ADJUST_INCLINE on the handler.
                if (Treadmill.getIncline() < Treadmill.getMaxIncline()) {
                    Treadmill.increaseIncline();
                    mHandle.sendEmptyMessage(MSG_ADJUST_INCLINE);
                }
            }
            else if (value == 14) {
                if (Treadmill.getIncline() > AppConfig.MinIncline) {
                    Treadmill.decreaseIncline();
                    mHandle.sendEmptyMessage(MSG_ADJUST_INCLINE);
                }
            }

            else if (value == 15) {
                if (Treadmill.getTargetSpeed() < Treadmill.getMaxSpeed()) {
                    Treadmill.increaseTargetSpeed();
                    // Unlike the float-window buttons, the speed keys set the actual speed along
                    // with the target, so the change skips the 100 ms ramp, and command 7 is sent
                    // right away.
                    Treadmill.setSpeed(Treadmill.getTargetSpeed());
                    SerialPort.getInstance().SendCommandToTreadmill((short)7,
                            (short)(Treadmill.getIncline() + ((AppConfig.HaveIncline)?Math.abs(AppConfig.MinIncline):0)),
                            (short)Treadmill.getTargetSpeed());
                }
            } else if (value == 16) {
                if (Treadmill.getTargetSpeed() > Treadmill.getMinSpeed()) {
                    Treadmill.decreaseTargetSpeed();
                    Treadmill.setSpeed(Treadmill.getTargetSpeed());
                    SerialPort.getInstance().SendCommandToTreadmill((short)7,
                            (short)(Treadmill.getIncline() + ((AppConfig.HaveIncline)?Math.abs(AppConfig.MinIncline):0)),
                            (short)Treadmill.getTargetSpeed());
                }
            }
            Intent intent = new Intent(ACTION_REFLASH_SPORTDATA);
            localBroadcastManager.sendBroadcast(intent);
        } else if (Treadmill.getStatus() == Treadmill.RUNNING_COMPLETE) {
            Intent intent = new Intent();
            intent.setAction(ACTION_FLOAT_WINDOW);
            intent.putExtra(FLOAT_WINDOWS_BROADCAST_VALUE, RUNNING_ACHIEVEMENT_CLOSE_KEY_VAlUE);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Start key: refused with error E88 once the stored total reaches the distance lock.
     * Otherwise, from STATIC or PAUSE, it sets READY, clears the start overlays and opens the
     * screen for the current running mode before the countdown.
     */
    private void disposeKeyStart() {
        if (mOnClickKeyListener != null)
            mOnClickKeyListener.onClick(0);

        if (AppConfig.DistanceLock != 0) {
            SharedPreferences preferences = getSharedPreferences("statistics", 0);
            long total = preferences.getLong("SumDistance", 0);
            // The lock is in thousands of the stored unit. For example, a DistanceLock of 300
            // blocks starting once SumDistance reaches 300,000.
            if (total >= AppConfig.DistanceLock * 1000) {
                Treadmill.setStatus(Treadmill.ERROR);
                Intent intent = new Intent(ACTION_TREADMILL_STATUS);
                intent.putExtra(EXTRA_STATUS, Treadmill.ERROR);
                localBroadcastManager.sendBroadcast(intent);
                FloatWindowManager.createErrorWindow(getApplicationContext(), getString(R.string.error_E88), true);
                return;
            }
        }

        if (Treadmill.getStatus() == Treadmill.STATIC || Treadmill.getStatus() == Treadmill.PAUSE) {
            mUseTime = 0;
            int oldStatus = Treadmill.getStatus();
            Treadmill.setStatus(Treadmill.READY);
            FloatWindowManager.removeInfoFloatWindow(getApplicationContext());
            FloatWindowManager.removeStartWindow(getApplicationContext());
            FloatWindowManager.removePauseWindow(getApplicationContext());
            FloatWindowManager.keepScreenOn(getApplicationContext(), true);
            Log.d(TAG, "disposeKeyStart() mCurrentActivityName" + mCurrentActivityName);
            int mode = Treadmill.getRunningMode();
            // Screens for a mode open only when the old status was 10 and that screen is not
            // already in front. Program modes 2, 9 and 8 calculate their parameters first, then
            // zero the speed and incline until the countdown ends.
            if (mode == 0) {
                if (oldStatus == 10
                        && !mCurrentActivityName.equals(XGZHomeActivity.class.getName())) { //主界面不创建数据表
                    FloatWindowManager.createSportDataWindow(getApplicationContext());
                    FloatWindowManager.showSportDataWindow(true);
                }
            } else if (mode == 1) {
                if (oldStatus == 10
                        && !mCurrentActivityName.equals(ModeActivity.class.getName())) {
                    Intent intent = new Intent(getApplicationContext(), ModeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else if (mode == 2) {
                if (oldStatus == 10
                        && !mCurrentActivityName.equals(ProgramActivity.class.getName())) {
                    Treadmill.calcluteProgramParameter();
                    Treadmill.setTargetSpeed(0);
                    Treadmill.setIncline(0);
                    Intent intent = new Intent(this, ProgramActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else if (mode == 9) {
                if (oldStatus == 10
                        && !mCurrentActivityName.equals(ProgramActivity.class.getName())) {
                    Treadmill.calcluteProgram2Parameter();
                    Treadmill.setTargetSpeed(0);
                    Treadmill.setIncline(0);
                    Intent intent = new Intent(this, ProgramActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else if (mode == 5) {
                if (mCurrentActivityName.equals("com.telvatec.treadmill.activity.MapActivity")) {
                    FloatWindowManager.createSportDataWindow(getApplicationContext());
                    FloatWindowManager.showSportDataWindow(true);
                }
            } else if (mode == 4) {
                if (oldStatus == 10 && !mCurrentActivityName.equals(VlcVideoActivity.class.getName())) {
                    Intent intent = new Intent(this, VlcVideoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("SCENARIO", Treadmill.getRunningStyle());
                    startActivity(intent);
                }
            } else if (mode == 6) {
                if (oldStatus == 10
                        && !mCurrentActivityName.equals(ModeActivity.class.getName())) {
                    Intent intent = new Intent(this, ModeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else if (mode == 7) {
                if (oldStatus == 10
                        && !mCurrentActivityName.equals(ModeActivity.class.getName())) {
                    Intent intent = new Intent(this, ModeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else if (mode == 8) {
                if (oldStatus == 10
                        && !mCurrentActivityName.equals(ProgramActivity.class.getName())) {
                    Treadmill.calcluteCustomProgramParameter();
                    Treadmill.setTargetSpeed(0);
                    Treadmill.setIncline(0);
                    Intent intent = new Intent(this, ProgramActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            // A board-active run starts the service's own countdown: at once on the home screen in
            // mode 0, otherwise after 1,000 ms. A run that is not active sends command 0xA2 with 4
            // to the board instead.
            if (Treadmill.IsActive()) {
                if (mode == 0 && (mCurrentActivityName.equals(XGZHomeActivity.class.getName()))) {
                    mHandle.sendEmptyMessage(CREATE_COUNT_DOWN2);
                } else
                    mHandle.sendEmptyMessageDelayed(CREATE_COUNT_DOWN2, 1000);
            } else
                mSerialPort.SendCommandToTreadmill((short) 0xa2, (short) 0, (short) 4);
        }
    }

    private int mUseTime = 0;
    /**
     * Stop key or stop window: does nothing in ERROR or status 10. Finishes at once in statuses 50
     * and 70, closes the results in 80, and otherwise starts a deceleration that M100msThread
     * completes.
     */
    private void disposeKeyStop(int event) {
        if (Treadmill.getStatus() == Treadmill.ERROR)
            return;

        FloatWindowManager.removeAdjustTreadmillWindow(getApplicationContext());
        int status = Treadmill.getStatus();
        Log.d(TAG, "disposeKeyStop() status=" + status);
        if (status == 10) {
            // nothing to stop
        } else if (status == 50 || status == 70) {
            // Status 70 finishes here only when the run is not active and the target speed is
            // still below the minimum. Otherwise the stop key is ignored.
            if (status == 70) {
                if (Treadmill.IsActive())
                    return;
                if (Treadmill.getTargetSpeed() >= Treadmill.getMinSpeed())
                    return;
            }
            FloatWindowManager.removePauseWindow(getApplicationContext());
            Treadmill.setSpeed(0);
            Treadmill.setTargetSpeed(0);
            Treadmill.setIncline(0);
            Treadmill.setStatus(Treadmill.RUNNING_COMPLETE);
            mSerialPort.SendCommandToTreadmill((short) 0, (short) (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0), (short) 0);
            Intent intent = new Intent(ACTION_TREADMILL_STATUS);
            intent.putExtra(EXTRA_STATUS, Treadmill.RUNNING_COMPLETE);
            localBroadcastManager.sendBroadcast(intent);

            intent = new Intent(ACTION_REFLASH_SPORTDATA);
            localBroadcastManager.sendBroadcast(intent);
            mHandle.sendEmptyMessage(DISPLAY_RUNNING_ACHIEVEMENT);
            KeyProcess.restoreKey(71);

            UploadData();
        } else if (status == 80) {
            Intent intent = new Intent();
            intent.setAction(ACTION_FLOAT_WINDOW);
            intent.putExtra(FLOAT_WINDOWS_BROADCAST_VALUE, RUNNING_ACHIEVEMENT_CLOSE_KEY_VAlUE);
            localBroadcastManager.sendBroadcast(intent);
        } else {
            // Event 2 (key 106) always skips the pause. With pause enabled, a stop during cooldown
            // ends the cooldown and skips it, and otherwise the run pauses. Without pause support
            // it always finishes.
            Treadmill.setTargetSpeed(0);
            if (event == 2)
                Treadmill.setSkipPause(true);
            else if (AppConfig.HavePause) {
                if (Treadmill.isCooldownOn()) {
                    Treadmill.setSkipPause(true);
                    Treadmill.stopCooldown();
                    Treadmill.setTargetSpeed(0);
                } else
                    Treadmill.setSkipPause(false);
            }
            else
                Treadmill.setSkipPause(true);
            Treadmill.setStatus(Treadmill.DECELERATE_STOP);
        }
    }

    /**
     * Power key: when the screen is on, it sends command 0xA3/0x80/0x74 and injects a power key to
     * turn the screen off. When the screen is off, it wakes the screen. Both paths send the user
     * home.
     */
    private void disposeKeyPower() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        screenOff = !powerManager.isScreenOn();
        if (!screenOff) {
            SerialPort.getInstance().SendCommandToTreadmill((short) 0xa3, (short) 0x80, (short) 0x74);
            screenOff = true;
            actionKey(KeyEvent.KEYCODE_POWER);
        } else {
            wakeUp();
        }
        goHome();
    }

    /**
     * Lets activities report themselves directly, next to the ACTION_GET_CURRENTACTIVITY
     * broadcast. This write does not update mLastActivityName, so a later broadcast with the same
     * name is still seen as new.
     */
    public static void setCurrentActivity(String name) {
        mCurrentActivityName = name;
    }

    public static void setOnClickStartKey(OnClickKeyListener listener) {
        mOnClickKeyListener = listener;
    }

    /**
     * CLEAR_TOP together with NEW_TASK reuses an existing home activity and closes the screens
     * above it.
     */
    private void goHome() {
        Intent intent = new Intent(this, XGZHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private Thread mScanThread;
    private ArrayList<MusicBean> fileBeanList;

    private final static String ACTION_MOUNT = "android.intent.action.MEDIA_MOUNTED";

    private static final String ACTION_LOCAL_MUSIC_ACTION = "com.telvatec.treadmill.action.LocalMusic";

    private MediaPlayer mMediaPlayer;
    private int currentListItem;
    private int playMode = 0;

    /**
     * Mode 0 wraps around: with 5 tracks, next from index 4 goes to 0 and previous from 0 goes to
     * 4. Mode 1 picks a random index, which can be the same track.
     */
    private void createNextPosition(boolean bNext) {
        switch (playMode) {
            case 0:
                if (bNext) {
                    if (currentListItem >= fileBeanList.size() - 1) {
                        currentListItem = 0;
                    } else {
                        currentListItem++;
                    }
                }
                else {
                    if (currentListItem > 0) {
                        currentListItem--;
                    } else {
                        currentListItem = fileBeanList.size() - 1;
                    }
                }
                break;
            case 1:
                currentListItem = getRandomPosition();
                break;
        }
    }

    /**
     * Returns 0 for an empty list, because Random.nextInt needs a positive bound.
     */
    private int getRandomPosition() {
        if (fileBeanList.isEmpty())
            return 0;
        Random random = new Random();
        return random.nextInt(fileBeanList.size());
    }

    /**
     * Reuses one player: it creates it with its listeners on first use, or stops and resets it
     * before each new track. The new source is prepared asynchronously, and onPrepared announces
     * MEDIA_OK and starts playback.
     */
    private void playMusic(int position) throws IOException {
        if (fileBeanList.size() == 0)
            return;
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Intent intent = new Intent();
                        intent.setAction(ACTION_LOCAL_MUSIC);
                        intent.putExtra(LOCAL_MUSIC_VALUE, LOCAL_MUSIC_MEDIA_OK);
                        localBroadcastManager.sendBroadcast(intent);

                        mp.start();
                    }
                });
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // When a track ends, the next index is chosen by playMode, so playback
                        // goes on forever in modes 0 and 1.
                        createNextPosition(true);
                        try {
                            playMusic(currentListItem);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // After an error the player is dropped. The next play command builds a new
                        // one. Returning false lets the completion listener run as well.
                        if (mMediaPlayer != null) {
                            mMediaPlayer.stop();
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                        return false;
                    }
                });
            } else {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
            }

            // An index past the end, for example after a rescan found fewer tracks, restarts from
            // the first track.
            if (position >= fileBeanList.size()) {
                position = 0;
            }
            // A missing file, such as on removed USB storage, releases the player, tells the music
            // screen to reload and starts a rescan instead of playing.
            if (!fileIsExists(fileBeanList.get(position).getPath())) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                Utility.showToast(getApplicationContext(),R.string.rescan,Toast.LENGTH_SHORT);
                Intent intent = new Intent();
                intent.setAction(ACTION_LOCAL_MUSIC);
                intent.putExtra(LOCAL_MUSIC_VALUE, LOCAL_MUSIC_INSERT_USB);
                localBroadcastManager.sendBroadcast(intent);
                scanMusic();
                return ;
            }

            memInfo.KillOtherAppExclude(getApplicationContext(),getPackageName());

            mMediaPlayer.setDataSource(fileBeanList.get(position).getPath());
            // Audio focus is requested after the source is set and before preparing. The prepare
            // failures listed below are only logged.
            muteAudioFocus(ControlerService.this, true);
            // 准备播放
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a missing path or any exception while checking it.
     */
    private boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean bSafeKeyOff = false;
    private boolean screenOff = false;
    private SportPointsDataUtil sportPointsDataUtil = new SportPointsDataUtil();
    private boolean mUploatData;
    private short mUploatDataTime;
    private boolean pressScreenKey = false;

    /**
     * Records and uploads a finished run at most once: the flag is cleared when a countdown
     * completes and set again here. Test mode never records.
     */
    private void UploadData() {
        if (GlobleConfig.TestMode)
            return;
        if (mUploatData)
            return;
        mUploatData = true;
        // Converts to metres. For example, 2.5 in imperial units becomes (int)(2.5 * 1000 *
        // 1.609344) = 4023.
        int metres = (int) (Treadmill.getDistance() * 1000 * (GlobleConfig.ImperialUnit ? 1.609344f : 1.0f));
        UploadDataUtil.countDistance(this, metres);
        if (Treadmill.getBluetoothOn() == false) {
            // Only runs without Bluetooth and with at least 200 of the shown unit's thousandths
            // are uploaded, together with the sport points from timeTick. The local distance total
            // is updated either way.
            if ((int) (Treadmill.getDistance() * 1000) >= 200) {
                Log.d(TAG, "uploadData ...");
                UploadDataUtil uploadDataUtil = new UploadDataUtil();
                uploadDataUtil.initUploadData(Treadmill.getTime(),
                        metres,
                        (int) (Treadmill.getCalories() * 10),
                        Treadmill.getSteps(), AppConfig.BleDevice + "",
                        sportPointsDataUtil, this);
                uploadDataUtil.start();
            }
        }
    }

    /**
     * Moves mUseTime forward when the distance is within 4 units after a whole thousand and at
     * least 15 seconds have passed. For example, distance 2003 at time 600 with mUseTime 0 sets it
     * to 600.
     */
    private void SportInfo() {
        int time = Treadmill.getTime();
        int distance = (int) (Treadmill.getDistance() * 1000);

        if ((distance % 1000) < 4 && (distance / 1000) > 0 && (time - mUseTime) >= 15) {
            mUseTime = time;
        }
    }

    /**
     * Turned off when either oil setting is 0. Once the running oil distance reaches OilDistance,
     * it sends command 0xA3/0x02 with OilTime, then resets the counter and saves it.
     */
    public void CheckAndAddOil() {
        if (AppConfig.OilTime == 0 || AppConfig.OilDistance == 0)
            return;
        if (GlobleConfig.SumOilDistance >= AppConfig.OilDistance) {
            SerialPort.getInstance().SendCommandToTreadmill((short) 0xa3, (short) 0x02, (short) AppConfig.OilTime);
            Log.d(TAG, "SumOilDistance=" + GlobleConfig.SumOilDistance);
            GlobleConfig.SumOilDistance = 0;
            SharedPreferences statistics = getSharedPreferences("statistics", 0);
            SharedPreferences.Editor editor = statistics.edit();
            editor.putFloat("SumOilDistance", GlobleConfig.SumOilDistance);
            editor.apply();
        }
    }

    /**
     * Injects a key on a new thread, because Instrumentation's synchronous key sending cannot run
     * on the main thread. Own screens use Instrumentation, and other apps, or any failure, use
     * SuUtil.sendKey.
     */
    public void actionKey(final int keyCode) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (ActivityUtil.isSelfActivity(mCurrentActivityName)) {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync(keyCode);
                    }
                    else SuUtil.sendKey(keyCode);
                } catch (Exception e) {
                    SuUtil.sendKey(keyCode);
                }
            }
        }.start();
    }

    /**
     * Unlike actionKey, it tries Instrumentation whatever screen is in front and falls back to
     * SuUtil.sendKey only when that throws.
     */
    public void actionKey2(final int keyCode) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(keyCode);
                } catch (Exception e) {
                    SuUtil.sendKey(keyCode);
                }
            }
        }.start();
    }

    /**
     * Resets the index, empties the list at once and interrupts any earlier scan. A new thread
     * then replaces the list with the USB tracks plus the two fixed sdcard songs when they exist,
     * and broadcasts SCAN_COMPLETE.
     */
    public void scanMusic() {
        currentListItem = 0;
        if (fileBeanList != null) {
            fileBeanList.clear();
        } else {
            fileBeanList = new ArrayList<>();
        }
        if (mScanThread != null && mScanThread.getState() != Thread.State.TERMINATED) {
            mScanThread.interrupt();
            mScanThread = null;
        }

        if (mScanThread == null || mScanThread.getState() == Thread.State.TERMINATED) {
            mScanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    GetAllMusicFromSD getMusic = new GetAllMusicFromSD();
                    fileBeanList = getMusic.getUSBMusicList();

                    File file = new File("/mnt/sdcard/SONG1.mp3");
                    if (file.exists()) {
                        fileBeanList.add(new MusicBean(0, "SONG1", file.getPath(),"0"));
                    }
                    file = new File("/mnt/sdcard/SONG2.mp3");
                    if (file.exists()) {
                        fileBeanList.add(new MusicBean(0, "SONG2", file.getPath(), "0"));
                    }

                    Intent intent = new Intent();
                    intent.setAction(ACTION_LOCAL_MUSIC);
                    intent.putExtra(LOCAL_MUSIC_VALUE, LOCAL_MUSIC_SCAN_COMPLETE);
                    localBroadcastManager.sendBroadcast(intent);
                }
            });
            mScanThread.start();

        }
    }



    /**
     * Handles mount, unmount, bad removal and USB detach. Every event drops the player and starts
     * a rescan. A mount also stores the new path and runs the key-study setup through KEY_STUDY.
     */
    private final BroadcastReceiver mUSBStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_MOUNT)) {
                GlobleConfig.usb_storage = intent.getData().getPath();
                Utility.showToast(getApplicationContext(),R.string.insert_USB_toast,Toast.LENGTH_SHORT);
                mHandle.sendEmptyMessage(KEY_STUDY);
            }
            else {
                Utility.showToast(getApplicationContext(),R.string.unload_USB_Toast,Toast.LENGTH_SHORT);
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            intent = new Intent();
            intent.setAction(ACTION_LOCAL_MUSIC);
            intent.putExtra(LOCAL_MUSIC_VALUE,LOCAL_MUSIC_INSERT_USB);
            localBroadcastManager.sendBroadcast(intent);
            scanMusic();
        }
    };

    /**
     * Sends status-based keep-alive commands to the board once per second. The 'show' field is not
     * used by this code.
     */
    class OneSecondThread extends Thread {
        int show = 0;

        public void process() {
            if (mSerialPort != null) {
                int status = Treadmill.getStatus();
                // See disposeOneSecond for the same status-to-command mapping: status 30 and PAUSE
                // send running parameters only for board-active runs, and ERROR and STATIC send
                // commands 1 and 0.
                if (status == 30) {
                    if (Treadmill.IsActive()) {
                        mSerialPort.SendRunningParamter((short) Treadmill.getTime(),
                                (short) (Treadmill.getDistance() * 100),
                                (short) (Treadmill.getCalories() * 10),
                                (short) Treadmill.getSpeed(),
                                (short) (Treadmill.getIncline() + ((AppConfig.HaveIncline) ? Math.abs(AppConfig.MinIncline) : 0)));
                    }
                } else if (Treadmill.getStatus() == Treadmill.ERROR) {
                    mSerialPort.SendCommandToTreadmill((short) 1, (short) (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0), (short) 0);
                } else if (Treadmill.getStatus() == Treadmill.STATIC) {
                    mSerialPort.SendCommandToTreadmill((short) 0, (short) (AppConfig.HaveIncline ? Math.abs(AppConfig.MinIncline) : 0), (short) 0);
                } else if (Treadmill.getStatus() == Treadmill.RUNNING_COMPLETE) {
                    if (Treadmill.IsActive())
                        mSerialPort.SendRunningParamter((short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
                } else if (Treadmill.getStatus() == Treadmill.PAUSE) {
                    if (Treadmill.IsActive())
                        mSerialPort.SendRunningParamter((short) Treadmill.getTime(),
                                (short) (Treadmill.getDistance() * 100),
                                (short) (Treadmill.getCalories() * 10),
                                (short) 0,
                                (short) 255);
                }
            }
            if (Treadmill.isTreadmillRunning())
                CheckAndAddOil();
        }
        @Override
        public void run() {
            while (true) {
                try {
                    process();
                    sleep(ONE_SECOND_PERIOD);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private OneSecondThread mOneSecondThread;
    private M100msThread mM100msThread;

    /**
     * Locale changes drop the text overlays so they are rebuilt in the new language, and clear the
     * safe-key latch. Screen on and off are passed to the board and always send the user home.
     */
    private final BroadcastReceiver mSystemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive " + action);

            if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                FloatWindowManager.removeErrorFloatWindow(getApplication());
                FloatWindowManager.removeStartWindow(getApplicationContext());
                FloatWindowManager.removeSportDataWindow(getApplicationContext());
                bSafeKeyOff = false;
            } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {

            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                SerialPort.getInstance().SendCommandToTreadmill((short) 0xa3, (short) 0x80, (short) 0x74);
                ControlerService.this.screenOff = true;
                // When the screen turns off for any reason other than key 116, the board is sent
                // function key 0x70 with 0xAA followed by zeros. A screen-off triggered by that
                // key skips it.
                if (!pressScreenKey) {
                    mSerialPort.SendFunctionKey(0x70, new int[]{0xaa, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                }
                pressScreenKey = false;
                goHome();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                ControlerService.this.screenOff = false;
                SerialPort.getInstance().SendCommandToTreadmill((short) 0xa3, (short) 0x80, (short) 0x73);
                goHome();
            }
        }
    };


    private UpdateThread mUpdateThread;
    private SerialPortMonitorThread mSerialMonitorThread;
    private SerialPort mSerialPort;

    /**
     * Required by IntentService. Because onStartCommand is overridden without calling super,
     * intents are handled there instead.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * Uses the hidden StorageManager methods getVolumeList and getVolumeState through reflection.
     * Returns the first mounted, removable, non-primary volume, or "/mnt/usb_storage" if none is
     * found or reflection fails.
     */
    private String getUSBStorage() {
        StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        try {
            StorageVolume[] volumes = (StorageVolume[]) StorageManager.class.getDeclaredMethod("getVolumeList")
                    .invoke(storageManager);
            Method getVolumeState = StorageManager.class.getDeclaredMethod("getVolumeState", String.class);
            for (StorageVolume volume : volumes) {
                String path = (String) StorageVolume.class.getMethod("getPath").invoke(volume);
                Log.i(TAG, "StoragePath--->" + path);
                String state = (String) getVolumeState.invoke(storageManager, path);
                Log.i(TAG, "storageVolume State--->" + state);
                Log.i(TAG, "storageVolume" + volume);
                if ("mounted".equals(state) && volume.isRemovable() && !volume.isPrimary()) {
                    return path;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return "/mnt/usb_storage";
    }

    // Only works before Android 5.0
    public void GetCurrentActivity(){
        // Before API 21 it reads the top task itself and applies the same name check and overlay
        // steps as the activity broadcast. On API 21 and later it does nothing.
        int currentApiVersion = Build.VERSION.SDK_INT;
        if(currentApiVersion <21){
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
            if (list.isEmpty()) {
                return;
            }
            String runningActivity = list.get(0).topActivity.getClassName();

            if (runningActivity != null && !runningActivity.equals(mLastActivityName)) {
                mCurrentActivityName = runningActivity;
                mLastActivityName = mCurrentActivityName;

                Log.d(TAG,"mCurrentActivityName:"+mCurrentActivityName);

                if (!ActivityUtil.isSelfActivity(mCurrentActivityName)
                        && (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE))
                    mHandle.sendEmptyMessage(CREATE_SPORTDATA_FLOAT_WINDOW);
                mHandle.sendEmptyMessage(MSG_ACTIVITY_CHANGED);
            }
        }
    }

}
