/*
 * Shows a map on which the user long-presses a start point and an end point, asks the route search
 * for a driving route between them, draws it and puts the treadmill into map mode with the route
 * length as its target distance. While the belt runs, a timer task converts the treadmill's
 * distance each second into a position along the route's polyline, moves a marker there and
 * rotates or pans the map. The route points, total length and marker position are kept in
 * GlobleConfig static fields, so a recreated activity can resume a route that is running or
 * paused. Local status broadcasts start the timer (51) or end the route (80).
 */
package com.telvatec.treadmill.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.NetConnect;
import com.telvatec.treadmill.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MapActivity extends BaseActivity implements BaiduMap.OnMapLongClickListener, OnGetRoutePlanResultListener, MKOfflineMapListener {
	private static final String TAG = "MapActivity";
	MapView mMapView = null;
	BaiduMap mBaiduMap = null;
	RoutePlanSearch mSearch = null; // 搜索模块

	/**
	 * Points picked in the current round: 0 means none, 1 means the start is confirmed. It goes
	 * back to 0 as soon as the route search is sent.
	 */
	int mAddressCount = 0;
	Toast mToast;
	/**
	 * Last long-pressed point, held until the start-point dialog is confirmed.
	 */
	LatLng mClickpoint;
	/**
	 * Start and end are inserted by index, so the newest start sits at 0 and the newest end at 1,
	 * with older pairs shifted behind them.
	 */
	ArrayList<LatLng> mAddress = new ArrayList<LatLng>(2);
	Timer mUpdateTimer;
	/**
	 * Moving position marker. It is set to null whenever the overlays are cleared, so the next
	 * route creates a new one.
	 */
	Marker mMarker;
	private MKOfflineMap mOffline = null;
	private double mTotalDistance;
	/**
	 * Route vertices in order. The timer thread reads this list, and the same object is stored in
	 * GlobleConfig.MapActivity_points.
	 */
	List<LatLng> mPoints = new ArrayList<LatLng>();

	/**
	 * Installed in onResume and removed in onPause. Any controller key closes the ready-to-start
	 * dialog if it is showing.
	 */
	private ControlerService.OnClickKeyListener mOnClickKeyListener = new ControlerService.OnClickKeyListener() {

		@Override
		public void onClick(int key) {
			if (mInfoDialog != null && mInfoDialog.isShowing()) {
				mInfoDialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Baidu SDK must be initialized before setContentView inflates the MapView.
		SDKInitializer.initialize(getApplicationContext());
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		// 注册 SDK 广播监听者
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("permission check ok");
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
		registerReceiver(SDKReceiver, iFilter);
		ControlerService.mCurrentActivityName = "com.telvatec.treadmill.activity.MapActivity";
		mOffline = new MKOfflineMap();
		mOffline.init(this);

		// 获取地图控件引用
		mMapView = findViewById(R.id.map);
		mBaiduMap = mMapView.getMap();
		// 不显示建筑物
		mBaiduMap.setBuildingsEnabled(false);
		mBaiduMap.setTrafficEnabled(false);
		// When offline city packages exist, the map starts centred on the first package's point at
		// zoom 18.
		ArrayList<MKOLUpdateElement> array = mOffline.getAllUpdateInfo();
		if (array != null && array.size() != 0) {
			Log.d(TAG, "offline city:" + array.get(0).cityName);
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(new LatLng(array.get(0).geoPt.latitude, array.get(0).geoPt.longitude)).zoom(18.0f);
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		}
		mBaiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
		mBaiduMap.setOnMapLongClickListener(this);
		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(this);
		// 判断是否有之前没跑完的路线
		if (Treadmill.getRunningMode() == Treadmill.MODE_MAP && (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE)) {
			mPoints = GlobleConfig.MapActivity_points;
			mTotalDistance = GlobleConfig.MapActivity_TotalDistance;
			addRoute(mPoints, (int) mTotalDistance);
			if (mMarker == null) {
				// 准备mark标记的图片和属性
				OverlayOptions marker = new MarkerOptions().position(GlobleConfig.MapActivity_mMarkerPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.greenpoint)).visible(true)
						.anchor(0.5f, 0.5f).zIndex(9);
				mMarker = (Marker) mBaiduMap.addOverlay(marker);
				// 保持当前point位于中央
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(GlobleConfig.MapActivity_mMarkerPoint));
			}
			if (mUpdateTimer == null) {
				mUpdateTimer = new Timer();
				mUpdateTimer.schedule(new updateTask(), 1000, 1000);
			}
		} else {
			// Fresh case: centre on the passed location, if any, and start the offline download
			// only when the city search returns exactly one record.
			Intent intent = getIntent();
			BDLocation location = intent.getParcelableExtra("location");
			if (location != null) {
				String cityName = location.getCity();
				Log.d(TAG, cityName + "");
				if (cityName != null) {
					ArrayList<MKOLSearchRecord> records = mOffline.searchCity(cityName);
					if (records != null && records.size() == 1) {
						mOffline.start(records.get(0).cityID);
					}
				}
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(18.0f);
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
			}
			// 如果处于联网状态下
			NetConnect netConnect = new NetConnect(this);
			// The long-press tip appears only when the network is usable and the belt is idle.
			// Otherwise a limited-map notice is shown.
			if (netConnect.isNetOpen() && netConnect.isNetAvailable()) {
				if (!Treadmill.isTreadmillRunning()) {
					mToast = Utility.showToast(this, R.string.map_sport_longclick_tip, Toast.LENGTH_LONG);
				}
			} else {
				Utility.showToast(this, R.string.map_limit, Toast.LENGTH_LONG);
			}
		}
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("com.telvatec.treadmill.action.TREADMILL_STATUS"));

	}

	/**
	 * 地图地图长按事件
	 */
	@Override
	public void onMapLongClick(LatLng point) {
		// Presses are ignored while running. The count is reset to 0 after a search, so it stays
		// below 2 between presses.
		if (mAddressCount >= 2 || Treadmill.isTreadmillRunning()) {
			return;
		}
		mClickpoint = point;
		Log.d(TAG, "mAddressCount=" + mAddressCount);
		// The first press only opens a dialog. The count rises in addFirstPoint once "yes" is
		// chosen, so another press before that reopens the dialog.
		if (mAddressCount == 0) {
			if (mToast != null) {
				mToast.cancel();
			}
			showDialog(this);
		} else if (mAddressCount == 1) {
			mAddress.add(mAddressCount, point);
			OverlayOptions endOverlay = new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromAssetWithDpi("Icon_end.png")).zIndex(9);
			mBaiduMap.addOverlay(endOverlay);
			mAddressCount++;
		}
		if (mAddressCount == 1) {
			Utility.showToast(this, R.string.map_sport_click_goal, Toast.LENGTH_SHORT);
		} else if (mAddressCount == 2) {
			mToast = Utility.showToast(this, R.string.map_sport_finding, Toast.LENGTH_LONG);
			PlanNode stNode = PlanNode.withLocation(mAddress.get(0));
			PlanNode enNode = PlanNode.withLocation(mAddress.get(1));
			mSearch.drivingSearch((new DrivingRoutePlanOption()).from(stNode).to(enNode));
			mAddressCount = 0;
		}
	}

	// 初始化第一个点的标记
	private void addFirstPoint() {
		// Runs when the start dialog is confirmed. It wipes any earlier route, drops map mode,
		// blocks starting and stops the timer, then places the start icon.
		LatLng point = mClickpoint;
		mAddress.add(mAddressCount, point);
		GlobleConfig.MapActivity_CanbeStart = false;
		Treadmill.setRunningMode(Treadmill.MODE_MANUAL);
		mPoints.clear();
		// 清除之前所有的标记
		mBaiduMap.clear();
		// clear() removed the old marker overlay, so the reference is dropped for the route
		// handler to recreate.
		mMarker = null;
		// 绘制第一个点
		OverlayOptions startOverlay = new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromAssetWithDpi("Icon_start.png")).zIndex(9);
		mBaiduMap.addOverlay(startOverlay);
		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}
		mAddressCount++;
	}

	/**
	 * walked is the summed length of the segments before mCurrentStep. mCurrentStep0 is the
	 * segment whose rotation has been applied, and -1 forces the first one.
	 */
	class updateTask extends TimerTask {
		int mCurrentStep0 = -1;
		double walked = 0;
		int mCurrentStep = 0;
		double mDistance = 0;

		@Override
		public void run() {
			if (!Treadmill.isTreadmillRunning()) {
				return;
			}
			if (mPoints.isEmpty()) {
				return;
			}
			// Treadmill distance times 1000 gives meters, matching route lengths;
			// setTargetDistance receives meters divided by 1000.
			mDistance = Treadmill.getDistance() * 1000;
			// Skips every segment the distance already covers. For example, with segments of 100
			// and 50 m and a distance of 120: the first segment gives 100-120 ≤ 0, so step becomes
			// 1 and walked becomes 100; the second gives 100+50-120 = 30 > 0, so the position is
			// interpolated there. Because walked never exceeds the distance, a zero-length segment
			// is always skipped and never divides by zero.
			while (true) {
				LatLng startPoint = mPoints.get(mCurrentStep);
				LatLng endPoint = mPoints.get(mCurrentStep + 1);
				double distance = DistanceUtil.getDistance(startPoint, endPoint);
				if ((walked + distance - mDistance) <= 0) {
					mCurrentStep++;
					// 已经走过
					walked += distance;
					// Passing the last segment or reaching the route length asks the treadmill to
					// decelerate and stop.
					if (mCurrentStep >= (mPoints.size() - 1) || mDistance >= (int) mTotalDistance) {
						Log.d(TAG, "已运动:" + mDistance);
						Treadmill.setStatus(Treadmill.DECELERATE_STOP);
						break;
					} else {
						continue;
					}
				}
				// diff is the meters left to the segment's end. The point is moved back from
				// endPoint toward startPoint by diff/distance of the segment. In the example, 30
				// of 50 m puts it 60% back from the end.
				double diff = walked + distance - mDistance;
				double latitudeDiff = startPoint.latitude - endPoint.latitude;
				double longitudeDiff = startPoint.longitude - endPoint.longitude;
				double diff_latitude = diff * latitudeDiff / distance;
				double diff_longitude = diff * longitudeDiff / distance;
				double latitude = endPoint.latitude + diff_latitude;
				double longitude = endPoint.longitude + diff_longitude;
				LatLng currentPoint = new LatLng(latitude, longitude);
				// 更新marker的位置，maker是一个点
				mMarker.setPosition(currentPoint);
				// Rotate and zoom to the maximum only when a new segment begins, so the map turns
				// once per segment, not every second.
				if (mCurrentStep0 != mCurrentStep) {
					mCurrentStep0 = mCurrentStep;
					double rotateAngle = 0 - getAngle(startPoint, endPoint);// 初始默认角度;
					Log.d("RoutePlanDemo", "rotateAngle=" + getAngle(startPoint, endPoint));
					try {
						MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder(mBaiduMap.getMapStatus()).rotate((float) rotateAngle).zoom(mBaiduMap.getMaxZoomLevel())
								.build());
						mBaiduMap.animateMapStatus(msu);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					int width = mMapView.getWidth();
					int height = mMapView.getHeight();
					// The marker is re-centred only after it leaves the middle box. For a 1000×600
					// view that box is (100,120) to (900,480).
					Rect inRect = new Rect(width / 10, height / 5, width * 9 / 10, height * 4 / 5);
					Point mPoint = mBaiduMap.getProjection().toScreenLocation(currentPoint);
					if (!inRect.contains(mPoint.x, mPoint.y)) {
						mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(currentPoint));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		}
	}

	/**
	 * Bearing in degrees, counterclockwise from east, from latitude and longitude differences. A
	 * point due east gives 0 and one due north gives 90; the caller negates it to rotate the map.
	 */
	private double getAngle(LatLng startPoint, LatLng endPoint) {
		// y2-y1除以x2-x1 lead to angle for radian . the last *180/3.14 is
		// radian to angle
		return Math.atan2(endPoint.latitude - startPoint.latitude, endPoint.longitude - startPoint.longitude) * 180 / Math.PI;
	}

	/**
	 * Called on status 80 in map mode. It stops position updates, leaves map mode and removes the
	 * route and every overlay.
	 */
	private void finishSport() {
		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}
		Treadmill.setRunningMode(Treadmill.MODE_MANUAL);
		mPoints.clear();
		mBaiduMap.clear();
	}

	/**
	 * 显示对话框
	 */
	private void showDialog(Context context) {
		// The "yes" button confirms the start through addFirstPoint. "No" only closes the dialog,
		// leaving the count at 0. The dialog cannot be cancelled, so one of the two must be
		// chosen.
		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.confirm).setMessage(R.string.map_sport_setas_start).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				addFirstPoint();
			}
		}).setPositiveButton(R.string.no, null).setCancelable(false).show();

			// The decor view exists only after show(), so the immersive flags are applied
			// afterwards to keep the navigation bar hidden.
			alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		// A null result or any error code shows the not-found toast and ends here.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Utility.showToast(this, R.string.map_sport_no_find, Toast.LENGTH_SHORT);
			return;
		}
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			return;
		}
		// A route is accepted only while the treadmill is STATIC, so results arriving during a run
		// are dropped.
		if (Treadmill.getStatus() != Treadmill.STATIC) {
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// 成功的情况下，
			Log.d(TAG, "find a way");
			mBaiduMap.clear();
			mPoints.clear();
			// Only the first route line is used. Each step but the last adds all its waypoints
			// except the final one; steps of 3, 4 and 2 points give 2+3+2 = 7 points.
			List<DrivingRouteLine.DrivingStep> steps = result.getRouteLines().get(0).getAllStep();
			int stepsSize = steps.size();
			Log.d(TAG, "stepsSize=" + stepsSize);
			for (int i = 0; i < stepsSize; i++) {
				List<LatLng> allpoints = steps.get(i).getWayPoints();
				if (i == (stepsSize - 1)) {
					mPoints.addAll(allpoints);
				} else {
					mPoints.addAll(allpoints.subList(0, allpoints.size() - 1));
				}
			}
			// Route length in meters is the sum of the segment lengths. Anything under 1 m counts
			// as no route.
			double distance = 0;
			for (int i = 0; i < mPoints.size() - 1; i++) {
				distance += DistanceUtil.getDistance(mPoints.get(i), mPoints.get(i + 1));
			}
			if (distance < 1) {
				Utility.showToast(this, R.string.map_sport_no_find, Toast.LENGTH_SHORT);
				return;
			}
			GlobleConfig.MapActivity_TotalDistance = distance;
			mTotalDistance = distance;
			// The list object itself is shared, so later clears of mPoints also empty the saved
			// copy.
			GlobleConfig.MapActivity_points = mPoints;
			addRoute(mPoints, (int) mTotalDistance);
			if (mToast != null) {
				mToast.cancel();
			}
			if (mMarker == null) {
				OverlayOptions marker = new MarkerOptions().position(mPoints.get(0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.greenpoint)).visible(true).anchor(0.5f, 0.5f).zIndex(9);
				mMarker = (Marker) mBaiduMap.addOverlay(marker);
			}
			GlobleConfig.MapActivity_CanbeStart = true;
			Treadmill.setRunningMode(Treadmill.MODE_MAP);
			// The length is truncated to whole meters before the division, so 2345.7 m becomes a
			// target of 2.345.
			Treadmill.setTargetDistance((int)distance / 1000f);
			mInfoDialog = new InfoDialog(this);
			mInfoDialog.setCanceledOnTouchOutside(false);
			mInfoDialog.setCancelable(true);
			mInfoDialog.setTitle(R.string.prompt_top);
			mInfoDialog.setMessage(R.string.ready_start);
			// "Start" broadcasts FLOAT_WINDOW with value 50, and "Cancel" reverses the map-mode
			// setup and wipes the route.
			mInfoDialog.setNegativeButton(R.string.start, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
					intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
					LocalBroadcastManager.getInstance(MapActivity.this).sendBroadcast(intent);
				}
			});
			mInfoDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					GlobleConfig.MapActivity_CanbeStart = false;
					Treadmill.setRunningMode(Treadmill.MODE_MANUAL);
					mPoints.clear();
					// 清除之前所有的标记
					mBaiduMap.clear();
				}
			});
			mInfoDialog.show();
		}
	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
		// 获取步行线路规划结果
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {
		// 获取公交换乘路径规划结果
	}

	@Override
	public void onGetBikingRouteResult(BikingRouteResult result) {
		// 获取自行车路径规划结果
	}

	/**
	 * 
	 * 画出路线和文本
	 * 
	 * @param points
	 *            所有的点
	 */
	private void addRoute(List<LatLng> points, int distance) {
		// Draws the red polyline, start and end icons, and a total-distance label at the start
		// point. A distance of -1 means the length is recomputed from mPoints. Any exception, such
		// as get(0) on an empty list, is caught and printed.
		try {
			// 画出线路
			OverlayOptions polylineOption = new PolylineOptions().points(points).width(10).focus(true).color(Color.argb(0xFF, 0xFF, 0, 0)).zIndex(0);
			mBaiduMap.addOverlay(polylineOption);
			// 画出起点
			mBaiduMap.addOverlay(new MarkerOptions().position(points.get(0)).icon(BitmapDescriptorFactory.fromAssetWithDpi("Icon_start.png")).zIndex(10));
			// 画出终点
			mBaiduMap.addOverlay(new MarkerOptions().position(points.get(points.size() - 1)).icon(BitmapDescriptorFactory.fromAssetWithDpi("Icon_end.png")).zIndex(10));
			// 画出总距离文本
			int wholeDistance = distance;
			if (distance == -1) {
				double sum = 0;
				for (int i = 0; i < mPoints.size() - 1; i++) {
					sum += DistanceUtil.getDistance(mPoints.get(i), mPoints.get(i + 1));
				}
				wholeDistance = (int) sum;
			}
			OverlayOptions option = new TextOptions().bgColor(0xAAFFFF00).align(1, 8).fontSize(24).fontColor(0xFFFF00FF)
					.text(getString(R.string.whole_distance, wholeDistance)).position(points.get(0));
			mBaiduMap.addOverlay(option);
			Log.d(TAG, "distance:" + distance);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 构造广播监听类，监听 SDK key 验证以及网络异常广播
	 */
	private final BroadcastReceiver SDKReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			Log.d(TAG, "action: " + s);
			// Reports the SDK key check and network errors to the log only.
			if (s.equals("permission check error")) {
				Log.d(TAG, "key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置");
			} else if (s.equals("permission check ok")) {
				Log.d(TAG, "key 验证成功! 功能可以正常使用");
			} else if (s.equals("network error")) {
				Log.d(TAG, "网络出错");
			}
		}
	};

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		unregisterReceiver(SDKReceiver);
		// Both receivers and the timer are released here, followed by the offline map, the route
		// search and the MapView.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}
		mOffline.destroy();
		mSearch.destroy();
		mMapView.onDestroy();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		// Type 0 carries download progress for the city whose ID is in state. Type 6 reports newly
		// installed offline maps, with the count in state.
		switch (type) {
		case 0: {
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);
			if (update != null) {
				Log.d(TAG, String.format(Locale.US, "%s : %d%%", update.cityName, update.ratio));
			}
		}
			break;
		case 6:
			// 有新离线地图安装
			Log.d(TAG, String.format(Locale.US, "add offlinemap num:%d", state));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		// 地图运动进行中时保存路线和当前位置
		if (Treadmill.getRunningMode() == Treadmill.MODE_MAP && (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE)) {
			if (mMarker != null) {
				GlobleConfig.MapActivity_mMarkerPoint = mMarker.getPosition();
			}
			GlobleConfig.MapActivity_points = mPoints;
		} else {
			GlobleConfig.MapActivity_CanbeStart = false;
		}
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		// Key presses no longer reach this activity while it is paused.
		ControlerService.setOnClickStartKey(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		ControlerService.setOnClickStartKey(mOnClickKeyListener);
	}
	private InfoDialog mInfoDialog;
	
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Status 51 starts position updates at once in map mode, unless a timer already
			// exists. Status 80 ends the map route. Statuses 50 and 30 do nothing here.
			int status = intent.getIntExtra("status", 0);
			switch (status) {
			case 50:

				break;
			case 51:
				if (Treadmill.getRunningMode() == Treadmill.MODE_MAP) {
					if (mUpdateTimer == null) {
						mUpdateTimer = new Timer();
						mUpdateTimer.schedule(new updateTask(), 0, 1000);
					}
				}
				break;
			case 30:

				break;
			case 80:
				if (Treadmill.getRunningMode() == Treadmill.MODE_MAP) {
					finishSport();
				}
				break;

			default:
				break;
			}
		}
	};


}
