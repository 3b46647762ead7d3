/*
 * Plain holder of int fields for one workout program; the six-argument constructor takes image
 * before map, so callers must pass them in that order.
 */
package com.telvatec.treadmill.bean;

public class Project {
    private static String TAG = "Project";
    public int name; //名称
    public int runningMode; //运行模式
    public int runningSyle; //运行方式(分段)
    public int map; //路线
    public int image; //小图
    public int defaultValue; // 默认选择值。

    public Project() {
    }

    public Project(int name, int runningMode, int runningSyle, int image, int map, int defaultValue) {
        this.name = name;
        this.runningMode = runningMode;
        this.runningSyle = runningSyle;
        this.map = map;
        this.image = image;
        this.defaultValue = defaultValue;
    }
}
