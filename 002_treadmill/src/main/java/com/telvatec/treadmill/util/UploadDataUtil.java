package com.telvatec.treadmill.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.bean.HistoryItemEntity;
import com.telvatec.treadmill.db.History_db;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * End of a run: countDistance adds every run's distance to the odometer; run() saves a run to the
 * history and uploads it.
 * The record is stored under uid "0" when nobody is logged in. It stays flagged is_upload=1 until
 * the server gives it a rid, so StatisticsActivity can send it again later.
 */
public class UploadDataUtil extends Thread {
    private static final String TAG = "UploadDataUtil";
    private HistoryItemEntity item;
    private Context mContext;

    /**
     * runtime in seconds, distance in metres, calories and steps as they are to be stored, type
     * the sport type code.
     */
    public void initUploadData(int runtime, int distance, int calories, int steps, String type,
                               SportPointsDataUtil sportPoints, Context context) {
        mContext = context;
        item = new HistoryItemEntity();
        item.setRid(System.currentTimeMillis() + "");
        item.setUid(Utility.isLogin ? Integer.valueOf(Utility.PERSON.getUid()) : 0);
        item.setMid(0);
        item.setModel(AppConfig.Model);
        item.setSerial(AppConfig.UUID);
        item.setType(type);
        item.setDatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        item.setRuntime(runtime);
        item.setDistance(distance);
        item.setCalories(calories);
        item.setSteps(steps);
        item.setScore("0");
        item.setSportData(sportPoints.sportdata());
        sportPoints.clearPoint();
        item.setIs_upload(1);
    }

    /**
     * Odometer in metres (DistanceLock, maintenance). The oil distance is counted by Treadmill
     * every second and only needs saving.
     */
    public static void countDistance(Context context, int distance) {
        SharedPreferences statistics = context.getSharedPreferences("statistics", 0);
        statistics.edit()
                .putLong("SumDistance", statistics.getLong("SumDistance", 0) + distance)
                .putLong("TotalDistance", statistics.getLong("TotalDistance", 0) + distance)
                .putFloat("SumOilDistance", GlobleConfig.SumOilDistance)
                .apply();
    }

    @Override
    public void run() {
        History_db db = new History_db(mContext);
        db.add(item);

        NetConnect connect = new NetConnect(mContext);
        if (!Utility.isLogin || !connect.isNetOpen() || !connect.isNetAvailable())
            return;
        List<NameValuePair> parm = new ArrayList<NameValuePair>();
        parm.add(new BasicNameValuePair("uid", Utility.PERSON.getUid()));
        parm.add(new BasicNameValuePair("username", Utility.PERSON.getUsername()));
        parm.add(new BasicNameValuePair("datetime", item.getDatetime()));
        parm.add(new BasicNameValuePair("mid", "0"));
        parm.add(new BasicNameValuePair("type", item.getType()));
        parm.add(new BasicNameValuePair("model", item.getModel()));
        parm.add(new BasicNameValuePair("serial", item.getSerial()));
        parm.add(new BasicNameValuePair("runtime", item.getRuntime() + ""));
        parm.add(new BasicNameValuePair("distance", item.getDistance() + ""));
        parm.add(new BasicNameValuePair("calories", item.getCalories() + ""));
        parm.add(new BasicNameValuePair("steps", item.getSteps() + ""));
        parm.add(new BasicNameValuePair("score", "0"));
        parm.add(new BasicNameValuePair("sportdata", item.getSportData()));
        String result = connect.sendHttp(Utility.saverecord_url, parm);
        Log.d(TAG, "upload: " + result);
        if (result == null || result.length() == 0)
            return;
        try {
            JSONObject js = new JSONObject(result);
            String rid = js.optString("rid", "");
            if (!"21".equals(js.optString("err")) && !rid.isEmpty())
                db.update_info(rid, item.getUid() + "", item.getDatetime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
