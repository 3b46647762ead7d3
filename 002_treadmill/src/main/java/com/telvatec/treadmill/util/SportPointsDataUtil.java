package com.telvatec.treadmill.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 收集运动数据点，每个点依次包含：
 * 速度
 * 坡度
 * 踏频
 * 心率
 * 时间
 * 距离
 * 热量
 */
public class SportPointsDataUtil {

    private List<String> sportdatas = new ArrayList<>();

    /**
     * Values are inserted verbatim, without quoting or escaping, so the output parses as JSON only
     * when each value is already a valid JSON token.
     */
    public void addSportData(String speed, String incline, String cadence,
                             String HeartRate,String time,String CurrentDistance,
                             String CurrentElectric) {
        String data = String.format(Locale.US,"[%s,%s,%s,%s,%s,%s,%s]",
                speed,incline,cadence,HeartRate,time,CurrentDistance,
                CurrentElectric);

        sportdatas.add(data);
    }

    /**
     * Wraps all points in an outer array; with no points the result is "[]".
     */
    public String sportdata() {

        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i=0;i<sportdatas.size();i++) {
            sb.append(sportdatas.get(i));
            if (i!=sportdatas.size()-1)
                sb.append(",");
        }
        sb.append("]");
        return sb.toString();
    }

    public void clearPoint(){
        sportdatas.clear();
    }
}
