package com.telvatec.treadmill.util;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Update check against the cloud service. When the offered versionCode is newer than the
 * installed one, the update script get_new_app is downloaded into the files dir and run as root.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private Context mContext;
    private Thread mThread;

    public UpdateManager(Context context) {
        mContext = context;
    }

    /**
     * Reads a system property; "" when it is not set.
     */
    public static String getString(String key) {
        return SystemProperties.get(key);
    }

    /**
     * Runs in the background; a check still running is not started again.
     */
    public void checkUpdate() {
        if (mThread != null && mThread.isAlive())
            return;
        mThread = new Thread() {
            @Override
            public void run() {
                try {
                    String result = new NetConnect(mContext).sendHttp(Utility.version_url_treadmill, null);
                    if (result == null)
                        return;
                    int versionCode = new JSONObject(result).optInt("versionCode");
                    int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    Log.d(TAG, "versionCode=" + versionCode + " current=" + current);
                    if (versionCode <= current || isInterrupted())
                        return;
                    File script = new File(mContext.getFilesDir(), "xgz_update.sh");
                    try (InputStream in = new URL(Utility.get_new_app).openStream();
                         FileOutputStream out = new FileOutputStream(script)) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; )
                            out.write(buffer, 0, n);
                    }
                    SuUtil.exec("sh " + script.getPath());
                } catch (Exception e) {
                    Log.w(TAG, "update check failed: " + e);
                }
            }
        };
        mThread.start();
    }

    public void release() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }
}
