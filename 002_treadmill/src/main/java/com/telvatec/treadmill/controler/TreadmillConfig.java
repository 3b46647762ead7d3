/*
 * Loads a key/value treadmill configuration text file and pushes it into the app settings and the
 * treadmill controller. Init parses the file into mParamList, creates the broadcast receiver and
 * the Handler, and applies the app-level settings to AppConfig, shared preferences and the screen
 * timeout. It then starts a worker thread that sends the key maps and machine parameters as 12-int
 * packets through SerialPort. Each send waits on mLock until the receiver stores the acknowledged
 * IDs in mStatus/mStatus2 and notifies. Toasts and window restarts are posted to the Handler so
 * they run on the thread that called Init. Only for a USB source does it also copy the file into
 * /system/etc and change the boot logo and language.
 */
package com.telvatec.treadmill.controler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.util.SerialPort;
import com.telvatec.treadmill.util.SuUtil;
import com.telvatec.treadmill.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances share the static mLock, so acknowledgements from the receiver of one instance can wake
 * a worker waiting in another.
 */
public class TreadmillConfig {
	private static final String TAG = "TreadmillConfig";

	/**
	 * Parsed key to value pairs. A key that appears more than once in the file keeps its last
	 * value; parseParam replaces the whole map on each successful read.
	 */
	private Map<String, String> mParamList;
	/**
	 * FuncID of the last acknowledged packet. It is set to 0 before each send, so the receiver's
	 * default of 0 never counts as a match.
	 */
	private int mStatus;
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Created lazily in RegisterBroadcast, so Init must call that before anything posts messages.
	 * Built with the no-argument constructor, it binds to the Looper of the thread that calls
	 * Init.
	 */
	private Handler mHandler;
	/**
	 * What codes handled by mHandler: toasts for start, finish and error text, plus the two
	 * window-restart actions.
	 */
	private static final int START = 1, FINISH = 2, MESSAGE = 3;
	private static final int RESTART_HEAD = 4;
	private static final int RESTART_BOTTOM = 5;

	/**
	 * Packet IDs passed to SerialPort.SendFunctionKey; the controller echoes the same ID back as
	 * the acknowledgement.
	 */
	private static final int TREADMILL_FUNCTION_KEY = 0x20,
			ENTERTAINMENT_KEY = 0x21, SPECIAL_KEY = 0x22;
	private static final int DRIVER_CONFIG = 0x60;
	private static final int TREADMILL_PARAMETER = 0x50;

	/**
	 * Quick-key packets: up to three packets per kind, six value pairs each, for 18 keys in total.
	 */
	private static final int SPEED_QUICK_KEY_1 = 0x30, SPEED_QUICK_KEY_2 = 0x31, SPEED_QUICK_KEY_3 = 0x32;
	private static final int INCLINE_QUICK_KEY_1 = 0x40, INCLINE_QUICK_KEY_2 = 0x41, INCLINE_QUICK_KEY_3 = 0x42;

	private Thread processThread;

	private static final Object mLock = new Object();
	private Context mContext;
	/**
	 * CmdID from the second broadcast extra. Only analysisExtraFunction checks it, against 0xa3.
	 */
	private int mStatus2;

	/**
	 * Source selector for parseParam. Any value other than FROM_USB reads the internal files; 3
	 * parses but makes parseParam return false.
	 */
	public static final int FROM_USB = 1, FROM_SDCARD = 2;

	public void Init(Context context, final int flag) {
		mContext = context;

		Log.d(TAG, "parseParam");
		// 1-study form usb, 2-from sdcard, 3-from bluetooth
		if (!parseParam(flag)) {
			return;
		}

		// Must run before analysisAppConfig and the START message below, because it creates
		// mHandler and the receiver the worker waits on.
		RegisterBroadcast();

		Log.d(TAG, "analysisAppConfig");
		// Runs on the calling thread, so the preference writes and any root shell calls block the
		// caller before the worker starts.
		analysisAppConfig();
		mHandler.sendEmptyMessage(START);
		//加载logo
		processThread = new Thread() {
			public void run() {
				try {
					Log.d(TAG, "analysisTreadmillStudy");
					int orig = Treadmill.getStatus();
					// The controller status is switched to FLASH_CONFIG only while packets are
					// being sent. The inner finally restores it even when a step throws, for
					// example on a malformed number.
					Treadmill.setStatus(Treadmill.FLASH_CONFIG);
					try {
						analysisTreadmillStudy();
					} finally {
						Treadmill.setStatus(orig);
					}
					
					// Logo and language are only taken from a USB source, because
					// ChangeBootAnimation reads the logo archive from the USB preInstall folder.
					if (flag == FROM_USB) {
						Log.d(TAG, "analysisLogo");
						analysisLogo();
						Log.d(TAG, "analysisLang");
						analysisLang();
					}
					Log.d(TAG, "finish study");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs after success, failure or an exception, so the finish toast is always
					// posted and the receiver is unregistered before processThread is cleared.
					Destroy();
				}
				processThread = null;
			}
		};
		processThread.start();
	}
	
