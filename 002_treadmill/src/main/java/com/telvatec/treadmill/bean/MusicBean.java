package com.telvatec.treadmill.bean;

/**
 * A music file entry: a FileBean that is never a directory.
 */
public class MusicBean extends FileBean {
    public MusicBean(int icon, String fileName, String path, String lenght) {
        super(icon, fileName, path, lenght, false);
    }
}
