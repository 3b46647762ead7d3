/*
 * Shows the image source clipped to the alpha of a mask drawable taken from the MaskImage
 * styleable attributes. The constructor, setImageResource and onMeasure each rebuild the shown
 * bitmap when a mask exists. dispose does this at the drawable's intrinsic size and dispose3 at
 * the exact measured size. Both draw the current drawable into a new ARGB bitmap, draw the mask
 * into a second bitmap, then composite the mask with DST_IN and set the result as the image
 * bitmap.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telvatec.treadmill.R;

public class MaskImage extends ImageView {

    private Drawable mDrawableMask;

    public MaskImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        // First, we should get all the resources, include src and mask.
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MaskImage, 0, 0);
        // Index 1 is the mask attribute's position in the R.styleable.MaskImage array.
        mDrawableMask = a.getDrawable(1);
        a.recycle();

        if (mDrawableMask != null) {
            dispose();
        }


    }

    private void dispose() {
        // Works on a copy made from the constant state, so setting bounds leaves the view's own
        // drawable untouched. The view must already have a drawable here, so src is needed
        // whenever a mask is given.
        Drawable drawable = getDrawable().getConstantState().newDrawable();
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, w, h);
        Bitmap maskBitmap = Bitmap.createBitmap(w,
                h, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(maskBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.DST_IN));
        drawable.draw(maskCanvas);

        mDrawableMask.setBounds(0, 0, w, h);


        Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);

        mDrawableMask.draw(resultCanvas);
        // DST_IN keeps the image pixels scaled by the mask's alpha, so areas where the mask is
        // transparent become transparent.
        maskCanvas.drawBitmap(resultBitmap, 0, 0, paint);

        paint.setXfermode(null);

        setImageBitmap(maskBitmap);
    }

    private void dispose3(int measuredW, int measuredH) {
        Drawable drawable = getDrawable().getConstantState().newDrawable();


        // Both the drawable and the mask are stretched to the measured size instead of their
        // intrinsic size.
        drawable.setBounds(0, 0, measuredW, measuredH);

        Bitmap maskBitmap = Bitmap.createBitmap(measuredW,
                measuredH, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(maskBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.DST_IN));
        drawable.draw(maskCanvas);

        mDrawableMask.setBounds(0, 0, measuredW, measuredH);


        Bitmap resultBitmap = Bitmap.createBitmap(measuredW, measuredH, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);

        mDrawableMask.draw(resultCanvas);
        maskCanvas.drawBitmap(resultBitmap, 0, 0, paint);

        paint.setXfermode(null);

        setImageBitmap(maskBitmap);

    }

    @Override
    public void setImageResource(int resId) {

        super.setImageResource(resId);
        if (mDrawableMask != null) {
            dispose();
        }

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // If either dimension is EXACTLY, both spec sizes are treated as the content size and
        // padding is added on top. For example, a 100x200 spec with 10 padding on each side
        // measures 120x220.
        if (widthMode == MeasureSpec.EXACTLY
                || heightMode == MeasureSpec.EXACTLY) {
            final int measuredW = MeasureSpec.getSize(widthMeasureSpec);
            final int measuredH = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(measuredW + getPaddingLeft() + getPaddingRight(), measuredH + getPaddingTop() + getPaddingBottom());
            // Masking is skipped for zero sizes, because Bitmap.createBitmap rejects a zero width
            // or height.
            if (mDrawableMask != null && measuredW > 0 && measuredH > 0) {
                dispose3(measuredW, measuredH);
            }
        } else {
            // Other modes fall back to ImageView's own measuring, with no re-masking.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
