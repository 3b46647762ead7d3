/*
 * Message types for an event mechanism. The four empty classes carry nothing but their type.
 * BluetoothStatusEvent and TreadmillStatusEvent each carry one value that is set in the
 * constructor and can't change afterwards.
 */
package com.telvatec.treadmill.bean;

//使用event机制
public class Event {

    public static class UpdateEvent {
    }

    public static class ReadCardEvent {
    }

    public static class FinishEvent {
    }

    public static class SportFinishEvent {
    }

    /**
     * Whether a Bluetooth device is connected now.
     */
    public static class BluetoothStatusEvent {
        /**
         * True while a device is connected, false when it is not.
         */
        private final boolean on;

        public BluetoothStatusEvent(boolean on) {
            this.on = on;
        }

        public boolean isOn() {
            return on;
        }
    }

    /**
     * The treadmill's status (Treadmill.getStatus values) after a change.
     */
    public static class TreadmillStatusEvent {
        /**
         * Holds the value exactly as passed in; no range is checked.
         */
        private final int status;

        public TreadmillStatusEvent(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }
}
