/*
 * Plays video files found on attached storage in a screen that shows a list beside a player. A
 * background thread collects the videos and hands them to the main-thread handler, which refills
 * the list. Picking an item, pressing a media key or reaching the end of a clip sets the index
 * `current` and starts that file. The same handler refreshes the seek bar once a second and reacts
 * to the start key while fullscreen. Tapping the prepared player switches between the saved
 * windowed layout and a full-size one, and mount and unmount broadcasts rescan or reset
 * everything.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.VideoBean;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.FormatTime;
import com.telvatec.treadmill.util.GetAllVideoFromSD;
import com.telvatec.treadmill.view.CustomVideoView;

import java.util.ArrayList;

public class LocalMovieActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message codes for mHandler: the periodic seek bar refresh, the result of a scan thread, and
     * the start key pressed while fullscreen.
     */
    private static final int ADJUST_SEEKBAR = 1;
    private static final int SCAN_COMPLETE = 10;
    private static final int START = 20;

    private CustomVideoView mVideoViewEx;
    private ListView mListView;
    private ArrayList<VideoBean> list;
    private ArrayAdapter<VideoBean> adapter;
    private ImageView mask;
    SeekBar music_seekbar;//拖动条
    TextView tex_current_time;//当前进度
    TextView tex_total_time;//总时间

    private View rootView;
    private Thread mScanThread;
    /**
     * Index into list of the clip being played, where -1 means none is chosen. From -1, nextItem
     * moves to 0 and preItem moves to the last item.
     */
    private long current = -1;
    /**
     * Read by the back key, the error listener, unmount and disposeStart to decide whether the
     * windowed layout must be restored.
     */
    private boolean fullscreen = false;

    /**
     * Windowed padding, margins and size of rootView, captured once by backup() and written back
     * by exitFullscreen.
     */
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;
    private int width;
    private int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_movie);
        mVideoViewEx = findViewById(R.id.surfaceView);
        mVideoViewEx.getHolder().setFormat(PixelFormat.TRANSPARENT);
        rootView = (View) mVideoViewEx.getParent();

        // Must run here, after rootView is known and before any fullscreen switch, because the
        // values it records are exactly what exitFullscreen restores.
        backup();
        mListView = findViewById(R.id.listView);
        mask = findViewById(R.id.mask);

        list = new ArrayList<VideoBean>();
        adapter = new ArrayAdapter<>(this, R.layout.listview_movie_item, list);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "id=" + id);
                Log.d(TAG, "setOnItemClickListener() " + position);

                // Clearing the mask image uncovers the video surface when playback begins.
                mask.setImageResource(0);
                mVideoViewEx.setVideoPath(list.get(position).getPath());
                mVideoViewEx.start();

                // ArrayAdapter item ids equal positions, so id is the list index that next,
                // previous and completion step from.
                current = id;
                // Starts the refresh loop in mHandler, which keeps rescheduling itself every
                // second.
                mHandler.sendEmptyMessageDelayed(ADJUST_SEEKBAR, 1000);
            }
        });

        mVideoViewEx.setOnClickListener(this);
        mVideoViewEx.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The duration in milliseconds becomes the seek bar maximum, so seek bar progress
                // and seekTo both work in milliseconds.
                tex_total_time.setText(FormatTime.FormatMillisecondLong(mVideoViewEx.getDuration()));
                music_seekbar.setMax(mVideoViewEx.getDuration());
            }
        });

        mVideoViewEx.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (list == null || list.size() == 0)
                    return;

                // Wraps around: with 3 items and current at 2, the next clip is index 0.
                if (current < (list.size() - 1))
                    ++current;
                else
                    current = 0;

                try {
                    // Selection and checked state follow the new index, so the list highlights the
                    // clip now playing.
                    mListView.setSelection((int) (current));
                    mListView.setItemChecked((int) current, true);
                    mVideoViewEx.setVideoPath(list.get((int) current).getPath());
                    mVideoViewEx.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        mVideoViewEx.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.d(TAG, "onError()");
                try {
                    mVideoViewEx.stopPlayback();
                    if (fullscreen) {
                        exitFullscreen();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returning true marks the error as handled, so the completion listener is not
                // called and playback does not jump to the next item.
                return true;
            }
        });

        tex_total_time = findViewById(R.id.tex_total_time);
        tex_current_time = findViewById(R.id.tex_current_time);
        music_seekbar = findViewById(R.id.play_music_seekbar);  //播放拖动条
        music_seekbar.setFocusable(false);
        music_seekbar.setProgress(0);
        music_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the refresh loop while dragging, so it does not move the thumb under the
                // finger.
                mHandler.removeMessages(ADJUST_SEEKBAR);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to the dragged position in milliseconds and restarts the refresh loop a
                // second later.
                mVideoViewEx.seekTo(seekBar.getProgress());
                mHandler.sendEmptyMessageDelayed(ADJUST_SEEKBAR, 1000);
            }
        });

        mListView.setFocusable(true);
        mListView.requestFocus();

        View btnPre = findViewById(R.id.btn_pre_item);
        View btnNext = findViewById(R.id.btn_next_item);
        // The buttons and the seek bar are not focusable, so key focus stays in the list.
        btnPre.setFocusable(false);
        btnNext.setFocusable(false);
        btnPre.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        // The first scan runs on every creation; later scans come from the mount broadcast.
        scanFile();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvatec.treadmill.action.MEDIA_MOUNTED");
        filter.addAction("com.telvatec.treadmill.action.MEDIA_UNMOUNTED");
        // Only broadcasts sent through LocalBroadcastManager inside this app reach the receiver,
        // which is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    private void backup() {
        paddingLeft = rootView.getPaddingLeft();
        paddingRight = rootView.getPaddingRight();
        paddingTop = rootView.getPaddingTop();
        paddingBottom = rootView.getPaddingBottom();

        // The cast requires the parent layout to give rootView margin-capable params; other types
        // throw ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        marginLeft = layoutParams.leftMargin;
        marginRight = layoutParams.rightMargin;
        marginTop = layoutParams.topMargin;
        marginBottom = layoutParams.bottomMargin;
        width = layoutParams.width;
        height = layoutParams.height;
    }

    /**
     * Removes border, padding and margins and stretches rootView to its parent. If the treadmill
     * is running, the sport data window appears at once. Otherwise the start key listener posts
     * START, and disposeStart shows the window if the view is still fullscreen.
     */
    private void enterFullscreen() {
        mask.setBackgroundResource(0);
        rootView.setPadding(0, 0, 0, 0);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        layoutParams.bottomMargin = 0;
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.width = ViewGroup.MarginLayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.MarginLayoutParams.MATCH_PARENT;
        rootView.setLayoutParams(layoutParams);
        fullscreen = true;
        if (Treadmill.isTreadmillRunning()) FloatWindowManager.createSportDataWindow(getApplicationContext());
        ControlerService.setOnClickStartKey(new ControlerService.OnClickKeyListener() {
            @Override
            public void onClick(int keyCode) {
                mHandler.sendEmptyMessage(START);
            }
        });
    }

    /**
     * Restores the values saved by backup(). The start key listener stays registered, but
     * disposeStart then does nothing because fullscreen is false.
     */
    private void exitFullscreen() {
        mask.setBackgroundResource(R.drawable.movie_border2);
        rootView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        layoutParams.bottomMargin = marginBottom;
        layoutParams.leftMargin = marginLeft;
        layoutParams.topMargin = marginTop;
        layoutParams.rightMargin = marginRight;
        layoutParams.width = width;
        layoutParams.height = height;
        rootView.setLayoutParams(layoutParams);
        fullscreen = false;
        FloatWindowManager.removeSportDataWindow(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume shows the touch float view and hides the sport data window, whatever the
        // fullscreen state.
        FloatWindowManager.createTouchFloatView(getApplicationContext());
        FloatWindowManager.removeSportDataWindow(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending refresh, scan and START messages, so the handler no longer touches views
        // after destruction.
        mHandler.removeCallbacksAndMessages(null);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * A scan still running is interrupted and forgotten before a new thread starts. Because
     * mScanThread then points to the new thread, SCAN_COMPLETE discards any result the old thread
     * still delivers.
     */
    public void scanFile() {
        if (mScanThread != null && mScanThread.getState() != Thread.State.TERMINATED) {
            mScanThread.interrupt();
            mScanThread = null;
        }

        // After the block above, this condition always holds.
        if (mScanThread == null || mScanThread.getState() == Thread.State.TERMINATED) {
            mScanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    GetAllVideoFromSD getallvideofromsd = new GetAllVideoFromSD();
                    ArrayList<VideoBean> result = getallvideofromsd.getUSBVideoList();
                    Log.d(TAG, "list count=" + result.size());
                    // The thread sends a reference to itself with the list, so the handler can
                    // tell whether this result belongs to the latest scan.
                    mHandler.obtainMessage(SCAN_COMPLETE, new Object[]{Thread.currentThread(), result}).sendToTarget();
                }
            });
            mScanThread.start();
        }
    }

    private void disposeStart() {
        if (fullscreen)
            FloatWindowManager.createSportDataWindow(getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        // The toggle only happens once the view reports that it is prepared.
        if (v.getId() == R.id.surfaceView && mVideoViewEx.isPrepared()) {
            if (fullscreen)
                exitFullscreen();
            else
                enterFullscreen();
        }
    }

    /**
     * Steps back cyclically: from 0 or -1 it goes to the last index. An empty list leaves current
     * unchanged.
     */
    private void preItem() {
        if (list.isEmpty())
            return;

        if (current > 0) {
            --current;
        } else {
            current = list.size() - 1;
        }
    }

    /**
     * Steps forward cyclically: with 4 items, -1 becomes 0 and 3 becomes 0.
     */
    private void nextItem() {
        if (list.isEmpty())
            return;

        if (current < (list.size() - 1)) {
            ++current;
        } else {
            current = 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (mVideoViewEx.isPlaying()) {
                    mVideoViewEx.pause();
                    mHandler.removeMessages(ADJUST_SEEKBAR);
                } else {
                    mask.setImageResource(0);
                    mVideoViewEx.start();
                    mHandler.sendEmptyMessage(ADJUST_SEEKBAR);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                nextItem();
                // The empty check is repeated because nextItem returns silently on an empty list,
                // leaving current possibly at -1.
                if (!list.isEmpty()) {
                    mask.setImageResource(0);
                    mListView.setItemChecked((int) current, true);
                    mListView.setSelection((int) current);
                    mVideoViewEx.setVideoPath(list.get((int) current).getPath());
                    mVideoViewEx.start();

                    mHandler.sendEmptyMessage(ADJUST_SEEKBAR);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                preItem();
                if (!list.isEmpty()) {
                    mask.setImageResource(0);
                    mListView.setItemChecked((int) current, true);
                    mListView.setSelection((int) current);
                    mVideoViewEx.setVideoPath(list.get((int) current).getPath());
                    mVideoViewEx.start();

                    mHandler.sendEmptyMessage(ADJUST_SEEKBAR);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // In fullscreen, back only leaves fullscreen; in the windowed layout, the key
                // falls through to default handling.
                if (fullscreen) {
                    exitFullscreen();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, e);
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ADJUST_SEEKBAR:
                    if (mVideoViewEx.isPlaying()) {
                        // This local is the playback position in milliseconds and hides the
                        // list-index field of the same name.
                        int current = mVideoViewEx.getCurrentPosition();
                        tex_current_time.setText(FormatTime.FormatMillisecondLong(current));// 播放时间
                        music_seekbar.setProgress(current);
                    }
                    // Reschedules even when nothing plays. The loop ends only when the pause key,
                    // a seek drag, unmount or onDestroy removes it.
                    mHandler.sendEmptyMessageDelayed(ADJUST_SEEKBAR, 1000);
                    break;
                case SCAN_COMPLETE:
                    Object[] scan = (Object[]) msg.obj;
                    // Results from replaced or interrupted scan threads are dropped.
                    if (scan[0] != mScanThread)
                        break;
                    mScanThread = null;
                    // list now refers to the scan result, while the adapter's own backing list is
                    // refilled with the same items, so positions match.
                    list = (ArrayList<VideoBean>) scan[1];
                    adapter.clear();
                    adapter.addAll(list);
                    adapter.notifyDataSetChanged();
                    mListView.setSelection(0);
                    break;
                case START:
                    disposeStart();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other registered action means unmount. Playback stops, all handler messages go
            // (ending the refresh loop and any pending scan result), the index returns to -1 and
            // the views are blanked. A new adapter is then built over the cleared list, so list
            // and adapter share it.
            if (intent.getAction().equals("com.telvatec.treadmill.action.MEDIA_MOUNTED")) {
                scanFile();
            } else {
                mVideoViewEx.stopPlayback();
                if (fullscreen) exitFullscreen();
                mHandler.removeCallbacksAndMessages(null);
                current = -1;
                list.clear();
                music_seekbar.setProgress(0);
                tex_total_time.setText("");
                tex_current_time.setText("");

                adapter = new ArrayAdapter<>(LocalMovieActivity.this, R.layout.listview_movie_item, list);
                mListView.setAdapter(adapter);
            }
        }
    };
}
