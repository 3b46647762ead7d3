package com.telvatec.treadmill.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.telvatec.treadmill.application.MyApplication;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 统计上传工具
 */

public class StatisticsUtil {
    /**
     * Uploads MAC, latitude, longitude and model off the main thread; the response is ignored.
     */
    static class Task extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> pars = new ArrayList<NameValuePair>();
            //MAC地址
            String device=getMac();
            pars.add(new BasicNameValuePair("device", device));
            //纬度
            pars.add(new BasicNameValuePair("latitude",GlobleConfig.mLocation.getLatitude()+""));
            //经度
            pars.add(new BasicNameValuePair("longitude",GlobleConfig.mLocation.getLongitude()+""));
            //机型
            pars.add(new BasicNameValuePair("model", AppConfig.Model));
            StatisticsUtil.sendHttp(System.getProperty("treadmill.host", "http://statistics.example") + "/cgi-bin/statistics.cgi",pars);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


        }
    }

    /**
     * Returns the Wi-Fi MAC with colons removed, or "0" when there is no connection info or no
     * address.
     */
    private static String getMac() {
        WifiManager wifiManager = (WifiManager)MyApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo==null) return "0";
        String mac =  wifiInfo.getMacAddress();
        if(TextUtils.isEmpty(mac)) return "0";
        return mac.replace(":", "");
    }

    public static void send() {
        // The thread pool executor keeps this upload from queuing behind other AsyncTasks on the
        // serial executor.
        new Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Waits up to 4 s to connect and 10 s for data. Returns the body only on HTTP 200, and null
     * for any other status or exception.
     */
    static String sendHttp(String url, List<NameValuePair> pars) {
        String ret=null;
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,4000);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,10000);
        HttpPost post = new HttpPost(url);
        try {
            if (pars != null) {
                HttpEntity entity = new UrlEncodedFormEntity(pars, "utf-8");
                post.setEntity(entity);
            }
            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                ret= EntityUtils.toString(response.getEntity(), "utf-8");
            }
        } catch (Exception e) {

        } finally {
            client.getConnectionManager().shutdown();
        }
        return ret;
    }

}
