/*
 * Hosts the maintenance settings as a PreferenceFragment loaded from preferences_xgz. The fragment
 * mirrors edited text values into their summaries and copies DistanceLock into AppConfig. It also
 * handles two action entries: changing the password that XGZPassActivity checks, and zeroing the
 * stored total distance. While this activity is in the foreground, key code 71 is ignored through
 * KeyProcess, and onPause restores it.
 */
package com.telvatec.treadmill.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.util.KeyProcess;

public class XGZSettingActivity extends BaseActivity {
	private final static String TAG = "XGZSettingActivity";
	ProgressDialog myDialog;

	Thread processThread;
	BroadcastReceiver mUSBStatusReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_conf);

		// The fragment replaces whatever is in the content container and works on the preference
		// screen's shared preferences.
		getFragmentManager().beginTransaction()
				.replace(R.id.content, new PrefsFragement()).commit();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// ignoreKey here and restoreKey in onPause are paired, so the key is blocked only while
		// this screen is visible.
		KeyProcess.ignoreKey(71); // 拦截该按键，防止误触。
		Log.v(TAG, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		KeyProcess.restoreKey(71);
		Log.v(TAG, "OnPause()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean canCreateSportData() {
		return false;  // 不创建运动数据浮窗。
	}

	public static class PrefsFragement extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_xgz);


			// The initial summary comes from the saved DistanceLock value, and an empty saved
			// string is shown as 0.
			String distancelock=getPreferenceScreen().getSharedPreferences()
					.getString("DistanceLock", "0");

			if(distancelock.isEmpty()){
				distancelock="0";
			}

			findPreference("DistanceLock").setSummary(distancelock);

			findPreference("ModifyPassword").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {  // 改变密码
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showPasswordDialog();
					return true;
				}
			});

			findPreference("CleanTotalDistance").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {  // 总里程
				@Override
				public boolean onPreferenceClick(Preference preference) {
					cleanTotalDistance();
					return true;
				}
			});
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {

			Preference connectionPref = findPreference(key);

			if (connectionPref instanceof EditTextPreference) {   // 添加到显示到简介的值里面。
				EditTextPreference etp = (EditTextPreference) connectionPref;
				connectionPref.setSummary(etp.getText());
			}

			// DistanceLock is parsed into AppConfig as soon as it changes, with an empty entry
			// stored as 0, so AppConfig holds the new value right after the edit.
			if(key.equals("DistanceLock")){

				String distancelock=sharedPreferences
						.getString(key, "0");

				if(distancelock.isEmpty()){
					distancelock="0";
				}

				AppConfig.DistanceLock=Integer.parseInt(distancelock);

				connectionPref.setSummary(distancelock);
			}

		}

		@Override
		public void onResume() {   // 监听改变值之间的变化。
			// The listener is registered here and removed in onPause, so only edits made while the
			// fragment is resumed update summaries and AppConfig.
			super.onResume();
			// Set up a listener whenever a key changes
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		}

		@Override
		public void onPause(){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}


		private void showPasswordDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.theDialog);
			builder.setTitle(R.string.ModifyPassword_title);
			final View view = View.inflate(getActivity(), R.layout.view_confirm_password, null);

			final EditText edt_pass = view.findViewById(R.id.edt_pass);
			final EditText edt_confirm_pass = view.findViewById(R.id.edt_confirm_pass);
			final TextView notify = view.findViewById(R.id.notify);
			builder.setView(view);
			// The null listeners still create both buttons. getButton returns them only after
			// show, which is why the click handler and text sizes are set after builder.show().
			builder.setPositiveButton(R.string.sure, null);
			builder.setNegativeButton(R.string.cancel, null);
			final AlertDialog dlg = builder.show();
			Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {  // 不采用自带的点击关闭，自己处理，校验不通过时不关闭。
					String password = edt_pass.getText().toString();
					// A password must be 1 to 16 characters long. On failure the message stays for
					// 2000 ms and is hidden only if the dialog is still showing.
					if (password.isEmpty() || password.length() > 16) {
						notify.setVisibility(View.VISIBLE);
						notify.setText(R.string.password_cannot_empty);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (dlg != null && dlg.isShowing() && notify != null)
									notify.setVisibility(View.INVISIBLE);
							}
						}, 2000);  // 两秒之后消失。
						return;
					}
					String confirm = edt_confirm_pass.getText().toString();
					// The confirmation must match the password exactly, including case.
					if (!password.equals(confirm)) {
						notify.setVisibility(View.VISIBLE);
						notify.setText(R.string.password_not_match);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (dlg != null && dlg.isShowing() && notify != null)
									notify.setVisibility(View.INVISIBLE);
							}
						}, 2000);  // 两秒之后消失。
						return;
					}
					// The new password goes both to AppConfig, which XGZPassActivity compares
					// against, and to the ModifyPassword preference. commit writes it
					// synchronously before the dialog closes.
					AppConfig.ModifyPassword = password;
					SharedPreferences.Editor e = getPreferenceScreen().getSharedPreferences().edit();
					e.putString("ModifyPassword", password);
					e.commit();
					dlg.dismiss();
				}
			});
			Button btnCancel = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
			btnCancel.setTextSize(30);
			Button btnOK = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
			btnOK.setTextSize(30);
		}

		/**
		 * Resets the accumulated distance by writing 0 to SumDistance in the separate statistics
		 * preferences file, committed synchronously.
		 */
		private void cleanTotalDistance() {
			SharedPreferences sp = getActivity().getSharedPreferences("statistics", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("SumDistance", 0L);
			editor.commit();
		}

	}

}
