/*
 * Language picker that cycles through ten locales with previous and next buttons, showing names
 * from the lang_list string array at the same index. Saving acts only when the choice differs from
 * AppConfig.LangID. It stores the new choice, asks the root helper to set the system language if
 * the current locale differs, switches the input method to match, and kills a music app process.
 * The same floating-window removal and left-bracket key handling as the brightness screen apply
 * while the screen is resumed.
 */
package com.telvatec.treadmill.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobalConfig;
import com.telvatec.treadmill.util.KeyProcess;
import com.telvatec.treadmill.util.SuUtil;

import java.util.Locale;

public class LangSelectActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvLang;
	private String[] lang_list;
	private View btn_pre_item, btn_next_item;
	private int LangID = 0;
	/**
	 * The index order must match R.array.lang_list. Since indexes wrap at lang.length, lang_list
	 * needs at least ten entries.
	 */
	private static final Locale[] lang = new Locale[]{Locale.SIMPLIFIED_CHINESE, Locale.US, Locale.JAPAN, Locale.GERMAN, Locale.FRENCH, new Locale("es"), new Locale("pt"), new Locale("ru"), Locale.KOREA, new Locale("ar")};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_lang);

		tvLang = findViewById(R.id.tvLang);
		findViewById(R.id.btn_save).setOnClickListener(this);
		btn_pre_item = findViewById(R.id.btn_pre_item);
		btn_pre_item.setOnClickListener(this);
		btn_next_item = findViewById(R.id.btn_next_item);
		btn_next_item.setOnClickListener(this);

		lang_list = getResources().getStringArray(R.array.lang_list);

		// AppConfig.LangID must already be a valid index into lang_list, or setText throws.
		LangID = AppConfig.LangID;
		tvLang.setText(lang_list[LangID]);

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_pre_item:
				preItem();
				break;
			case R.id.btn_next_item:
				nextItem();
				break;
			case R.id.btn_save:
				save();
				break;
			case R.id.btn_return:
				finish();
				break;
			case R.id.btn_home:
				goHome();
				break;
		}

	}

	private void preItem() {
		// Adding lang.length before the modulo keeps the result non-negative: 0 becomes (0 - 1 +
		// 10) % 10 = 9.
		LangID = (LangID - 1 + lang.length) % lang.length;
		tvLang.setText(lang_list[LangID]);
	}

	private void nextItem() {
		// Wraps forward: 9 becomes 10 % 10 = 0.
		LangID = ++LangID % lang.length;
		tvLang.setText(lang_list[LangID]);
	}

	private void save() {
		// Saving an unchanged choice does nothing, so no root commands run.
		if (LangID != AppConfig.LangID) {
			AppConfig.LangID = LangID;
			LangChange(LangID);
			SuUtil.killProcess("com.tencent.qqmusicpad");
		}

	}

	private void LangChange(int langid) {
		// The modulo keeps any passed id inside the locale array.
		langid = langid % lang.length;
		AppConfig.LangID = langid;

		// Locale.toString gives forms such as "zh_CN", "en_US" or "es", and that form is passed to
		// setlang. The command is skipped if the current locale already matches.
		if (!getResources().getConfiguration().locale.equals(lang[langid])) {
			SuUtil.execSupertool("setlang " + lang[langid].toString());
		}

		String ZHIME;
		// Above API 19 the Google Pinyin package name is used, and the older package name
		// otherwise.
		if (Build.VERSION.SDK_INT > 19) {
			ZHIME = "com.google.android.inputmethod.pinyin/.PinyinIME";
		} else {
			ZHIME = "com.android.inputmethod.pinyin/.PinyinIME";
		}

		// Only the simplified Chinese entry yields "zh_CN". Locale.JAPAN yields "ja_JP", which
		// matches the "ja" test. Every other locale falls to the Latin keyboard. Shell redirection
		// discards the command output and errors.
		if (lang[langid].toString().equals("zh_CN")) {
			SuUtil.exec("ime enable " + ZHIME + " >/dev/null 2>&1");
			SuUtil.exec("ime set " + ZHIME + " >/dev/null 2>&1");
		} else if (lang[langid].toString().equals("zh_TW")) {
			SuUtil.exec("ime enable " + "com.google.android.apps.inputmethod.zhuyin/.ZhuyinInputMethodService" + " >/dev/null 2>&1");
			SuUtil.exec("ime set " + "com.google.android.apps.inputmethod.zhuyin/.ZhuyinInputMethodService" + " >/dev/null 2>&1");
		} else if (lang[langid].toString().contains("ja")) {
			SuUtil.exec("ime enable " + "jp.co.omronsoft.openwnn/.OpenWnnJAJP" + " >/dev/null 2>&1");
			SuUtil.exec("ime set " + "jp.co.omronsoft.openwnn/.OpenWnnJAJP" + " >/dev/null 2>&1");
		} else {
			SuUtil.exec("ime enable " + "com.android.inputmethod.latin/.LatinIME" + " >/dev/null 2>&1");
			SuUtil.exec("ime set " + "com.android.inputmethod.latin/.LatinIME" + " >/dev/null 2>&1");
		}

	}

	/**
	 * Starts GlobalConfig.mHome, clearing any activities above it in the task.
	 */
	private void restartApplication() {
		final Intent intent = new Intent(this, GlobalConfig.mHome);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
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
