/*
 * Holds app-wide static state (device model and serial, screen metrics, login flag, current
 * Person, backup directory), plus server endpoint strings, broadcast action names and two toast
 * helpers. The fields are public and mutable, so any class can read or replace them, and dm,
 * PERSON and FilesDir stay null until some caller assigns them. Both showToast overloads build the
 * same custom toast and differ only in how the text is supplied.
 */
package com.telvatec.treadmill.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.Person;

/**
 * 工具类。提供一些静态变量和工具方法
 */

public class Utility {

    public static String model = "";//机器型号
    public static String serial = "";//机器的唯一识别码
    public static DisplayMetrics dm;//获取屏幕信息

    public static boolean isLogin = false;//登录状态  true 为登录状态  false为离线状态
    public static Person PERSON;//用户信息

    public static String FilesDir;//软件安装在手机上的备份目录

    //当前主机相关的ip,登录，注册，查询排行榜等用到的url
    public static final String SERVICE_IP = System.getProperty("treadmill.host", "https://api.vendor.example") + "/interface/";

    /**
     * Each of these is a relative path with a query string and no host, so a full request URL
     * needs a base such as SERVICE_IP in front of it.
     */
    public static String version_url_treadmill = "version.php?name=xgz";//跑步机program的版本信息
    public static String Login_url = "user.php?method=login";//登录,获取和更新用户信息基础上的获取登录状态
    public static String register_url = "user.php?method=register";//注册
    public static String getrank_url = "record.php?method=ranking";//获取排行榜
    public static String saverecord_url = "record.php?method=save";//保存运动记录
    public static String record_url = "record.php?method=load";//根据用户信息为云端获取最新的历史运动记录
    /**
     * Unlike the relative paths, this is a complete URL; when the treadmill.host property is set
     * it replaces both this default and the SERVICE_IP default, so both then point at the same
     * host.
     */
    public static String get_new_app = System.getProperty("treadmill.host", "https://update.vendor.example:4433") + "/shell/xgz_update.sh";//跑步机更新文件
    public static String photo_url = "user.php?method=loadimage";//用户的头像
    public static String delete_history_url = "record.php?method=delete";//删除某一条历史运动记录
    public static String photo_SDcare = "/sdcard/photo/";//用户的头像路径



    /**
     * 登录LOGIN和注销页面LOGOUT的广播
     */
    public static final String ACTION_LOGIN = "com.telvatec.treadmill.action.LOGIN";
    public static final String ACTION_LOGOUT = "com.telvatec.treadmill.action.LOGOUT";
    public static final String ACTION_UPLOAD_DATA = "com.telvatec.treadmill.action.UPLOAD_DATA";

    /**
     * Inflates R.layout.toast, writes hint into its android.R.id.message TextView, shows it and
     * returns the Toast so a caller can cancel it.
     */
    public static Toast showToast(Context ctx, String hint, int duration) {

        View toastRoot = LayoutInflater.from(ctx).inflate(R.layout.toast, null);
        ((TextView) toastRoot.findViewById(android.R.id.message)).setText(hint);
        Toast toast = new Toast(ctx);
        toast.setView(toastRoot);
        // On API 26 and above the toast sits at the bottom centre, lifted by the
        // float_sportdata_height dimension in pixels truncated to int; older releases centre it on
        // screen.
        if (Build.VERSION.SDK_INT >= 26) {
            float y = ctx.getResources().getDimension(R.dimen.float_sportdata_height);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int)y);
        }else {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.setDuration(duration);
        toast.show();
        return toast;
    }

    /**
     * Same as the String overload, but rid goes to TextView.setText(int) as a string resource id,
     * so an id that is not a string resource throws Resources.NotFoundException.
     */
    public static Toast showToast(Context ctx, int rid, int duration) {

        View toastRoot = LayoutInflater.from(ctx).inflate(R.layout.toast, null);
        ((TextView) toastRoot.findViewById(android.R.id.message)).setText(rid);
        Toast toast = new Toast(ctx);
        toast.setView(toastRoot);
        if (Build.VERSION.SDK_INT >= 26) {
            float y = ctx.getResources().getDimension(R.dimen.float_sportdata_height);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int)y);
        }else {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.setDuration(duration);
        toast.show();
        return toast;
    }

}
