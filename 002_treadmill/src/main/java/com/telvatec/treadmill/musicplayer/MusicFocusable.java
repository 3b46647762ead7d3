package com.telvatec.treadmill.musicplayer;

/**
 * 音频管理的接口
 *
 */
public interface MusicFocusable {
    /** 获得音频焦点 */
    public void onGainedAudioFocus();

    /** 失去音频焦点
     *  Callback to indicate that the application has lost audio focus. This
     *  is your chance to stop playback, make the volume really low, etc.
     *  @param canDuck If true, playback can continue softly (duck the audio) at a low volume.
     *  In this case, it's best to keep playing at a low volume.
     *  If false, playback must stop entirely.
     *失去音频焦点时调用,
     *如果canDuck为真,降低音量播放
     */
    public void onLostAudioFocus(boolean canDuck);
}
