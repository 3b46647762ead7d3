package com.telvatec.treadmill.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The scenario video view of PlayScenario (play_scenario layout) and the player of
 * LocalMovieActivity, which asks whether the video set last is prepared.
 */
public class CustomVideoView extends VideoView {
    private boolean mPrepared;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (mOnPreparedListener != null)
                    mOnPreparedListener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    /**
     * setVideoPath comes here too.
     */
    @Override
    public void setVideoURI(Uri uri) {
        mPrepared = false;
        super.setVideoURI(uri);
    }

    @Override
    public void stopPlayback() {
        mPrepared = false;
        super.stopPlayback();
    }

    /**
     * True from the moment the video set last is prepared until another is set or playback stops.
     */
    public boolean isPrepared() {
        return mPrepared;
    }
}
