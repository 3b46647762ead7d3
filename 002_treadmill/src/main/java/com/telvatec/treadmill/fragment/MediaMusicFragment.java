/*
 * Music counterpart of the video screen: the local button opens LocalMusicActivity after
 * memInfo.KillApp, and the network button launches an external player whose package depends on
 * AppConfig.LangID. Only the external launch calls MainActivity.stopMusic, which needs the host to
 * be MainActivity. A successful launch adds a touch float view, and also a sport data window while
 * the treadmill is running or paused. Showing the fragment again resets an idle treadmill to
 * manual mode.
 */
package com.telvatec.treadmill.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.activity.LocalMusicActivity;
import com.telvatec.treadmill.activity.MainActivity;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.memInfo;

public class MediaMusicFragment extends BaseFragment implements View.OnClickListener {

	private View mContentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.layout_media_music, container,
				false);
		mContentView.findViewById(R.id.btn_local_music).setOnClickListener(this);
		mContentView.findViewById(R.id.btn_network_music).setOnClickListener(this);
		// With a nonzero LangID the network button's parent is set GONE, so that row takes no
		// space.
		if (AppConfig.LangID != 0) {
			View v = (View) (mContentView.findViewById(R.id.btn_network_music)
					.getParent());
			v.setVisibility(View.GONE);
		}
		return mContentView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_local_music:
			showLocalMusicFragment();
			break;
		case R.id.btn_network_music:
			if (AppConfig.LangID == 0) {
				memInfo.KillOtherAppExclude(getActivity(), "com.tencent.qqmusicpad");
				toOtherApp("com.tencent.qqmusicpad");
			} else {
				memInfo.KillOtherAppExclude(getActivity(), "com.spotify.music");
				toOtherApp("com.spotify.music");
			}
			break;
		default:
			break;
		}
	}

	private boolean toOtherApp(String pkg) {
		Intent intent = getActivity().getPackageManager()
				.getLaunchIntentForPackage(pkg);
		// getLaunchIntentForPackage gives null for a package with no launchable activity; then
		// nothing is stopped or launched and false is returned.
		if (intent == null) {
			return false;
		} else {
			
			((MainActivity) getActivity()).stopMusic();
			startActivity(intent);
			// Cleared right after the external app starts and before the float views are created.
			ControlerService.mCurrentActivityName = "";
			FloatWindowManager.createTouchFloatView(getActivity().getApplicationContext());
			

			if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
				FloatWindowManager.createSportDataWindow(getActivity().getApplicationContext());	
			}
			return true;
		}
	}

	private void showLocalMusicFragment() {
		memInfo.KillApp(getActivity().getApplicationContext());
		startActivity(new Intent(getActivity(), LocalMusicActivity.class));
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			if (Treadmill.getStatus() == Treadmill.STATIC) {
				Treadmill.setRunningMode(Treadmill.MODE_MANUAL);
			}
		}
	}

}
