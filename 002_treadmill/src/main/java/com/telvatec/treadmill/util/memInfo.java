/*
 * Reports memory figures and clears the device of other apps: it returns available and total
 * memory, picks out installed third-party packages and stops them, and wipes caches and storage
 * through shell commands. KillApp and getAppList apply the same package filter (non-system, not
 * this app or its vendor prefixes, not a home launcher, not com.android, not an input method), but
 * KillApp rebuilds its list on every call while getAppList fills the static mAppList once for
 * KillOtherAppExclude. All killing, cache clearing and shell deletion go through SuUtil; on API 23
 * and above listed packages are killed by name, below it only those matched to a running process.
 */
package com.telvatec.treadmill.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class memInfo {
	static final String TAG = "memInfo";
	

	/**
	 * Returns ActivityManager's availMem divided by 1024, i.e. kilobytes; 536870912 bytes
	 * available gives 524288.
	 */
	public static long getmem_UNUSED(Context mContext) {
		long MEM_UNUSED;
		// 得到ActivityManager
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// 创建ActivityManager.MemoryInfo对象
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// 取得剩余的内存空间
		MEM_UNUSED = mi.availMem / 1024;
		return MEM_UNUSED;
	}

	/**
	 * Reads only the first line of /proc/meminfo, taken to be the MemTotal line, and returns the
	 * number between the colon and the first 'k'; "MemTotal:  2048000 kB" yields 2048000
	 * (kilobytes). If the file can't be read, content stays null and indexOf throws
	 * NullPointerException.
	 */
	public static long getmem_TOLAL() {
		long mTotal;
		// /proc/meminfo读出的内核信息进行解释
		String path = "/proc/meminfo";
		String content = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(path), 8);
			String line;
			if ((line = br.readLine()) != null) {
				content = line;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		int begin = content.indexOf(':');
		int end = content.indexOf('k');
		content = content.substring(begin + 1, end).trim();
		// parseInt limits the value to int range before it is widened to the long return.
		mTotal = Integer.parseInt(content);
		return mTotal;
	}

	/**
	 * Builds the filtered package list afresh on each call, then kills packages; a null context
	 * does nothing.
	 */
	public static void KillApp(Context mContext){
		if (mContext == null)
			return;
		List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
		ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

		List<String> appList = new ArrayList<>();
		List<String> homeList = getHomes(mContext);
		for (PackageInfo packageInfo : packages) {
			// 跳过系统应用
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			if (packageInfo.packageName.equals(mContext.getPackageName()) || packageInfo.packageName.startsWith("com.telvatec") || packageInfo.packageName.startsWith("com.ttpaobu")) {
				continue;
			}

			if (homeList.contains(packageInfo.packageName)) {
				continue;
			}

			if (packageInfo.packageName.startsWith("com.android")) {
				continue;
			}

			if (packageInfo.packageName.contains("inputmethod")) {
				continue;
			}
			appList.add(packageInfo.packageName);
		}

		// 6.0及以上直接通过SuUtil.killProcess结束应用
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String s : appList){
				SuUtil.killProcess(s);
			}
		} else {
			List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();

			for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
				if (appProcess.processName.equals("system")) {
					continue;
				}
				if (appProcess.processName.startsWith("com.android.")) {
					continue;
				}
				Log.v(TAG, "processName: " + appProcess.processName);
				for (final String packageName : appProcess.pkgList) {
					Log.v(TAG, "    packagename: " + packageName);
					if (appList.contains(packageName)) {
						SuUtil.killProcess(packageName);
						break;
					}
				}
				Log.v(TAG, "\n");
			}
		}
	}

	/**
	 * Collects the package of every activity that answers a MAIN/HOME intent, so launchers are
	 * never added to either kill list.
	 */
	private static List<String> getHomes(Context mContext) {
		List<String> names = new ArrayList<>();
		PackageManager packageManager = mContext.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	/**
	 * Filled once on the first KillOtherAppExclude call and never refreshed, so packages installed
	 * or removed afterwards are not reflected while this class stays loaded.
	 */
	private static List<String> mAppList;
	private static void getAppList(Context mContext){
		List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
		ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		mAppList = new ArrayList<>();
		List<String> homeList = getHomes(mContext);
		for (PackageInfo packageInfo : packages) {
			// 跳过系统应用
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			if (packageInfo.packageName.equals(mContext.getPackageName()) || packageInfo.packageName.startsWith("com.telvatec") || packageInfo.packageName.startsWith("com.ttpaobu")) {
				continue;
			}

			if (homeList.contains(packageInfo.packageName)) {
				continue;
			}

			if (packageInfo.packageName.startsWith("com.android")) {
				continue;
			}

			if (packageInfo.packageName.contains("inputmethod")) {
				continue;
			}
			mAppList.add(packageInfo.packageName);
		}
	}

	/**
	 * Kills every package in the cached list except packageName; a null context does nothing.
	 */
	public static void KillOtherAppExclude(Context mContext, String packageName){
		if (mContext == null)
			return;
		if (mAppList == null) getAppList(mContext);

		// 6.0及以上直接通过SuUtil.killProcess结束应用
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String s : mAppList){
				if (s.equals(packageName)) continue;
				SuUtil.killProcess(s);
			}
		} else {
			ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			if (mActivityManager == null) return;
			List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();

			for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
				if (appProcess.processName.equals("system")) {
					continue;
				}
				if (appProcess.processName.startsWith("com.android.")) {
					continue;
				}
				// contains is a substring test, so any process whose name includes packageName,
				// its ":suffix" processes included, is spared; the checks after it spare input
				// methods, one named package and the com.google., android. and com.telvatec
				// prefixes.
				if (appProcess.processName.contains(packageName)) continue;
				if (appProcess.processName.contains("inputmethod")) {
					continue;
				}
				if (appProcess.processName.contains("com.hpplay.happyplay.aw")) {
					continue;
				}
				if (appProcess.processName.startsWith("com.google.")){
					continue;
				}
				if (appProcess.processName.startsWith("android.")){
					continue;
				}
				if (appProcess.processName.startsWith("com.telvatec")){
					continue;
				}
				// The ":suffix" is stripped so that a secondary process such as "com.x.y:remote"
				// maps to the package "com.x.y" held in mAppList.
				String pn = ProcessNameToPackageName(appProcess.processName);
				if (mAppList.contains(pn)) {
					SuUtil.killProcess(pn);
				}
			}
		}
	}

	/**
	 * Passes every installed package, system ones included, to SuUtil.cleanCache.
	 */
	public static void clearCache(Context mContext){
		if (mContext == null) return;
		List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
		for (PackageInfo packageInfo : packages){
			SuUtil.cleanCache(packageInfo.packageName);
		}
	}

	/**
	 * Runs eight fixed shell commands: the first four empty the external data folders of four
	 * apps, the last four delete everything in those apps' internal data folders except an entry
	 * named exactly lib and any name containing shared_prefs (and code_cache for one).
	 */
	public static void clearSpecial(Context mContext){
		String[] cmds = {
				"rm -rf /mnt/sdcard/Android/data/com.tencent.qqmusicpad/*",
				"rm -rf /mnt/sdcard/Android/data/com.qiyi.video.pad/*",
				"rm -rf /mnt/sdcard/Android/data/com.elinkway.tvlive2/*",
				"rm -rf /mnt/sdcard/Android/data/com.tencent.mtt/*",
				"cd /data/data/com.tencent.qqmusicpad/ && rm -rf `ls | grep -vE '^lib$|shared_prefs'`",
				"cd /data/data/com.qiyi.video.pad/ && rm -rf `ls | grep -vE '^lib$|shared_prefs|code_cache'`",
				"cd /data/data/com.elinkway.tvlive2/ && rm -rf `ls | grep -vE '^lib$|shared_prefs'`",
				"cd /data/data/com.tencent.mtt/ && rm -rf `ls | grep -vE '^lib$|shared_prefs'`"
		};
		// The bound 8 equals the array length, so adding or removing a command needs this changed
		// too.
		for (int i = 0; i < 8; ++i){
			SuUtil.exec(cmds[i]);
		}
	}

	/**
	 * Reads the asset sdcard.txt as a whitelist, one exact, case-sensitive top-level name per
	 * line, and deletes every other entry directly under /mnt/sdcard.
	 */
	public static void clearSdcard(Context mContext){
		InputStream is = null;
		try {
			is = mContext.getResources().getAssets().open("sdcard.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			HashSet<String> whiteList = new HashSet<>();
			while (null != (line = br.readLine())){
				whiteList.add(line);
			}
			br.close();
			File sdcard = new File("/mnt/sdcard");
			File[] list = sdcard.listFiles();
			// An unreadable or empty folder ends the method here; finally still closes the asset
			// stream.
			if (list == null || list.length == 0) return;
			for (File f : list){
				if (!whiteList.contains(f.getName())){
					// File.delete removes only files and empty folders, so the rm -rf that follows
					// handles non-empty folders.
					f.delete();
					// 用单引号包裹路径，防止文件名被shell解释
					SuUtil.exec("rm -rf '" + f.getAbsolutePath().replace("'", "'\\''") + "'");
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the text before the last ':' or the whole name if there is none; "com.x.y:remote"
	 * gives "com.x.y".
	 */
	public static String ProcessNameToPackageName(String processName){
		int index = processName.lastIndexOf(':');
		if (index > -1 && index < processName.length()){
			return processName.substring(0, index);
		}
		return processName;
	}
}
