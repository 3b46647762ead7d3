/*
 * Builds a list of MusicBean entries by walking several storage roots recursively with a
 * FileFilter that keeps directories and audio files of at least 1,000,000 bytes. getSDMusicList
 * clears the shared musicList, scans the external storage directory plus three fixed mount paths,
 * and returns that same list. getUSBMusicList scans GlobleConfig.usb_storage and appends to
 * whatever the list already holds. getFileName descends into each directory the filter passes and
 * turns each remaining file into a bean holding its base name, path and formatted size.
 */
package com.telvatec.treadmill.util;

import android.os.Environment;

import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.bean.MusicBean;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * <p>
 *     Get the of sd card to all of the music files
 * </p>
 *
 */
public class GetAllMusicFromSD {

    /**
     * Shared result list. getSDAllMusic clears it, getUSBAllMusic only appends to it, and both
     * getters return this same instance.
     */
    private ArrayList<MusicBean> musicList = new ArrayList<MusicBean>();
    private MusicFilter mMusicFilter = new MusicFilter();

    public void getSDAllMusic() {
        musicList.clear();
        // When primary external storage is not mounted, every scan is skipped, including the fixed
        // /mnt and /system paths, so the list stays empty after the clear.
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED))       // 判断SDCard是否存在
        {

            File Filepath1;
            try {
                Filepath1 = Environment.getExternalStorageDirectory();
            } catch (Exception e) {
                // Falls back to a fixed sdcard path when the platform call throws.
                Filepath1 = new File("/mnt/sdcard");
            }
            // listFiles returns null for a missing or unreadable directory, and getFileName treats
            // both null and an empty array as nothing to add.
            File[] fileList = Filepath1.listFiles(mMusicFilter);

            getFileName(fileList);

            File Filepath2 = new File("/mnt/usb_storage");
            fileList = Filepath2.listFiles(mMusicFilter);

            getFileName(fileList);

            File Filepath3 = new File("/mnt/external_sd");
            fileList = Filepath3.listFiles(mMusicFilter);

            getFileName(fileList);

            File Filepath4 = new File("/system/media/sys_mic/");
            fileList = Filepath4.listFiles(mMusicFilter);

            getFileName(fileList);


        }

    }


    public void getUSBAllMusic() {


        // This scan does not clear musicList, so calling it after getSDMusicList leaves SD and USB
        // entries in one list.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File Filepath2 = new File(GlobleConfig.usb_storage);
            if (!Filepath2.exists()) {

                return;
            }
            File[] fileList = Filepath2.listFiles(mMusicFilter);

            getFileName(fileList);
        }

    }


    private void getFileName(File[] files) {
        if (files == null || files.length == 0) {
            return;
        } else {

            for (File file : files) {

                // if file is directory,continue get file name
                if (file.isDirectory()) {
                    File[] fileList = file.listFiles(mMusicFilter);
                    getFileName(fileList);
                } else {
                    try {
                        String name = file.getName();
                        // The filter only passes names ending in a listed extension, so a dot is
                        // present: "song.mp3" becomes "song". A file named just ".mp3" yields an
                        // empty name and is dropped by the check below.
                        name = name.substring(0, name.lastIndexOf("."));
                        String lenth = getFileLength(file.length());
                        String path = file.getPath();
                        // Repeats the filter's 1,000,000-byte minimum, together with the non-empty
                        // name rule.
                        if (!name.isEmpty() && file.length() >= 1000 * 1000) {
                            MusicBean musicBean = new MusicBean(0, name, path, lenth);
                            musicList.add(musicBean);
                        }
                    } catch (Exception e) {
                        // A failure on one file is logged, and the loop continues with the next
                        // file.
                        e.printStackTrace();
                    }
                }
            }

        }
    }


    private class MusicFilter implements FileFilter {

        private final String type[] = {".mp3", ".wma", ".ape", ".m4a", ".mid", ".xmf"
                , ".ogg", ".arm", ".acc", ".wav", ".midi", ".ra", ".rmx"};

        @Override
        public boolean accept(File pathname) {
            // The name is lowercased first, so "TRACK.MP3" matches ".mp3".
            String name = pathname.getName().toLowerCase();

            // Directories are accepted whatever their name, so getFileName can recurse into them.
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
     * Picks the largest binary unit the size reaches and prints two decimals with a US decimal
     * point. For example, 1,500,000 bytes is 1.43 × 1024², giving "1.43MB", and 512 gives "512B".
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

    public ArrayList<MusicBean> getSDMusicList() {

        getSDAllMusic();
        return musicList;
    }

    public ArrayList<MusicBean> getUSBMusicList() {
        // Any exception from the USB scan is logged, and the list is returned with whatever it
        // already held.
        try {
            getUSBAllMusic();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return musicList;
    }
}
