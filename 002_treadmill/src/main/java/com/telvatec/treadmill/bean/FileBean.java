/*
 * Item of a file list. It holds how the entry is shown: an icon resource id or a Bitmap, the name,
 * the path or content Uri, the length text and the directory flag. The three constructors cover
 * path-based entries with or without a bitmap and Uri-based entries. Any field a constructor does
 * not set keeps its default (0, null or false) until a setter fills it.
 */
package com.telvatec.treadmill.bean;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * 这是文件列表Item对应的Bean
 */
public class FileBean {
    private int icon;
    private String fileName;
    private String path;
    /**
     * The length is kept as text exactly as the caller gives it; no formatting or parsing happens
     * here.
     */
    private String lenght;
    private boolean isDirectory;
    /**
     * Set only by the Uri constructor or setUri; the path constructors leave it null.
     */
    private Uri uri;
    private Bitmap iconBitmap;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLenght() {
        return lenght;
    }

    public void setLenght(String lenght) {
        this.lenght = lenght;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public FileBean(int icon, String fileName, String path, String lenght, boolean isDirectory, Bitmap iconBitmap) {
        this.icon = icon;
        this.fileName = fileName;
        this.path = path;
        this.lenght = lenght;
        this.isDirectory = isDirectory;
        this.iconBitmap = iconBitmap;
    }

    /**
     * Leaves iconBitmap null, so only the int icon is available for display.
     */
    public FileBean(int icon, String fileName, String path, String lenght, boolean isDirectory) {
        this.icon = icon;
        this.fileName = fileName;
        this.path = path;
        this.lenght = lenght;
        this.isDirectory = isDirectory;
    }

    /**
     * For entries reached by Uri: icon stays 0, path stays null and isDirectory stays false.
     */
    public FileBean(String fileName, String lenght, Uri uri) {
        this.fileName = fileName;
        this.lenght = lenght;
        this.uri = uri;
    }

    /**
     * All fields start at their defaults, so the setters must fill whatever the caller needs.
     */
    public FileBean() {}
}
