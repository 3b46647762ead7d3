/*
 * Turns an array of drawable ids into ready-made ImageViews for a Gallery that seems endless.
 * createReflectedImages decodes each resource and stores one view per id, holding either a plain
 * copy or the image with a fading mirrored lower half beneath it. It has to run after construction
 * or setImagesId, because getView and getItem only hand out those stored views. getCount reports
 * Integer.MAX_VALUE and positions wrap by modulo, so the sequence repeats as the user scrolls.
 */
package com.telvatec.treadmill.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class ImageAdapterForGalleryFlow extends BaseAdapter {
	private Context mContext;

	private ImageView[] mImages;

	private Integer[] mImageIds;

	public ImageAdapterForGalleryFlow(Context context, Integer[] paramArray) {
		mContext = context;
		mImageIds = paramArray;
		mImages = new ImageView[paramArray.length];
	}

	/**
	 * Replaces the ids and starts a fresh, empty view array, so createReflectedImages has to run
	 * again before the gallery draws.
	 */
	public void setImagesId(Integer[] paramArray_id) {
		mImageIds = paramArray_id;
		mImages = new ImageView[paramArray_id.length];
	}

	// This function is used to create an array of mImages
	public void createReflectedImages(Boolean reflection) {
		// Pixels of empty space between the image and its reflection.
		final int reflectionGap = 4;
		if (!reflection) {
			int index = 0;
			for (int imageId : mImageIds) {
				Bitmap originalImage = BitmapFactory.decodeResource(mContext.getResources(), imageId);
				// Ids that fail to decode are skipped, and because index only advances on success,
				// their slots stay null at the end of the array.
				if (originalImage != null) {
					Bitmap bitmapCopy = Bitmap.createBitmap(originalImage.getWidth(), originalImage.getHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmapCopy);
					canvas.drawBitmap(originalImage, 0, 0, null);
					ImageView imageView = new ImageView(mContext);
					imageView.setImageBitmap(bitmapCopy);
					// 280 px wide; -1 is MATCH_PARENT for the height.
					imageView.setLayoutParams(new Gallery.LayoutParams(280, -1));
					mImages[index++] = imageView;
				}
			}
		} else {
			int index = 0;
			for (int imageId : mImageIds) {
				Bitmap originalImage = BitmapFactory.decodeResource(mContext.getResources(), imageId);
				if (originalImage != null) {
					int width = originalImage.getWidth();
					int height = originalImage.getHeight();
					Matrix matrix = new Matrix();
					// The vertical flip mirrors the bottom half of the image, taken from height /
					// 2 down.
					matrix.preScale(1, -1);
					Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width, height / 2,
							matrix, false);
					// Room for the image, the gap and the half-height reflection: a 200 px image
					// gives 200 + 4 + 100 = 304.
					Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 2 + reflectionGap),
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmapWithReflection);
					canvas.drawBitmap(originalImage, 0, 0, null);
					canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
					Paint paint = new Paint();
					LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0,
							bitmapWithReflection.getHeight(), 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
					paint.setShader(shader);
					// DST_IN keeps the pixels already drawn but scales their alpha by the
					// gradient, so the lower area fades from partly opaque to transparent.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					canvas.drawRect(0, height, width, bitmapWithReflection.getHeight(), paint);
					ImageView imageView = new ImageView(mContext);
					imageView.setImageBitmap(bitmapWithReflection);
					imageView.setLayoutParams(new Gallery.LayoutParams(280, -1));
					mImages[index++] = imageView;
				}
			}
		}
	}

	private Resources getResources() {
		return null;
	}

	public int getCount() {

		// Positions wrap so the gallery can scroll without end: with 3 images, position 7 shows
		// image 1. The id array must be non-empty for the modulo.
		return Integer.MAX_VALUE;
	}

	public long getItemId(int position) {

		return position;
	}

	public Object getItem(int position) {

		return mImages[position % mImages.length];
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return mImages[position % mImages.length];
	}
}
