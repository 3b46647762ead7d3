/*
 * Shows the song list held by ControlerService and acts as its remote control. Button presses,
 * list taps and seek-bar drags become startService intents that carry a command code. The screen
 * learns the player's state through a bound LocalBinder and through local broadcasts on the
 * LOCAL_MUSIC action. The binding, the broadcast receiver and the handler's polling are set up in
 * onResume and torn down in onPause. Once bound, the screen copies list, index, mode and position
 * from the binder, and initVisualizer attaches an FFT spectrum to the service's audio session and
 * starts a once-per-second seek-bar refresh that continues only while the binder reports playback.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.adapters.MusicListAdapter;
import com.telvatec.treadmill.bean.MusicBean;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.FormatTime;
import com.telvatec.treadmill.view.MusicWave;
import com.telvatec.treadmill.view.WaveView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own ServiceConnection, so the same this is passed to bindService in onResume
 * and to unbindService in onPause.
 */
public class LocalMusicActivity extends BaseActivity implements View.OnClickListener, ServiceConnection {
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every use checks it for null
     * because clicks, broadcasts and handler messages can arrive before the service is bound.
     */
    private ControlerService.LocalBinder binder = null;
    private ListView list_file_list;

    /**
     * Index into fileBeanList of the song the screen treats as current; it is sent as
     * EXTRA_MUSIC_POSITION and re-read from binder.getMusicLocal() when the service reports a
     * change.
     */
    private int currentListItem;

    /**
     * Message codes for mHandler: ADJUST_SEEKBAR drives the repeating progress refresh, and
     * ONE_SECOND_CLOCK is posted by oneSecondTask.
     */
    private final static int ADJUST_SEEKBAR = 1;
    private final static int ONE_SECOND_CLOCK = 2;
    private boolean isPause;
    private Timer mTimer;
    private SeekBar music_seekbar;
    private TextView tex_current;
    private TextView tex_total;
    private WaveView mMusicWaveView;
    private MusicWave mMusicWave;

    private Visualizer mVisualizer;

    /**
     * Lets initVisualizer's sync from the binder (index, song length, icon, start of polling) run
     * once per resume; onResume clears it.
     */
    private boolean isMusicPlay;

    private ImageView btn_pre;

    private ImageView btn_playpause;

    private ImageView btn_next;

    private ImageView btn_playmode;


    /**
     * Mirrors the service's mode; one of the three PLAY_ values below, sent as EXTRA_MUSIC_MODE.
     */
    private int playMode;

    public static final int PLAY_INORDER =0;
    public static final int PLAY_RANDOM = 1;
    public static final int PLAY_CIRCLE = 2;

    private TextView tv_list_empty;

    /**
     * Action set on each command intent sent to ControlerService; the EXTRA_ keys below name that
     * intent's extras.
     */
    public static final String MULTI_MUSIC_ACTION="com.telvatec.treadmill.action.LocalMusic";

    public static final String EXTRA_MUSIC_COMMAND = "music_command";
    public static final String EXTRA_MUSIC_POSITION = "music_position";
    public static final String EXTRA_MUSIC_SEEK = "music_seek";

    public static final String EXTRA_MUSIC_MODE = "music_mode";
    /**
     * Command codes sent as EXTRA_MUSIC_COMMAND; the receiver in onResume compares the broadcast's
     * int value against these same numbers, so changing one affects both directions.
     */
    public static final int NEW_PLAY = 10;
    public static final int CONTINUE_PLAY = 20;
    public static final int PAUSE_PLAY = 30;
    public static final int SEEK_PLAY = 25;
    public static final int STOP_PLAY = 50;
    public static final int CHANGE_MODE = 40;
    public static final int NEXT_SONG = 60;
    public static final int PRE_SONG = 70;

