/*
 * Plays a looping scene video chosen by a 1-based SCENARIO extra and keeps playback in step with
 * treadmill status broadcasts. onCreate sends a music command to ControlerService, resolves the
 * file with findSceneVideo and registers the status receiver. The player itself is built only in
 * surfaceCreated, once the SurfaceView can show frames, so a broadcast can arrive while
 * mMediaPlayer is still null and each use checks for that. onDestroy unregisters the receiver and
 * releases the player.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;

import java.io.File;

public class ScenarioActivity extends BaseActivity implements SurfaceHolder.Callback {
	/**
	 * Directories findSceneVideo searches, in this order: system media, then the ZY folder on the
	 * SD card, then the SD card root.
	 */
	public static final String ScenriaoFileSysPath = "/system/media/scene/";
	public static final String ScenriaoFileZYPath = "/mnt/sdcard/ZY/scene/";
	public static final String ScenriaoFilePath = "/mnt/sdcard/";
	/**
	 * Indexed by the SCENARIO extra minus one, so scenario 1 plays ZY-VIDEO-2.mov and scenario 3
	 * plays ZY-VIDEO-5.mov.
	 */
	public static final String[] ScenarioVideoes = { "ZY-VIDEO-2.mov", "ZY-VIDEO-4.mov", "ZY-VIDEO-5.mov" };
	private boolean bFirstTime = true;
	private SurfaceView mPreview;
	
	/**
	 * Set in onCreate and read by surfaceCreated; an empty string means no file was found.
	 */
	String mFilePath;
	private SurfaceHolder holder;
	private MediaPlayer mMediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_scenario);

		Intent intent = new Intent(this, ControlerService.class);
		intent.setAction("com.telvatec.treadmill.action.LocalMusic");
		intent.putExtra("music_command", 50);
		startService(intent);

		mPreview = findViewById(R.id.ScenarioCustomViewView);
		holder = mPreview.getHolder();
		holder.addCallback(this);

		// 读取场景选择
		Intent mIntent = this.getIntent();
		// The extra is 1-based and defaults to 0, so a missing extra gives -1 and closes the
		// screen, while SCENARIO=2 gives index 1.
		int scenarioIndex = mIntent.getIntExtra("SCENARIO", 0) - 1;
		
		if (scenarioIndex < 0) {
			finish();
			return;
		}
		
		mFilePath = findSceneVideo(scenarioIndex);
		// Execution continues after finish(), so the receiver below is still registered before the
		// activity is torn down.
		if(mFilePath.isEmpty())
		{
			Toast toast = Toast.makeText(this, R.string.no_video_file, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);  
			toast.show();
			finish();
		}
		// 注册广播
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(mBroadcastReceiver, new IntentFilter("com.telvatec.treadmill.action.TREADMILL_STATUS"));
	}

	@Override
	public void onResume() {
		super.onResume();
		FloatWindowManager.createSportDataWindow(getApplicationContext());
		FloatWindowManager.showSportDataWindow(true);
		Log.d(TAG, "onResume");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		
		// The player exists only if surfaceCreated ran; nulling the field keeps later receiver
		// callbacks away from the released player.
		if(mMediaPlayer!=null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Returns the first existing path, or an empty string when the index is past the table or no
	 * directory has the file; index 0 checks /system/media/scene/ZY-VIDEO-2.mov, then
	 * /mnt/sdcard/ZY/scene/ZY-VIDEO-2.mov, then /mnt/sdcard/ZY-VIDEO-2.mov.
	 */
	private String findSceneVideo(int scenarioIndex) {
		if (scenarioIndex >= ScenarioVideoes.length)
			return "";
		String mFilePath = "";
		mFilePath = ScenriaoFileSysPath + ScenarioVideoes[scenarioIndex];
		if ((new File(mFilePath)).exists()) {
			return mFilePath;
		}

		mFilePath = ScenriaoFileZYPath + ScenarioVideoes[scenarioIndex];
		if ((new File(mFilePath)).exists()) {
			return mFilePath;
		}

		mFilePath = ScenriaoFilePath + ScenarioVideoes[scenarioIndex];
		if ((new File(mFilePath)).exists()) {
			return mFilePath;
		}

		return "";
	}

	void setVideoPath(String filePath) {
		// The player and its listeners are built once, and later calls reset it, attach the current
		// surface and set a new data source on it.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.reset();
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDisplay(holder);

			mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					int mWidth = mp.getVideoWidth();
					int mHeight = mp.getVideoHeight();

					// A width or height of 0 means no size is known, so the holder keeps its own
					// size.
					if (mWidth != 0 && mHeight != 0) {
						holder.setFixedSize(mWidth, mHeight);
					}

					mp.start();
				}
			});

			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});
			mMediaPlayer.setOnErrorListener(new OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning false makes MediaPlayer go on to call the completion listener,
					// which does nothing here.
					mp.reset();
					return false;
				}
			});
		}

		try {
			Log.d(TAG, "now playing:" + filePath);
			// reset puts a reused player back in the idle state that setDataSource requires;
			// playback then starts from onPrepared.
			mMediaPlayer.reset();
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.setDataSource(filePath);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "setVideoPath failed: " + filePath, e);
			Toast toast = Toast.makeText(this, R.string.no_video_file, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
			return;
		}
		
		// When the treadmill is ready or paused, a worker thread spins until playback passes 400
		// ms and then pauses, leaving an early frame on screen until a status broadcast resumes
		// it.
		if (Treadmill.getStatus() == Treadmill.READY
				|| Treadmill.getStatus() == Treadmill.PAUSE)
		{
			new Thread() {
				@Override
				public void run() {

					while (mMediaPlayer.getCurrentPosition() <= 400);
					mMediaPlayer.pause();

					Log.d(TAG, "pause:" + mMediaPlayer.getCurrentPosition());
				}
			}.start();	
		}
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Status values other than 50, 80, 30 and 60, including the default 0, leave playback
			// unchanged.
			int intentStatus = intent.getIntExtra("status", 0);
			if (intentStatus == 50)
			{
				if (mMediaPlayer != null)
					mMediaPlayer.pause();
				FloatWindowManager.createPauseWindow(getApplicationContext());
			} else if (intentStatus == 80) {
				if (mMediaPlayer != null)
					mMediaPlayer.pause();
			} else if (intentStatus == 30) {
				if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
					mMediaPlayer.start();
			} else if (intentStatus == 60) {
				if (mMediaPlayer != null)
					mMediaPlayer.pause();
			}
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Runs each time the surface is created, so a recreated surface restarts the video from
		// the start through reset and prepareAsync.
		setVideoPath(mFilePath);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int optional, int i, int ii) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
}
