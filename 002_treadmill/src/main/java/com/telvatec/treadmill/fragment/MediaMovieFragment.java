/*
 * Offers local and network video: the local button opens LocalMovieActivity, and the network
 * button launches an external app whose package depends on AppConfig.LangID. Both paths call
 * MainActivity.stopMusic, so the host activity must be MainActivity. A successful external launch
 * adds a touch float view, plus a sport data window when a workout is running or paused. Becoming
 * visible again resets an idle treadmill to manual mode.
 */
package com.telvatec.treadmill.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.activity.LocalMovieActivity;
import com.telvatec.treadmill.activity.MainActivity;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.memInfo;

public class MediaMovieFragment extends BaseFragment implements View.OnClickListener {

	private View mContentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.layout_media_movie, container,
				false);
		mContentView.findViewById(R.id.btn_local_video).setOnClickListener(this);
		mContentView.findViewById(R.id.btn_network_video).setOnClickListener(this);
		if (AppConfig.LangID != 0) {
			// Hiding the parent rather than the button removes the whole network row when LangID
			// is nonzero.
			View v = (View) (mContentView.findViewById(R.id.btn_network_video)
					.getParent());
			v.setVisibility(View.GONE);
		}
		return mContentView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_local_video:
			showLocalMovieFragment();
			break;
		case R.id.btn_network_video:
			// LangID 0 selects one package and any other value selects the second; each package is
			// passed to KillOtherAppExclude before it is launched.
			if (AppConfig.LangID == 0) {
				memInfo.KillOtherAppExclude(getActivity(), "com.sohu.tv");
				toOtherApp("com.sohu.tv");
			} else {
				memInfo.KillOtherAppExclude(getActivity(), "com.netflix.mediaclient");
				toOtherApp("com.netflix.mediaclient");
			}
			break;
		default:
			break;
		}
	}

	private boolean toOtherApp(String pkg) {
		Intent intent = getActivity().getPackageManager()
				.getLaunchIntentForPackage(pkg);
		// With no launch intent, for example when the package is not installed, nothing is stopped
		// or started and false is returned.
		if (intent == null) {
			return false;
		} else {
			((MainActivity) getActivity()).stopMusic();
			startActivity(intent);
			ControlerService.mCurrentActivityName = "";
			FloatWindowManager.createTouchFloatView(getActivity().getApplicationContext());

			if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
				FloatWindowManager.createSportDataWindow(getActivity().getApplicationContext());	
			}
			return true;
		}
	}

	private void showLocalMovieFragment() {
		((MainActivity) getActivity()).stopMusic();
		memInfo.KillApp(getActivity().getApplicationContext());
		startActivity(new Intent(getActivity(), LocalMovieActivity.class));
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// A running or paused workout keeps its mode; only a STATIC treadmill is switched to
			// manual.
			if (Treadmill.getStatus() == Treadmill.STATIC) {
				Treadmill.setRunningMode(Treadmill.MODE_MANUAL);
			}
		}
	}
}
