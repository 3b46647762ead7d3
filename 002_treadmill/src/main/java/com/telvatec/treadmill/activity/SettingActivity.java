/*
 * Serves as the settings menu: buttons open BrightActivity, PassActivity, TreadmillActivity, the
 * system Bluetooth page or a language chooser. Choosing a language runs LangChange, which stores
 * the choice in AppConfig.LangID, switches the system locale through SuUtil and returns to the
 * home screen when the locale differs, then enables and selects the matching input method with ime
 * shell commands.
 */
package com.telvatec.treadmill.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.util.SuUtil;
import com.telvatec.treadmill.util.memInfo;

import java.util.List;
import java.util.Locale;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Indexed by language choice: 0 is simplified Chinese and 1 is US English, matching the order
	 * of the dialog's list.
	 */
	Locale lang[] = { Locale.SIMPLIFIED_CHINESE, Locale.US };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
	}

	@Override
	public boolean canCreateSportData() {
		return false;
	}

	public void initView() {
		View button1 = findViewById(R.id.btn_bright);
		View button2 = findViewById(R.id.btn_factory);
		View button3 = findViewById(R.id.btn_treadmill);
		View button4 = findViewById(R.id.btn_langselect);
		View button5 = findViewById(R.id.btn_bluetooth);

		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		button4.setOnClickListener(this);
		button5.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent mIntent = null;
		WifiManager wifiManager;
		switch (v.getId()) {
		case R.id.btn_bright:
			mIntent = new Intent(this, BrightActivity.class);
			startActivity(mIntent);
			break;
		case R.id.btn_factory:
			mIntent = new Intent(this, PassActivity.class);
			startActivity(mIntent);
			break;
		case R.id.btn_treadmill:
			mIntent = new Intent(this, TreadmillActivity.class);
			startActivity(mIntent);
			break;

		case R.id.btn_langselect:
			showLanguageDialog();
			break;

		case R.id.btn_bluetooth:
			// Turns Wi-Fi on, opens the system Bluetooth settings in a new task, then shows the
			// float window over it.
			wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
			Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("show_drawer_menu", false);
			startActivity(intent);
			FloatWindowManager.showFloatWindow(getApplicationContext());
			break;
		default:
			break;
		}
	}

	private void LangChange(int id) {
		// Wraps the index into the table, so 0 stays 0 and 3 becomes 1; the dialog itself only
		// passes 0 or 1.
		id = id % lang.length;

		// memInfo.KillApp runs only when the stored language id changes, and before the new id is
		// saved.
		if (AppConfig.LangID != id) {
			memInfo.KillApp(getApplicationContext());
		}
		AppConfig.LangID = id;

		// The locale is switched only when it differs; for id 0 the command is "setlang zh_CN",
		// since that is what Locale.toString gives.
		if (!getResources().getConfiguration().locale.equals(lang[id])) {
			SuUtil.execSupertool("setlang " + lang[id]);
			restartApplication();
		}

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
		List<InputMethodInfo> list = inputMethodManager.getInputMethodList();
		String pinyin = null, latin = null;
		// Keeps the last input method id containing "pinyin" and the last containing "latin",
		// compared in lower case.
		for (int i = 0; i < list.size(); i++) {
			InputMethodInfo mInputMethodInfo = list.get(i);
			String mId = mInputMethodInfo.getId();

			if (mId.toLowerCase().contains("pinyin"))
				pinyin = mId;
			else if (mId.toLowerCase().contains("latin"))
				latin = mId;

		}
		// Without a latin id, the pinyin id stands in for it.
		if (latin == null && pinyin != null)
			latin = pinyin;

		if (lang[id].toString().equals("zh_CN")) {
			if (pinyin != null) {
				// Each ime command discards its output by sending stdout and stderr to /dev/null.
				SuUtil.exec("ime enable " + pinyin + " >/dev/null 2>&1");
				SuUtil.exec("ime set " + pinyin + " >/dev/null 2>&1");
			}
			if (latin != null)
				SuUtil.exec("ime disable " + latin + " >/dev/null 2>&1");
		} else {
			if (latin != null) {
				SuUtil.exec("ime enable " + latin + " >/dev/null 2>&1");
				SuUtil.exec("ime set " + latin + " >/dev/null 2>&1");
			}
			if (pinyin != null)
				SuUtil.exec("ime disable " + pinyin + " >/dev/null 2>&1");
		}
	}

	private void showLanguageDialog() {
		final String[] languageArray = new String[] { "中文 (简体)", "English (United States)" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theDialog);
		builder.setTitle(R.string.language_control).setItems(languageArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				LangChange(whichButton);
			}
		}).setNegativeButton(R.string.cancel, null);
		AlertDialog mAlertDialog = builder.show();
		mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(30);
	}

	private void restartApplication() {
		// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing home activity in the
		// task and brings that activity to the front.
		final Intent intent = new Intent(this, XGZHomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
