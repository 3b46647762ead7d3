package com.telvatec.treadmill.util;

import android.os.Environment;
import android.util.Log;

import com.telvatec.treadmill.application.MyApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * All commands go to one long-lived shell process through its stdin. exec() reports whether the
 * write succeeded, not the command's exit status.
 */
public class SuUtil {

    private static String supertool;
    private static Process process;
    private static DataOutputStream dout;
    static Thread readout;
    static Thread readerr;
    private static DataInputStream din;
    private static DataInputStream derr;

    public static void killProcess(String pkgname) {
        String cmd = "am force-stop "+ pkgname;
        SuUtil.exec(cmd);
    }

    public static boolean cleanCache(String pkgname) {
        String sdCardPath = "/mnt/sdcard";
        try {
            File sdDir = Environment.getExternalStorageDirectory();//获取跟目录
            sdCardPath = sdDir.getCanonicalPath();
        }catch (Exception e){}

        // The trailing space separates this path from storageCache when both are appended to the
        // same rm command.
        String dirInternalCache = "/data/data/"+pkgname+"/cache/ ";
        String storageCache = sdCardPath+"/Android/data/"+pkgname+"/cache/";

        String cmd = "rm -rf "+ dirInternalCache ;
        if((new File(storageCache)).exists()){
            cmd +=  storageCache;
        }
        // true only means the command was handed to the shell, not that the files were removed.
        return SuUtil.exec(cmd)==0;
    }

    /**
     * Copies both assets into the app files directory and marks supertool executable. If the
     * canonical path cannot be resolved, supertool stays unset and the copies go to the fallback
     * names.
     */
    public static void initSupertool() {
        String filesroot = "/sdcard";
        String filesroot2 = "supertool";
        File file = MyApplication.getContext().getFilesDir();
        try {
            filesroot = file.getCanonicalPath();
            filesroot = filesroot+"/supertool.jar";
            filesroot2 = file.getCanonicalPath();
            filesroot2 = filesroot2+"/supertool";
            supertool = filesroot2;
        }catch (IOException ex){}

        AssetResourceUtil.copyFromAssetsToSdcard("supertool.jar",filesroot);
        AssetResourceUtil.copyFromAssetsToSdcard("supertool",filesroot2);

        file = new File(filesroot2);
        if(!file.canExecute()){
            file.setExecutable(true);
        }
    }

    public static void getCurrentActivity() {
        try {
            String cmd = supertool + " getCurrentActivity";
            exec(cmd);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static void sendKey(int keyCode) {
        String cmd = "input keyevent "+ keyCode;
        exec(cmd);
    }

    /**
     * Always returns 0, whatever exec() reports.
     */
    public static int execSupertool(String s) {
        String cmd = supertool+" "+s;
        exec(cmd);
        return 0;
    }

    /**
     * 直接执行su命令，
     * @param cmds
     */
    public static int exec(String... cmds){
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i < cmds.length; i++){
            stringBuilder.append(cmds[i]);
            stringBuilder.append("\n");
            Log.d("SuUtil",cmds[i]);
        }
        try {
            if(process==null) {
                process = Runtime.getRuntime().exec(getSuPath());
            }
            if(process==null) {
                process = Runtime.getRuntime().exec("sh");
            }
            if(dout==null) {
                dout = new DataOutputStream(process.getOutputStream());
            }
            if(din==null) {
                din = new DataInputStream(process.getInputStream());
            }
            if(derr==null) {
                derr = new DataInputStream(process.getErrorStream());
            }
            dout.writeBytes(stringBuilder.toString());
            dout.flush();
            // The reader threads keep draining stdout and stderr so the shell does not stall on a
            // full pipe; the lines read are discarded.
            if(readout==null) {
                readout = new Thread() {
                    @Override
                    public void run() {
                        while (true) {
                            if (isInterrupted()) break;
                            String line = null;
                            try {
                                line = din.readLine();
                            }catch (Exception ex) {}
                        }
                        Log.d("SuUtil", "readout Interrupted");
                    }
                };
                readout.start();
            }
            if(readerr==null) {
                readerr = new Thread() {
                    @Override
                    public void run() {
                        while (true) {
                            if (isInterrupted()) break;
                            String line = null;
                            try {
                                line = derr.readLine();
                            }catch (Exception ex) {}
                        }
                        Log.d("SuUtil", "readerr Interrupted");
                    }
                };
                readerr.start();
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e("SuUtil","Exception");
            try {
                dout.close();
                readout.interrupt();
                readerr.interrupt();
                din.close();
                derr.close();
                process.destroy();
                process = null;
                dout = null;
                readout = null;
                readerr = null;
            }catch (Exception ex) {
                ex.printStackTrace();
            }finally {
                process = null;
                dout = null;
                readout = null;
                readerr = null;
            }
            return -1;
        }
        return 0;
    }

    /**
     * Sends "exit" and waits for the shell to finish, so this blocks until the su process ends.
     * The process is destroyed directly only when there is no stdin stream.
     */
    static void release() {
        try {
            if(process!=null) {
                if(dout!=null) {
                    dout.writeBytes("exit\n");
                    dout.flush();
                    process.waitFor();
                }else{
                    process.destroy();
                }
                process = null;
            }
            if(dout!=null) {
                dout.close();
                dout = null;
            }
            if(readout!=null){
                readout.interrupt();
                readout = null;
            }
            if(readerr!=null){
                readerr.interrupt();
                readerr = null;
            }
            if(din!=null) {
                din.close();
                din = null;
            }
            if(derr!=null) {
                derr.close();
                derr = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the first path in this list that exists, checked in order. Otherwise it falls back
     * to plain "su", which Runtime.exec resolves through PATH.
     */
    public static String getSuPath(){
        String[] paths = new String[]{"/system/bin/supersu","/system/xbin/supersu","/vendor/bin/supersu",
                "/system/bin/superuser","/system/xbin/superuser","/vendor/bin/superuser",
                "/system/bin/su","/system/xbin/su","/vendor/bin/su"};
        String path="su";
        for(int i=0;i<paths.length;i++){
            path = paths[i];
            if(new File(path).exists()){
                return path;
            }
        }
        return "su";
    }
}
