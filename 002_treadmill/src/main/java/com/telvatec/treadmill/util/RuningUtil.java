package com.telvatec.treadmill.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Static helpers for bitmap tinting, screen metrics and the time and number strings shown on
 * screen.
 */
public class RuningUtil {
    /**
     * convertToBlackWhite this function is used to do the black-white effect of the Bitmap.
     */
    public static Bitmap convertToBlackWhite(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int pixels[] = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        // Every output pixel is forced fully opaque, so any alpha in the source is dropped.
        int alpha = 0xFF << 24;
        int red;
        int green;
        int blue;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey = pixels[width * i + j];
                red = ((grey  & 0x00FF0000 ) >> 16);
                green = ((grey & 0x0000FF00) >> 8);
                blue = (grey & 0x000000FF);
                // you can change to other number more than 0 and less than 1,just like 0.33,0.25
                grey = (int)((float) red * 0.3 + (float)green *0.59 + (float)blue * 0.11);
                // The same grey value is packed into R, G and B.
                grey = alpha | (grey << 16) | (grey << 8) | grey;
                pixels[width * i + j] = grey;
            }
        }
        // RGB_565 has no alpha channel and stores fewer bits per channel than the ARGB pixels
        // built above.
        Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        newBmp.setPixels(pixels, 0, width, 0, 0, width, height);
        Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(newBmp,width, height);
        return resizeBmp;
    }

    /**
     * 获得屏幕宽度
     */
    public static int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        return width;
    }
    /**
     * 获得屏幕高度
     */
    public static int getScreenHeight(Context context)
    {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        return height;
    }
    /**
     * 获得屏幕密度
     */
    public static float getScreenDensity(Context context)
    {
        try
        {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            return dm.density;
        } catch (Exception e)
        {
            return 1.0f;
        }
    }

    /**
     * 把秒转化成 {@param XX:XX } / { @param XX:XX:XX} 的格式
     * @param totalSeconds
     * @return
     */
    public static String secToTime(int totalSeconds) {
        String timeStr;
        int totalMinutes = 0;

        // Zero and negative inputs both give "00:00".
        if(totalSeconds <= 0){
            return "00:00";
        }else {
            totalMinutes = totalSeconds / 60;
            // Under one hour the result is MM:SS, e.g. 125 gives "02:05".
            if (totalMinutes < 60) {
                int second = totalSeconds % 60;
                timeStr = String.format(Locale.US,"%02d:%02d",totalMinutes,second);
            } else {
                int hour = totalMinutes / 60;
                // Anything from 100 hours (360000 s) upward is clamped; 359999 s still formats
                // normally as "99:59:59".
                if(hour > 99)
                    return "99:59:59";
                totalMinutes = totalMinutes % 60;
                // E.g. 3725 s gives hour 1, minutes 2, second 5, so "01:02:05".
                int second = totalSeconds -hour*3600 - totalMinutes * 60;
                timeStr = String.format(Locale.US,"%02d:%02d:%02d",hour,totalMinutes,second);
            }
        }
        return timeStr;
    }

    /**
     * Always hours, minutes and seconds, e.g. 125 gives "00:02:05".
     */
    public static String secToTimeLong(int totalSeconds) {
        return FormatTime.FormatMillisecondLong(totalSeconds * 1000);
    }

    /**
     * Minutes in a field three wide, then seconds, e.g. 125 gives "  2:05" and 6000 "100:00".
     */
    public static String secToTimeLong3(int totalSeconds) {
        return String.format(Locale.US, "%3d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Kilometres (or km/h) to miles (mph) when imperial is set; the value as it is otherwise.
     */
    public static double metricToImperial(double value, boolean imperial) {
        return imperial ? value * 0.6213712 : value;
    }

    public static String unitFormat(int i)
    {
        String retStr;
        // Only 0..9 get a leading zero; negatives and values of 10 or more are returned unchanged.
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    /**
     * The input needs two '-', a space and two ':' in the shape "yyyy-MM-dd HH:mm:ss".
     * Integer.valueOf drops leading zeros, so month "03" becomes 3.
     */
    public static String DateStrYYMMDDHHSSmm(String s) {
       String month = s.substring(s.indexOf("-") + 1, s.lastIndexOf("-"));
       String day = s.substring(s.lastIndexOf("-") + 1, s.lastIndexOf(" "));
       String hour = s.substring(s.lastIndexOf(" ") + 1, s.indexOf(":"));
       String minute = s.substring(s.indexOf(":") + 1, s.lastIndexOf(":"));
       return
                       (Integer.valueOf(month) +"月"+
                        Integer.valueOf(day) +"日"+
                        Integer.valueOf(hour) +"时"+
                        Integer.valueOf(minute)+"分");


    }


    /**
     * 通用的小数位格式化（多格式化一位后截断）。
     * @param v            要格式化的值
     * @param fraction     要保留的小数，
     */
    public static String floatFormat(double v, int fraction)
    {
        // One extra digit is formatted and then cut off, so the kept digits are truncated rather
        // than rounded, e.g. 1.239 with fraction 2 gives "1.239" and then "1.23".
        String preformat = String.format(Locale.US,"%%.%df",(fraction+1));

        String formated =String.format(Locale.US, preformat,v);
        // For fraction 0, this becomes -1 and the substring stops just before the '.', e.g. 3.75
        // gives "3.8" and then "3".
        if(fraction<1)
            fraction=0xFFFFFFFF;
        return formated.substring(0,formated.indexOf(".")+(0xFFFFFFFF&fraction)+1);
    }

    /**
     * 通用的小数位、半调。
     * @param v            要格式化的值
     * @param Minfraction      最少保留小数
     * @param MaxFraction  最大保留小数
     */
    public static String floatFormat(double v, int Minfraction,int MaxFraction) {
        String formatted = "0";
        // This uses the device default locale, so the decimal separator can differ from the
        // Locale.US overload above. With grouping off there are no thousands separators. E.g. 1.2
        // with min 2 and max 3 gives "1.20".
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(MaxFraction);
        nf.setMinimumFractionDigits(Minfraction);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        nf.setGroupingUsed(false);
        formatted = nf.format(v);
        return formatted;
    }

}
