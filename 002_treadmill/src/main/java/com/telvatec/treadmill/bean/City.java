/*
 * City entry whose toString returns only its name, for display in lists.
 */
package com.telvatec.treadmill.bean;

public class City {
    public int type;
    public String name;
    public String weatherCode;
    public String id;

    @Override
    public String toString() {
        return name;
    }
}
