package com.telvatec.treadmill.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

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
     * Posts the pairs as a UTF-8 form. Returns the body only on HTTP 200, and null for any other
     * status or exception.
     */
    public String sendHttp(String url, List<NameValuePair> pairs) {
        String result = null;
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams()
                .setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000)
                .setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
        HttpPost httpRequest = new HttpPost(Utility.SERVICE_IP + url);
        try {
            if (pairs != null) httpRequest.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
                result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
        } catch (Exception e) {
        }
        return result;
    }
}
