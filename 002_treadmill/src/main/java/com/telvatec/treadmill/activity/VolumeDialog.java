/*
 * Shows one shared volume slider for the music stream and closes it on its own after three seconds
 * without input. Every interaction (a drag, a key press or a new show call) clears mHandler's
 * pending callbacks and posts a fresh 3000 ms dismiss, so the countdown restarts each time. Drags
 * by the user write the stream volume directly, while key presses change it through AudioManager
 * and then copy the new level back onto the slider. onStop drops any dismiss still pending.
 */
package com.telvatec.treadmill.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.view.View;

import com.telvatec.treadmill.R;

public class VolumeDialog extends Dialog implements  SeekBar.OnSeekBarChangeListener{
    private final String TAG = getClass().getSimpleName();

    private SeekBar volume_bar;
    private AudioManager mAm;
    /**
     * Bound to the looper of the thread that builds the dialog; every pending dismiss is posted
     * here, so removeCallbacksAndMessages(null) cancels them all at once.
     */
    private  Handler mHandler = new Handler();
    /**
     * Shared instance behind show and isShow; it keeps the context passed on the first show call
     * and reuses it for every later call.
     */
    private static VolumeDialog mVolumeDialog = null;

    public VolumeDialog(Context context) {
        super(context,R.style.FolderDialog);
    }

    public VolumeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected VolumeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_volume);
        mAm = (AudioManager)getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Hides the navigation and status bars, and the sticky immersive flag keeps them hidden
        // after a swipe briefly reveals them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Makes the dialog a system alert window so it can appear above other windows.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        initView();
    }

    private void initView(){
        volume_bar = findViewById(R.id.volume_bar);
        int max = mAm.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume_bar.setMax(max);
        int currentValue = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
        // setProgress on the next line is a code change, so onProgressChanged receives fromUser as
        // false and does not write the volume back.
        volume_bar.setOnSeekBarChangeListener(this);
        volume_bar.setProgress(currentValue);
        volume_bar.requestFocus();

        setCanceledOnTouchOutside(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 3000);
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignoring changes not made by the user stops the setProgress calls in the key handlers
        // from setting the volume a second time.
        if (fromUser) {
            mAm.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Holding the thumb cancels the auto-dismiss so the dialog stays open while dragging;
        // onStopTrackingTouch starts a new countdown.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 3000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key 132 raises the volume and keys 133 and 134 lower it; these three are consumed by
        // returning true, and any other key gets the default handling.
        if (keyCode == 132 || keyCode == 133 || keyCode == 134) {
            mHandler.removeCallbacksAndMessages(null);
            if (keyCode == 132) {
                mAm.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE , 0);
            }else {
                mAm.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER , 0);
            }
            int currentValue = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
            volume_bar.setProgress(currentValue);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 3000);
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Public variant of the onKeyDown logic, except that key 134 here only restarts the dismiss
     * timer and leaves the volume unchanged.
     */
    public void disopseKey(int keyCode){
        if (keyCode == 132 || keyCode == 133 || keyCode == 134) {
            mHandler.removeCallbacksAndMessages(null);
            if (keyCode == 132) {
                mAm.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE , 0);
                int currentValue = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
                volume_bar.setProgress(currentValue);
            } else if(keyCode == 133) {
                mAm.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                int currentValue = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
                volume_bar.setProgress(currentValue);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 3000);
        }
    }
    private void reInit(){
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 3000);
    }
    /**
     * The first call builds the dialog and later calls reuse it; reInit runs after show so a
     * reused dialog gets a fresh three-second countdown instead of one left from before.
     */
    public static VolumeDialog show(Context context) {
        if (mVolumeDialog == null){
            mVolumeDialog = new VolumeDialog(context);
        }
        mVolumeDialog.show();
        mVolumeDialog.reInit();
        return mVolumeDialog;
    }

    /**
     * Returns false until the first show call, and whenever the shared dialog is not currently
     * showing.
     */
    public static boolean isShow(){
        return mVolumeDialog != null && mVolumeDialog.isShowing();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacksAndMessages(null);
    }
}
