/*
 * Settings menu whose four buttons each start a separate activity: Wi-Fi, language selection,
 * brightness, and VerifyActivity behind the project button. It keeps no state. Its only treadmill
 * action is resetting an idle treadmill to manual mode whenever the fragment becomes visible.
 */
package com.telvatec.treadmill.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.activity.BrightnessActivity;
import com.telvatec.treadmill.activity.LangSelectActivity;
import com.telvatec.treadmill.activity.VerifyActivity;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.wifi.WifiActivity;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

	private View mContentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.layout_settings, container,
				false);
		mContentView.findViewById(R.id.btn_wifi).setOnClickListener(this);
		mContentView.findViewById(R.id.btn_lang).setOnClickListener(this);
		mContentView.findViewById(R.id.btn_backlight).setOnClickListener(this);
		mContentView.findViewById(R.id.btn_project).setOnClickListener(this);

		return mContentView;
	}

	@Override
	public void onClick(View v) {
		// The Wi-Fi button opens WifiActivity directly; the other three go through small helpers
		// that each start one activity.
		switch (v.getId()) {
		case R.id.btn_wifi:
			startActivity(new Intent(getActivity(), WifiActivity.class));
			break;
		case R.id.btn_lang:
			showLangSelectFragment();
			break;
		case R.id.btn_backlight:
			showBrightnessFragment();
			break;
		case R.id.btn_project:
			showProjectFragment();
			break;
		default:
			break;
		}
	}

	private void showBrightnessFragment() {
		startActivity(new Intent(getActivity(), BrightnessActivity.class));
	}

	private void showLangSelectFragment() {
		startActivity(new Intent(getActivity(), LangSelectActivity.class));
	}

	/**
	 * Despite the project name, this opens VerifyActivity.
	 */
	private void showProjectFragment() {
		startActivity(new Intent(getActivity(), VerifyActivity.class));
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The switch to manual happens only when the fragment becomes visible with the treadmill
		// STATIC, so a running or paused workout keeps its mode.
		if (!hidden) {
			if (Treadmill.getStatus() == Treadmill.STATIC) {
				Treadmill.setRunningMode(Treadmill.MODE_MANUAL);
			}
		}
	}
}
