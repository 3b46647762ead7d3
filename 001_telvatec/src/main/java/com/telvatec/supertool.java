/*
 * Changes the device locale or reports the top activity of the foremost task, depending on the
 * command-line arguments. main dispatches on the first argument. setlang needs exactly two
 * arguments: it turns the second into a Locale through langToLocale, applies it through the
 * activity manager, and mirrors it into persist.sys properties. getCurrentActivity asks the
 * activity manager for one task, broadcasts its top activity's class and package, and returns the
 * class name. Both methods choose between call signatures by Build.VERSION.SDK_INT.
 */
package com.telvatec;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemProperties;

import java.util.List;
import java.util.Locale;

public class supertool {
	/**
	 * Any other first argument, or setlang without exactly one value, falls through and does
	 * nothing; no usage text is printed in that case.
	 */
	public static void main(String args[]) {
        if (args.length < 1) {
            usage();
        } else if(args[0].equals("getCurrentActivity")){
            getCurrentActivity();
        }else if (args.length == 2 && args[0].equals("setlang") ) {
        	setlang( args[1]);
        }
    }
	private static void usage() {
        System.err.println("setlang zh_CN | en_US");
        System.err.println("getCurrentActivity");

    }
	public static void setlang(String lang) {
        
		// Up to API 23 the new configuration is applied with updateConfiguration, and later levels
		// use updatePersistentConfiguration; the property writes after the call are identical in
		// both branches.
		if (Build.VERSION.SDK_INT <= 23) {
        try{
        		IActivityManager am = ActivityManagerNative.getDefault();
    		    Configuration config = am.getConfiguration();
    		    // 语言的字符串可以在Locale.java中查找。
    		    config.setLocale(langToLocale(lang));
    		    am.updateConfiguration(config);
    		    
    		    // 将语言保存到系统属性中
    		    SystemProperties.set("persist.sys.language", config.locale.getLanguage());
    		    SystemProperties.set("persist.sys.country", config.locale.getCountry());
    		    // persist.sys.locale is written in hyphenated form, so zh_CN becomes zh-CN, while
    		    // a bare en stays en because its country is empty.
    		    String localeStringStr = config.locale.getLanguage();
    		    String countryStr = config.locale.getCountry();
    		    if (!countryStr.isEmpty()) {
    		    	localeStringStr += "-" + countryStr;
    		    }
    		    SystemProperties.set("persist.sys.locale", localeStringStr);
    	        
        }catch(RemoteException e) {
        	e.printStackTrace();
        }
		}else {
			try{
        		IActivityManager am = ActivityManagerNative.getDefault();
    		    Configuration config = am.getConfiguration();
    		    // 语言的字符串可以在Locale.java中查找。
    		    config.setLocale(langToLocale(lang));
    		    am.updatePersistentConfiguration(config);
    		    
    		    // 将语言保存到系统属性中
    		    SystemProperties.set("persist.sys.language", config.locale.getLanguage());
    		    SystemProperties.set("persist.sys.country", config.locale.getCountry());
    		    String localeStringStr = config.locale.getLanguage();
    		    String countryStr = config.locale.getCountry();
    		    if (!countryStr.isEmpty()) {
    		    	localeStringStr += "-" + countryStr;
    		    }
    		    SystemProperties.set("persist.sys.locale", localeStringStr);
    	        
        }catch(RemoteException e) {
        	e.printStackTrace();
        }
		}
	}
 /**
  * Splits a key of the form language_country_variant on underscores. Language must be exactly two
  * letters and is lower-cased; country must be exactly two letters and is upper-cased. Otherwise
  * each becomes empty, so zh_cn gives zh and CN, while eng_US gives an empty language and US. A
  * variant is kept, upper-cased, only if the language or the country survived.
  */
 public static Locale langToLocale(String langKey) {
	    String language = "";
	    String country = "";
	    String variant = "";
	    String temp;
	    int pos = langKey.indexOf("_");
	    if (pos >= 0) {
	        temp = langKey.substring(0, pos); // language
	        pos++;
	        // The search starts after the first underscore, so only the next underscore separates
	        // country from variant; everything after it, further underscores included, becomes the
	        // variant.
	        int pos2 = langKey.indexOf("_", pos);
	        if (pos2 < 0) {
	            // language, country
	            country = langKey.substring(pos);
	        } else {
	            // language, country, variant
	            country = langKey.substring(pos, pos2);
	            variant = langKey.substring(pos2 + 1);
	        }
	        language = temp;
	    } else {
	        // language
	        language = langKey;
	    }
	    if (language.length()==2) {
	        language = language.toLowerCase();
	    } else {
	        language = "";
	    }
	    if (country.length()==2) {
	        country = country.toUpperCase();
	    } else {
	        country = "";
	    }
	    if (variant.length()>0) {
	        if (language.length()==2 || country.length()==2) {
	            variant = variant.toUpperCase();
	        } else {
	            variant = "";
	        }
	    }
	    return new Locale(language, country, variant);
	}
	public static String getCurrentActivity() {
        List<ActivityManager.RunningTaskInfo> tasks = null;
        try {
        	// From API 21 getTasks takes two arguments, and older levels take a third, passed as
        	// null; asking for one task yields only the foremost.
        	if (Build.VERSION.SDK_INT >= 21) {
				 tasks = ActivityManagerNative.getDefault().getTasks(1, 0);
        	}else {
        		tasks = ActivityManagerNative.getDefault().getTasks(1, 0, null);
        	}
		} catch (RemoteException e) {
		}

        // If the lookup threw, tasks stays null; if it found nothing, tasks is empty. In either
        // case the literal string null is returned and nothing is broadcast.
        String activity = "null";
        if (tasks != null && !tasks.isEmpty()) {
            ActivityManager.RunningTaskInfo runningTaskInfo = tasks.get(0);
            activity = runningTaskInfo.topActivity.getClassName();
            String packageName = runningTaskInfo.topActivity.getPackageName();
            // Receivers of this action get the class and package names in the extras activity and
            // packageName.
            Intent intent = new Intent();
            intent.setAction("com.telvatec.action.GET_CURRENTACTIVITY");
            intent.putExtra("activity", activity);
            intent.putExtra("packageName", packageName);
            try {
            	// The broadcastIntent signature after API 22 has one extra argument, passed as
            	// null. Any failure is printed and the class name is still returned.
            	if (Build.VERSION.SDK_INT <= 22) {
            		ActivityManagerNative.getDefault().broadcastIntent(null, intent, null, null, 0, null, null, null, -1, false, false, -1);
            	}else {
            		ActivityManagerNative.getDefault().broadcastIntent(null, intent, null, null, 0, null, null, null, -1, null, false, false, -1);
            	}
            }catch(Exception  e) {
            	e.printStackTrace();
            }

        }
        return activity;
    }
	
	}
