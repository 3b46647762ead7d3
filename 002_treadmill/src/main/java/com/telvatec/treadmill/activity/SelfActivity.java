/*
 * Serves as the user's profile menu: four panels open StatisticsActivity, HistoryListActivity,
 * RankingActivity and UserDetailActivity, and the exit button starts logout only while
 * Utility.isLogin is true. Logout asks for confirmation in a non-cancelable dialog; confirming
 * clears the login flag and Utility.PERSON, overwrites the stored credentials, broadcasts a local
 * LOGOUT action and closes the screen.
 */
package com.telvatec.treadmill.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.util.Utility;

public class SelfActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self);
		initView();
	}

	private void initView() {
		((LinearLayout) findViewById(R.id.achievement_but)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.record_but)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.rank_but)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.userdetail_but)).setOnClickListener(this);
		((Button) findViewById(R.id.btnLoginExit)).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		Intent in = null;
		switch (v.getId()) {
		case R.id.achievement_but:
			in = new Intent(this, StatisticsActivity.class);
			startActivity(in);
			break;
		case R.id.record_but:
			in = new Intent(this, HistoryListActivity.class);
			startActivity(in);
			break;
		case R.id.rank_but:
			in = new Intent(this, RankingActivity.class);
			startActivity(in);
			break;
		case R.id.userdetail_but:
			in = new Intent(this, UserDetailActivity.class);
			startActivity(in);
			break;
		case R.id.btnLoginExit:
			if (Utility.isLogin)
				Logout();
			break;
		default:
			break;
		}
	}

	public void Logout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theDialog);
		// Not cancelable, so back presses and outside taps do not dismiss it; only the two buttons
		// close it.
		builder.setTitle(R.string.exitlogin).setCancelable(false)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utility.isLogin = false;
						// Each stored login field is overwritten with the string "0" rather than
						// removed, so readers of the "login" preferences find "0" afterwards.
						SharedPreferences userinfo = getSharedPreferences("login", 0);
						SharedPreferences.Editor editor = userinfo.edit();
						editor.putString("password", "0");
						editor.putString("username", "0");
						editor.putString("username_tmp", "0");
						editor.putString("uid", "0");
						// 提交更改
						editor.commit();
						// The commit above writes synchronously, so the cleared values are stored
						// before the LOGOUT broadcast goes out.
						Utility.PERSON = null;
						// 发送登出广播
						Intent intent = new Intent("com.telvatec.treadmill.action.LOGOUT");
						LocalBroadcastManager.getInstance(SelfActivity.this).sendBroadcast(intent);
						finish();
					}

				}).setNegativeButton(R.string.cancel, null);
		// A TextView serves as the dialog body so its padding, 30sp size and black colour can be
		// set.
		TextView tv = new TextView(this);
		tv.setPadding(20, 0, 0, 0);
		tv.setText(R.string.sureexitlogin);
		tv.setTextSize(30);
		tv.setTextColor(Color.BLACK);
		builder.setView(tv);
		AlertDialog dialog = builder.show();
		// Dialog buttons exist only after show(), so their text size is set on the shown dialog.
		Button btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		btn.setTextSize(30);
		btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btn.setTextSize(30);
	}
}
