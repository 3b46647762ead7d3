/*
 * Turns millisecond or second counts into clock-style strings, using integer division so partial
 * seconds are dropped.
 */
package com.telvatec.treadmill.util;

import java.util.Locale;

public class FormatTime {
	public static String FormatMillisecondold(int time) {
		int minute = time / 60000;
		time = time % 60000;
		int inttime = time / 1000;
		// Seconds are zero-padded but minutes are not, and there is no hour field: 65000 gives
		// "1:05", 3725000 gives "62:05".
		if (inttime < 10) {
			return minute + ":0" + inttime;
		} else {
			return minute + ":" + inttime;
		}
	}
	
	
	/**
	 * 把毫秒转化成 01:21:23 这样的格式
	 * 小于1分钟为0:ss格式
	 * @param time
	 * @return
	 */
	public static String FormatMillisecond(int time){
		time = time / 1000;
		int hours = time / 3600;
		int minits = time / 60 % 60;
		int seconds = time % 60;
		// Example: 45000 gives "0:45", 125000 gives "02:05", 3723000 gives "01:02:03".
		if(hours <= 0) {
			if(minits <= 0) {
				return String.format(Locale.US, "%d:%02d", minits, seconds);
			}
			return String.format(Locale.US, "%02d:%02d", minits, seconds);
		}
		return String.format(Locale.US, "%02d:%02d:%02d", hours, minits, seconds);
	}
	
	/**
	 * Seconds as minutes and seconds; minutes are not capped at 60, e.g. 5940 gives "99:00".
	 */
	public static String FormatSecond(int time) {
		return String.format(Locale.US, "%02d:%02d", time / 60, time % 60);
	}

	/**
	 * 把毫秒转化成 01:21:23 这样的格式
	 * @param msec
	 * @return
	 */
	public static String FormatMillisecondLong(int msec) {
		// Hours are always shown, so 5000 gives "00:00:05"; minutes wrap at 60 but hours do not.
		int totalSeconds = msec / 1000;
		int hours = totalSeconds / 3600;
		int minites = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		return String.format(Locale.US, "%02d:%02d:%02d", hours, minites, seconds);
	}
}
