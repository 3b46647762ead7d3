/*
 * Plays music files from a list that a background PrepareMusicRetrieverTask fills, keeping a State
 * value and an audio-focus value in step with a single MediaPlayer. The constructor starts the
 * first scan, and play requests are ignored while the state is Retrieving;
 * onMusicRetrieverPrepared then moves it to Stopped. playMusic loads a file and sets Preparing,
 * and the MediaPlayer callbacks drive the rest: onPrepared starts playback, onCompletion moves to
 * the next item, and onError stops and releases the player. Audio focus changes reported through
 * MusicFocusable raise, lower or pause the volume through configAndStartMediaPlayer.
 */
package com.telvatec.treadmill.musicplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.telvatec.treadmill.bean.MusicBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * 音乐播放处理类
 */
public class MusicPlay implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MusicFocusable,
		PrepareMusicRetrieverTask.MusicRetrieverPreparedListener
{

	/**
	 * 音乐播放界面音乐指令广播
	 */
	public static final String MULTI_MUSIC_ACTION = "com.telvatec.treadmill.action.LocalMusic";
	/**
	 * Action name for a scan-finished broadcast; this class only defines it and does not send it.
	 */
	public static final String ACTION_SCAN_FINISH = "com.telvatec.treadmill.action.ScanFinish";
	/** MUSIC指令 */
	public static final String EXTRA_MUSIC_COMMAND = "music_command";
	/** MUSIC播放位置 */
	public static final String EXTRA_MUSIC_POSITION = "music_position";
	/** MUSIC播放模式 */
	public static final String EXTRA_MUSIC_MODE = "music_mode";
	public static final String EXTRA_MUSIC_SEEK="music_seek";
	/** 指令--开始播放 */
	public static final int	NEW_PLAY = 10;
	/** 指令--播放位置改变 */
	public static final int CONTINUE_PLAY = 20;
	/** 指令--暂停放 */
	public static final int PAUSE_PLAY = 30;
	/** 指令--播放模式改变 */
	public static final int CHANGE_MODE = 40;
	/** 指令--停止播放 */
	public static final int STOP_PLAY = 50;
	/** 指令--下一首 */
	public static final int NEXT_SONG = 60;
	/** 指令--上一首 */
	public static final int PRE_SONG = 70;
	/**指令--进度滚动*/
	public static final int SEEK_PLAY=25;
	/** 播放模式--列表 */
	public static final int PLAY_LOOPALL = 0;
	/** 播放模式--随机 */
	public static final int PLAY_RANDOM = 1;
	/** 播放模式--单曲循环 */
	public static final int PLAY_CYCLE = 2;
	/**
	 * 当需要降低音量时的音量
	 */
	public static final float DUCK_VOLUME = 0.1f;
	/**
	 * 表明UI播放状态的枚举
	 */
	public static enum State
	{
		Retrieving, // the MediaRetriever is retrieving music
		Stopped, // media player is stopped and not prepared to play
		Preparing, // media player is preparing...
		Playing, // playback active (media player ready!). (but the media player
					// may actually be
		// paused in this state if we don't have audio focus. But we stay in
		// this state so that we know we have to resume playback
		// once we get focus back)
		Paused
		// playback paused (media player ready!)
	};

	/**
	 * 音频焦点状态
	 */
	enum AudioFocus
	{
		NoFocusNoDuck, // 我们没有音频焦点,也不能降低音量播放
		NoFocusCanDuck, // 我们没有焦点,但可以降低音量播放
		Focused
		// 我们有焦点
	}

	private static final String TAG = "MusicPlay";

	/**
	 * Context from the constructor; only its application context is passed to AudioFocusHelper.
	 */
	private Context mContext;

	// 管理我们播放**媒体文件**
	public MediaPlayer mMediaPlayer;

	// 我们如何管理音频焦点
	AudioFocusHelper mAudioFocusHelper = null;

	// 文件列表
	private ArrayList<MusicBean> fileList = new ArrayList<MusicBean>();

	// 当前播放音乐项
	private int currentListItem;

	// 播放模式,循环,随机,单曲循环
	private int playMode = PLAY_LOOPALL;

	/**
	 * Background scan; only one is started at a time, and release cancels it.
	 */
	private PrepareMusicRetrieverTask mPrepareMusicRetrieverTask;

	private OnMediaChangeLister mOnMediaChangeLister;
	
	private OnScanMediaListener mOnScanMediaListener;
	
	// 开始播放MUSIC异步任务后是否播放
	boolean mStartPlayingAfterRetrieve = false;

	// 当前播放状态
	State mState = State.Retrieving;

	// 当前音频焦点
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	/**
	 * Set to false here and not read by any code in this class.
	 */
	private boolean bMute = false;
	
	private Thread mScanThread;
	
	private OnUSBMountLister mOnUSBMountLister;
	

	private LocalBroadcastManager mLocalBroadcastManager;

	public MusicPlay(Context context)
	{
		mContext = context;

		// The audio focus API exists only from API level 8, so older systems skip the helper and
		// play as if they already had focus.
		if (Build.VERSION.SDK_INT >= 8)
		{
			mAudioFocusHelper = new AudioFocusHelper(context.getApplicationContext(), this);
		}else{
				mAudioFocus = AudioFocus.Focused;
				// 没有AudioFocusHelper,所以直接视为已获得焦点
			
        }
		// The scan is started from the constructor, so the list is empty and the state is
		// Retrieving until the task calls back.
		scanMusic();
	}
	
	public void setPlayMode(int playmode)
	{
		this.playMode = playmode;
	}

	/**
	 * 扫描音乐
	 */
	public void scanMusic()
	{
		currentListItem = 0;
		if (fileList != null)
		{
			fileList.clear();
		} else
		{
			fileList = new ArrayList<MusicBean>();
		}
		// A new task starts only when none is running or the running one was cancelled. A call
		// during a scan still clears the list, and the running task refills it when it finishes.
		if (mPrepareMusicRetrieverTask == null
				|| mPrepareMusicRetrieverTask.isCancelled()
				|| mPrepareMusicRetrieverTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			// The task gets this same list object and appends to it when it finishes, so the list
			// returned by getMusicList fills in place.
			mPrepareMusicRetrieverTask = new PrepareMusicRetrieverTask(
					fileList, this);
			mPrepareMusicRetrieverTask.execute();
			Log.d(TAG, "scanMusic()");
		}
		
	}

	/**
	 * 取消扫描任务,清空列表,停止播放并通知U盘已卸载
	 */
	public void release()
	{
		if (mPrepareMusicRetrieverTask != null
				&& mPrepareMusicRetrieverTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			// A cancelled task does not append its results to the list.
			mPrepareMusicRetrieverTask.cancel(true);
		}
		currentListItem = 0;
		if (fileList != null)
		{
			fileList.clear();
		} else
		{
			fileList = new ArrayList<MusicBean>();
		}
		// Forces a stop while Preparing, because the overload without a flag only stops from
		// Playing or Paused.
		processStopRequest(mState == State.Preparing);
		
        if (mOnUSBMountLister != null) 
        {
        	mOnUSBMountLister.OnUnmount();
		}
	}

	/**
	 * 获得列表
	 * 
	 * @return
	 */
	public ArrayList<MusicBean> getMusicList()
	{
		return fileList;
	}

	private void getNextPosition(boolean isNext)
	{
		switch (playMode)
		{
		case PLAY_LOOPALL:
			if (isNext)
			{
				// Wraps at the ends: with five items, next from 4 gives 0 and previous from 0
				// gives 4. PLAY_CYCLE has no case, so the index stays the same and the same song
				// is played again.
				if (currentListItem >= fileList.size() - 1)
				{
					currentListItem = 0;
				} else
				{
					currentListItem += 1;
				}
			} else
			{
				if (currentListItem > 0)
				{
					currentListItem -= 1;
				} else
				{
					currentListItem = fileList.size() - 1;
				}
			}
			if (mOnMediaChangeLister != null)
		 	{
		 		 mOnMediaChangeLister.OnChange();		
		 	}
			break;

		case PLAY_RANDOM:

			// nextInt would throw on a bound of 0, so an empty list leaves the index unchanged.
			if (fileList.isEmpty())
			{
				break;
			}
			Random random = new Random();
			// Any index from 0 to size - 1 can come up, including the current one.
			currentListItem = random.nextInt(fileList.size());
			if (mOnMediaChangeLister != null)
		 	{
		 		 mOnMediaChangeLister.OnChange();
		 	}
			break;
		}
	}

	/** Called when a request to toggle between play and pause states has been made. */
	public void processPlayPauseRequest() {
        // In Preparing or Playing this goes to processPauseRequest, which only acts on Playing, so
        // a toggle during preparation does nothing.
        if (mState == State.Paused || mState == State.Stopped) {
            processPlayRequest(false);
        } else {
            processPauseRequest();
        }
    }

	public State getState()
	{
		return mState;
	}
	
	public void setCurrentListItem(int item)
	{
		this.currentListItem=item;
	}

	public void processPlayRequest(boolean playSong) {
        if (mState == State.Retrieving) {
        	//正在扫描
            return;
        }

        tryToGetAudioFocus();

        // Stopped, Playing or an explicit playSong restarts the current item from the beginning;
        // only Paused resumes where it left off. Preparing without playSong only asks for focus.
        if (mState == State.Stopped || mState == State.Playing||playSong)
        {
             playMusic(currentListItem);
        } else if (mState == State.Paused)
        {
            mState = State.Playing;
            configAndStartMediaPlayer();
        }
    }
	
	public void processSeekRequest(int msec)
	{
		 // Only Playing and Paused have a prepared player, so seeks in other states are dropped.
		 if (mState == State.Playing || mState==State.Paused) 
		 {
			mMediaPlayer.seekTo(msec);
		 }
	}

	/** 暂停播放 */
	public void processPauseRequest() {
        if (mState == State.Retrieving) 
        {
           
            return;
        }
        
        if (mState == State.Playing)
        {
            // pause media player
            mState = State.Paused;
            mMediaPlayer.pause();
           
        }
    }

	public void processStopRequest() {
        processStopRequest(false);
    }

    /** 停止播放 */
    public void processStopRequest(boolean force)
    {
        // force lets callers stop from Stopped or Preparing as well; the state is set before the
        // player is released.
        if (mState == State.Playing || mState == State.Paused || force ) 
        {
            mState = State.Stopped;
            
            // 释放MediaPlayer并放弃音频焦点
            relaxResources();
            giveUpAudioFocus();
        }
    }

	public int getCurrentListItem()
	{
		return currentListItem;
	}
	
	/**
	 * 获得音频焦点
	 */
	void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus())
        {
        	mAudioFocus = AudioFocus.Focused;
        }
    }
	
	/**
	 * 播放指定的媒体文件
	 * 
	 * @param position  列表中MUSIC的位置,越界时从第一首开始
	 */
	private void playMusic(int position) {
        int i=position;
        if (fileList.size() == 0) {
        	//播放列表为空
            return;
        }
        try
        {
        	createMediaPlayerIfNeeded();
        	
        	// An out-of-range position plays the first file, but only the local index is reset and
        	// currentListItem keeps its value.
        	if (position>=fileList.size())
        	{
				i=0;
			}
        	mMediaPlayer.setDataSource(fileList.get(i).getPath());
        	mState = State.Preparing;
        	// Asynchronous: playback begins in onPrepared, not here.
        	mMediaPlayer.prepareAsync();
        	
        	
		} catch (IOException e)
		{
			e.printStackTrace();
			// A failed data source triggers a rescan, which clears the list and resets the index
			// to 0.
			scanMusic();
		}
        
    }


	/**
	 * 确保有一个有效的media player
	 */
	void createMediaPlayerIfNeeded() {
        if (mMediaPlayer == null) {
         mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
           
            mMediaPlayer.setOnErrorListener(this);
        }
        else
        mMediaPlayer.reset();
    }

	/**
	 * 播放下一曲。
	 */
	void playNextSong() {
        
        getNextPosition(true);
        
		playMusic(currentListItem);
    }
	
	/**
	 *  播放上一首。
	 */
	void playPreSong() {
       
        getNextPosition(false);
        
		playMusic(currentListItem);
    }
	
	/**
	 //下一首
	 */
	
	public void processNextRequest() 
	{
        // Skipping works only from Playing or Paused; in any other state the call is ignored.
        if (mState == State.Playing || mState == State.Paused) 
        {
            tryToGetAudioFocus();
            playNextSong();
        } 
        
    }
	//上一首
	
	public void processPreRequest() 
	{
        if (mState == State.Playing || mState == State.Paused) 
        {
            tryToGetAudioFocus();
            playPreSong();
        } 
        
    }

	/**
	 * 释放MediaPlayer资源
	 */
	void relaxResources() 
	{
        if (mMediaPlayer != null) {
           
            mMediaPlayer.reset();
            mMediaPlayer.release();
            // Cleared so that the next createMediaPlayerIfNeeded builds a new player instead of
            // using a released one.
            mMediaPlayer = null;
        }
    }

	/**
	 * 配置MediaPlayer状态
	 */
	void configAndStartMediaPlayer() 
	{
        // Needs a prepared mMediaPlayer. Without focus it pauses only if audio is actually
        // playing; after onPrepared the state can stay Playing with the player not started, which
        // lets onGainedAudioFocus start it later.
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) 
        {           
           if (mMediaPlayer.isPlaying()) 
           {
                mState = State.Paused;
                mMediaPlayer.pause();
            }
            return;
        }
        
        else 
        {
            if (mAudioFocus == AudioFocus.NoFocusCanDuck)
            {
            
                mMediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);  // we'll be relatively quiet
            } else
            {
                mMediaPlayer.setVolume(1.0f, 1.0f); // we can be loud
            }
        }
		if (!mMediaPlayer.isPlaying())
		{
			mState = State.Playing;
			mMediaPlayer.start();
			
		}
	}

	/**
	 * 放弃音频焦点
	 */
	void giveUpAudioFocus()
	{
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.abandonFocus()) 
        {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

	/**
	 * 重新获得音频焦点,如果处于播放状态则恢复正常音量播放
	 * @see MusicFocusable#onGainedAudioFocus 
	 */
	@Override
    public void onGainedAudioFocus() {

        mAudioFocus = AudioFocus.Focused;

        // 重新开始播放如果我们暂停它
        if (mState == State.Playing)
        {
            // Only Playing is resumed, so a user pause is not undone when focus returns.
            configAndStartMediaPlayer();
        }
    }

	/**
	 * 失去音频焦点,
	 * 根据canDuck参数，我们要么暂停播放，要么以更低的音量继续播放
	 * @see MusicFocusable#onLostAudioFocus
	 */	
	@Override
    public void onLostAudioFocus(boolean canDuck) {
        Log.d(TAG, "lost audio focus." + (canDuck ? "can duck" :"no duck"));
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
        {
            configAndStartMediaPlayer();
        }
       
    }

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mState = State.Playing;
		// Set to Playing before the call, so configAndStartMediaPlayer may move the state to
		// Paused or leave it at Playing while it waits for focus.
		configAndStartMediaPlayer();
	}

	/** Called when media player is done playing current song. 
	 * @see android.media.MediaPlayer.OnCompletionListener  */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		
		// next song
		playNextSong();
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		mState = State.Stopped;
		relaxResources();
		giveUpAudioFocus();

		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and move on to the next song.
		return true;
	}

	/**Prepare 异步任务完成。在这一点上，所有准备好了播放 */
	@Override
	public void onMusicRetrieverPrepared()
	{
		// A scan that finishes during playback leaves Playing or Paused as they are; any other
		// state becomes Stopped and play requests are accepted from then on.
		if (mState != State.Playing && mState != State.Paused)
		{
			mState = State.Stopped;
		}
		currentListItem = 0;
		
		if (mOnScanMediaListener!=null)
		{
			mOnScanMediaListener.onFinish();
		}
		
		
		Log.d(TAG, "size=" + fileList.size());
	}

	/**
	 * 切换要显示的UI信息接口
	 */
	public void setOnMediaChangeLister(OnMediaChangeLister mOnMediaChangeLister)
	{
		this.mOnMediaChangeLister = mOnMediaChangeLister;
	}
	
	public void setOnScanMediaListener(OnScanMediaListener l)
	{
		this.mOnScanMediaListener = l;
	}
	
	 public interface OnUSBMountLister
	    {
	        public void OnUnmount();
	    }
    public void setOnUSBMountLister(OnUSBMountLister l)
    {
        this.mOnUSBMountLister = l;
    }

	public interface OnMediaChangeLister
	{
		public void OnChange();
	}
	
	public interface OnScanMediaListener 
	{
		public void onFinish();
	}
}
