/*
 * Process-wide static set of ignored key codes: ignoreKey adds a code, restoreKey removes it, and
 * isIgnore reports membership. The stored Boolean is always true.
 */
package com.telvatec.treadmill.util;

import java.util.HashMap;
import java.util.Map;

public class KeyProcess {
    static Map<Integer, Boolean> keys = new HashMap<Integer, Boolean>();

    public static void ignoreKey(int keyCode) {

        keys.put(keyCode, true);
    }

    public static void restoreKey(int keyCode) {
        if (keys.containsKey(keyCode)) {
            keys.remove(keyCode);
        }
    }

    public static boolean isIgnore(int keyCode) {
        if (keys.size() > 0) {
            return keys.containsKey(keyCode);
        }
        return false;
    }
}
