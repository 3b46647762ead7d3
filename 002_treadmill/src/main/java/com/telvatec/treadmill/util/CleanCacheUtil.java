/*
 * Asks the package manager to free cached data by calling its freeStorageAndNotify method through
 * reflection, with a callback that logs the package name reported when removal completes. Any
 * exception from the lookup or the call is printed and ignored.
 */
package com.telvatec.treadmill.util;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class CleanCacheUtil {

	public static void clearCache(Context context) {
		try {
			PackageManager mPM = context.getPackageManager();
			Method mMethod = mPM.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
			// The requested free-space target is one byte less than the data partition's total
			// size.
			mMethod.invoke(mPM, getEnvironmentSize() - 1, new IPackageDataObserver.Stub() {
				@Override
				public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
					Log.d("CleanCacheUtil", "clearCache package:" + packageName);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static long getEnvironmentSize() {
		File data = Environment.getDataDirectory();
		if (data == null) {
			return 0;
		}
		String path = data.getPath();
		StatFs fs = new StatFs(path);
		long blockSize = fs.getBlockSize();
		// blockSize is a long, so the block count is widened before multiplying and the product
		// cannot overflow int. With a null data directory the size is 0 and the target becomes -1.
		long total = fs.getBlockCount() * blockSize;
		Log.d("CleanCacheUtil", "getEnvironmentSize():" + total);
		return total;
	}
}
