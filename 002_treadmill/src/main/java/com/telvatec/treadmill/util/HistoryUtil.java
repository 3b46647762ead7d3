package com.telvatec.treadmill.util;

/**
 * Text helpers for the history screens.
 */
public class HistoryUtil {

    /**
     * Seconds as "h:mm:ss", e.g. "3725" gives "1:02:05".
     */
    public static String runtime(String seconds) {
        return HHMMSS.secToTime(Integer.parseInt(seconds));
    }

    /**
     * The month a record belongs to: "yyyy-MM-dd HH:mm:ss" gives "yyyy-MM". The history list groups
     * rows under it and sums each group with "datetime like %title%".
     */
    public static String time_title(String datetime) {
        return datetime.substring(0, 7);
    }
}
