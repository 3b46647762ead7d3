/*
 * Plots one of three sample series as a horizontally scrollable line chart, with mType choosing
 * the series. preDraw renders the x labels and the polyline once into an offscreen bitmap 25
 * view-widths wide. onDraw paints the fixed axes, grid and y labels directly, then copies the
 * bitmap shifted left by mOffsetX, so only the data and x labels scroll. onMeasure sets all
 * geometry before calling preDraw, and setData and showChart rebuild the bitmap, so it always
 * matches the current size and series. Horizontal drags move the offset only after
 * setCanMove(true).
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Chart extends View {
    private static final String TAG = "Chart";
    private static final int xPadding = 60;
    private static final int yPadding = 40;

    private int width;
    private int height;
    private int xAxisLength;
    private int xOrigin;//x原点
    private int yOrigin;//y原点
    private int xCellLength;//每个格子的宽度
    private int yCellHeight;//每个格子高度
    /**
     * xMax and yMax are pixel positions where the axes end, the right end of the x axis and the
     * top of the y axis, not data values.
     */
    private int xMax;//x轴最大值
    private int yMax;//y轴最大值
    private int xAxisCellNumber;//x轴格子数量
    private int yAxisCellNumber;//y轴格子数量

    /**
     * Contents are replaced by setData; the caller's lists are not kept.
     */
    private final List<Integer> strideData = new ArrayList<>();
    private final List<Integer> cadenceData = new ArrayList<>();
    private final List<Integer> touchdownTimeData = new ArrayList<>();

    private Paint mTablePaint, mDashPaint, mSpeedLine, mTextPaint;
    private Path mLinePath;

    private Bitmap cacheBitmap;

    private int mType = 0;

    /**
     * mOffsetX is the scroll distance in pixels into the cached bitmap; xInView is the last touch
     * x, used to turn each move into a delta.
     */
    private float xInView, mOffsetX = 0;

    private boolean mCanMove = false;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        draw(canvas, mType);
    }

    /**
     * The cache is drawn twice under different clips: once over the plot area above the x axis,
     * once over the label strip below it.
     */
    private void draw(Canvas canvas, int type) {
        drawBg(canvas, type);
        canvas.save();
        canvas.clipRect(xOrigin, 0, xOrigin + xAxisCellNumber * xCellLength, yOrigin);
        canvas.drawBitmap(cacheBitmap, -mOffsetX, 0, null);
        canvas.restore();
        // The strip is widened by 10 px on each side so labels centred on the first and last cell
        // edges are not cut off.
        canvas.clipRect(xOrigin - 10, yOrigin, xOrigin + xAxisCellNumber * xCellLength + 10, height);
        canvas.drawBitmap(cacheBitmap, -mOffsetX, 0, null);
    }

    private void preDraw(int type) {
        // Before measurement the sizes are 0 and no bitmap can be made, so nothing is cached yet.
        if (width <= 0 || height <= 0) return;
        // The bitmap is reallocated only when the view size changed; otherwise it is cleared and
        // reused.
        if (cacheBitmap == null || cacheBitmap.getWidth() != width * 25 || cacheBitmap.getHeight() != height)
            cacheBitmap = Bitmap.createBitmap(width * 25, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(cacheBitmap);
        // Clearing to transparent removes the previous series before the new one is drawn.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // 26 labels, 0 to 25, sit on cell boundaries xCellLength apart, covering the whole bitmap
        // width.
        for (int i = 0; i <= 25; i++) {  //x轴刻度文字
            canvas.drawText(i + "", xOrigin + i * xCellLength, yOrigin + 25, mTextPaint);
        }
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        List<Integer> data = strideData;
        // This local yMax is the top data value for the series and hides the pixel field of the
        // same name for the rest of this method.
        int xCellScale = 5, yMax = 240;
        if (type == 1) {
            data = cadenceData;
            xCellScale = 20;
            yMax = 240;
        } else if (type == 2) {
            data = touchdownTimeData;
            xCellScale = 5;
            yMax = 800;
        }
        if (data.size() > 1) {
            mLinePath.reset();
            for (int i = 0, len = data.size() - 1; i < len; i++) {
                int y = data.get(i);
                if (y > yMax) y = yMax;
                // Values are clipped to the top and scaled to the grid height: a stride of 120
                // with a top of 240 and 8 cells of 37 px gives 148 px above the axis.
                int yValue = (int) ((y / (float) (yMax)) * yAxisCellNumber * yCellHeight);
                float start_x, start_y, end_x, end_y;
                // Multiplying before the final division keeps the rounding to one step: with
                // xCellLength 1080 and scale 5, sample 200 lands at 200*1080*5/1000 = 1080 px, one
                // cell; scale 20 puts one cell every 50 samples.
                start_x = xOrigin + i * xCellLength * xCellScale / 1000;
                start_y = yOrigin - yValue;
                y = data.get(i + 1);
                if (y > yMax) y = yMax;
                yValue = (int) ((y / (float) (yMax)) * yAxisCellNumber * yCellHeight);
                end_x = xOrigin + (i + 1) * xCellLength * xCellScale / 1000;
                end_y = yOrigin - yValue;
                // Each segment starts with its own moveTo, so the path is a set of separate lines
                // between neighbouring samples.
                mLinePath.moveTo(start_x, start_y);
                mLinePath.lineTo(end_x, end_y);
            }
            canvas.drawPath(mLinePath, mSpeedLine);
        }
        canvas.setBitmap(null);
    }

    /**
     * Drawn straight onto the view each frame, so the axes, grid and y labels stay put while the
     * data scrolls.
     */
    private void drawBg(Canvas canvas, int type) {
        //x-line
        canvas.drawLine(xOrigin, yOrigin, xMax, yOrigin, mTablePaint);
        //y-line
        canvas.drawLine(xOrigin, yOrigin, xOrigin, yMax, mTablePaint);
        //格子
        for (int i = 1; i <= yAxisCellNumber; i++) {
            canvas.drawLine(xOrigin, yOrigin - i * yCellHeight, xOrigin + xCellLength * xAxisCellNumber, yOrigin - i * yCellHeight, mDashPaint);
        }
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        String yText = "步幅/cm";
        if (type == 1) {
            yText = "步频";
        } else if (type == 2) {
            yText = "触地时间/ms";
        }
        canvas.drawText(yText, xOrigin, yMax - 8, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("距离/km", xMax + 14, yOrigin + 20, mTextPaint);
        // Per-cell step of the y labels: 8 cells of 30 top out at 240, and of 100 at 800, matching
        // the top values preDraw scales to.
        int value = 30;
        if (type == 1) {
            value = 30;
        } else if (type == 2) {
            value = 100;
        }
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 1; i <= yAxisCellNumber; i++) {  //在y轴坐标的左侧显示y轴的刻度值
            canvas.drawText((i * value) + "", xOrigin - 8, yOrigin - i * yCellHeight + 8, mTextPaint);
        }
    }

    private void init() {
        // The cache holds all 25 cells of the x axis, far wider than a GPU texture may be, so the
        // view draws in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mTablePaint = new Paint();
        mTablePaint.setStrokeWidth(2);
        mTablePaint.setColor(Color.argb(179, 255, 255, 255));
        mTablePaint.setStyle(Paint.Style.STROKE);
        mTablePaint.setAntiAlias(true);
        mDashPaint = new Paint();
        mDashPaint.setStrokeWidth(1);
        mDashPaint.setColor(Color.argb(77, 255, 255, 255));
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setAntiAlias(true);
        mSpeedLine = new Paint();
        mSpeedLine.setStrokeWidth(3);
        mSpeedLine.setColor(Color.argb(255, 214, 25, 25));
        mSpeedLine.setStyle(Paint.Style.STROKE);
        mSpeedLine.setAntiAlias(true);
        mTextPaint = new Paint();
        mTextPaint.setStrokeWidth(1);
        mTextPaint.setTextSize(20);
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setAntiAlias(true);
        xAxisLength = 10;
        mLinePath = new Path();
        // Gives the layout editor's preview sample lines to draw.
        if (isInEditMode()) {
            strideData.add(0);
            strideData.add(80);
            strideData.add(110);
            strideData.add(100);
            strideData.add(80);
            strideData.add(78);
            strideData.add(90);
            strideData.add(220);
            strideData.add(80);
            strideData.add(110);
            strideData.add(100);
            strideData.add(80);
            strideData.add(78);
            strideData.add(90);
            strideData.add(140);
            for (int i = 0; i < 60; i++)
                cadenceData.add(i + 60);
            touchdownTimeData.add(100);
            touchdownTimeData.addAll(strideData);  //test
        }
    }

    /**
     * For a 1280 x 400 view: xOrigin 60, yOrigin 360, xMax 1160, yMax 40, xCellLength
     * (1160-60-20)/1 = 1080, yCellHeight (360-40-20)/8 = 37.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        xOrigin = xPadding;
        yOrigin = height - yPadding;
        xMax = width - 2 * xPadding;
        yMax = yPadding;
        // One x cell fills the visible plot area; the other cells of the cache are reached by
        // scrolling.
        xAxisCellNumber = 1;
        yAxisCellNumber = 8;
        xCellLength = (xMax - xOrigin - 20) / xAxisCellNumber;
        yCellHeight = (yOrigin - yMax - 20) / yAxisCellNumber;
        preDraw(mType);
    }

    /**
     * The series are copied in, the cache is rebuilt for the current type, and postInvalidate
     * queues the redraw.
     */
    public void setData(List<Integer> stride, List<Integer> cadence, List<Integer> touchdownTime) {
        strideData.clear();
        strideData.addAll(stride);
        cadenceData.clear();
        cadenceData.addAll(cadence);
        touchdownTimeData.clear();
        touchdownTimeData.addAll(touchdownTime);
        preDraw(mType);
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed even while scrolling is off, so they are not passed on to other
        // views.
        if (!mCanMove) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xInView = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging right lowers the offset, moving the view back toward the first samples.
                mOffsetX -= event.getX() - xInView;
                xInView = event.getX();
                updatePosition(mOffsetX);
                break;
        }
        return true;
    }

    /**
     * Limits the offset to the range from 0 to the end of the data. With 450 stride samples,
     * 450/200 = 2 whole cells of 1080 px give a limit of 2160 px; the integer division drops any
     * partial cell. The samples per cell, 200 or 50, match the x scale used in preDraw.
     */
    private void updatePosition(float x) {
        if (x < 0)
            x = 0;
        int times = 200;
        List<Integer> data = strideData;
        if (mType == 1) {
            data = cadenceData;
            times = 50;
        } else if (mType == 2) {
            data = touchdownTimeData;
        }
        float maxX = data.size() / times * xAxisCellNumber * xCellLength;
        // The clamped value is stored, so the next drag delta starts from inside the range.
        mOffsetX = x > maxX ? maxX : x;
        postInvalidate();
    }

    //0步幅分析，1步频分析，2触地时间分析
    public void showChart(int type) {
        // Out-of-range types fall back to 0; choosing the type already shown returns without
        // redrawing.
        if (type > 2 || type < 0)
            type = 0;
        if (type == mType) return;
        mType = type;
        Log.d(TAG, "type=" + type);
        preDraw(type);
        postInvalidate();
    }

    public void setCanMove(boolean canMove) {
        this.mCanMove = canMove;
    }
}
