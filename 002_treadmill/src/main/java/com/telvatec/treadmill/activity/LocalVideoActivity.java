/*
 * Plays video files from removable storage in a list beside a video surface. A background thread
 * builds the file list and posts it to the main-thread handler with a scan id, and only the newest
 * scan's result replaces the list. Any media mount or removal broadcast stops playback and
 * rescans. Row clicks, the buttons and float-window broadcasts all move the shared position index
 * and call playVideo, which reuses one MediaPlayer, resets it and prepares asynchronously; the
 * prepared callback sizes the surface, sets the seek range and starts a once-per-second progress
 * loop. Tapping the surface while playing toggles a fullscreen mode, and leaving the screen
 * releases the player.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.adapters.MovieListAdapter;
import com.telvatec.treadmill.bean.VideoBean;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.FormatTime;
import com.telvatec.treadmill.util.GetAllVideoFromSD;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LocalVideoActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback {

    private static final int MSG_PLAY_POS = 1;
    /**
     * Handler message codes; the values only need to differ from each other and from
     * SCAN_COMPLETE, which shares the same switch.
     */
    private static final int ENTER_FULLSCREEN = 30;
    private static final int EXIT_FULLSCREEN = 40;

    /**
     * Current playlist, replaced as a whole by each accepted scan result and indexed by position,
     * so position is reset whenever the list is swapped.
     */
    private ArrayList<VideoBean> List;
    private ListView lv_file_list;
    private ImageView btn_playpause;

    private SurfaceHolder holder;
    private TextView tex_current;
    private TextView tex_total;
    private SeekBar mSeekBar;

    private MediaPlayer mMediaPlayer;
    private Thread mScanThread;
    private MovieListAdapter movieAdapter;
    private TextView tv_list_empty;

    private Space mSpace;
    private View FLVideoList;
    private View all_control;

    /**
     * Index into List of the video playVideo loads; nextVideo and frontVideo wrap it, e.g. with 3
     * items next from 2 goes to 0 and previous from 0 goes to 2.
     */
    private int position = 0;
    /**
     * True until a video has been prepared after the latest scan; while set, a play press on a
     * non-playing player restarts from item 0 and a finished seek drag snaps the bar back to 0.
     */
    boolean isFirstPlay = true;
    /**
     * Set only in onPrepared and cleared on reset or error, so playPause can tell a paused player
     * it may resume from one that must be reloaded through playVideo.
     */
    private boolean mPrepared = false;
    /**
     * Incremented for each scan started; SCAN_COMPLETE compares a result's arg1 with it so that a
     * list from an interrupted earlier thread is dropped.
     */
    private int mScanId = 0;
    
    /**
     * Selects the list scanFile requests: "usb" asks for the USB list, any other value for the SD
     * list.
     */
    private String type = "usb";
    private BroadcastReceiver broadcastReceiver;
    private static final int SCAN_COMPLETE = 20;
    // 非简体中文环境下过滤掉 operationbook
    private boolean bFilte = false;

    /**
     * Registered in onCreate for mounted, unmounted and bad-removal broadcasts; both branches
     * release the player, reset the icon and rescan, so any storage change rebuilds the list from
     * scratch.
     */
    public BroadcastReceiver BtStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("android.intent.action.MEDIA_MOUNTED")) {
                stop();
                btn_playpause.setImageResource(R.drawable.ic_play);
                scanFile();

            } else {
                stop();
                btn_playpause.setImageResource(R.drawable.ic_play);
                scanFile();
            }
        }
    };

    /**
     * Runs on the main thread, which is why the scan thread posts its list here instead of
     * touching views itself.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_POS:
                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) {
                            mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                            // Re-posts itself each second only while playing; pausing removes the
                            // pending message and a stopped player ends the loop at the next tick.
                            mHandler.sendEmptyMessageDelayed(MSG_PLAY_POS, 1000);
                            int pos = mMediaPlayer.getCurrentPosition();
                            tex_current.setText(FormatTime.FormatMillisecondLong(pos));
                        } else {
                            mHandler.removeMessages(MSG_PLAY_POS);
                        }
                    }

                    break;

                case SCAN_COMPLETE:
                    // Results from a superseded scan are dropped.
                    if (msg.arg1 != mScanId)
                        break;
                    // A new list invalidates the old index, so position and the highlighted row go
                    // back to 0 and isFirstPlay makes the next play press start from the top.
                    List = (ArrayList<VideoBean>) msg.obj;
                    // Clearing the reference lets the next scanFile skip its interrupt step.
                    mScanThread = null;
                    if (List.isEmpty()){
                        // Replaces the scanning text on the empty view, which the ListView shows
                        // by itself while the adapter has no rows.
                        tv_list_empty.setText(getString(R.string.music_list_null));
                    }
                    position = 0;
                    movieAdapter.setList(List);
                    movieAdapter.setCurrentIndex(0);
                    isFirstPlay = true;
                    // Controls and list are made visible again in case the scan finished while in
                    // fullscreen.
                    all_control.setVisibility(View.VISIBLE);
                    mSpace.setVisibility(View.VISIBLE);
                    FLVideoList.setVisibility(View.VISIBLE);
                    FloatWindowManager.ShowTimeWifiWindow(View.VISIBLE);
                    break;

                case ENTER_FULLSCREEN:
                    // Hides exactly the four views that EXIT_FULLSCREEN restores, letting the
                    // surface take the screen.
                    all_control.setVisibility(View.GONE);
                    FLVideoList.setVisibility(View.GONE);
                    mSpace.setVisibility(View.GONE);
                    FloatWindowManager.ShowTimeWifiWindow(View.GONE);
                    break;

                case EXIT_FULLSCREEN:
                    all_control.setVisibility(View.VISIBLE);
                    FLVideoList.setVisibility(View.VISIBLE);
                    mSpace.setVisibility(View.VISIBLE);
                    FloatWindowManager.ShowTimeWifiWindow(View.VISIBLE);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);

        // Only the exact locale zh_CN disables filtering; e.g. zh_TW or en_US both set bFilte.
        if (this.getResources().getConfiguration().locale.toString().equals("zh_CN")) {
            bFilte = false;
        }else{
            bFilte = true;
        }

        init();
        initview();
        // These must be bound before scanFile below starts, because SCAN_COMPLETE sets their
        // visibility.
        mSpace = this.findViewById(R.id.space);
        FLVideoList = this.findViewById(R.id.FLVideoList);
        SurfaceView surfaceView = this.findViewById(R.id.surf_view);

        holder = surfaceView.getHolder();
        // The holder is kept for playVideo, which attaches it as the player's display; the
        // callback methods themselves do nothing.
        holder.addCallback(this);
        surfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        // Controls showing means normal mode, so a tap enters fullscreen and
                        // otherwise exits it; taps are ignored unless a video is playing.
                        if (all_control.isShown()) {
                            mHandler.sendEmptyMessageDelayed(ENTER_FULLSCREEN, 200);
                        } else {
                            mHandler.sendEmptyMessageDelayed(EXIT_FULLSCREEN, 200);
                        }
                    }
                }
            }
        });
        scanFile();

        IntentFilter intentFIlter = new IntentFilter();
        intentFIlter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFIlter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFIlter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file URI, so without a data scheme the filter would match none
        // of them.
        intentFIlter.addDataScheme("file");
        registerReceiver(BtStatusReceiver, intentFIlter);

        // 向 ControlerService 发送音乐命令
        Intent intent = new Intent(LocalVideoActivity.this, ControlerService.class);
        intent.setAction("com.telvatec.treadmill.action.LocalMusic");
        intent.putExtra("music_command", 50);
        startService(intent);

        // 申请音频焦点
        ControlerService.muteAudioFocus(getApplicationContext(), true);
    }


    /**
     * Starts with an empty list and the scanning text on the empty view, so the screen shows scan
     * progress until SCAN_COMPLETE replaces both.
     */
    private void initview() {
        List = new ArrayList<>();
        lv_file_list = this.findViewById(R.id.lv_file_list);
        tv_list_empty = this.findViewById(R.id.tv_list_empty);
        tv_list_empty.setText(getString(R.string.scan_local_file));
        lv_file_list.setEmptyView(tv_list_empty);
        movieAdapter = new MovieListAdapter(LocalVideoActivity.this);
        lv_file_list.setAdapter(movieAdapter);
        movieAdapter.setList(List);
        lv_file_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
                // The row index matches List because the adapter was handed the same list.
                position = arg2;
                playVideo();
            }
        });
    }

    // 扫描文件
    public void scanFile() {
        // A running scan is interrupted and dropped; interrupting does not force the thread to
        // end, so a late result is rejected by scan id instead.
        if (mScanThread != null && mScanThread.getState() != Thread.State.TERMINATED) {
            mScanThread.interrupt();
            mScanThread = null;
        }

        // After the block above this condition always holds, so each call starts a fresh thread.
        if (mScanThread == null || mScanThread.getState() == Thread.State.TERMINATED) {
            // Captured per thread so the result carries the id current at its start; e.g. two
            // quick calls use ids 1 and 2 and only id 2's list is applied.
            final int scanId = ++mScanId;
            mScanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<VideoBean> list;
                    GetAllVideoFromSD getAllVideoFromSD = new GetAllVideoFromSD();
                    if (type.equals("usb")) {
                        list = getAllVideoFromSD.getUSBVideoList();
                    } else {
                        list = getAllVideoFromSD.getSDVideoList();
                    }
                    if(bFilte){
                        // Walks backwards so removing an entry does not shift the indices still to
                        // be checked.
                        for (int i = list.size() - 1; i >= 0; i--) {
                            if(list.get(i).getFileName().equals("operationbook")){
                                list.remove(i);
                            }
                        }
                    }
                    if (mHandler != null)
                        mHandler.sendMessage(mHandler.obtainMessage(SCAN_COMPLETE, scanId, 0, list));
                }

            });
            mScanThread.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Created and registered only while null; onPause unregisters and nulls it, so each resume
        // registers it exactly once.
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int flag = intent.getIntExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 0);
                    // Flags map to previous, next and play/pause; any other value, including the
                    // default 0, is ignored.
                    if (flag == 260) {
                        frontVideo();
                    } else if (flag == 270) {
                        nextVideo();
                    } else if (flag == 280) {
                        playPause();
                    }
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.telvatec.treadmill.action.FLOAT_WINDOW"));
        }
        // The start window is shown only in the STATIC state; onPause and onDestroy remove it.
        if(Treadmill.getStatus() == Treadmill.STATIC) {
            FloatWindowManager.createStartWindow(getApplicationContext());            
        }
    }

    /**
     * Binds the playback controls, routing button clicks to onClick and seek drags to the tracking
     * callbacks.
     */
    public void init() {
        ImageView btn_next = this.findViewById(R.id.btn_next);
        ImageView btn_pre = this.findViewById(R.id.btn_pre);
        tex_current = this.findViewById(R.id.tex_current_time);
        tex_total = this.findViewById(R.id.tex_total_time);
        tex_current.setText("");
        tex_total.setText("");
        btn_next.setOnClickListener(this);
        btn_pre.setOnClickListener(this);
        btn_playpause = this.findViewById(R.id.btn_playpause);
        btn_playpause.setOnClickListener(this);
        mSeekBar = this.findViewById(R.id.video_seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);
        all_control = this.findViewById(R.id.all_control);
    }


    /**
     * Builds the player and its listeners only once and reuses it; each call loads List[position]
     * and prepares asynchronously, leaving start to onPrepared.
     */
    public void playVideo() {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDisplay(holder);
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer arg0) {
                        int videoWidth = arg0.getVideoWidth();
                        int videoHeight = arg0.getVideoHeight();
                        // With no known video size, the surface falls back to the full display
                        // size instead of 0x0.
                        if (videoWidth == 0 || videoHeight == 0) {
                            Display disp = getWindowManager().getDefaultDisplay();
                            int windowWidth = disp.getWidth();
                            int windowHeight = disp.getHeight();
                            holder.setFixedSize(windowWidth, windowHeight);
                        } else {
                            holder.setFixedSize(videoWidth, videoHeight);
                        }
                        int total = arg0.getDuration();
                        // Seek range is in milliseconds, matching getCurrentPosition and seekTo.
                        mSeekBar.setMax(total);
                        tex_total.setText(FormatTime.FormatMillisecondLong(total));
                        if (null != mHandler)
                            mHandler.sendEmptyMessage(MSG_PLAY_POS);
                        isFirstPlay = false;
                        mPrepared = true;
                        arg0.start();
                    }
                });

                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        if (null != mHandler)
                            mHandler.removeMessages(MSG_PLAY_POS);
                        // Finishing a video advances with wrap-around, so the list plays in a
                        // loop.
                        nextVideo();
                    }
                });

                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer player, int what, int extra) {
                        player.stop();
                        mPrepared = false;
                        // Returning true marks the error handled, so the completion listener is
                        // not called and playback does not advance; mPrepared false makes the next
                        // play press reload the file.
                        return true;
                    }
                });

            }

            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();

            // An empty list leaves the freshly built player idle with no source.
            if (List.size() == 0)
                return;

            // Falls back to the first item when position points past the end of the list.
            if (position >= List.size())
                position = 0;

            String currentPath = List.get(position).getPath();
            Log.d(TAG, "position=" + position);
            Log.d(TAG, "currentPath=" + currentPath);
            lv_file_list.setSelection(position);
            movieAdapter.setCurrentIndex(position);

            btn_playpause.setImageResource(R.drawable.ic_pause);

            // reset returns the player to idle so setDataSource is allowed whatever state the
            // previous video left; mPrepared stays false until the new onPrepared.
            mMediaPlayer.reset();
            mPrepared = false;
            mMediaPlayer.setDataSource(this, Uri.fromFile(new File(currentPath)));
            mMediaPlayer.prepareAsync();

        } catch (IOException e) {
            // A file that cannot be opened leaves the play icon showing and mPrepared false, so
            // the next play press retries playVideo.
            Log.e(TAG, "playVideo failed", e);
            btn_playpause.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Removing the progress messages ends the UI loop; playPause restarts it when resuming.
     */
    private void pasue() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mHandler.removeMessages(MSG_PLAY_POS);
            mMediaPlayer.pause();
        }
    }

    /**
     * Releases and nulls the player, so the next playVideo builds a fresh one with new listeners;
     * the time labels are cleared even when no player exists.
     */
    private void stop() {
        if (mMediaPlayer != null) {
            mHandler.removeMessages(MSG_PLAY_POS);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mSeekBar.setProgress(0);
        }

        tex_current.setText("");
        tex_total.setText("");
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                nextVideo();
                break;

            case R.id.btn_playpause:
                playPause();
                break;

            case R.id.btn_pre:
                frontVideo();
                break;

            default:
                break;
        }
    }

    private void nextVideo() {
        Log.d(TAG, "nextVideo");
        position++;
        if (position >= List.size())
            position = 0;
        playVideo();
    }

    private void frontVideo() {
        // On an empty list this yields -1, but playVideo returns before indexing.
        position--;
        if (position < 0)
            position = List.size() - 1;
        playVideo();
    }

    /**
     * No player: load via playVideo; playing: pause; paused after a scan: restart at item 0; not
     * prepared: reload; otherwise resume in place and restart the progress loop.
     */
    private void playPause() {
        if (List.size() == 0)
            return;

        if (mMediaPlayer == null)
            playVideo();
        else if (mMediaPlayer.isPlaying()) {
            btn_playpause.setImageResource(R.drawable.ic_play);
            pasue();
        } else {
            btn_playpause.setImageResource(R.drawable.ic_pause);
            if (isFirstPlay) {
                position = 0;
                playVideo();
            } else if (!mPrepared) {
                playVideo();
            } else {
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(MSG_PLAY_POS);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0) {
        // Stops the progress loop during the drag so it does not overwrite the thumb position.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mHandler.removeMessages(MSG_PLAY_POS);
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {
        // Seeks only once a video has been prepared since the last scan, otherwise the bar snaps
        // back to 0; the loop restarts only if still playing, since pausing already removed it.
        if (mMediaPlayer != null && !isFirstPlay) {
            mMediaPlayer.seekTo(arg0.getProgress());
            if (mMediaPlayer.isPlaying())
                mHandler.sendEmptyMessage(MSG_PLAY_POS);
        } else
            arg0.setProgress(0);
    }

    @Override
    protected void onPause() {
        // Playback does not survive leaving the screen: the player is released and the
        // float-window receiver unregistered and nulled so onResume registers it again.
        super.onPause();
        FloatWindowManager.removeStartWindow(getApplicationContext());
        stop();
        btn_playpause.setImageResource(R.drawable.ic_play);
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            // 置空以便 onResume 时重新注册
            broadcastReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(BtStatusReceiver);
        // A null token removes every pending message, so no delayed fullscreen or progress message
        // runs after teardown.
        mHandler.removeCallbacksAndMessages(null);

        if (mScanThread != null) {
            mScanThread.interrupt();
            mScanThread = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        super.onDestroy();
        FloatWindowManager.removeStartWindow(getApplicationContext());
        Log.d(TAG, "onDestroy()");
    }
}
