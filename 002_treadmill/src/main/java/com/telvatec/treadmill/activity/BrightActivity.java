/*
 * Adjusts screen brightness with a seek bar. Progress 0 to 245 maps to brightness 10 to 255. Each
 * change is written to Settings.System.SCREEN_BRIGHTNESS and also applied to this window.
 */
package com.telvatec.treadmill.activity;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.telvatec.treadmill.R;

public class BrightActivity extends BaseActivity{

    /**
     * Lowest brightness the bar can set; progress is offset by it in both directions.
     */
    private int minBrightness = 10;
    private SeekBar liangdu_bar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_bright);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        liangdu_bar = findViewById(R.id.liangdu_bar);
        int b = getBrightess();
        // Max is 245, so the bar spans brightness 10 to 255. A stored value of 128 shows as
        // progress 118; a stored 5 would give -5, which is clamped to 0.
        liangdu_bar.setMax(255-minBrightness );
        
        int progress = b - minBrightness;
        progress = progress < 0 ? 0 : progress;
        liangdu_bar.setProgress(progress);
        pinmuBarChangeListener pcl = new pinmuBarChangeListener();
        liangdu_bar.setOnSeekBarChangeListener(pcl);
    }
    // 获得亮度值
    private int getBrightess() {
        int screenBrightness = 1;
        screenBrightness = Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 1);
        return screenBrightness;
    }

    // 保存亮度值
    private void saveBrightess(int b) {
        ContentResolver contentResolver = getContentResolver();
        Settings.System.putInt(contentResolver,
                Settings.System.SCREEN_BRIGHTNESS, b);
        Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        // Notifying the brightness URI lets content observers registered for it see the new value.
        contentResolver.notifyChange(uri, null);
    }

    // 设置当前亮度
    private void setBright(int rate) {
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        if (rate >= 0 && rate <= 255) {
            // Maps brightness to the 0.0 to 1.0 window scale, so 255 gives 1.0 and 10 gives about
            // 0.039. Values out of range leave lp unchanged.
            lp.screenBrightness = rate / 255.0f;
        }
        this.getWindow().setAttributes(lp);
    }
    
    class pinmuBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
            // Progress 0 gives brightness 10; the else branch writes the floor for any sum outside
            // 10 to 255.
            int b = progress+minBrightness;
            if(minBrightness <= b && b <= 255){
                saveBrightess(b);
                setBright(b);
            }else{
                saveBrightess(minBrightness);
                setBright(minBrightness);
            }
        }
    
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        
        }
    
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        
        }
    
    }

    @Override
    public boolean canCreateSportData() {
        return false;
    }
}
