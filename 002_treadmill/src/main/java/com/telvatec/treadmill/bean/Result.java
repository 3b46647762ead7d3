/*
 * Static holder for one workout summary that the whole process shares. The list setters clear the
 * fixed internal lists and copy the argument into them, and the getters return those same live
 * lists. The averages for pace and cadence are computed on each call from time, steps and
 * distance, while stride and touchdown time are stored as given.
 */
package com.telvatec.treadmill.bean;

import java.util.ArrayList;
import java.util.List;

public class Result {
    /**
     * Static fields, so only one result exists at a time and each setter overwrites it.
     */
    private static int time,steps;//时间
    private static float calories,distance;
    /**
     * The lists are final and never replaced, so a list returned by a getter keeps reflecting
     * later setter calls.
     */
    private static final List<Integer> paceData = new ArrayList<>();//配速
    private static final List<Integer> strideData = new ArrayList<>();//步幅
    private static final List<Integer> cadenceData = new ArrayList<>();//步频
    private static final List<Integer> touchdownTimeData = new ArrayList<>();
    private static int stride = 0;
    private static int touchdownTime = 0;

    public static void setTime(int time) {
        Result.time = time;
    }

    public static int getTime() {
        return time;
    }

    public static void setSteps(int steps) {
        Result.steps = steps;
    }

    public static int getSteps() {
        return steps;
    }

    public static void setCalories(float calories) {
        Result.calories = calories;
    }

    public static float getCalories() {
        return calories;
    }

    public static void setDistance(float distance) {
        Result.distance = distance;
    }

    public static float getDistance() {
        return distance;
    }

    /**
     * Clears first and then copies. Passing the list from getPaceData back in therefore empties
     * it, and a null argument throws NullPointerException after the clear. The other list setters
     * behave the same way.
     */
    public static void setPaceData(List<Integer> pace) {
        Result.paceData.clear();
        Result.paceData.addAll(pace);
    }

    public static void setStrideData(List<Integer> stride) {
        strideData.clear();
        strideData.addAll(stride);
    }

    public static void setCadenceData(List<Integer> cadence) {
        cadenceData.clear();
        cadenceData.addAll(cadence);
    }

    public static void setTouchdownTimeData(List<Integer> touchdownTime) {
        touchdownTimeData.clear();
        touchdownTimeData.addAll(touchdownTime);
    }

    public static List<Integer> getStrideData() {
        return Result.strideData;
    }

    public static List<Integer> getPaceData() {
        return Result.paceData;
    }

    public static List<Integer> getCadenceData() {
        return Result.cadenceData;
    }

    public static List<Integer> getTouchdownTimeData() {
        return Result.touchdownTimeData;
    }

    /**
     * Float division truncated to int. For example, time 1800 and distance 5 give 360, and a
     * distance of 0 returns 0 instead of dividing.
     */
    public static int getAvgPace() {
        if (distance == 0) {
            return 0;
        }
        return (int) (time / distance);
    }

    /**
     * Stored as given; it is not derived from strideData.
     */
    public static void setAvgStride(int stride) {
        Result.stride = stride;
    }

    public static int getAvgStride() {
        return stride;
    }

    /**
     * Integer arithmetic. For example, 3000 steps over time 1200 gives 3000*60/1200 = 150, and a
     * time of 0 returns 0.
     */
    public static int getAvgCadence() {
        if (time == 0) {
            return 0;
        }
        return steps * 60 / time;
    }

    public static void setAvgTouchdownTime(int touchdownTime) {
        Result.touchdownTime = touchdownTime;
    }

    public static int getAvgTouchdownTime() {
        return Result.touchdownTime;
    }
}
