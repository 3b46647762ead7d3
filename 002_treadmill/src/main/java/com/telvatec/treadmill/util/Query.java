package com.telvatec.treadmill.util;

import com.google.gson.Gson;
import com.telvatec.treadmill.application.MyApplication;
import com.telvatec.treadmill.bean.Weather;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Weather query to the cloud service.
 */
public class Query {
    private static final String weather_url = "weather.php";

    /**
     * Fetches today's weather and the forecast for a weather code. A good reply is also saved as
     * filesDir/weather.json, which the home screen reads at start. Returns null when there is no
     * reply or it does not parse.
     */
    public static Weather queryWeather(String weatherCode) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("code", weatherCode));
        String json = new NetConnect(MyApplication.getContext()).sendHttp(weather_url, pairs);
        if (json == null)
            return null;
        try {
            Weather weather = new Gson().fromJson(json, Weather.class);
            if (weather == null || weather.realtime == null)
                return null;
            FileOutputStream out = new FileOutputStream(Utility.FilesDir + "/weather.json");
            out.write(json.getBytes("utf-8"));
            out.close();
            return weather;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
