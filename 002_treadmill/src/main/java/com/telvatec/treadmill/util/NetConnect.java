package com.telvatec.treadmill.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Network state checks and form posts to the cloud service. Paths are relative to
 * Utility.SERVICE_IP.
 */
public class NetConnect {
    private Context mContext;

    public NetConnect(Context context) {
        mContext = context;
    }

    /**
     * True when a network is switched on, connected or not.
     */
    public boolean isNetOpen() {
        NetworkInfo info = getActiveNetworkInfo(mContext);
        return info != null && info.isAvailable();
    }

    /**
     * True when the active network is connected.
     */
    public boolean isNetAvailable() {
        return isNetworkConnected(mContext);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Posts the pairs as a UTF-8 form to Utility.SERVICE_IP + url, as StatisticsUtil posts its
     * beacon. Returns the body only on HTTP 200, and null for any other status or exception.
     */
    public String sendHttp(String url, List<NameValuePair> pairs) {
        return StatisticsUtil.sendHttp(Utility.SERVICE_IP + url, pairs);
    }
}
