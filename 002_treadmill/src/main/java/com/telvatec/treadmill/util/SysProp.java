package com.telvatec.treadmill.util;

import android.os.SystemProperties;

/**
 * Writes an Android system property.
 */
public class SysProp {
    public static void set(String key, String value) {
        SystemProperties.set(key, value);
    }
}
