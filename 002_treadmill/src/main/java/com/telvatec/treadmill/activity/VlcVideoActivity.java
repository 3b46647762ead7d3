/*
 * Plays one looping scenario video full screen with LibVLC while the treadmill runs, and ties the
 * playback rate to belt speed. onCreate builds the LibVLC instance and the player, picks the video
 * file from the SCENARIO extra through findSceneVideo, and attaches the output to the surface
 * view. Treadmill status broadcasts and lifecycle callbacks pause or resume the player. Each path
 * that resumes playback calls setPlaySpeed, which maps the current treadmill speed onto a rate
 * between MinSpeed and MaxSpeed. The player, media and LibVLC instance are created once in
 * onCreate and released together in onDestroy.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * 视频场景.
 */

public class VlcVideoActivity extends BaseActivity {

    private static final String TAG = "VlcVideoActivity";

    private AudioManager audioManager;
    String path;

    private LibVLC libvlc=null;
    private MediaPlayer mMediaPlayer=null;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private IVLCVout ivlcVout;
    /**
     * onCreate passes these caching values to LibVLC as option strings; networkCaching is also
     * reused for the stream-output mux cache.
     */
    private int fileCaching = 4500;
    private int networkCaching = 1500;

    /**
     * These are the playback-rate bounds: setPlaySpeed maps treadmill speed linearly onto 0.5x to
     * 3x and clamps the result to this range.
     */
    private float MaxSpeed=3;
    private float MinSpeed=0.5f;
    /**
     * This holds the last rate applied by setPlaySpeed. It starts at 0, so the first call always
     * issues setRate, because every computed value is at least 0.5.
     */
    private float setSpeed;

    private int index=0;

    /**
     * Scenario number n from the intent selects entry n-1, and findSceneVideo looks for that name
     * in the three directories below.
     */
    public static final String[] ScenarioVideoes = {
            "ZY-VIDEO-2.mov",
            "ZY-VIDEO-4.mov",
            "ZY-VIDEO-1.mov"
    };
    public static final String ScenriaoFilePath = "/mnt/sdcard/";
    public static final String ScenriaoFileZYPath = "/mnt/sdcard/ZY/scene/";
    public static final String ScenriaoFileSysPath = "/system/media/scene/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenario);

        // Records this screen as the current one in a static field of ControlerService.
        ControlerService.mCurrentActivityName = getClass().getName();
        // Status broadcasts drive pause and resume through mBroadcastReceiver; onDestroy undoes
        // this registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("com.telvatec.treadmill.action.TREADMILL_STATUS"));

