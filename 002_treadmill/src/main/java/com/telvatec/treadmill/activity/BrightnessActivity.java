/*
 * Settings screen that maps a seek bar onto the system screen brightness, from 10 to 255. onCreate
 * reads the current setting, shifts it by the minimum, clamps it and shows it as a percentage.
 * Each user change writes the setting to Settings.System, notifies observers, and applies the
 * brightness to this window directly. While the screen is resumed, the floating windows are
 * removed and the left-bracket key is ignored through KeyProcess; onPause restores the key.
 */
package com.telvatec.treadmill.activity;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.util.KeyProcess;

import java.util.Locale;

public class BrightnessActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	private TextView tv_value;
	/**
	 * Bar progress 0 to 245 stands for brightness 10 to 255, so brightness = progress +
	 * minBrightness.
	 */
	private static final int minBrightness = 10;
	private static final int maxBrightness = 255;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brightness);
		Log.d(TAG, "onCreateView");

		SeekBar brightness_bar = findViewById(R.id.brightness_bar);
		tv_value = findViewById(R.id.tv_value);

		brightness_bar.setMax(maxBrightness - minBrightness);
		brightness_bar.setOnSeekBarChangeListener(this);
		// For example, a stored 128 gives pos 118 and a label of 118*100/245 = 48%. A stored value
		// below 10 would be negative and is clamped to 0.
		int pos = getBrightness() - minBrightness;
		Log.d(TAG, "pos=" + pos);
		if (pos < 0) {
			pos = 0;
		}
		brightness_bar.setProgress(pos);
		tv_value.setText(String.format(Locale.US, "%d%%", (int) (pos * 100f / brightness_bar.getMax())));

		Log.d(TAG, "Increment=" + brightness_bar.getKeyProgressIncrement());
		// Key presses move the bar by 2 steps. Focus lets hardware keys reach the bar without a
		// touch first.
		brightness_bar.setKeyProgressIncrement(2);
		brightness_bar.requestFocus();
		
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
	}

	private int getBrightness() {
		// Returns 1 when the setting is missing, which onCreate clamps to position 0.
		int brightness = Settings.System.getInt(getContentResolver(), "screen_brightness", 1);//设置参数名称和默认值
		return brightness;
	}

	private void saveBrightness(int brightness) {
		ContentResolver resolver = getContentResolver();
		// Writing Settings.System requires the write-settings permission. notifyChange lets
		// content observers of the brightness URI react.
		Settings.System.putInt(resolver, "screen_brightness", brightness);
		Uri uri = Settings.System.getUriFor("screen_brightness");
		resolver.notifyChange(uri, null);
	}

	private void setBright(int value) {
		WindowManager.LayoutParams lp;
		lp = getWindow().getAttributes();
		// Values outside 0 to 255 leave the current window brightness unchanged, but the
		// attributes are still reapplied.
		if (value >= 0 && value <= 255) {
			lp.screenBrightness = (value / 255f);//最大是1
		}
		getWindow().setAttributes(lp);
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			int brightness = progress + minBrightness;
			if (minBrightness <= brightness && brightness <= maxBrightness) {
				saveBrightness(brightness);
				setBright(brightness);
			} else {
				saveBrightness(minBrightness);
				setBright(minBrightness);
			}
		}
		// A call to setProgress reports fromUser as false, so it only refreshes the percentage
		// label without writing the setting.
		tv_value.setText(String.format(Locale.US, "%d%%", (int) (progress * 100f / seekBar.getMax())));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_return:
				finish();
				break;
			case R.id.btn_home:
				goHome();
			default:
				break;
		}

	}


	@Override
	protected void onResume() {
		super.onResume();
		FloatWindowManager.removeTouchFloatView(getApplicationContext());
		FloatWindowManager.removeSportDataWindow(getApplicationContext());
		KeyProcess.ignoreKey(KeyEvent.KEYCODE_LEFT_BRACKET);
	}

	@Override
	protected void onPause() {
		super.onPause();
		KeyProcess.restoreKey(KeyEvent.KEYCODE_LEFT_BRACKET);
	}

}
