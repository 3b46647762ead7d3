/*
 * Static bitmap helpers. set_photo writes a bitmap as a PNG into the Utility.photo_SDcare
 * directory, creating that directory with a .nomedia marker the first time. get_photo decodes an
 * image file at a reduced sample size and scales the result to an exact width and height.
 */
package com.telvatec.treadmill.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageUtil {

    /**
     * 保存bitmap图片到指定图片目录下
     *
     * @param bitname
     * @param mBitmap
     * @return
     */
    public static Bitmap set_photo(String bitname, Bitmap mBitmap) {


        // File names are appended straight onto Utility.photo_SDcare, so that path must end with a
        // separator for files to land inside the directory.
        File file = new File(Utility.photo_SDcare);
        if (!file.exists()) {


            file.mkdirs();
            try {
                // A .nomedia file tells the Android media scanner to skip this directory. It is
                // created only when the directory itself is first made.
                File file1 = new File(Utility.photo_SDcare + ".nomedia");
                file1.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File f = new File(Utility.photo_SDcare + bitname);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);

            // PNG is lossless, so the quality argument 100 has no effect on the output.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            fOut.flush();

            fOut.close();

            // The same input bitmap is returned whether or not the write succeeded, so callers
            // cannot detect a failure from the return value.
            return mBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return mBitmap;
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 缩放图片
     * @param pathname 图片路径
     * @param width    图片宽
     * @param height   图片高
     * @return
     */
    public static Bitmap get_photo(String pathname, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;//不加载bitmap到内存中
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(pathname, options);
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        // Non-positive bounds mean the file could not be decoded as an image, and null is
        // returned.
        if (outWidth <= 0 || outHeight <= 0) {
            return null;
        }
        float scaleWidth = 0.f, scaleHeight = 0.f;
        // Example: a 2000×1000 source for a 500×500 target gives ratios 4 and 2, so inSampleSize
        // is 4 and the decode is 500×250. If the source already fits, both stay 0, which the
        // decoder treats as 1.
        if (outWidth > width || outHeight > height) {
            scaleWidth = (float) outWidth / width;
            scaleHeight = (float) outHeight / height;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = (int) Math
                .max(scaleWidth, scaleHeight);
        WeakReference<Bitmap> weak = new WeakReference<Bitmap>(
                BitmapFactory.decodeFile(pathname, options));
        // The decoded bitmap is then scaled to exactly width × height, so the aspect ratio is not
        // kept. In the example above, 500×250 is stretched to 500×500.
        return Bitmap.createScaledBitmap(weak.get(), width, height, true);
    }

}
