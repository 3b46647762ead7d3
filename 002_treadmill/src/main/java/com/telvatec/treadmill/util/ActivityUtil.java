/*
 * Holds the fully qualified class names of the app's activities as constants and classifies an
 * activity name against them. Both checks call a method on the argument, so a null name throws
 * NullPointerException.
 */
package com.telvatec.treadmill.util;

public class ActivityUtil {
	public static final String ACTIVITY_HOME = "com.telvatec.treadmill.activity.XGZHomeActivity";
	public static final String ACTIVITY_SCENARIO_VLC = "com.telvatec.treadmill.activity.VlcVideoActivity";
	public static final String ACTIVITY_SCENARIO = "com.telvatec.treadmill.activity.ScenarioActivity";
	public static final String ACTIVITY_MODE_RUN = "com.telvatec.treadmill.activity.ModeActivity";
	public static final String ACTIVITY_PROGRAM_RUN = "com.telvatec.treadmill.activity.ProgramActivity";
	public static final String ACTIVITY_PLAY_SCENARIO = "com.telvatec.treadmill.activity.PlayScenario";
	public static final String ACTIVITY_MAP = "com.telvatec.treadmill.activity.MapActivity";
	public static final String ACTIVITY_LOCAL_MUSIC = "com.telvatec.treadmill.activity.LocalMusicActivity";	
	public static final String ACTIVITY_LOCAL_VIDEO = "com.telvatec.treadmill.activity.LocalVideoActivity";
	public static final String ACTIVITY_APPCONF = "com.telvatec.treadmill.activity.AppConfActivity";
	public static final String ACTIVITY_CHECK = "com.telvatec.treadmill.activity.CheckActivity";
	public static final String ACTIVITY_TESTKEY = "com.telvatec.treadmill.activity.TestKeyActivity";
	
	/**
	 * True for any name under the app's own package prefix, including names not listed among the
	 * constants; the test is a plain case-sensitive prefix match.
	 */
	public static boolean isSelfActivity(String activityname) {
		return activityname.startsWith("com.telvatec.treadmill.");
	}
	
	/**
	 * Only four names count as running: the mode, program, scenario and VLC scenario activities.
	 * Home, map, media, config and test activities return false.
	 */
	public static boolean isRunningActivity(String activityname) {
		return activityname.equals(ACTIVITY_MODE_RUN) || activityname.equals(ACTIVITY_PROGRAM_RUN)
				|| activityname.equals(ACTIVITY_SCENARIO) || activityname.equals(ACTIVITY_SCENARIO_VLC);
	}
}