        mSurfaceView = findViewById(R.id.ScenarioCustomViewView);
        ArrayList<String> args = new ArrayList<>();
        args.add("--no-aout-remap-normalize");
        args.add("--no-audio-time-stretch");  // 关闭倍速时的音频变速。
        args.add("--file-caching="+fileCaching);
        if (networkCaching > 0) {
            args.add("--network-caching=" + networkCaching);
        }
        // Audio output is disabled, so only the video track is played.
        args.add("--no-audio");
        args.add("--sout-mux-caching="+networkCaching);
        // The decoder list tries Android MediaCodec first, then iomx, then any other decoder.
        args.add("--codec=mediacodec,iomx,all");
        libvlc = new LibVLC(this, args);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setKeepScreenOn(true);
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG, "界面生成：。。。");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d(TAG, "界面宽高：" + width + " " + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        mMediaPlayer = new MediaPlayer(libvlc);

        mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event)
            {
                switch (event.type)
                {
                    case MediaPlayer.Event.Playing:
                    {
                        Log.i(TAG, "onEvent: playing...");
                    }
                    break;
                    case MediaPlayer.Event.Buffering:
                    {
                        // While LibVLC reports buffering, the player is held paused and is
                        // restarted only once the buffer reaches 100 percent.
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                        }
                        float fBuffering = event.getBuffering();
                        if (fBuffering >= 100.0)
                        {
                            Log.i(TAG, "onEvent: buffering > 100 ...");
                            // 缓冲完成，继续播放。
                            mMediaPlayer.play();
                        }
                    }
                    break;
                    case MediaPlayer.Event.EndReached:
                    {
                        // Setting the same Media again and playing it loops the video.
                        // setPlaySpeed then recomputes the rate, but it only calls setRate if the
                        // rounded rate differs from setSpeed.
                        Log.i(TAG, "onEvent: end...");  // 播放最后一帧就会触发。
                        // 循环播放。
                        mMediaPlayer.setMedia(mMedia);
                        mMediaPlayer.play();

                        setPlaySpeed();
                    }
                    break;
                    case MediaPlayer.Event.EncounteredError:
                    {
                        Log.i(TAG, "onEvent: error...");
                    }
                    break;
                    case MediaPlayer.Event.TimeChanged:
                    {
                        // This check runs on every TimeChanged event, so playback that starts
                        // during the countdown is paused again at the next tick.
                        if (Treadmill.getStatus() == Treadmill.COUNT_DOWN) {  // 该状态下保持暂停。
                            mMediaPlayer.pause();
                        }
                    }
                    break;
                }
            }
        });

        // The SCENARIO extra is 1-based; a missing extra becomes -1 here and leads to finish().
        int i = getIntent().getIntExtra("SCENARIO",0);
        i--;
        if(i<0){
            finish();
        }
        String v = findSceneVideo(i);
        // An empty path means no copy of the video exists in any search directory, so a centered
        // toast is shown before finishing.
        if (v.isEmpty()){
            Toast toast=Toast.makeText(VlcVideoActivity.this, R.string.no_video_file, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        }

        String path=v; //视频文件绝对路径
        mMedia = new Media(libvlc, path);
        mMediaPlayer.setMedia(mMedia);

        // Video output is attached to the surface view right away; onPause may detach it and
        // onRestart attaches it again.
        ivlcVout = mMediaPlayer.getVLCVout();
        ivlcVout.setVideoView(mSurfaceView);
        ivlcVout.attachViews();
        ivlcVout.addCallback(new IVLCVout.Callback() {
            @Override
            public void onSurfacesCreated(IVLCVout ivlcVout)
            {
                // The size is taken from the window's decor view, not from the callback; if width
                // or height is zero, sizing is skipped and the player keeps its defaults.
                int sw = getWindow().getDecorView().getWidth();
                int sh = getWindow().getDecorView().getHeight();


                Log.d(TAG, String.format("sw=%d sh=%d", sw, sh));
                // sanity check
                if (sw * sh == 0) {
                    Log.e(TAG, "Invalid surface size");
                    return;
                }

                mMediaPlayer.getVLCVout().setWindowSize(sw, sh);
                // Using the window's own width:height as the aspect ratio (for example 1920:1080)
                // makes the picture take the screen's proportions.
                mMediaPlayer.setAspectRatio(sw + ":" + sh);  // 设置播放视频的宽高比

                mMediaPlayer.setScale(0);  // 0是全屏。
            }
            @Override
            public void onSurfacesDestroyed(IVLCVout ivlcVout)
            {
            }
        });
        // The sport data floating window is created here, and onResume creates and shows it again
        // each time the screen returns.
        FloatWindowManager.createSportDataWindow(getApplicationContext());
    }

    private Media mMedia;

    /**
     * Returns the first existing path for the indexed video, checking the ZY scene folder, then
     * the sdcard root, then the system media folder. An index past the end of the array, or no
     * existing file, yields an empty string; a negative index is treated as 0.
     */
    private String findSceneVideo(int index) {
        if (index >= ScenarioVideoes.length) {
            return "";
        }

        if (index < 0) {
            index = 0;
        }

        //先查找自己建立的场景文件夹
        String f = ScenriaoFileZYPath + ScenarioVideoes[index];
        if (new File(f).exists()){
            return f;
        }

        //如果不存在，再查找sdcard根
        f = ScenriaoFilePath + ScenarioVideoes[index];
        if (new File(f).exists()){
            return f;
        }
        f = ScenriaoFileSysPath + ScenarioVideoes[index];
        if (new File(f).exists()){
            return f;
        }

        return "";
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status values are compared as plain numbers: 50 pauses and opens the pause window,
            // 80 and 60 only pause, and 30 resumes if needed and updates the rate. Any other value
            // does nothing.
            int status = intent.getIntExtra("status", 0x00);
            if (status == 50) {
                mMediaPlayer.pause();
                FloatWindowManager.createPauseWindow(getApplicationContext());
            }
            else if (status == 80) {
                mMediaPlayer.pause();
            }
            else if (status == 30) {
                if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.play();
                }
                setPlaySpeed();
            }
            else if (status == 60) {
                mMediaPlayer.pause();
            }
        }
    };

    /**
     * Worked example: speed 6, min 1 and max 12 give a proportion of (6-1)/12 = 0.4167 and a rate
     * of 0.4167*2.5+0.5 = 1.5417, rounded to 1.54. A speed below the minimum gives proportion 0
     * and rate 0.5. The clamp to 3 only applies when speed minus min exceeds max.
     */
    private void setPlaySpeed() {
        float speed = Treadmill.getSpeed();
        float minSpeed = Treadmill.getMinSpeed();

        float proportion = (speed < minSpeed ? 0 : speed - minSpeed)/Treadmill.getMaxSpeed();
        float playSpeed = proportion * (MaxSpeed-MinSpeed) + MinSpeed;  // 这里要提醒用户设备的最大速度和最小速度，不然用户设的最大最小速可能达不到场景最大速度
        if (playSpeed < MinSpeed) playSpeed = MinSpeed;
        if (playSpeed > MaxSpeed) playSpeed = MaxSpeed;

        float value=0.00f;
        try {
            // Rounding half-up to two decimals makes tiny speed changes compare equal to setSpeed,
            // so setRate is skipped. new BigDecimal throws on NaN or infinity, and the catch then
            // falls back to the minimum rate.
            BigDecimal bigDecimal = new BigDecimal(playSpeed);
            BigDecimal setScale = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);//保留两位小数，四舍五入
            value = setScale.floatValue();
        }catch (Exception e){
            e.printStackTrace();
            value=MinSpeed;
        }
        if (setSpeed != value) {
            Log.d(TAG, "场景设置速度："+value);
            if (mMediaPlayer != null)
                mMediaPlayer.setRate(value);
        }
        setSpeed = value;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Views are detached only if the player was playing when the screen paused; onRestart
        // reattaches them either way.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            ivlcVout.detachViews();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
        // Playback resumes only when the treadmill is in RUN; a RUNNING_COMPLETE or STATIC status
        // closes the screen instead.
        if (Treadmill.getStatus() == Treadmill.RUN && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.play();
            setPlaySpeed();
        }
        if (Treadmill.getStatus() == Treadmill.RUNNING_COMPLETE || Treadmill.getStatus() == Treadmill.STATIC) {
            finish();
        }
        FloatWindowManager.createSportDataWindow(getApplicationContext());
        FloatWindowManager.showSportDataWindow(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ivlcVout.setVideoView(mSurfaceView);
        ivlcVout.attachViews(); // 重新挂接视频输出。
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // Resources are released in this order: the player, then the media, then the video-output
        // views, then the LibVLC instance that created them.
        if (mMediaPlayer!= null){
            mMediaPlayer.release();
            if (mMedia != null) {
                mMedia.release();
            }
            ivlcVout.detachViews();
            libvlc.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