	/**
	 * Posts FINISH and drops the receiver. It is called from the worker thread, and Handler
	 * delivers the message on the Init thread.
	 */
	public void Destroy() {
		mHandler.sendEmptyMessage(FINISH);
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
					broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	/**
	 * Copies a file byte for byte when the source exists and does nothing otherwise. Errors are
	 * printed, not thrown, so the caller cannot tell whether a copy was made.
	 */
	public void copyFile(String filePathName, String copyFilePathName) {
		try {
			File file = new File(filePathName);
			if (file.exists()) { // 文件存在时

				InputStream inStream = new FileInputStream(filePathName); // 读入原文件
				FileOutputStream fs = null;
				try {
					fs = new FileOutputStream(copyFilePathName);
					// Each read fills at most 1444 bytes; the loop writes exactly the count
					// returned, so a short final chunk is copied correctly.
					byte[] buffer = new byte[1444];
					int length;
					int byteSum = 0;
					while ((length = inStream.read(buffer)) != -1) {
						byteSum += length; // 字节数 文件大小
						System.out.println(byteSum);
						fs.write(buffer, 0, length);
					}
					fs.flush();
				} finally {
					try {
						inStream.close();
					} finally {
						if (fs != null)
							fs.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	// wraps a value in single quotes for the shell
	private static String shellQuote(String s) {
		// Closes the quote, adds an escaped quote and reopens it: the value ab'c becomes
		// 'ab'\''c', so spaces and quotes in paths reach the shell as one word.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Finds, optionally installs, and parses the config file. It returns true when the map was
	 * built from a non-bluetooth source.
	 */
	private boolean parseParam(int flag) {
		// read TreadmillConfig.txt
		File file = null;
		if (flag == FROM_USB) {
			// On USB the first entry in preInstall whose name starts with TreadmillConfig is used;
			// listFiles order is not sorted, so with several matches any one of them may win.
			File upan = new File(GlobleConfig.usb_storage + "/preInstall");
			if (upan.exists()) {
				File[] files = upan.listFiles();
				if (files != null && files.length != 0) {
					for (File f : files) {
						if (f.getName().startsWith("TreadmillConfig")) {
							file = f;
							break;
						}
					}
				}
			} else
				return false;
		} else {
			// 1- internal
			file = new File("/sdcard/ZY/TreadmillConfig.txt");
			// A file shorter than 10 bytes is treated as missing, so an empty or truncated
			// internal copy falls back to the one in /system/etc.
			if (!file.exists() || file.length() < 10) {
				file = new File("/system/etc/TreadmillConfig.txt");
			} 
		}

		if (file == null || !file.exists() || file.length() < 10)
			return false;
		
		// A USB file is installed in two places before parsing: a plain copy under /sdcard/ZY and
		// a root copy in /system/etc, which later internal reads fall back to.
		if (flag == FROM_USB) {
			new File("/sdcard/ZY").mkdirs();
			copyFile(file.getAbsolutePath(), "/sdcard/ZY/TreadmillConfig.txt");
			String path = file.getAbsolutePath();
			
			// From Android P the system files sit under the root mount, so / is remounted
			// read-write instead of /system.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
				SuUtil.exec("mount -o rw,remount /system");
			else
				SuUtil.exec("mount -o rw,remount /");
			// Tries the root copy up to five times, one second apart, and stops once CheckSize
			// sees equal non-zero sizes. After five failures parsing still goes on from the USB
			// file.
			for (int i = 0; i < 5; i++) {
			SuUtil.exec("cp -f " + shellQuote(path) + " /system/etc/TreadmillConfig.txt", "sync");
			SuUtil.exec("chmod 666 /system/etc/TreadmillConfig.txt");
			Sleep(1000);
			if (CheckSize(path, "/system/etc/TreadmillConfig.txt"))
				break;
			}
		}
		
		mParamList = new HashMap<String, String>();
		// A line matches when it starts with a word-character key, then ':' or '=', then a value
		// with no spaces; anything after that value is ignored. For example "max_incline = 15
		// ;note" gives max_incline=15, while lines starting with '#' or '[' are skipped.
		Pattern pattern = Pattern.compile("^\\s*([\\w]+)\\s*[:=]\\s*(\\S+)\\s*.*");
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {

				Matcher matcher = pattern.matcher(line);
				if (matcher.matches()) {
					System.out.println(matcher.group(1) + "=" + matcher.group(2));
					mParamList.put(matcher.group(1), matcher.group(2));
				}
			}
			
			for (Map.Entry<String,String> iter : mParamList.entrySet()) {
				System.out.println(iter.getKey() + "===>" + iter.getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// 3-recv from bluetooth, not need store
		return flag == 3 ? false : true;
	}

	/**
	 * Only the logo key is used; ChangeBootAnimation adds the screen size to it to pick the
	 * archive.
	 */
	private void analysisLogo() {
		String logo = mParamList.get("logo");
		if (logo != null) {
			ChangeBootAnimation(logo);
		}
	}

	/**
	 * Copies settings from mParamList into the static AppConfig fields and returns a refresh mask:
	 * bit value 2 when DisplayFanIco changed, bit value 1 when NoShowStep changed. Most fields are
	 * first reset to a default, so a key that is removed from the file reverts. A
	 * NumberFormatException leaves the fields set before the bad entry already updated.
	 */
	private int parseAppConfig() {
		// parseInt fields must be plain decimal. Fields read with Integer.decode also accept 0x
		// hex or leading-zero octal, so "0x10" works for MinIncline but throws for OilTime.
		AppConfig.MaintenancePeriod = 300;
		String mp = mParamList.get("MaintenancePeriod");
		if (mp != null)
			AppConfig.MaintenancePeriod = Integer.parseInt(mp);

		AppConfig.OilDistance = 0;
		mp = mParamList.get("OilDistance");
		if (mp != null)
			AppConfig.OilDistance = Integer.parseInt(mp);

		AppConfig.OilTime = 0;
		mp = mParamList.get("OilTime");
		if (mp != null)
			AppConfig.OilTime = Integer.parseInt(mp);

		AppConfig.DisplayXGZIco = false;
		mp = mParamList.get("DisplayXGZIco");
		if (mp != null)
			AppConfig.DisplayXGZIco = Integer.parseInt(mp) == 0 ? false : true;

		// refresh is assigned 2 here and later ORed with 1, so both bits can be set together,
		// giving 3.
		int refresh = 0;
		mp = mParamList.get("DisplayFanIco");
		if (mp != null) {
			boolean d = Integer.parseInt(mp) == 0 ? false : true;
			if (AppConfig.DisplayFanIco != d)
				refresh = 2;
			AppConfig.DisplayFanIco = d;
		} else
			AppConfig.DisplayFanIco = false;

		AppConfig.HaveIncline = true;
		// The same max_incline key is also sent as the incline limit packet value; a value of 0
		// here means no incline.
		mp = mParamList.get("max_incline");
		if (mp != null)
			AppConfig.HaveIncline = Integer.parseInt(mp) == 0 ? false : true;

		AppConfig.DefaultIncline = 0;
		mp = mParamList.get("DefaultIncline");
		if (mp != null)
			AppConfig.DefaultIncline = Integer.parseInt(mp);

		AppConfig.DisplayQRCode = true;
		mp = mParamList.get("DisplayQRCode");
		if (mp != null)
			AppConfig.DisplayQRCode = Integer.parseInt(mp) == 0 ? false : true;

		AppConfig.MinIncline = 0;
		mp = mParamList.get("MinIncline");
		if (mp != null)
			AppConfig.MinIncline = Integer.decode(mp);

		// Unlike the other fields, ImperialUnit has no default reset, so with no unit key the
		// previous value stays. Only 0xA5, written as 165 or 0xA5, selects imperial.
		mp = mParamList.get("unit");
		if (mp != null) {
			int unit = Integer.decode(mp);
			GlobleConfig.ImperialUnit = (unit == 0xA5);
		}

		AppConfig.Sleep = 0;
		mp = mParamList.get("sleep");
		if (mp != null)
			AppConfig.Sleep = Integer.parseInt(mp);

		AppConfig.RealRun = false;
		mp = mParamList.get("RealRun");
		if (mp != null)
			AppConfig.RealRun = Integer.parseInt(mp) == 0 ? false : true;

		AppConfig.HavePause = true;
		// Any value except 2 keeps pause enabled; 0, 1 and 3 all give true.
		mp = mParamList.get("start_key_pause");
		if (mp != null)
			AppConfig.HavePause = Integer.parseInt(mp) != 2 ? true : false;

		AppConfig.DataOverflow = false;
		mp = mParamList.get("DataOverflow");
		if (mp != null)
			AppConfig.DataOverflow = Integer.parseInt(mp) == 0 ? false : true;

		AppConfig.NoStepsToStop = 0;
		mp = mParamList.get("NoStepsToStop");
		if (mp != null)
			AppConfig.NoStepsToStop = Integer.parseInt(mp);

		AppConfig.NoLogin = false;
		AppConfig.BleDevice = 0;
		// ble_type feeds two fields. With "0x80", 0x80 & 0x88 is non-zero, so NoLogin is true and
		// BleDevice becomes 128.
		mp = mParamList.get("ble_type");
		if (mp != null) {
			AppConfig.NoLogin = (Integer.decode(mp) & 0x88) != 0 ? true : false;
			AppConfig.BleDevice = Integer.decode(mp);
		}

		AppConfig.CustomerID = 0;
		mp = mParamList.get("ble_customer_id");
		if (mp != null)
			AppConfig.CustomerID = Integer.decode(mp);

		AppConfig.HaveSysBT = false;
		mp = mParamList.get("HaveSysBT");
		if (mp != null)
			AppConfig.HaveSysBT = Integer.parseInt(mp) == 0 ? false : true;

		mp = mParamList.get("type");
		if (mp != null)
			AppConfig.Model = mp;

		mp = mParamList.get("type");
		if (mp != null)
			AppConfig.Model = mp;
		
		// Any driver value other than AC, case-insensitive, including a missing key, selects
		// DriverType 0.
		mp = mParamList.get("driver");
		if ("AC".equalsIgnoreCase(mp))
			AppConfig.DriverType = 1;
		else
			AppConfig.DriverType = 0;

		mp = mParamList.get("NoShowFitshow");
		if (mp != null)
			AppConfig.NoShowFitshow = Integer.parseInt(mp) == 0 ? false : true;
		else
			AppConfig.NoShowFitshow = false;
		
		// Maps the inverter names HZ, YY, NM and YLN to 0 to 3. Any other name or a missing key
		// gives 0xFF.
		mp = mParamList.get("inverter_type");
		if (mp != null) {
			if (mp.equalsIgnoreCase("HZ"))
				AppConfig.InverterModel = 0;
			else if (mp.equalsIgnoreCase("YY"))
				AppConfig.InverterModel = 1;
			else if (mp.equalsIgnoreCase("NM"))
				AppConfig.InverterModel = 2;
			else if (mp.equalsIgnoreCase("YLN"))
				AppConfig.InverterModel = 3;
			else
				AppConfig.InverterModel = 0xFF;
		} else
			AppConfig.InverterModel = 0xFF;
		
		// Comparing with the old value before assigning is what makes bit value 1 of refresh mean
		// a change, not just presence.
		mp = mParamList.get("NoShowStep");
		if (mp != null) {
			boolean d = Integer.parseInt(mp) == 0 ? false : true;
			if (AppConfig.NoShowStep != d)
				refresh |= 1;
			AppConfig.NoShowStep = d;
		} else
			AppConfig.NoShowStep = false;
		
		mp = mParamList.get("InclineHaveDecimal");
		if (mp != null)
			AppConfig.InclineHaveDecimal = Integer.parseInt(mp) == 0 ? false : true;
		else
			AppConfig.InclineHaveDecimal = false;
		
		mp = mParamList.get("UseELIGA");
		if (mp != null)
			AppConfig.UseELIGA = Integer.parseInt(mp) == 0 ? false : true;
		else
			AppConfig.UseELIGA = false;
		
		return refresh;
	}

	/**
	 * Applies the parsed app settings to the device: screen-off timeout, window restarts, default
	 * preferences and a reset of the distance statistics. On a malformed number it returns before
	 * any of these.
	 */
	private void analysisAppConfig() {
		int refresh;
		try {
			refresh = parseAppConfig();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}
		
		// Sleep values up to 100 count as minutes and larger values as seconds: 10 gives 600000
		// ms, while 120 gives 120000 ms.
		int timeout = AppConfig.Sleep * 60 * 1000;
		if (AppConfig.Sleep > 100)
			timeout = AppConfig.Sleep * 1000;
		int orig = 0;
		try {
			orig = Settings.System.getInt(mContext.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e2) {
			e2.printStackTrace();
		}
		// Zero means never turn off: Integer.MAX_VALUE after API 19 and -1 on older versions.
		// After this timeout is never 0, so a failed read of the current value, which leaves orig
		// at 0, always leads to a write.
		if (timeout == 0) {
			if (android.os.Build.VERSION.SDK_INT > 19)
				timeout = 0x7fffffff;
			else
				timeout = -1;
		}
		Log.d(TAG, "SLEEP time "+orig + " " + timeout);
		if (orig != timeout)
			SuUtil.exec("settings put system screen_off_timeout " + timeout);

		// Both restarts go through mHandler, so they run on the Init thread after this method
		// returns.
		if ((refresh & 1) == 1) {
			mHandler.sendEmptyMessage(RESTART_BOTTOM);
		}
		
		if ((refresh & 2) == 2) {
			mHandler.sendEmptyMessage(RESTART_HEAD);
		}

		// The settings are also mirrored into default preferences so later code can read them
		// without the config file.
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		SharedPreferences.Editor editor = mPref.edit();
		// Writes and commits, then reads every value back. It stops as soon as the read-back
		// matches AppConfig, trying at most ten times, and continues silently if it never matches.
		for (int i = 0; i < 10; i++) {
			editor.putBoolean("FirstRun", false);
			editor.putBoolean("HaveIncline", AppConfig.HaveIncline);
			editor.putBoolean("RealRun", AppConfig.RealRun);
			editor.putBoolean("HavePause", AppConfig.HavePause);
			editor.putBoolean("DataOverflow", AppConfig.DataOverflow);
			editor.putString("MinIncline",
					Integer.toString(AppConfig.MinIncline));
			editor.putString("DefaultIncline",
					Integer.toString(AppConfig.DefaultIncline));
			editor.putString("MaintenancePeriod",
					Integer.toString(AppConfig.MaintenancePeriod));
			editor.putString("OilDistance",
					Integer.toString(AppConfig.OilDistance));
			editor.putString("OilTime",
					Integer.toString(AppConfig.OilTime));
			editor.putBoolean("DisplayXGZIco",
					AppConfig.DisplayXGZIco);
			editor.putBoolean("DisplayFanIco",
					AppConfig.DisplayFanIco);
			editor.putString("NoStepsToStop",
					Integer.toString(AppConfig.NoStepsToStop));
			editor.putString("Sleep", Integer.toString(AppConfig.Sleep));
			editor.putBoolean("NoLogin", AppConfig.NoLogin);
			editor.putString("CustomerID",
					Integer.toString(AppConfig.CustomerID));
			editor.putString("BleDevice",
					Integer.toString(AppConfig.BleDevice));
			editor.putBoolean("HaveSysBT", AppConfig.HaveSysBT);
			editor.putString("Model", AppConfig.Model);
			editor.putBoolean("NoShowFitshow", AppConfig.NoShowFitshow);
			editor.putBoolean("NoShowStep", AppConfig.NoShowStep);
			editor.putBoolean("InclineHaveDecimal", AppConfig.InclineHaveDecimal);
			editor.putBoolean("UseELIGA", AppConfig.UseELIGA);
			editor.commit();

			int maintenanceperiod = Integer.parseInt(mPref.getString("MaintenancePeriod", "300"));
			int oildistance = Integer.parseInt(mPref.getString("OilDistance", "0"));
			int oiltime = Integer.parseInt(mPref.getString("OilTime", "0"));
			boolean displayxgzico = mPref.getBoolean("DisplayXGZIco", false);
			boolean displayfanico = mPref.getBoolean("DisplayFanIco", false);
			boolean haveincline = mPref.getBoolean("HaveIncline", true);
			int defaultincline = Integer.parseInt(mPref.getString("DefaultIncline", "0"));
			int minincline = Integer.parseInt(mPref.getString("MinIncline", "0"));
			boolean havetts = mPref.getBoolean("HaveTTS", false);
			boolean realrun = mPref.getBoolean("RealRun", false);
			boolean havepause = mPref.getBoolean("HavePause", true);
			boolean dataoverflow = mPref.getBoolean("DataOverflow", false);
			int nostepstostop = Integer.parseInt(mPref.getString("NoStepsToStop", "0"));
			int sleep = Integer.parseInt(mPref.getString("Sleep", "0"));
			boolean nologin = mPref.getBoolean("NoLogin", false);
			int customerid = Integer.parseInt(mPref.getString("CustomerID", "0"));
			int bledevice = Integer.parseInt(mPref.getString("BleDevice", "0"));
			boolean havesysbt = mPref.getBoolean("HaveSysBT", false);
			String model = mPref.getString("Model", "");
			
			if (haveincline == AppConfig.HaveIncline
					&& defaultincline == AppConfig.DefaultIncline
					&& maintenanceperiod == AppConfig.MaintenancePeriod
					&& oildistance == AppConfig.OilDistance
					&& oiltime == AppConfig.OilTime
					&& displayxgzico == AppConfig.DisplayXGZIco
					&& displayfanico == AppConfig.DisplayFanIco
					&& realrun == AppConfig.RealRun
					&& havepause == AppConfig.HavePause
					&& dataoverflow == AppConfig.DataOverflow
					&& sleep == AppConfig.Sleep
					&& nostepstostop == AppConfig.NoStepsToStop					
					&& customerid == AppConfig.CustomerID
					&& bledevice == AppConfig.BleDevice
					&& havesysbt == AppConfig.HaveSysBT
					&& model.equals(AppConfig.Model)
					&& nologin == AppConfig.NoLogin)
				break;
		}

		// Runs after every successful apply, so loading a config always zeroes the stored distance
		// totals.
		SharedPreferences sp = mContext.getSharedPreferences("statistics", 0);
		SharedPreferences.Editor statistical = sp.edit();
		statistical.putLong("SumDistance", 0);
		statistical.putLong("TotalDistance", 0);
		statistical.putFloat("SumOilDistance", 0);
		statistical.commit();
	}

	/**
	 * Switches the system language, then enables and selects a matching input method through root
	 * shell commands.
	 */
	private void analysisLang() {
		String lang = mParamList.get("Language");
		if (lang != null) {
			LangChange(lang);
		}
		
		InputMethodManager manager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
		List<InputMethodInfo> list = manager.getInputMethodList();
		String pinyin = null, latin = null;
		// Input method IDs are matched case-insensitively. If several contain pinyin or latin, the
		// last one in the list wins.
		for(int i = 0; i < list.size(); i++)
		{
			String name = list.get(i).getId();
			if (name.toLowerCase().contains("pinyin"))
				pinyin = name;
			else if (name.toLowerCase().contains("latin"))
				latin = name;
		}
		// With no latin method the pinyin one is used instead, so non-Chinese languages still get
		// some input method.
		if (latin == null && pinyin != null)
			latin = pinyin;
		// Only the exact string zh_CN selects pinyin. Any other language, or a missing Language
		// key, selects the latin method.
		if ("zh_CN".equals(lang)) {
			if (pinyin != null) {
				SuUtil.exec("ime enable " + pinyin + " >/dev/null 2>&1");
				SuUtil.exec("ime set " + pinyin + " >/dev/null 2>&1");
			}
		} else {
			if (latin != null) {
				SuUtil.exec("ime enable " + latin + " >/dev/null 2>&1");
				SuUtil.exec("ime set " + latin + " >/dev/null 2>&1");
			}			
		}
	}
	
	/**
	 * Sends the eight packet groups in a fixed order. The first one not acknowledged posts its own
	 * error toast and stops the chain, so later groups are not sent.
	 */
	private boolean analysisTreadmillStudy() {
		Log.d(TAG, "analysisEntertainmentKey");
		boolean retval = analysisEntertainmentKey();
		Message msg = mHandler.obtainMessage();
		msg.what = MESSAGE;
		msg.obj = mContext.getString(R.string.media_key_write_fail);
		if (retval == false) {			
			mHandler.sendMessage(msg);
			return false;
		}
				
		Log.d(TAG, "analysisSpecialKey");
		retval = analysisSpecialKey();
		msg = mHandler.obtainMessage();
		msg.what = MESSAGE;
		msg.obj = mContext.getString(R.string.special_key_write_fail);
		if (retval == false) {
			mHandler.sendMessage(msg);
			return false;
		}
		
		Log.d(TAG, "analysisFunctionKey");
		retval = analysisFunctionKey();
		msg = mHandler.obtainMessage();
		msg.what = MESSAGE;
		msg.obj = mContext.getString(R.string.function_key_write_fail);
		if (retval == false) {
			mHandler.sendMessage(msg);
			return false;
		}
		
		Log.d(TAG, "analysisTreadmillParameter");
		retval = analysisTreadmillParameter();
		msg = mHandler.obtainMessage();
		msg.what = MESSAGE;
		msg.obj = mContext.getString(R.string.treadmill_parameter_write_fail);
		if (retval == false) {
			mHandler.sendMessage(msg);
			return false;
		}		

		Log.d(TAG, "analysisSpeedQuick");
		retval = analysisSpeedQuick();
		msg = mHandler.obtainMessage();
		msg.what = MESSAGE;
		msg.obj = mContext.getString(R.string.speed_shortcut_key_write_fail);
		if (retval == false) {
			mHandler.sendMessage(msg);
			return false;
		}		
		
		Log.d(TAG, "analysisInclineQuick");
		retval = analysisInclineQuick();
		msg = mHandler.obtainMessage();
		msg.what = MESSAGE;
		msg.obj = mContext.getString(R.string.incline_shortcut_key_write_fail);
		if (retval == false) {
			mHandler.sendMessage(msg);
			return false;
		}
		
		Log.d(TAG, "analysisExtraFunction");
		retval = analysisExtraFunction();
		msg = mHandler.obtainMessage();
		msg.what = MESSAGE;
		msg.obj = mContext.getString(R.string.extra_function_write_fail);
		if (retval == false) {
			mHandler.sendMessage(msg);
			return false;
		}
		
		Log.d(TAG, "analysisDriverConfig");
		retval = analysisDriverConfig();
		msg = mHandler.obtainMessage();
		msg.what = MESSAGE;
		msg.obj = mContext.getString(R.string.driver_config_write_fail);
		if (retval == false) {
			mHandler.sendMessage(msg);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Optional 0xa3 commands; each is sent only when its key is present. Here the acknowledgement
	 * is checked in mStatus2, the CmdID extra, not in mStatus.
	 */
	private boolean analysisExtraFunction() {		
		String str = mParamList.get("YY_sensibility");
		if (str != null) {
			boolean success = false;
			// The value is narrowed to short when sent, so only its low 16 bits reach the command.
			int timeout = Integer.decode(str);
			for (int i = 0; i < 3; i++) {
				mStatus2 = 0;
				Log.d(TAG, "send 0xa3");
				SerialPort.getInstance().SendCommandToTreadmill((short) 0xa3,
						(short) 0x10, (short) timeout);

				synchronized (mLock) {
					try {
						mLock.wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Sleep(500);
					// Holding mLock through the extra 500 ms sleep means a late notify waits until
					// the sleep ends, then is seen on this check or dropped after the last try.
					if (mStatus2 == 0xa3) {
						Log.d(TAG, "recv 0xa3");
						success = true;
						break;
					}
				}
			}
			if (success != true)
				return false;
		}
		
		str = mParamList.get("ManualOilTime");
		if (str != null) {
			boolean success = false;
			int time = Integer.decode(str);
			for (int i = 0; i < 3; i++) {
				mStatus2 = 0;
				Log.d(TAG, "send 0xa3");
				SerialPort.getInstance().SendCommandToTreadmill((short) 0xa3,
						(short) 0x04, (short) time);

				synchronized (mLock) {
					try {
						mLock.wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Sleep(500);
					if (mStatus2 == 0xa3) {
						Log.d(TAG, "recv 0xa3");
						success = true;
						break;
					}
				}
			}
			if (success != true)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Builds the media key map: 11 configured key codes fill slots 0 to 10, slot 11 stays 0, and
	 * missing keys are sent as 0.
	 */
	private boolean analysisEntertainmentKey() {
		int[] data = new int[12];
		boolean retval = false;
		
		String str = mParamList.get("home_key");
		if (str != null)
			data[0] = Integer.parseInt(str);

		str = mParamList.get("return_key");
		if (str != null)
			data[1] = Integer.parseInt(str);
		
		str = mParamList.get("mute_key");
		if (str != null)
			data[2] = Integer.parseInt(str);

		str = mParamList.get("play_pause_key");
		if (str != null)
			data[3] = Integer.parseInt(str);

		str = mParamList.get("pre_song_key");
		if (str != null)
			data[4] = Integer.parseInt(str);

		str = mParamList.get("next_song_key");
		if (str != null)
			data[5] = Integer.parseInt(str);

		str = mParamList.get("volume_sub_key");
		if (str != null)
			data[6] = Integer.parseInt(str);
		
		str = mParamList.get("volume_add_key");
		if (str != null)
			data[7] = Integer.parseInt(str);
		
		str = mParamList.get("quick_key");
		if (str != null)
			data[8] = Integer.parseInt(str);
		
		str = mParamList.get("slow_key");
		if (str != null)
			data[9] = Integer.parseInt(str);
			
		str = mParamList.get("switch_key");
		if (str != null)
			data[10] = Integer.parseInt(str);
		
		// Same handshake as the other packets: clear mStatus, send, wait up to 500 ms for a
		// notify, sleep 500 ms, then check. At most three tries.
		for (int i = 0; i < 3; i++) {
			mStatus = 0;
			Log.d(TAG, "send 0x21");
			SerialPort.getInstance().SendFunctionKey(ENTERTAINMENT_KEY, data);

			synchronized (mLock) {
				try {
					mLock.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The check happens after the sleep, so an acknowledgement that arrives during the
				// sleep still counts for this try.
				Sleep(500);
				if (mStatus == ENTERTAINMENT_KEY) {
					Log.d(TAG, "recv 0x21");
					retval = true;
					break;
				}
			}
		}				

		return retval;
	}
		
	/**
	 * Builds the special key map; all 12 slots come from keys, in the order fan, ble, oil, power,
	 * four directions, enter, hotsup, cooldown, special12.
	 */
	private boolean analysisSpecialKey() {
		int[] data = new int[12];
		boolean retval = false;
		
		String str = mParamList.get("fan_key");
		if (str != null)
			data[0] = Integer.parseInt(str);

		str = mParamList.get("ble_key");
		if (str != null)
			data[1] = Integer.parseInt(str);
		
		str = mParamList.get("oil_key");
		if (str != null)
			data[2] = Integer.parseInt(str);

		str = mParamList.get("power_key");
		if (str != null)
			data[3] = Integer.parseInt(str);

		str = mParamList.get("up_key");
		if (str != null)
			data[4] = Integer.parseInt(str);

		str = mParamList.get("down_key");
		if (str != null)
			data[5] = Integer.parseInt(str);

		str = mParamList.get("left_key");
		if (str != null)
			data[6] = Integer.parseInt(str);
		
		str = mParamList.get("right_key");
		if (str != null)
			data[7] = Integer.parseInt(str);
		
		str = mParamList.get("enter_key");
		if (str != null)
			data[8] = Integer.parseInt(str);
		
		str = mParamList.get("hotsup_key");
		if (str != null)
			data[9] = Integer.parseInt(str);
					
		str = mParamList.get("cooldown_key");
		if (str != null)
			data[10] = Integer.parseInt(str);
		
		str = mParamList.get("special12_key");
		if (str != null)
			data[11] = Integer.parseInt(str);
		
		for (int i = 0; i < 3; i++) {
			mStatus = 0;
			Log.d(TAG, "send 0x22");
			SerialPort.getInstance().SendFunctionKey(SPECIAL_KEY, data);

			synchronized (mLock) {
				try {
					mLock.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Sleep(500);
				if (mStatus == SPECIAL_KEY) {
					Log.d(TAG, "recv 0x22");
					retval = true;
					break;
				}
			}
		}
		return retval;
	}
	
	/**
	 * Fills the 12-slot driver packet in one of three layouts: AC driver, DC with bit 0x4 of
	 * option set, or plain DC.
	 */
	private boolean analysisDriverConfig() {
		int[] data = new int[12];
		boolean retval = false;
		
		String driver = mParamList.get("driver");
		String str = mParamList.get("option");
		int opt = str != null ? Integer.decode(str) : 0;
		// option is decoded, so hex such as 0x14 works; it picks the DC layout and is sent as slot
		// 3 in both DC layouts.
		boolean ex_driver = (opt & 0x4) != 0;
		if ("AC".equalsIgnoreCase(driver)) {
		str = mParamList.get("motor_res");
		if (str != null) {
			// 16-bit values are split big-endian over two slots: motor_res 1500 gives data[0]=5
			// and data[1]=220.
			int temp = Integer.parseInt(str);
			data[0] = (temp >> 8) & 0xff;
			data[1] = temp & 0xff;
		}
		
		str = mParamList.get("rated_voltage");
		if (str != null)
				data[2] = Integer.parseInt(str);
		
		str = mParamList.get("rated_freq");
		if (str != null) {
			int temp = Integer.parseInt(str);
			data[3] = (temp >> 8) & 0xff;
			data[4] = temp & 0xff;
		}
		
		str = mParamList.get("overcurrent_ac");
		if (str != null)
			data[5] = Integer.parseInt(str);
		
			str = mParamList.get("acc_time");
			if (str != null)
				data[6] = Integer.parseInt(str);
			
			str = mParamList.get("proption_ac");
			if (str != null) {
				int temp = Integer.decode(str);
				data[7] = (temp >> 8) & 0xff;
				data[8] = temp & 0xff;
			}
			
			str = mParamList.get("steps_s0");
			if (str != null)
				data[9] = Integer.parseInt(str);
			
			str = mParamList.get("steps_s1");
			if (str != null)
				data[10] = Integer.parseInt(str);
			
			// The AC layout ends with an inverter code in slot 11, with a separate value for
			// unknown or missing names.
			str = mParamList.get("inverter_type");
			if (str != null) {
				if (str.equalsIgnoreCase("HZ"))
					data[11] = 0x97;
				else if (str.equalsIgnoreCase("YY"))
					data[11] = 0x98;
				else if (str.equalsIgnoreCase("NM"))
					data[11] = 0x99;
				else if (str.equalsIgnoreCase("YLN"))
					data[11] = 0x9a;
				else
					data[11] = 0x96;
			} else
				data[11] = 0x96;
		} else {
			// The extended DC layout puts three pwm values and overload into slots 1, 2, 4 and 7,
			// keeping the option byte in slot 3.
			if (ex_driver) {
				String st = mParamList.get("max_incline");
				if (st != null)
					data[0] = Integer.parseInt(st);
				st = mParamList.get("pwml");
				if (st != null)
					data[1] = Integer.parseInt(st);
				st = mParamList.get("pwmm");
				if (st != null)
					data[2] = Integer.parseInt(st);
				data[3] = opt;
				st = mParamList.get("pwmh");
				if (st != null)
					data[4] = Integer.parseInt(st);
				st = mParamList.get("force");
				if (st != null)
					data[5] = Integer.parseInt(st);
				st = mParamList.get("overcurrent_dc");
				if (st != null)
					data[6] = Integer.parseInt(st);
				st = mParamList.get("overload");
				if (st != null)
					data[7] = Integer.parseInt(st);
				st = mParamList.get("steps_s0");
				if (st != null)
					data[9] = Integer.parseInt(st);
				
				st = mParamList.get("steps_s1");
				if (st != null)
					data[10] = Integer.parseInt(st);
				
				// Slot 8 is the low byte of the sum of slots 0 to 7. For 10,20,30,4,50,60,70,80
				// the sum is 324 and 324 & 0xff gives 68.
				for (int i = 0; i <= 7; i++) 
					data[8] += data[i];
				data[8] &= 0xff;
			} else {
			str = mParamList.get("max_incline");
			if (str != null)
				data[0] = Integer.parseInt(str);

			str = mParamList.get("proption_dc");
			if (str != null) {
				int temp = Integer.decode(str);
				data[1] = (temp >> 8) & 0xff;
				data[2] = temp & 0xff;
			}
			data[3] = opt;
			
			str = mParamList.get("force");
			if (str != null)
				data[4] = Integer.parseInt(str);
			
			// Bit 0x10 of option switches slot 5 between 220 and 110. Both fit in a byte, so the
			// (byte) cast does not change 110.
			if ((opt & 0x10) != 0)
				data[5] = 220; //0xdc
			else
			data[5] = (byte)110; //0x6e
			
			str = mParamList.get("overcurrent_dc");
			if (str != null)
				data[6] = Integer.parseInt(str);		

			str = mParamList.get("pwms");
			if (str != null)
				data[7] = Integer.parseInt(str);	
			
			str = mParamList.get("steps_s0");
			if (str != null)
				data[9] = Integer.parseInt(str);
			
			str = mParamList.get("steps_s1");
			if (str != null)
				data[10] = Integer.parseInt(str);
			
			for (int i = 0; i <= 7; i++) 
				data[8] += data[i];
			data[8] &= 0xff;
			}
			// Both DC layouts clear slot 11.
			data[11] = 0;
		}
		
		// The packet is sent even when no driver keys are present; an AC config then sends zeros
		// with the unknown-inverter code.
		for (int i = 0; i < 3; i++) {
			mStatus = 0;
			Log.d(TAG, "send 0x60");
			SerialPort.getInstance().SendFunctionKey(DRIVER_CONFIG, data);

			synchronized (mLock) {
				try {
					mLock.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Sleep(500);
				if (mStatus == DRIVER_CONFIG) {
					Log.d(TAG, "recv 0x60");
					retval = true;
					break;
				}
			}
		}
		
		return retval;
	}

	private boolean analysisFunctionKey() {
		int[] data = new int[12];
		boolean retval = false;
		
		String str = mParamList.get("start_key");
		if (str != null)
			data[0] = Integer.parseInt(str);
		
		str = mParamList.get("stop_key");
		if (str != null)
			data[1] = Integer.parseInt(str);
		
		str = mParamList.get("program_key");
		if (str != null)
			data[2] = Integer.parseInt(str);
		
		str = mParamList.get("mode_key");
		if (str != null)
			data[3] = Integer.parseInt(str);
		
		str = mParamList.get("speed_add_key");
		if (str != null)
			data[4] = Integer.parseInt(str);
		
		str = mParamList.get("speed_sub_key");
		if (str != null)
			data[5] = Integer.parseInt(str);
		
		str = mParamList.get("incline_add_key");
		if (str != null)
			data[6] = Integer.parseInt(str);
		
		str = mParamList.get("incline_sub_key");
		if (str != null)
			data[7] = Integer.parseInt(str);
	
		str = mParamList.get("hand_speed_add");
		if (str != null)
			data[8] = Integer.parseInt(str);
		
		str = mParamList.get("hand_speed_sub");
		if (str != null)
			data[9] = Integer.parseInt(str);
		
		str = mParamList.get("hand_incline_add");
		if (str != null)
			data[10] = Integer.parseInt(str);
		
		str = mParamList.get("hand_incline_sub");
		if (str != null)
			data[11] = Integer.parseInt(str);
		
		for (int i = 0; i < 3; i++) {
			mStatus = 0;
			Log.d(TAG, "send 0x20");
			SerialPort.getInstance().SendFunctionKey(TREADMILL_FUNCTION_KEY, data);

			synchronized (mLock) {
				try {
					mLock.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Sleep(500);
				if (mStatus == TREADMILL_FUNCTION_KEY) {
					Log.d(TAG, "recv 0x20");
					retval = true;
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * Builds the machine limits packet. It also pushes min speed, max display speed and max
	 * incline into Treadmill directly, before the packet is acknowledged.
	 */
	private boolean analysisTreadmillParameter() {
		int[] data = new int[12];
		boolean retval = false;
		
		String str = mParamList.get("min_speed");
		if (str != null) {
			data[0] = Integer.parseInt(str);
			Treadmill.setMinSpeed(data[0]);
		}

		str = mParamList.get("max_display_speed");
		if (str != null) {
			data[1] = Integer.parseInt(str);
			Treadmill.setMaxSpeed(data[1]);
		}

		str = mParamList.get("max_real_speed");
		if (str != null)
			data[2] = Integer.parseInt(str);
		
		str = mParamList.get("max_incline");
		if (str != null) {
			data[3] = Integer.parseInt(str);
			Treadmill.setMaxIncline(data[3]);
		}

		str = mParamList.get("unit");
		if (str != null) {
			// unit is normalised to either 0xA5 or 0, so any other value is sent as 0.
			data[4] = Integer.decode(str);
			data[4] = data[4] == 0xA5 ? 0xA5 : 0;
		}

		str = mParamList.get("incline_reset");
		if (str != null) {
			data[5] = Integer.decode(str);
			data[5] = data[5] == 0x69 ? 0x69 : 0;
		}

		str = mParamList.get("ble_customer_id");
		if (str != null)
			data[6] = Integer.decode(str);

		str = mParamList.get("ble_model_id");
		if (str != null) {
			int temp = Integer.decode(str);
			data[7] = (temp >> 8) & 0xff;
			data[8] = temp & 0xff;
		}

		str = mParamList.get("adjust_speed");
		if (str != null)
			data[9] = Integer.decode(str);

		// Depends on AppConfig having been filled by analysisAppConfig earlier in Init.
		// DefaultIncline 2 and MinIncline -3 give (2 << 8) | 3 = 515, a value wider than one byte.
		data[10] = (AppConfig.DefaultIncline << 8) | (Math.abs(AppConfig.MinIncline));
		
		data[11] = 0;
		
		// Slot 11 packs flags: the low two bits come from start_key_pause and the upper six from
		// ble_type. start_key_pause 2 with ble_type 0x88 gives 2 | 0x88 = 0x8A.
		str = mParamList.get("start_key_pause");
		if (str != null)
			data[11] = Integer.decode(str) & 0x3;
		
		str = mParamList.get("ble_type");
		if (str != null) {
			int temp = Integer.decode(str) & 0xfc;
			if (temp != 0)
				data[11] |= temp;
		}
		
		for (int i = 0; i < 3; i++) {
			mStatus = 0;
			Log.d(TAG, "send 0x50");
			SerialPort.getInstance().SendFunctionKey(TREADMILL_PARAMETER, data);

			synchronized (mLock) {
				try {
					mLock.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Sleep(500);
				if (mStatus == TREADMILL_PARAMETER) {
					Log.d(TAG, "recv 0x50");
					retval = true;
					break;
				}
			}
		}
		return retval;
	}
	
	/**
	 * Sends up to 18 speed_N_key entries, each "a,b", as up to three packets of six pairs. Present
	 * keys are packed in order with gaps closed, so speed_1 and speed_5 fill slots 0 and 1 of the
	 * first packet.
	 */
	private boolean analysisSpeedQuick() {
		int[] data = new int[12];
		boolean retval = false;
		String slist[] = new String [18];
		int ii = 0; // not null 
		for (int i = 1; i <= 18; i++) {
			String str = mParamList.get(String.format(Locale.US, "speed_%d_key", i));
			if (str != null) {
				slist[ii] = str;
				ii++;
			}
		}
		int cmd[] = new int [] {
				SPEED_QUICK_KEY_1, SPEED_QUICK_KEY_2, SPEED_QUICK_KEY_3
		};
		// Packet count is the count rounded up to a multiple of six: 8 keys give 1 + 1 = 2
		// packets. With no keys it is 0 and the method returns true without sending.
		int num = ii / 6 + (ii % 6 > 0 ? 1 : 0);
		ii = 0;
		for (int j = 0; j < num; j++) {
		for (int i = 0; i < 6; i++) {
				// Pairs past the last key, or with an empty value, are sent as 0,0, so the second
				// of two packets for 8 keys carries two pairs and four zero pairs.
				if (slist[ii] != null && !slist[ii].isEmpty()) {
					String[] temp = slist[ii].split(",");
					data[i * 2] = Integer.parseInt(temp[0]);
					data[i * 2 + 1] = Integer.parseInt(temp[1]);
				} else {
					data[i * 2] = 0;
					data[i * 2 + 1] = 0;
				}
			ii++;
		}
		
		retval = false;
		for (int i = 0; i < 3; i++) {
				mStatus = 0;
				Log.d(TAG, "send 0x" + Integer.toHexString(cmd[j]));
				SerialPort.getInstance().SendFunctionKey(cmd[j], data);

			synchronized (mLock) {
				try {
					mLock.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Sleep(500);
					if (mStatus == cmd[j]) {
						Log.d(TAG, "recv 0x" + Integer.toHexString(mStatus));
					retval = true;
					break;
				}
			}
		}
			// Each packet needs its own acknowledgement; the first that fails aborts the rest.
			if (retval != true)
				return false;
		}
		return true;
	}

	/**
	 * Same packing and handshake as analysisSpeedQuick, but for incline_N_key entries and the 0x40
	 * to 0x42 packets.
	 */
	private boolean analysisInclineQuick() {
		int[] data = new int[12];
		boolean retval = false;
		String slist[] = new String [18];
		int ii = 0; // not null
		for (int i = 1; i <= 18; i++) {
			String str = mParamList.get(String.format(Locale.US, "incline_%d_key", i));
			if (str != null) {
				slist[ii] = str;
				ii++;
			}
		}
		int cmd[] = new int [] {
				INCLINE_QUICK_KEY_1, INCLINE_QUICK_KEY_2, INCLINE_QUICK_KEY_3
		};
		int num = ii / 6 + (ii % 6 > 0 ? 1 : 0);
		ii = 0;
		for (int j = 0; j < num; j++) {
		for (int i = 0; i < 6; i++) {
				if (slist[ii]  != null && !slist[ii] .isEmpty()) {
					String[] temp = slist[ii] .split(",");
					data[i * 2] = Integer.parseInt(temp[0]);
					data[i * 2 + 1] = Integer.parseInt(temp[1]);
				} else {
					data[i * 2] = 0;
					data[i * 2 + 1] = 0;
				}
			ii++;
		}		
	
		retval = false;
		for (int i = 0; i < 3; i++) {
				mStatus = 0;
				Log.d(TAG, "send 0x" + Integer.toHexString(cmd[j]));
				SerialPort.getInstance().SendFunctionKey(cmd[j], data);

			synchronized (mLock) {
				try {
					mLock.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Sleep(500);
					if (mStatus == cmd[j]) {
						Log.d(TAG, "recv 0x" + Integer.toHexString(mStatus));
					retval = true;
					break;
				}
			}
		}
			if (retval != true)
				return false;
		}
		return true;
	}

	/**
	 * Creates the acknowledgement receiver and the UI Handler once each; the null checks make
	 * repeated calls harmless.
	 */
	private void RegisterBroadcast() {
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Both IDs default to 0 when the extra is missing, which never equals a packet
					// ID because senders clear the status to 0.
					int funcId = intent.getIntExtra("com.telvatec.treadmill.action.TREADMILL_STUDY.value", 0);
					int cmdId = intent.getIntExtra("com.telvatec.treadmill.action.TREADMILL_STUDY.value2", 0);
					Log.d(TAG, "broadcast recv FuncID = 0x"
									+ Integer.toHexString(funcId));
					Log.d(TAG, "broadcast recv CmdID = 0x"
							+ Integer.toHexString(cmdId));
					// Both fields are written under mLock before notify, so the woken sender sees
					// a consistent pair.
					synchronized (mLock) {
						mStatus = funcId;
						mStatus2 = cmdId;
						mLock.notify();
					}
				}
			};
			LocalBroadcastManager.getInstance(mContext).registerReceiver(
					broadcastReceiver,
					new IntentFilter("com.telvatec.treadmill.action.TREADMILL_STUDY"));
		}
		
		if (mHandler == null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case START:
						Utility.showToast(mContext, R.string.sendconfig_start, 0);
						break;
					case FINISH:
						Utility.showToast(mContext, R.string.sendconfig_finish, 0);
						break;
					case MESSAGE:
						Utility.showToast(mContext, (String)msg.obj, 0);
						break;
					// Rebuilds the time and wifi floating window so a changed DisplayFanIco takes
					// effect.
					case RESTART_HEAD:
						FloatWindowManager.removeTimeWifi(mContext.getApplicationContext());
						FloatWindowManager.createTimeWifiWindow(mContext.getApplicationContext());
						break;
					// A NoShowStep change removes the sport data window and relaunches the app
					// instead of rebuilding it.
					case RESTART_BOTTOM:
						FloatWindowManager.removeSportDataWindow(mContext.getApplicationContext());
						restartApplication();
						break;
					}
				}
			};
		}
	}

	/**
	 * Picks a boot animation archive matching the logo name and the real screen size: logo abc on
	 * a 1920x1080 panel looks for logo_ABC_1920x1080.zip in the USB preInstall folder.
	 */
	private void ChangeBootAnimation(String select) {
		WindowManager wm = (WindowManager) mContext
				.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display dp = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		dp.getRealMetrics(metrics);
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
		select = select.toUpperCase();

		String logo = String.format(Locale.US, "logo_%s_%dx%d.zip", select, w, h);
		Log.d(TAG, "logo= " + logo);
		String src = GlobleConfig.usb_storage + "/preInstall/" + logo;

		if (!IsFileIsExists(src))
			return;

		// The target is made writable before copying, with the remount chosen by API level as in
		// parseParam.
		String target = "/system/media/bootanimation.zip";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			SuUtil.exec("mount -o rw,remount /system", "chmod 666 " + target);
		else
			SuUtil.exec("mount -o rw,remount /", "chmod 666 " + target);
		// Up to five copies, each followed by a 3 second wait, stopping once source and target
		// sizes match.
		for (int i = 0; i < 5; i++) {
			SuUtil.exec("cp -f " + shellQuote(src) + " " + target, "sync");
			Sleep(3000);
			if (CheckSize(src, target))
				break;
		}
	}

	/**
	 * A missing file counts as size 0, so the result is true only when both files exist with the
	 * same non-zero length; contents are not compared.
	 */
	private boolean CheckSize(String src, String dest) {
		File pic = new File(src);
		long picSize = 0;
		if (pic.exists())
			picSize = pic.length();

		File pic2 = new File(dest);
		long picSize2 = 0;
		if (pic2.exists())
			picSize2 = pic2.length();

		Log.d(TAG, picSize + "--" + picSize2);

		if (picSize != picSize2 || picSize2 == 0)
			return false;

		return true;
	}

	private boolean IsResourcesExist(String file) {
		boolean Result = false;
		AssetManager am = mContext.getResources().getAssets();
		InputStream is = null;
		try {
			is = am.open(file);
			if (is == null) {
				return true;
			}
			Result = true;
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
			Result = true;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return Result;
	}

	/**
	 * Any exception from File, such as a SecurityException from exists, is reported as not
	 * existing.
	 */
	private boolean IsFileIsExists(String strFile) {
		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Only acts when the current locale string, such as zh_CN, differs from the requested one, so
	 * an unchanged language does not restart the app.
	 */
	private void LangChange(String lang) {
		if (mContext.getResources().getConfiguration().locale.toString().equals(lang))
			return;

		// The language value is quoted so it reaches the tool as a single argument.
		SuUtil.execSupertool("setlang " + shellQuote(lang));
		restartApplication();
	}

	/**
	 * Relaunches the app's launch activity over the current task.
	 */
	private void restartApplication()
	{
		PackageManager packageManager = mContext.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(mContext.getPackageName());
		// NEW_TASK is needed because mContext may not be an Activity, and CLEAR_TOP removes the
		// activities above the launch activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);

	}
	
	/**
	 * Interruption is printed and swallowed; Thread.sleep clears the interrupt flag when it
	 * throws, so callers do not see it.
	 */
	private void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Re-reads the internal file on every call, replacing mParamList. It can return null when the
	 * file has no type key.
	 */
	public String getTreadmillModel() {
		if (parseParam(2) == false)
			return "None ConfigFile";
		
		return mParamList.get("type");
	}
	
	/**
	 * The parameters of the internal TreadmillConfig.txt, parsed on the first call; empty when there
	 * is no such file.
	 */
	public Map<String, String> getTreadmillParam() {
		// If no file is found, mParamList stays null and becomes an empty map. After that, calls
		// return the same empty map without reading the file again.
		if (mParamList == null && !parseParam(FROM_SDCARD))
			mParamList = new HashMap<String, String>();
		return mParamList;
	}

	/**
	 * One parameter of the internal TreadmillConfig.txt, or null when it is not there.
	 */
	public String getTreadmillParam(String key) {
		return getTreadmillParam().get(key);
	}

	/**
	 * Refreshes AppConfig from the internal file without the device side effects of
	 * analysisAppConfig: no preferences, timeout, statistics reset or restarts.
	 */
	public void getAppConfig() {
		if (mParamList == null || mParamList.isEmpty()) {
			if (!parseParam(2))
				return;
		}
		
		if (mParamList == null || mParamList.isEmpty())
			return;
		
		// The refresh mask is ignored here, and a bad number leaves AppConfig partly updated.
		try {
			parseAppConfig();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
