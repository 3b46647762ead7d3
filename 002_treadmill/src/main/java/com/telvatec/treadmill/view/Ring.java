/*
 * Shows progress as a partial ring that starts at the bottom (90°) and sweeps clockwise, drawn as
 * stacked arcs forming a graded color band. The arcs are painted into a fixed 462 x 462 off-screen
 * bitmap, which onDraw scales to the view's square bounds. setTarget must be given a nonzero
 * target before update has any effect; each update clears the bitmap and redraws every arc at the
 * new angle.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 环形进度图
 */
public class Ring extends View {

    private final static String TAG = "Ring";

    private Paint mColorWheelPaint;

    /**
     * Sweep in degrees, number * 360 / target with integer division, so 30 of 120 gives 90.
     */
    private float mSweepAnglePer;

    private RectF mColorWheelRectangle = new RectF();
    private int targetRunningValue = 0;
    /**
     * One arc per entry, each drawn 1 px further inward; with stroke width 2 they overlap into a
     * solid band whose color varies from outer to inner edge.
     */
    private int[] colors = {-558674, -558674, -558674, -624210, -624210,
            -624210, -624466, -822873, -1086816, -1350758, -1548651,
            -1681263, -1813364, -2011255, -2077818, -2209405, -2340991,
            -2341505, -2407298, -2407298, -2407298, -2407298, -2472834,
            -2472834, -2472834, -2473090, -2473091, -2473091, -2473091,
            -2538627, -2538627, -2538627, -2538627, -2538627, -2538627,
            -2604164, -2604420, -2604420, -2604420, -2604420, -2604420,
            -2669956, -2669956, -2669957, -2669957, -2669957, -2669957,
            -2669957, -2669957};

    private Bitmap cacheBitmap;

    private Canvas cacheCanvas = null;

    public Ring(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public Ring(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Ring(Context context) {
        super(context);
        init();
    }

    /**
     * init
     */
    private void init() {
        mColorWheelPaint = new Paint();
        mColorWheelPaint.setColor(Color.rgb(247, 121, 174));
        mColorWheelPaint.setStyle(Paint.Style.STROKE);
        mColorWheelPaint.setStrokeCap(Paint.Cap.ROUND);
        mColorWheelPaint.setAntiAlias(true);
        mColorWheelPaint.setStrokeWidth(2);
        //Bitmap.Config.ARGB_8888 是32位的
        cacheBitmap = Bitmap.createBitmap(2*231, 2*231, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas();
        cacheCanvas.setBitmap(cacheBitmap);

        if (isInEditMode()) {
            mSweepAnglePer = 90;

            for (int i = 0; i < colors.length; ++i) {
                mColorWheelPaint.setColor(colors[i]);
                // Arc i is inset 20 + i px from every side of the bitmap.
                mColorWheelRectangle.set(20 + i, 20 + i, 462 - 20 - i, 462 - 20 - i);
                cacheCanvas.drawArc(mColorWheelRectangle, 90,
                        mSweepAnglePer, false, mColorWheelPaint);
            }
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Scales the whole cached bitmap into the view; onMeasure keeps the view square so the
        // ring is not stretched.
        mColorWheelRectangle.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(cacheBitmap, null, mColorWheelRectangle, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        int min = Math.min(width, height);
        Log.d(TAG, "min=" + min);
        setMeasuredDimension(min, min);
    }

    public void update(int number) {
        // Without a target nothing is redrawn, which also avoids dividing by zero below.
        if (targetRunningValue == 0)
            return;
        mSweepAnglePer = number * 360 / targetRunningValue;

        // Clears the previous ring first, since a shorter sweep would otherwise leave the old arc
        // visible.
        cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (int i = 0; i < colors.length; ++i) {

            mColorWheelPaint.setColor(colors[i]);
            mColorWheelRectangle.set(0 + 20 + i, 0 + 20 + i, 462 - 20 - i, 462 - 20 - i);
            cacheCanvas.drawArc(mColorWheelRectangle, 90, mSweepAnglePer,
                    false, mColorWheelPaint);
        }

        // invalidate, unlike postInvalidate, has to be called on the UI thread.
        this.invalidate();
    }

    public void setTarget(int number) {
        this.targetRunningValue = number;
    }
}
