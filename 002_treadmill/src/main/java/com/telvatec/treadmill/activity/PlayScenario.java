/*
 * Plays the scenario video for the current Treadmill running style and keeps it in step with
 * treadmill status broadcasts. At creation it starts ControlerService with a local-music command,
 * then loads the video, loops it from its midpoint and pauses it after 1.4 seconds. While the
 * activity is resumed, a receiver pauses or resumes the video on status changes and the sport-data
 * float window is shown. onPause unregisters the receiver and stops playback.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.view.CustomVideoView;

import java.io.File;

public class PlayScenario extends BaseActivity {

    private CustomVideoView mVideoView;
    /**
     * The file names are joined to this directory; style 1 maps to the first name and style 3 to
     * the last.
     */
    public final static String ScenriaoIndex = "ScenriaoIndex";
    public final static String ScenriaoFilePath = "/mnt/sdcard/";
    public final static String[] ScenarioVideoes = new String[]{"ZY-VIDEO-2.mov","ZY-VIDEO-4.mov","ZY-VIDEO-5.mp4"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_scenario);
        Intent musicIntent = new Intent(this, ControlerService.class);
        musicIntent.setAction("com.telvatec.treadmill.action.LocalMusic");
        // Starts ControlerService with the LocalMusic action and a music_command of 50.
        musicIntent.putExtra("music_command", 50);
        startService(musicIntent);
        mVideoView=findViewById(R.id.ScenarioCustomViewView);
        mVideoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
               mp.setLooping(true);
               mp.seekTo(mp.getDuration() / 2);
            }
        });
        // The running style must be 1 to 3 to index the three names; style 2, for example, opens
        // ZY-VIDEO-4.mov under /mnt/sdcard/.
        int scenarioIndex = Treadmill.getRunningStyle()-1;
        String fullPath=ScenriaoFilePath+ScenarioVideoes[scenarioIndex];
        File file = new File(fullPath);
        if(file.exists()) {
            mVideoView.setVideoPath(fullPath);
            mVideoView.start();
            // show a still frame until the treadmill starts
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                   mVideoView.pause();
                }
            },1400);
        }else{
            // Without the file, the activity shows a centred toast and finishes at once.
            Toast toast =Toast.makeText(this, R.string.no_video_file, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
            finish();
        }
    }

    private final BroadcastReceiver mBroadcastReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status 50 pauses the video and opens the pause window, 80 only pauses, and 30
            // restarts the video if it is not already playing. Any other value, including the
            // default 0, is ignored.
            int status = intent.getIntExtra("status",0);
            if(status == 50) {
                mVideoView.pause();
                FloatWindowManager.createPauseWindow(PlayScenario.this);
            }else if(status == 80){
                mVideoView.pause();
            }else if(status == 30){
                if(!mVideoView.isPlaying()){
                    mVideoView.start();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so status changes reach the video only while
        // this screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,new IntentFilter("com.telvatec.treadmill.action.TREADMILL_STATUS"));
        FloatWindowManager.createSportDataWindow(getApplicationContext());
        FloatWindowManager.showSportDataWindow(true);
        Log.d(TAG,"onResume");
    }
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // Stops playback and releases the player when the screen leaves the front.
        mVideoView.stopPlayback();
    }
}
