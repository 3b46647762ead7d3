/*
 * Runs a step-by-step hardware self-test and writes coloured pass/fail lines into a scrolling
 * result view. First it checks media files and APKs from the USB preInstall folder against the
 * device, then plays each good media file for five seconds, then tests brightness, keys, Wi-Fi and
 * treadmill readings. The `stage` field (0 to 5) records which step is active, and the shared
 * yes/no buttons use it to record a verdict and start the next step. Timed steps, results from
 * background callbacks and the self-refreshing treadmill readout all go through `mHandler`, so UI
 * changes happen on the main thread.
 */
package com.telvatec.treadmill.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CheckActivity extends BaseActivity {

    private static final String TAG = "CheckActivity";

    /**
     * Message codes for `mHandler`; only their distinctness matters, since `handleMessage`
     * switches on them and `removeMessages` cancels by them.
     */
    private static final int ERROR_FILE_NOT_EXIST = 30;
    private static final int ERROR_FILE_NOT_COMPLETE = 31;
    private static final int ERROR_APK_NOT_INSTALLED = 32;
    private static final int ERROR_PLAY = 33;
    private static final int PLAY_5_SECOND = 10;
    private static final int SHOW_INSERT_USB_TIP = 20;
    private static final int FINISH_PLAY_MEDIA = 50;
    private static final int PLAY_AFTER_3_SECOND = 40;
    private static final int SHOW_RECV_KEY = 60;
    private static final int CLEAR_RECV_KEY = 61;
    private static final int SHOW_PULSE = 62;

    /**
     * Full /sdcard paths of media files that passed the size check in `scan()`, in sorted order;
     * it stays null until `scan()` gets past the missing-folder check.
     */
    private ArrayList<String> mMediaFiles;
    /**
     * Index into `mMediaFiles` of the file being played; the player callbacks read it when they
     * fire, so it must not change while a file is being prepared.
     */
    private int mPosition;
    private MediaPlayer mMediaPlayer;
    private SeekBar liangdu_bar;
    TextView mResult;
    private SurfaceView mPreview;
    private SurfaceHolder holder;
    private TextView mTip;
    private TextView mDisplay;
    private TextView tvItem;
    /**
     * Current step: 0 during the media check and playback, 1 awaiting the audio/video verdict, 2
     * brightness, 3 keys, 4 treadmill readout, 5 finished.
     */
    private int stage = 0;
    /**
     * Maps key codes carried in the key broadcast to display labels; it is filled in `onCreate`,
     * and codes not in it produce an empty label.
     */
    private HashMap<Integer, String> KeyMap = new HashMap<>();

    /**
     * The handler has no explicit Looper, so it binds to the thread that constructs the activity
     * (the main thread); every view update posted here therefore runs on the UI thread.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case ERROR_FILE_NOT_EXIST:
                    // Failure messages carry the file name in `obj`; the name is appended
                    // uncoloured and only the verdict is coloured.
                    mResult.append((String)msg.obj);
                    append("不存在\n", Color.RED);
                    break;
                case ERROR_FILE_NOT_COMPLETE:
                    mResult.append((String)msg.obj);
                    append("不完整\n", Color.RED);
                    break;
                case ERROR_APK_NOT_INSTALLED:
                    mResult.append((String)msg.obj);
                    append("没有安装\n", Color.RED);
                    break;
                case ERROR_PLAY:
                    mResult.append((String)msg.obj);
                    append("无法播放\n", Color.RED);
                    break;
                case PLAY_5_SECOND:
                    // Sent five seconds after playback starts; if `onError` ran first, it already
                    // removed this message, so a file is never reported as both failed and normal.
                    mResult.append((String)msg.obj);
                    append("播放正常\n", Color.GREEN);
                    mMediaPlayer.stop();
                    next();
                    break;
                case FINISH_PLAY_MEDIA:
                    // Stage 1 makes the yes/no buttons record the audio/video verdict; showing the
                    // tip's parent reveals the prompt row.
                    stage = 1;
                    mTip.setText("如果声音或画面不正常请按否，正常请按是");
                    ((View)mTip.getParent()).setVisibility(View.VISIBLE);
                    break;
                case SHOW_INSERT_USB_TIP:
                    // The button labelled as confirm is registered as the negative button and
                    // reruns `scan()`; the one labelled as cancel only dismisses the dialog, which
                    // leaves the test stopped at stage 0.
                    new AlertDialog.Builder(CheckActivity.this)
                            .setTitle("确认")
                            .setMessage("请插入优盘并按确定")
                            .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    scan();
                                }
                            })
                            .setPositiveButton("取消", null)
                            .setCancelable(false).show().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    break;
                case PLAY_AFTER_3_SECOND:
                    play();
                    break;
                case SHOW_RECV_KEY:
                    // Cancelling the pending clear first restarts the two-second timer on each key
                    // press, so the label stays visible for two seconds after the most recent
                    // press.
                    mHandler.removeMessages(CLEAR_RECV_KEY);
                    mDisplay.setText((String)msg.obj);
                    mHandler.sendEmptyMessageDelayed(CLEAR_RECV_KEY, 2000);
                    break;
                case CLEAR_RECV_KEY:
                    mDisplay.setText("");
                    break;
                case SHOW_PULSE:
                    // Rebuilds the same readout as `stage4()` and reschedules itself every second
                    // until stage 4 is answered or the activity is destroyed.
                    mDisplay.setText("当前心跳：" + Treadmill.getPulse() + "\n");
                    // Speeds are stored in tenths: a raw minimum of 8 and maximum of 200 display
                    // as "0.8 ~ 20.0".
                    mDisplay.append(String.format(Locale.US, "速度范围：%.1f ~ %.1f\n",
                            Treadmill.getMinSpeed() / 10f, Treadmill.getMaxSpeed() / 10f));
                    int has_incline = Treadmill.getMaxIncline();
                    if (has_incline != 0 && AppConfig.HaveIncline) {
                        // The upper bound is the maximum incline minus the magnitude of the
                        // configured minimum; with a maximum of 15 and `MinIncline` -3 this shows
                        // "-3 ~ 12".
                        mDisplay.append(String.format(Locale.US, "扬升范围：%d ~ %d\n",
                                AppConfig.MinIncline,
                                Treadmill.getMaxIncline() - Math.abs(AppConfig.MinIncline)));
                    }else{
                        mDisplay.append("不带扬升");
                    }
                    mHandler.sendEmptyMessageDelayed(SHOW_PULSE, 1000);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);

        mResult = findViewById(R.id.result);
        mResult.setMovementMethod(ScrollingMovementMethod.getInstance());
        mPreview = findViewById(R.id.surf_view);
        holder = mPreview.getHolder();
        mTip = findViewById(R.id.tip);
        mDisplay = findViewById(R.id.display);
        tvItem = findViewById(R.id.tvItem);
        Button btnYes = findViewById(R.id.yes);
        Button btnNo = findViewById(R.id.no);
        // Both buttons advance through the stages in the same way and differ only in the verdict
        // text and colour they append.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(stage == 1){
                    mResult.append("声音和画面");
                    append("正常\n", Color.GREEN);
                    initBright();
                }else if(stage == 2){
                    mResult.append("亮度调节功能");
                    append("正常\n", Color.GREEN);
                    initKey();
                }else if(stage == 3){
                    mResult.append("按键功能");
                    append("正常\n", Color.GREEN);
                    mHandler.removeMessages(CLEAR_RECV_KEY);
                    // The receiver is unregistered as stage 3 ends, so key presses stop updating
                    // `mDisplay`, which `stage4` then reuses for the readout.
                    if(broadcastReceiver != null){
                        LocalBroadcastManager.getInstance(CheckActivity.this).unregisterReceiver(broadcastReceiver);
                        broadcastReceiver = null;
                    }
                    stage4();
                }else if(stage == 4){
                    // Stage 5 matches no branch in either listener, so further button presses do
                    // nothing.
                    stage = 5;
                    mHandler.removeMessages(SHOW_PULSE);
                    mDisplay.setText("测试完成");
                    ((View)mTip.getParent()).setVisibility(View.INVISIBLE);
                }
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(stage == 1){
                    mResult.append("声音或画面");
                    append("不正常\n", Color.RED);
                    initBright();
                }else if(stage == 2){
                    mResult.append("亮度调节功能");
                    append("不正常\n", Color.RED);
                    initKey();
                }else if(stage == 3){
                    mResult.append("按键功能");
                    append("不正常\n", Color.RED);
                    mHandler.removeMessages(CLEAR_RECV_KEY);
                    if(broadcastReceiver != null){
                        LocalBroadcastManager.getInstance(CheckActivity.this).unregisterReceiver(broadcastReceiver);
                        broadcastReceiver = null;
                    }
                    stage4();
                }else if(stage == 4){
                    stage = 5;
                    mHandler.removeMessages(SHOW_PULSE);
                    mDisplay.setText("测试完成");
                    ((View)mTip.getParent()).setVisibility(View.INVISIBLE);
                }
            }
        });
        // Wi-Fi is turned on and a scan is started here so that results may already be available
        // by the time `stage4()` checks them.
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }

        mWifiManager.startScan();
        // `scan()` runs synchronously on the main thread here; it returns before any playback
        // starts, because playback is only scheduled.
        scan();
        KeyMap.put(12, "HOME");
        KeyMap.put(2, "返回");
        KeyMap.put(10, "下一曲");
        KeyMap.put(11, "上一曲");
        KeyMap.put(1, "播放/暂停");
        KeyMap.put(7, "音量+");
        KeyMap.put(8, "音量-");
        KeyMap.put(71, "启动");
        KeyMap.put(72, "停止");
        KeyMap.put(9, "静音");
        KeyMap.put(105, "加油提醒");
        KeyMap.put(107, "电源");
        KeyMap.put(106, "快速停机");
        KeyMap.put(15, "速度+");
        KeyMap.put(16, "速度-");
        KeyMap.put(44, "速度1");
        KeyMap.put(45, "速度2");
        KeyMap.put(46, "速度3");
        KeyMap.put(47, "速度4");
        KeyMap.put(48, "速度5");
        KeyMap.put(49, "速度6");
        KeyMap.put(50, "速度7");
        KeyMap.put(51, "速度8");
        KeyMap.put(52, "速度9");
        KeyMap.put(53, "速度10");
        KeyMap.put(54, "速度11");
        KeyMap.put(55, "速度12");
        KeyMap.put(56, "速度13");
        KeyMap.put(57, "速度14");
        KeyMap.put(58, "速度15");
        KeyMap.put(59, "速度16");
        KeyMap.put(60, "速度17");
        KeyMap.put(61, "速度18");
        KeyMap.put(62, "速度19");
        KeyMap.put(63, "速度20");
        KeyMap.put(13, "扬升+");
        KeyMap.put(14, "扬升-");
        KeyMap.put(18, "扬升1");
        KeyMap.put(19, "扬升2");
        KeyMap.put(20, "扬升3");
        KeyMap.put(21, "扬升4");
        KeyMap.put(22, "扬升5");
        KeyMap.put(23, "扬升6");
        KeyMap.put(24, "扬升7");
        KeyMap.put(25, "扬升8");
        KeyMap.put(26, "扬升9");
        KeyMap.put(27, "扬升10");
        KeyMap.put(28, "扬升11");
        KeyMap.put(29, "扬升12");
        KeyMap.put(30, "扬升13");
        KeyMap.put(31, "扬升14");
        KeyMap.put(32, "扬升15");
        KeyMap.put(33, "扬升16");
        KeyMap.put(34, "扬升17");
        KeyMap.put(35, "扬升18");
        KeyMap.put(36, "扬升19");
        KeyMap.put(37, "扬升20");
        KeyMap.put(38, "扬升21");
        KeyMap.put(39, "扬升22");
    }

    void scan(){
        // Reference files are read from the preInstall folder on the USB stick, and their copies
        // are expected under /sdcard with the same names.
        File path = new File(GlobleConfig.usb_storage + "/preInstall");
        if(!path.exists()){
            mHandler.sendEmptyMessage(SHOW_INSERT_USB_TIP);
            return;
        }
        // Matching is case-sensitive, so a name ending in ".MP4" is not picked up.
        File[] mediaFiles = path.listFiles(new FilenameFilter() {
            private final String type[] = new String[]{
                    ".mp4",".mov",".ape",".mp3"
            };

            @Override
            public boolean accept(File file, String s) {
                for (String aType : type) {
                    if (s.endsWith(aType)) {
                        Log.d(TAG, s);
                        return true;
                    }
                }
                return false;
            }
        });
        List<File> fileList = Arrays.asList(mediaFiles);
        // Directories sort before files, and files sort by extension, ignoring case. Files with
        // the same extension compare equal and keep their `listFiles` order, because
        // `Collections.sort` is stable. `Arrays.asList` wraps the array, so the array itself is
        // sorted.
        Collections.sort(fileList, new Comparator<File>(){
            public int compare(File file1, File file2) {
                if (file1.isDirectory() && file2.isFile())
                    return -1;
                if (file1.isFile() && file2.isDirectory())
                    return 1;

                String s1 = file1.getName();
                s1 = s1.substring(s1.lastIndexOf(".") + 1);
                String s2 = file2.getName();
                s2 = s2.substring(s2.lastIndexOf(".") + 1);
                return s1.compareToIgnoreCase(s2);
            }
        });
        mMediaFiles = new ArrayList<>();
        mPosition = 0;
        for (File file : fileList) {
            long size = GetSize("/sdcard/" + file.getName());
            // `GetSize` returns 0 for an absent file, so an empty copy on /sdcard is also reported
            // as missing.
            if(size == 0){
                // Failures are posted while successes are appended directly. Because this method
                // runs on the main thread, every red failure line appears after all the green
                // lines from this pass.
                Message message = mHandler.obtainMessage();
                message.what = ERROR_FILE_NOT_EXIST;
                message.obj = file.getName();
                mHandler.sendMessage(message);
            }else if(size < file.length()){
                Message message = mHandler.obtainMessage();
                message.what = ERROR_FILE_NOT_COMPLETE;
                message.obj = file.getName();
                mHandler.sendMessage(message);
            }else{
                mMediaFiles.add("/sdcard/" + file.getName());
                Log.d(TAG, "add " + file.getName());
                mResult.append(file.getName());
                append("存在并完整\n", Color.GREEN);
            }
        }
        File[] apkFiles = path.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                Log.d(TAG, s);
                return s.endsWith(".apk");
            }
        });
        PackageManager pm=getPackageManager();
        for (File file : apkFiles){
            PackageInfo info= null;
            try {
                // `getPackageArchiveInfo` parses the APK file itself. The package counts as
                // installed only if that parse succeeds and the system has a launch intent for the
                // package name. Only failures are reported.
                info = pm.getPackageArchiveInfo(file.getCanonicalPath(), 0);
                Intent intent = info == null ? null : pm.getLaunchIntentForPackage(info.packageName);
                if(intent == null){
                    Message message = mHandler.obtainMessage();
                    message.what = ERROR_APK_NOT_INSTALLED;
                    message.obj = file.getName();
                    mHandler.sendMessage(message);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // With no playable media, playback and the stage-1 verdict are skipped and the brightness
        // step starts at once; otherwise playback begins three seconds later.
        if(mMediaFiles.isEmpty()){
            initBright();
        }else{
            mHandler.sendEmptyMessageDelayed(PLAY_AFTER_3_SECOND, 3000);
            tvItem.setText("多媒体播放测试");
        }
    }
    /**
     * Returns the file's length in bytes, or 0 when the file does not exist.
     */
    private long GetSize(String fileName){
        File file = new File(fileName);
        if(file.exists()){
            return file.length();
        }
        return 0;
    }
    void play(){
        // One player is created lazily and reused for every file; its listeners are attached only
        // once and look up the current file through `mPosition`.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDisplay(holder);
            // 当prepare完成后，该方法触发
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    int videoWidth = player.getVideoWidth();
                    int videoHeight = player.getVideoHeight();
                    // 视频有宽高时，按视频尺寸设置显示大小
                    if (videoWidth != 0 && videoHeight != 0) {
                        holder.setFixedSize(videoWidth, videoHeight);
                    }
                    // Seeks so that the five-second sample sits near the middle of the file: for a
                    // 60000 ms file this seeks to 27500 ms and plays roughly up to 32500 ms.
                    player.seekTo((player.getDuration() - 5000) / 2);
                    player.start();
                    Message message = mHandler.obtainMessage();
                    message.what = PLAY_5_SECOND;
                    message.obj = new File(mMediaFiles.get(mPosition)).getName();
                    mHandler.sendMessageDelayed(message, 5000);
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Cancelling the pending success message stops a failed file from also being
                    // reported as normal.
                    mHandler.removeMessages(PLAY_5_SECOND);
                    mp.reset();
                    Message message = mHandler.obtainMessage();
                    message.what = ERROR_PLAY;
                    message.obj = new File(mMediaFiles.get(mPosition)).getName();
                    mHandler.sendMessage(message);
                    next();
                    // Returning false makes `MediaPlayer` also call the completion listener, which
                    // is empty here.
                    return false;
                }
            });

        }
        try {
            String file = mMediaFiles.get(mPosition); //获取当前位置的文件名
            Log.d(TAG, "now playing:" + file);
            // `reset` returns the reused player to its idle state, which `setDataSource` requires
            // when a previous file was loaded.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(file); //选择播放文件
            mMediaPlayer.prepareAsync(); //在初始化后不能立即播放，需要在后台默默地preparing
        } catch (IOException ex) {
            Message message = mHandler.obtainMessage();
            message.what = ERROR_PLAY;
            message.obj = new File(mMediaFiles.get(mPosition)).getName();
            mHandler.sendMessage(message);
            // If the data source can't be opened, the file is reported and skipped, and playback
            // moves on to the next file.
            next();
        }
    }

    void next(){
        // After the last file, the index wraps to 0 and the player is reset instead of released;
        // otherwise the next file is loaded right away.
        mPosition ++;
        if(mPosition >= mMediaFiles.size()){
            mPosition = 0;
            mMediaPlayer.reset();
            mHandler.sendEmptyMessage(FINISH_PLAY_MEDIA);
        }else{
            play();
        }
    }
    void append(String text, int color){
        // The colour span covers the whole text, and `append` adds it after the plain text already
        // in `mResult`.
        Spannable ss = new SpannableString(text);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        ss.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mResult.append(ss);
    }

    void initBright(){
        stage = 2;
        tvItem.setText("背光测试");
        mTip.setText("请调节亮度，如果亮度无法调节请按否，能调节请按是");
        liangdu_bar = findViewById(R.id.liangdu_bar);
        mPreview.setVisibility(View.GONE);
        liangdu_bar.setVisibility(View.VISIBLE);
        int curBright;
        // If the system brightness setting can't be read, 1 is used as the starting value.
        curBright = Settings.System.getInt(this.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 1);//1 最低亮度
        liangdu_bar.setMax(255); //背光范围在0~255之间
        // `setBright` changes only this window's brightness, not the system setting; starting from
        // the system value keeps the screen and the slider in step.
        setBright(curBright);
        liangdu_bar.setProgress(curBright);
        liangdu_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //亮度值范围在0~255之间
                setBright(progress);
            }
        });
    }
    /**
     * Starts stage 3. The receiver is registered at most once, and the null check prevents a
     * second registration.
     */
    void initKey(){
        stage = 3;
        tvItem.setText("按键测试");
        liangdu_bar.setVisibility(View.GONE);
        mDisplay.setVisibility(View.VISIBLE);
        mTip.setText("请按按键，如果按键没有发出蜂鸣声或没显示按键提示请按否，否则请按是");
        if(broadcastReceiver == null){
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra yields 0, which is not in `KeyMap`. The posted text is then
                    // empty and clears the display, though the two-second timer still restarts.
                    int keyCode = intent.getIntExtra("com.telvatec.treadmill.action.TREADMILL_STUDY.value", 0);
                    Log.d(TAG, "broadcast recv FuncID = 0x" + Integer.toHexString(keyCode));
                    String text = "";
                    if(KeyMap.containsKey(keyCode)){
                        text = "你按了" + KeyMap.get(keyCode);
                    }
                    Message message = mHandler.obtainMessage();
                    message.what = SHOW_RECV_KEY;
                    message.obj = text;
                    mHandler.sendMessage(message);
                }
            };
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("com.telvatec.treadmill.action.TREADMILL_STUDY"));
        }
    }
    /**
     * Set in `onCreate` and read again in `stage4()` for the Wi-Fi verdict.
     */
    private WifiManager mWifiManager;
    /**
     * Non-null only while registered; every unregister sets it back to null, so neither
     * `onDestroy` nor the stage-3 buttons can unregister it twice.
     */
    BroadcastReceiver broadcastReceiver;
    void stage4(){
        stage = 4;
        tvItem.setText("跑步机测试");
        mResult.append("WIFI功能");
        // Wi-Fi passes only if it is still enabled and the scan started in `onCreate` returned at
        // least one network.
        if(!mWifiManager.isWifiEnabled() || mWifiManager.getScanResults().isEmpty()){
            append("不正常", Color.RED);
        }else{
            append("正常", Color.GREEN);
        }

        mTip.setText("如果当前显示与实际不符请按否，相符请按是");
        mDisplay.setText("当前心跳：" + Treadmill.getPulse() + "\n");
        mDisplay.append(String.format(Locale.US, "速度范围：%.1f ~ %.1f\n",
                Treadmill.getMinSpeed() / 10f, Treadmill.getMaxSpeed() / 10f));
        int has_incline = Treadmill.getMaxIncline();
        if (has_incline != 0 && AppConfig.HaveIncline) {
            mDisplay.append(String.format(Locale.US, "扬升范围：%d ~ %d\n",
                    AppConfig.MinIncline,
                    Treadmill.getMaxIncline() - Math.abs(AppConfig.MinIncline)));
        }else{
            mDisplay.append("不带扬升");
        }
        // Starts the once-per-second refresh in `handleMessage`, which rewrites this readout with
        // current values.
        mHandler.sendEmptyMessageDelayed(SHOW_PULSE, 1000);
    }

    /**
     * 对当前窗口亮度进行调节
     *
     * @param brightness 亮度值
     */
    private void setBright(int brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        //亮度的范围在0~255之间
        if (brightness >= 0 && brightness <= 255) {
            // Maps the 0-255 slider value onto the 0.0-1.0 window brightness, e.g. 128 becomes
            // about 0.502. An out-of-range value leaves the previous brightness and still rewrites
            // the attributes.
            lp.screenBrightness = (float) brightness / 255f;
        }
        getWindow().setAttributes(lp);
    }

    // activity destroyed
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released and the field is cleared so that no later callback can use a
        // released player.
        if(mMediaPlayer!=null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer=null;
        }
        // Passing null removes every pending message, including the self-rescheduling readout
        // refresh and any delayed playback start, so none of them can run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if(broadcastReceiver != null){
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
    @Override
    public boolean canCreateSportData() {
        return false;
    }
}
