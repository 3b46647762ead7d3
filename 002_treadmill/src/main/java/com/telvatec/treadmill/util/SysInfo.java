/*
 * Reports whether a touchscreen from a recognised panel is attached, by fetching every input
 * device id from the application context's InputManager and testing each device.
 */
package com.telvatec.treadmill.util;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import com.telvatec.treadmill.application.MyApplication;

public class SysInfo {

    public static boolean hasTouchPanel() {
        boolean flag = false;
        int[] deviceIds = InputDevice.getDeviceIds();

        InputDevice inputDevice;
        InputManager inputManager = (InputManager) MyApplication.getContext()
                .getSystemService(Context.INPUT_SERVICE);
        for (int i = 0; i < deviceIds.length; i++) {
            inputDevice = inputManager.getInputDevice(deviceIds[i]);
            if (inputDevice != null) {
                // A device counts only if its sources include every touchscreen bit and its name
                // contains "ILITEK" or "goodix-ts". Ids that return null are skipped, and the loop
                // keeps scanning after a match.
                if ((inputDevice.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) {
                    if (inputDevice.getName().contains("ILITEK")
                            || inputDevice.getName().contains("goodix-ts")) {
                        flag = true;

                    }
                }
            }
        }

        return flag;
    }

}
