/*
 * Pairs a wallpaper image Uri with its Drawable; GlobleConfig keeps one instance in a static
 * field.
 */
package com.telvatec.treadmill.bean;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class Wallpaper {

    public Uri ImageUri;
    public Drawable drawable;

    public Wallpaper(Uri image, Drawable drawable) {
        this.ImageUri = image;
        this.drawable = drawable;
    }
}
