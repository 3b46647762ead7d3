package com.telvatec.treadmill.bean;

/**
 * A video file entry: a FileBean with no icon that is never a directory.
 */
public class VideoBean extends FileBean {
    public VideoBean(String fileName, String path, String lenght) {
        super(0, fileName, path, lenght, false);
    }

    /**
     * The name a list of videos shows (ArrayAdapter rows).
     */
    @Override
    public String toString() {
        return getFileName();
    }
}