    /**
     * Created in onResume and set back to null in onPause, so each resume registers a fresh
     * receiver.
     */
    private BroadcastReceiver mMusicReceive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_music);
        btn_pre = findViewById(R.id.btn_pre);
        btn_playpause = findViewById(R.id.btn_playpause);
        btn_next = findViewById(R.id.btn_next);
        btn_playmode = findViewById(R.id.btn_playmode);
        tv_list_empty =  findViewById(R.id.tv_list_empty);
        setTitle(R.string.local_music);

        music_seekbar = findViewById(R.id.play_music_seekbar);

        list_file_list = findViewById(R.id.lv_file_list);

        btn_pre.setOnClickListener(this);
        btn_playpause.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        btn_playmode.setOnClickListener(this);

        mVisualizer = null;
        mMusicWaveView = findViewById(R.id.line_pinpu);

        tex_current = findViewById(R.id.tex_current_time);
        tex_total = findViewById(R.id.tex_total_time);
        tex_current.setText("");
        tex_total.setText("");
        playMode = PLAY_INORDER;
        currentListItem = 0;
        fileBeanList = new ArrayList<>();



        // Until the service connects, the empty view says the list is being fetched;
        // onServiceConnected switches it to the no-music text.
        tv_list_empty.setText(getString(R.string.getting_music_list));
        list_file_list.setEmptyView(tv_list_empty);
        adapter = new MusicListAdapter(this);
        list_file_list.setAdapter(adapter);
        adapter.setList(fileBeanList);
        list_file_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap always restarts the tapped song from the beginning through NEW_PLAY, even
                // when it is the song already playing.
                playPathMusic(position);
            }
        });

        music_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the refresh loop while the thumb is dragged, so a pending ADJUST_SEEKBAR
                // tick does not snap it back to the playing position.
                if(binder != null && binder.isMediaPlay()){
                    mHandler.removeMessages(ADJUST_SEEKBAR);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds because the bar's max is the song length from
                // getSongPeriod; releasing at 90000 asks the service to seek 90 seconds in.
                if(binder != null && fileBeanList.size() != 0){
                    if(binder.isMedia()) {
                        int progress = seekBar.getProgress();
                        Intent intent = new Intent(LocalMusicActivity.this, ControlerService.class);
                        intent.setAction(MULTI_MUSIC_ACTION);
                        intent.putExtra(EXTRA_MUSIC_COMMAND, SEEK_PLAY);
                        intent.putExtra(EXTRA_MUSIC_SEEK, progress);
                        startService(intent);
                        // Polling resumes half a second later; if playback is paused, that tick
                        // updates nothing and does not reschedule.
                        mHandler.sendEmptyMessageDelayed(ADJUST_SEEKBAR, 500);
                    }
                }
            }
        });

    }
    /**
     * Releases the visualizer so that initVisualizer, which builds one only when the field is
     * null, can attach a new one later. Resets the controls, times and highlight to the first item
     * without sending anything to the service.
     */
    void stopPlay(){
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
        currentListItem = 0;
        btn_playpause.setImageResource(R.drawable.ic_play);
        mHandler.removeMessages(ADJUST_SEEKBAR);
        tex_current.setText("");
        tex_total.setText("");
        adapter.setCurrentIndex(currentListItem);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every button, including play mode, is ignored while the list is empty.
        if(fileBeanList.size() == 0){
            return;
        }
        switch (id) {
            case R.id.btn_pre: {
                Intent intent = new Intent(this, ControlerService.class);
                intent.setAction(MULTI_MUSIC_ACTION);
                intent.putExtra(EXTRA_MUSIC_COMMAND, PRE_SONG);
                startService(intent);
                break;
            }

            case R.id.btn_next:{
                Intent intent = new Intent(this, ControlerService.class);
                intent.setAction(MULTI_MUSIC_ACTION);
                intent.putExtra(EXTRA_MUSIC_COMMAND, NEXT_SONG);
                startService(intent);
                break;
            }

            case R.id.btn_playpause:
                // Pause or continue is sent only when the service has a player; otherwise the
                // current index is started afresh through NEW_PLAY.
                if(binder != null && binder.isMedia()) {
                    if(!binder.isMediaPlay()){
                        Intent intent = new Intent(this, ControlerService.class);
                        intent.setAction(MULTI_MUSIC_ACTION);
                        intent.putExtra(EXTRA_MUSIC_COMMAND, CONTINUE_PLAY);
                        intent.putExtra(EXTRA_MUSIC_POSITION,currentListItem);
                        startService(intent);
                        isPause = false;
                        btn_playpause.setImageResource(R.drawable.ic_pause);
                        if(mVisualizer != null){
                            mVisualizer.setEnabled(true);
                        }
                    }else {
                        Intent intent = new Intent(this, ControlerService.class);
                        intent.setAction(MULTI_MUSIC_ACTION);
                        intent.putExtra(EXTRA_MUSIC_COMMAND, PAUSE_PLAY);
                        intent.putExtra(EXTRA_MUSIC_POSITION,currentListItem);
                        startService(intent);
                        isPause = true;
                        if(mVisualizer != null){
                            mVisualizer.setEnabled(false);
                        }
                        btn_playpause.setImageResource(R.drawable.ic_play);
                        // The refresh loop is cleared at once instead of waiting for the next tick
                        // to find that playback stopped.
                        mHandler.removeMessages(ADJUST_SEEKBAR);
                    }
                }else {
                    playPathMusic(currentListItem);
                }
                break;

            case R.id.btn_playmode:
                // Cycles INORDER (0) to RANDOM (1) to CIRCLE (2) and back to INORDER, updating the
                // icon, then tells the service the new mode; starting from 0, two presses send
                // CHANGE_MODE with 1 and then with 2.
                if (playMode == PLAY_INORDER) {
                    playMode = PLAY_RANDOM;
                    btn_playmode.setImageResource(R.drawable.music_random);
                } else if (playMode == PLAY_RANDOM) {
                    playMode = PLAY_CIRCLE;
                    btn_playmode.setImageResource(R.drawable.music_cycle);
                } else if(playMode == PLAY_CIRCLE){
                    playMode = PLAY_INORDER;
                    btn_playmode.setImageResource(R.drawable.music_inorder);
                }
                Intent intent = new Intent(this, ControlerService.class);
                intent.setAction(MULTI_MUSIC_ACTION);
                intent.putExtra(EXTRA_MUSIC_COMMAND, CHANGE_MODE);
                intent.putExtra(EXTRA_MUSIC_MODE,playMode);
                startService(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the pause icon before the service answers and asks it to start item local from the
     * beginning. The list highlight is not touched here; refreshMusicList runs only from
     * initVisualizer and the CHANGE_MODE broadcast.
     */
    public void playPathMusic(int local) {
        btn_playpause.setImageResource(R.drawable.ic_pause);
        currentListItem = local;
        Intent intent = new Intent(this, ControlerService.class);
        intent.setAction(MULTI_MUSIC_ACTION);
        intent.putExtra(EXTRA_MUSIC_COMMAND, NEW_PLAY);
        intent.putExtra(EXTRA_MUSIC_POSITION,currentListItem);
        startService(intent);
    }

    /**
     * Marks currentListItem in the adapter and scrolls the list so that row is visible.
     */
    private void refreshMusicList() {
        adapter.setCurrentIndex(currentListItem);
        adapter.notifyDataSetChanged();
        list_file_list.setSelection(currentListItem);
    }

    /**
     * Creates the spectrum visualizer once the service has a player, then, the first time playback
     * is seen after a resume, pulls index and length from the binder and starts the refresh loop.
     */
    private void initVisualizer() {
        Log.d(TAG, "initVisualizer()");
        if( binder != null ) {
            try {
                if (mVisualizer == null) {
                    if (binder.isMedia()) {
                        Log.i(TAG, "enter initVisualizer");
                        // getMediaID is passed as the Visualizer's audio session ID, so the
                        // spectrum follows the service's player.
                        mVisualizer = new Visualizer(binder.getMediaID());
                        // Uses the smallest supported capture size and half the maximum rate; only
                        // FFT capture is requested (waveform false, fft true), so
                        // onWaveFormDataCapture stays empty.
                        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
                        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                            @Override
                            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                            }

                            @Override
                            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                                mMusicWaveView.updateVisualizer(fft);
                            }
                        }, Visualizer.getMaxCaptureRate() / 2, false, true);
                    }
                }
            } catch (Exception e) {
                // Any failure while creating the Visualizer leaves the field null, and the rest of
                // the screen works without a spectrum.
                mVisualizer = null;
            }
            // Reading index and length from the binder here re-highlights the playing song and
            // sizes the seek bar before the first ADJUST_SEEKBAR tick.
            if(binder.isMediaPlay() && !isMusicPlay){
                isMusicPlay = true;
                currentListItem = binder.getMusicLocal();
                music_seekbar.setMax(binder.getSongPeriod());
                btn_playpause.setImageResource(R.drawable.ic_pause);
                refreshMusicList();
                if(mVisualizer != null){
                    mVisualizer.setEnabled(true);
                }
                if(mHandler != null){
                    mHandler.sendEmptyMessage(ADJUST_SEEKBAR);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Clearing isMusicPlay lets the next initVisualizer resync with the service after the
        // activity returns to the front.
        isPause = false;
        isMusicPlay = false;
        // onServiceConnected fires asynchronously after this call returns, so binder is still null
        // for the rest of onResume.
        bindService(new Intent(this, ControlerService.class), this, BIND_AUTO_CREATE);
        // status 10: treadmill is running
        if(Treadmill.getStatus() == Treadmill.STATIC ) {
            FloatWindowManager.createStartWindow(getApplicationContext() );
        }

        if(mMusicReceive == null) {

            mMusicReceive = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra gives 0, which matches no branch, so such a broadcast
                    // changes nothing.
                    int value = intent.getIntExtra("com.telvatec.treadmill.action.LOCAL_MUSIC.value",0);
                    Log.i(TAG, " "+value);
                    // 20 and 30 are the service's LOCAL_MUSIC_INSERT_USB and LOCAL_MUSIC_POP_USB,
                    // sent after it has released its player for a missing file or a USB change.
                    // Both reset the screen to the stopped state with the first item highlighted.
                    if( value == PAUSE_PLAY || value == CONTINUE_PLAY) {
                        stopPlay();
                    }else  if (value == NEW_PLAY ){
                        if(binder != null ) {
                            tex_current.setText("");
                            tex_total.setText("");
                            music_seekbar.setProgress(0);
                            fileBeanList = binder.getMusicList();
                            tv_list_empty.setText(getString(R.string.music_list_null));
                            adapter.setList(fileBeanList);
                            adapter.notifyDataSetChanged();
                        }
                    }else if( value == CHANGE_MODE ) {
                        if (binder != null) {

                            mHandler.sendEmptyMessage(ADJUST_SEEKBAR);
                            music_seekbar.setMax(binder.getSongPeriod());
                            currentListItem = binder.getMusicLocal();
                            refreshMusicList();
                            initVisualizer();
                            isPause = false;
                            btn_playpause.setImageResource(R.drawable.ic_pause);
                            if(mVisualizer != null){
                                mVisualizer.setEnabled(true);
                            }
                            mHandler.sendEmptyMessage(ADJUST_SEEKBAR);
                        }

                    }else if (value == NEXT_SONG ){
                        initVisualizer();
                        if(binder != null ) {
                            isPause = true;
                            if(mVisualizer != null){
                                mVisualizer.setEnabled(false);
                            }
                            btn_playpause.setImageResource(R.drawable.ic_play);
                            mHandler.removeMessages(ADJUST_SEEKBAR);

                        }
                    }else if (value == PRE_SONG ){
                        initVisualizer();
                        if(binder != null ) {
                            isPause = false;
                            btn_playpause.setImageResource(R.drawable.ic_pause);
                            if(mVisualizer != null){
                                mVisualizer.setEnabled(true);
                            }
                            mHandler.sendEmptyMessage(ADJUST_SEEKBAR);
                        }
                    }

                }
                };
            // LocalBroadcastManager delivers only broadcasts sent within this process; the
            // receiver is unregistered in onPause.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMusicReceive,
                    new IntentFilter("com.telvatec.treadmill.action.LOCAL_MUSIC"));
        }

    }

    /**
     * A Handler made without a Looper binds to the thread that creates the activity, the main
     * thread, so its messages can update views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case ADJUST_SEEKBAR:
                    // Each tick reads the position in milliseconds and reschedules itself 1000 ms
                    // later only while the binder reports playback, so pausing or stopping ends
                    // the loop; at 65000 of 200000 the bar sits about a third along.
                    if(binder != null && binder.isMedia()){
                        int pos = binder.getPlayLocation();
                        if(binder.isMediaPlay()) {
                            tex_current.setText(FormatTime.FormatMillisecondLong(pos));
                            tex_total.setText(FormatTime.FormatMillisecondLong(binder.getSongPeriod()));
                            music_seekbar.setProgress(pos);
                            mHandler.sendEmptyMessageDelayed(ADJUST_SEEKBAR, 1000);
                        }
                    }
                    break;

                case ONE_SECOND_CLOCK:
                    // Fills the list from the binder if it is still empty, showing either the
                    // songs or the no-music text, then syncs the visualizer and cancels the timer
                    // so this tick acts once.
                    if(fileBeanList.size() == 0 && binder != null ){
                        fileBeanList = binder.getMusicList();
                        if(fileBeanList.size() != 0){
                            adapter.setList(fileBeanList);
                            adapter.notifyDataSetChanged();
                        }else {
                            tv_list_empty.setText(getString(R.string.music_list_null));
                            adapter.setList(fileBeanList);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    initVisualizer();
                    mTimer.cancel();
                    break;
            }
        }

    };

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the bindService in onResume; binder stays set until onServiceDisconnected, which
        // an explicit unbind does not trigger.
        unbindService(this);
        if( mMusicReceive != null ) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMusicReceive);
            mMusicReceive = null;
        }

        if (mHandler != null) {
            // A null token removes every pending ADJUST_SEEKBAR and ONE_SECOND_CLOCK message, so
            // no refresh touches views while the screen is paused.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // Visualizer.release frees its native resources; the next resume builds a new one through
        // initVisualizer.
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
        FloatWindowManager.removeStartWindow(getApplicationContext() );
    }

    /**
     * Applies the mode read from the service without sending CHANGE_MODE back; a value outside the
     * three modes keeps the previous icon.
     */
    private void setPlayMode(int playMode) {
        this.playMode = playMode;
        if (playMode == PLAY_RANDOM) {
            btn_playmode.setImageResource(R.drawable.music_random);
        } else if (playMode == PLAY_CIRCLE) {
            btn_playmode.setImageResource(R.drawable.music_cycle);
        } else if(playMode == PLAY_INORDER){
            btn_playmode.setImageResource(R.drawable.music_inorder);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FloatWindowManager.removeStartWindow(getApplicationContext() );
    }

    /**
     * run executes on the Timer's own thread, so it only posts ONE_SECOND_CLOCK, and mHandler does
     * the view work on the main thread.
     */
    class oneSecondTask extends TimerTask {

        @Override
        public void run() {
            mHandler.sendEmptyMessage(ONE_SECOND_CLOCK);
        }
    }

    private MusicListAdapter adapter;

    /**
     * Replaced by whatever binder.getMusicList() returns; while its size is 0, the buttons and
     * seeking are ignored.
     */
    private ArrayList<MusicBean> fileBeanList;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast works because the bound service hands back its LocalBinder in this process.
        binder = (ControlerService.LocalBinder) service;
        if (binder != null) {
            Log.d(TAG, "onServiceConnected()");
            tv_list_empty.setText(getString(R.string.music_list_null));
            fileBeanList = binder.getMusicList();
            adapter.setList(fileBeanList);
            currentListItem = binder.getMusicLocal();
            adapter.setCurrentIndex(currentListItem);
            adapter.notifyDataSetChanged();


            setPlayMode(binder.getPlayMode());

            // Seek bar and times are filled only when the service has a player; otherwise they
            // stay cleared.
            if (binder.isMedia()) {
                int pos = binder.getPlayLocation();
                music_seekbar.setMax(binder.getSongPeriod());
                music_seekbar.setProgress(pos);
                tex_current.setText(FormatTime.FormatMillisecondLong(pos));
                tex_total.setText(FormatTime.FormatMillisecondLong(binder.getSongPeriod()));
            }
            // Then builds the visualizer and, if a song is playing, starts the refresh loop.
            initVisualizer();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With binder null, every guarded call skips its work until the next bind.
        binder = null;
    }
}
