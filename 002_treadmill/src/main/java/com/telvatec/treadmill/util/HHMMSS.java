/*
 * Static helpers that turn a count of seconds into clock-style text and shift "yyyy-MM-dd
 * HH:mm:ss" timestamps forward or back by a number of seconds.
 */
package com.telvatec.treadmill.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HHMMSS {
    //zh_tag 时间转化
    public static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        // Example: 3725 seconds gives 62 minutes and 1 hour, then 62 % 60 = 2 minutes and 3725 −
        // 3600 − 120 = 5 seconds, which is "1:02:05". The hour is not zero-padded.
        minute = time / 60;
        hour = minute / 60;
        // Anything of 100 hours or more is shown as the fixed maximum instead.
        if (hour > 99) {
            return "99:59:59";
        }
        minute = minute % 60;
        second = time - hour * 3600 - minute * 60;
        timeStr = hour + ":" + unitFormat(minute) + ":" + unitFormat(second);
        return timeStr;
    }

    //zh_tag 时间格式化
    public static String unitFormat(int i) {
        String retStr = null;
        // Pads 0–9 to two digits, so 7 becomes "07". Negative values and values of 10 or more are
        // printed as they are.
        if (i >= 0 && i < 10){
            retStr = "0" + Integer.toString(i);
        }
        else{
            retStr = "" + i;
        }

        return retStr;
    }

    /**
     * datetime 减 endseconds
     * @param datetime
     * @param endseconds
     * @return
     */
    //zh_tag 时间减法
    public static String SubtractionTime(String datetime,int endseconds){
        DateFormat format   =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1     =   null;
        Date d2;
        try   {
            // Parsing uses the default time zone. If the text fails to parse, the result falls
            // back to the epoch, formatted in that zone.
            d1   =  format.parse(datetime);
            long ms = d1.getTime();
             d2 = new Date(ms-endseconds*1000);

        }   catch   (ParseException e)  {
            e.printStackTrace();
            d2 = new Date(0L);

        }
        return format.format(d2);
    }


    /**
     * 将datetime 加 endseconds
     * @param datetime
     * @param endseconds
     * @return
     */
    //zh_tag 时间加法
    public static String AdditionTime(String datetime ,int endseconds){
        DateFormat format   =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat format2   =   new SimpleDateFormat("HH:mm:ss");
        Date d1     =   null;
        Date d2;
        try   {
            d1   =  format.parse(datetime);
            long ms = d1.getTime();
            d2 = new Date(ms+endseconds*1000);

        }   catch   (ParseException e)  {
            e.printStackTrace();
            d2 = new Date(0L);

        }
        // Only the time of day is returned, so adding 3600 to "2000-01-01 23:30:00" yields
        // "00:30:00" and the date change is lost.
        return format2.format(d2);
    }
}
