/*
 * Collects VideoBean entries from storage by recursing through directories with a FileFilter that
 * keeps folders and video files of at least 1,000,000 bytes. getSDVideoList clears the shared
 * videoList and scans the external storage directory plus three fixed mount paths. getUSBVideoList
 * scans GlobleConfig.usb_storage and appends without clearing. getFileName builds each bean from
 * the base name, path and a formatted size, and leaves out names with the "ZY-VIDEO-" prefix.
 * getVideoThumbnail separately turns a video path into a sized drawable.
 */
package com.telvatec.treadmill.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Environment;

import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.bean.VideoBean;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * <p>
 *     Get the of sd card to all of the video files
 * </p>
 *
 */
public class GetAllVideoFromSD {

    /**
     * Shared result list returned by both getters as the same instance. Only getSDAllMovie empties
     * it.
     */
    private ArrayList<VideoBean> videoList = new ArrayList<VideoBean>();
    private VideoFilter mVideoFilter = new VideoFilter();

    public void getSDAllMovie() {
        videoList.clear();
        // If primary external storage is not mounted, none of the four locations is scanned, and
        // the list stays empty after the clear.
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED))       // 判断SDCard是否存在
        {

            File Filepath1;
            try {
                Filepath1 = Environment.getExternalStorageDirectory();
            } catch (Exception e) {
                Filepath1 = new File("/mnt/sdcard");
            }
            // A null result from listFiles means the directory is missing or unreadable.
            // getFileName returns early on null, as the explicit checks below also do.
            File[] fileList1 = Filepath1.listFiles(mVideoFilter);

            getFileName(fileList1);

            File Filepath2 = new File("/mnt/usb_storage");
            File[] fileList2 = Filepath2.listFiles(mVideoFilter);

            if (fileList2 != null) {
                getFileName(fileList2);
            }

            File Filepath3 = new File("/mnt/external_sd");
            File[] fileList3 = Filepath3.listFiles(mVideoFilter);

            if (fileList3 != null) {
                getFileName(fileList3);
            }

            File Filepath4 = new File("/system/media/sys_mic/");
            File[] fileList4 = Filepath4.listFiles(mVideoFilter);

            if (fileList4 != null) {
                getFileName(fileList4);
            }
        }

    }


    public void getUSBMovie() {

        // This path neither checks that external storage is mounted nor clears videoList, so its
        // results are added after any earlier scan's entries.
        File Filepath2 = new File(GlobleConfig.usb_storage);
        if (!Filepath2.exists()) {
            return;
        }
        File[] fileList2 = Filepath2.listFiles(mVideoFilter);

        getFileName(fileList2);
    }

    private void getFileName(File[] files) {
        if (files == null || files.length == 0) {
            return;
        } else {
            for (File file : files) {

                // if video_file is directory,continue get file name
                if (file.isDirectory()) {
                    File[] fileList = file.listFiles(mVideoFilter);
                    getFileName(fileList);
                } else {
                    String name = file.getName();
                    // Files whose name begins with "ZY-VIDEO-" are never listed.
                    if (!name.startsWith("ZY-VIDEO-")) {

                        // The filter guarantees a listed extension, so "run.mp4" becomes "run".
                        // There is no per-file catch here, so an exception on one file ends the
                        // whole scan and reaches the caller.
                        name = name.substring(0, name.lastIndexOf("."));

                        String lenth = getFileLength(file.length());

                        String path = file.getPath();

                        VideoBean videoBean = new VideoBean(name, path, lenth);
                        videoList.add(videoBean);
                    }
                }
            }
        }
    }


    private class VideoFilter implements FileFilter {

        private final String type[] = {".mp4", ".mov", ".3gp", ".avi", ".mpeg"
                , ".m3v", ".wmv", ".mpg", ".flv", ".swf", ".movie",
                ".vob", ".mkv", ".xv"};

        @Override
        public boolean accept(File pathname) {
            // Lowercasing makes the extension match case-insensitive. The size test below drops
            // files under 1,000,000 bytes before getFileName sees them.
            String name = pathname.getName().toLowerCase();
            // Directories always pass, so that recursion can reach files nested in subfolders.
            if (pathname.isDirectory()) {
                return true;
            }
            for (int i = 0; i < type.length; i++) {
                if (name.endsWith(type[i]) && pathname.length() >= 1000 * 1000) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Same unit selection as the music scanner: 2,147,483,648 bytes is exactly 2 × 1024³, giving
     * "2.00GB", and 900 bytes gives "900B".
     */
    public static String getFileLength(long size) {

        DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));

        if (size >= 1024 * 1024 * 1024) {
            return df.format(size / (float) (1024 * 1024 * 1024)) + "GB";
        }

        if (size >= 1024 * 1024) {
            return df.format(size / (float) (1024 * 1024)) + "MB";
        }
        if (size >= 1024) {
            return df.format(size / (float) (1024)) + "KB";
        }
        return String.valueOf(size) + "B";
    }

    public ArrayList<VideoBean> getSDVideoList() {

        getSDAllMovie();
        return videoList;
    }

    public ArrayList<VideoBean> getUSBVideoList() {
        getUSBMovie();
        return videoList;
    }

    /**
     * Grabs a frame with createVideoThumbnail, then extractThumbnail center-crops and scales it to
     * width × height. OPTIONS_RECYCLE_INPUT recycles the intermediate frame once the scaled copy
     * exists.
     */
    private BitmapDrawable getVideoThumbnail(String path, int width, int height) {

        // 获取视频的缩略图
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, 0);
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        return new BitmapDrawable(bitmap);
    }

}
