package com.telvatec.treadmill.bean;

import android.graphics.Bitmap;

/**
 * One row of the ranking list. Distance is in metres and runtime in seconds, both as received.
 */
public class RankModel {
    private String username, nickname, distance, runtime, rank;
    private Bitmap image;
    private int myself;//1 为自己的排名

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setMyself(int myself) {
        this.myself = myself;
    }
}
