/*
 * Renders a treadmill program as a bar chart of mProgramSegment (20) segments. Each segment has a
 * wide speed bar with a narrower incline bar drawn inside it, and the user can drag on the chart
 * to edit one of the two series. onMeasure computes the grid geometry and paints axes, scale
 * labels, legend and dashed grid once into a cached bitmap; onDraw copies that bitmap and draws
 * the bars from speedBuffer and inclineBuffer on top. Touch events map the pointer to a segment
 * and a height, convert the height to a clamped value and write it into the buffer chosen by
 * mSelect. Measurement must happen before the first draw, because onDraw relies on the cached
 * bitmap and the computed geometry.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;

import java.util.Locale;

public class ProgramChart2 extends View {

    private final static String TAG = "ProgramChart";
    private final static int xPadding = 30;
    private final static int yPadding = 30;
    private final static int xGap = 10;
    private int width, height;
    /**
     * Which series touch editing changes: 1 edits speed, 2 edits incline, and any other value only
     * selects a segment without changing values; set through setCanAdjust.
     */
    private int mSelect;
    private int xCellLenght;
    private int xAxisCellNumber; //x轴分隔份数
    private int yAxisCellNumber; //y轴分隔份数
    private int yCellHeight;
    private int xOrigin, yOrigin;  //x轴原点,y轴原点
    private int xMax, yMax;  //x轴最远其点,y轴最远其点
    /**
     * Read from Treadmill in init; the speed axis full scale is derived from the maximum, and drag
     * edits are clamped to both limits.
     */
    private int limitSpeedMin, limitSpeedMax;
    private int mMinIncline = AppConfig.MinIncline, mMaxIncline = Treadmill.getMaxIncline();
    /**
     * Segment whose value label is drawn while a finger is down; becomes -1 when the touch lies
     * outside the plot, which matches no segment, so no label appears.
     */
    private int mCurrentSegment = 8;
    private Paint mTablePaint, mTextPaint, mSpeedChartPaint, mInclineChartPaint, mDashPaint, mValueTextPaint;
    /**
     * Per-segment values; speed is shown as value / 10 (a stored 65 is labelled 6.5), incline as
     * the stored integer.
     */
    private short[] speedBuffer, inclineBuffer;
    private static int mProgramSegment = 20;
    /**
     * Axes, labels, legend and grid painted by DrawBg; rebuilt on every measure and on setColor so
     * it matches the current size and paints.
     */
    private Bitmap cacheBitmap;
    private boolean mDrawCurrentSegment, ImperialUnit;

    public ProgramChart2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        speedBuffer = new short[mProgramSegment];
        inclineBuffer = new short[mProgramSegment];
        init();
    }

    public ProgramChart2(Context context, AttributeSet attrs) {
        super(context, attrs);
        speedBuffer = new short[mProgramSegment];
        inclineBuffer = new short[mProgramSegment];
        init();
    }

    public ProgramChart2(Context context) {
        super(context);
        speedBuffer = new short[mProgramSegment];
        inclineBuffer = new short[mProgramSegment];
        init();
    }

    void init() {
        mTablePaint = new Paint();
        mTablePaint.setStrokeWidth(2);
        mTablePaint.setColor(0xffffffff);
        mTablePaint.setStyle(Paint.Style.STROKE);
        mTablePaint.setAntiAlias(true);

        mTextPaint = new Paint();
        mTextPaint.setStrokeWidth(1);
        mTextPaint.setTextSize(20);
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setAntiAlias(true);

        mValueTextPaint = new Paint();
        mValueTextPaint.setStrokeWidth(1);
        mValueTextPaint.setTextSize(20);
        mValueTextPaint.setColor(0xffffffff);
        mValueTextPaint.setAntiAlias(true);
        mValueTextPaint.setTextAlign(Paint.Align.CENTER);

        mSpeedChartPaint = new Paint();
        mSpeedChartPaint.setColor(Color.argb(255, 16, 255, 0));
        mSpeedChartPaint.setStyle(Paint.Style.FILL);
        mInclineChartPaint = new Paint();
        mInclineChartPaint.setColor(Color.argb(255, 16, 127, 0));
        mInclineChartPaint.setStyle(Paint.Style.FILL);

        mDashPaint = new Paint();
        mDashPaint.setStrokeWidth(1);
        mDashPaint.setColor(Color.rgb(16, 128, 128));
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setAntiAlias(true);
        DashPathEffect dash = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        mDashPaint.setPathEffect(dash);

        // Sample values used only in the layout editor preview; the last four incline entries stay
        // 0.
        if (isInEditMode()) {

            speedBuffer[0] = 20;
            speedBuffer[1] = 30;
            speedBuffer[2] = 40;
            speedBuffer[3] = 50;
            speedBuffer[4] = 60;
            speedBuffer[5] = 70;
            speedBuffer[6] = 80;
            speedBuffer[7] = 90;
            speedBuffer[8] = 20;
            speedBuffer[9] = 30;
            speedBuffer[10] = 40;
            speedBuffer[11] = 50;
            speedBuffer[12] = 60;
            speedBuffer[13] = 70;
            speedBuffer[14] = 80;
            speedBuffer[15] = 90;
            speedBuffer[16] = 20;
            speedBuffer[17] = 30;
            speedBuffer[18] = 40;
            speedBuffer[19] = 50;

            inclineBuffer[0] = 3;
            inclineBuffer[1] = 4;
            inclineBuffer[2] = 5;
            inclineBuffer[3] = 6;
            inclineBuffer[4] = 7;
            inclineBuffer[5] = 8;
            inclineBuffer[6] = 9;
            inclineBuffer[7] = 10;
            inclineBuffer[8] = 7;
            inclineBuffer[9] = 8;
            inclineBuffer[10] = 9;
            inclineBuffer[11] = 10;
            inclineBuffer[12] = 3;
            inclineBuffer[13] = 4;
            inclineBuffer[14] = 5;
            inclineBuffer[15] = 6;
        }

        mDrawCurrentSegment = true;
        limitSpeedMin = Treadmill.getMinSpeed();
        limitSpeedMax = Treadmill.getMaxSpeed();
        mMaxIncline = Treadmill.getMaxIncline();
        mSelect = 0;
        ImperialUnit = GlobleConfig.ImperialUnit;
    }

    /**
     * True between ACTION_DOWN and ACTION_UP or CANCEL; gates both MOVE handling and drawing of
     * the value label.
     */
    private boolean down = false;

    /**
     * Allocates a new width x height bitmap and paints the static parts of the chart into it;
     * needs the geometry fields from onMeasure, and a zero width or height makes
     * Bitmap.createBitmap throw.
     */
    private void DrawBg() {
        cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(cacheBitmap);

        //画x轴
        canvas.drawLine(xOrigin, yOrigin, xMax, yOrigin, mTablePaint);
        //画y轴
        canvas.drawLine(xOrigin, yOrigin, xOrigin, yMax, mTablePaint);
        //画右边框线
        canvas.drawLine(xMax, yOrigin, xMax, yMax, mTablePaint);

        //左右两条竖轴顶端的箭头
        canvas.drawLine(xOrigin, yMax, xOrigin + 6, yMax + 12, mTablePaint);
        canvas.drawLine(xOrigin, yMax, xOrigin - 6, yMax + 12, mTablePaint);

        canvas.drawLine(xMax, yMax, xMax + 6, yMax + 12, mTablePaint);
        canvas.drawLine(xMax, yMax, xMax - 6, yMax + 12, mTablePaint);

        //画y轴的文字
        int maxSpeed = (int) Math.ceil((double) (limitSpeedMax - 0) / (double) 80.0);
        // Each speed grid step is ceil(limitSpeedMax / 80) display units, so with limitSpeedMax
        // 200 the step is 3 and the left labels read 0, 3, ... 24, the same full scale the bars
        // use (240 stored units).
        for (int i = 0; i <= yAxisCellNumber; ++i) {
            String scaleValue = Integer.toString(i * maxSpeed);

            // Labels of two or more characters start 6 px further left so they stay clear of the y
            // axis.
            canvas.drawText(
                    scaleValue,
                    scaleValue.length() >= 2 ? xPadding - 26 : xPadding - 20,
                    yOrigin - yCellHeight * i + 8, mTextPaint);
        }

        // The incline scale starts at mMinIncline and steps by ceil((max - min) / 8); for min 0
        // and max 15 the step is 2 and the right labels read 0, 2, ... 16.
        int maxIncline = (int) Math.ceil((double) (mMaxIncline - mMinIncline)
                / (double) 8.0);
        for (int i = 0; i <= yAxisCellNumber; ++i) {
            String scaleValue = Integer.toString(mMinIncline + i * maxIncline);
            // Single-character labels sit at xMax + 9, longer ones at xMax + 3 (xPadding / 10).
            canvas.drawText(
                    scaleValue,
                    scaleValue.length() < 2 ? xMax + 9 : xMax
                            + xPadding / 10, yOrigin - yCellHeight * i + 8,
                    mTextPaint);
        }

        // Speed legend square, filled with the speed paint, just left of the speed caption in the
        // top-left corner.
        canvas.drawRect(xPadding - 20, 5, xPadding - 5, 20, mSpeedChartPaint);
        canvas.drawText(ImperialUnit ? getContext().getString(R.string.speed_table_mi)
                        : getContext().getString(R.string.speed_table),
                xPadding, yMax - 10, mTextPaint);

        canvas.drawText(getContext().getString(R.string.segment), xMax / 2,
                yOrigin + 23, mTextPaint);
        // Incline caption width less 20, used to place the caption and its legend square near the
        // right edge.
        float inclineOffset = mTextPaint.measureText(getContext().getString(
                R.string.incline_table)) - 20;

        canvas.drawRect(xMax - inclineOffset - 20, 5, xMax - inclineOffset - 5,
                20, mInclineChartPaint);
        canvas.drawText(getContext().getString(R.string.incline_table), xMax
                        - inclineOffset, yMax - 10,
                mTextPaint);

        // Dashed horizontal grid lines at each y step above the x axis.
        for (int i = 1; i <= yAxisCellNumber; ++i) {
            canvas.drawLine(xOrigin, yOrigin - i * yCellHeight, xOrigin
                            + xCellLenght * xAxisCellNumber,
                    yOrigin - yCellHeight * i, mDashPaint);

        }

    }

    /**
     * Derives the plot geometry from the measured size, then rebuilds the cached background. With
     * 800 x 400: yOrigin is 370, yCellHeight is (370 - 30 - 20) / 8 = 40, xCellLenght is (800 -
     * 80) / 20 = 36, and xMax is 30 + 10 + 720 = 760.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        xOrigin = xPadding;
        yOrigin = height - yPadding;
        yMax = yPadding;
        xAxisCellNumber = mProgramSegment;
        yAxisCellNumber = 8;
        yCellHeight = (yOrigin - yPadding - 20) / yAxisCellNumber;
        xCellLenght = (width - xPadding - xPadding - 20) / xAxisCellNumber;
        xMax = xPadding + xGap + xCellLenght * xAxisCellNumber;
        DrawBg();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Requires cacheBitmap from onMeasure; drawing before a measure would pass null here.
        canvas.drawBitmap(cacheBitmap, 0, 0, mTablePaint);
        for (int i = 0; i < mProgramSegment; ++i) {
            // Bar i starts at xOrigin + xGap + i * cell and ends xGap short of the next bar's
            // start, leaving a gap between neighbours.
            float left = xOrigin + xCellLenght * i + xGap;
            // 速度图
            int speedYLen = 80
                    * (int) Math
                    .ceil((double) (limitSpeedMax - 0) / (double) 80.0);
            // Bar height is the value divided by the full scale of the whole y axis; with step 3
            // (full scale 240), a value of 120 fills half the plot, 4 of the 8 cells.
            float speedDiff = (float) (speedBuffer[i] - 0) / speedYLen;
            float top = yOrigin - speedDiff * yAxisCellNumber * yCellHeight;
            float right = left + xCellLenght - xGap;
            canvas.drawRect(left, top, right, yOrigin, mSpeedChartPaint);
            // 数值文字的位置以速度柱为准
            float textX = left + (right - left) / 2;
            float speedTop = top;

            // 坡度图（内部）
            left += 5;
            // The incline bar starts 5 px inside the speed bar and is one more xGap narrower, so
            // both stay visible; its height is (value - mMinIncline) over 8 incline steps.
            int inclineYLen = 8
                    * (int) Math.ceil((double) (mMaxIncline - mMinIncline)
                    / (double) 8.0);
            float inclineDiff = (float) (inclineBuffer[i] - mMinIncline)
                    / (float) inclineYLen;
            top = yOrigin - inclineDiff * yAxisCellNumber * yCellHeight;
            right = left + xCellLenght - xGap - xGap;
            canvas.drawRect(left, top, right, yOrigin, mInclineChartPaint);
            // While touching, the selected segment shows its value 20 px above the matching bar
            // top, speed as value / 10 with one decimal and incline as an integer.
            if (down) {
                if (i == mCurrentSegment) {
                    if (mSelect == 1) {
                        String text = String.format(Locale.US, "%.1f", speedBuffer[i] / 10f);
                        canvas.drawText(text, textX,
                                speedTop - 20, mValueTextPaint);
                    } else if (mSelect == 2) {
                        String text = String.format(Locale.US, "%d", inclineBuffer[i]);
                        canvas.drawText(text, textX,
                                top - 20, mValueTextPaint);
                    }
                }

            }
        }
    }

    /**
     * Copies the first speedBuffer.length entries; a shorter array throws
     * ArrayIndexOutOfBoundsException and a longer one is truncated. postInvalidate lets this be
     * called from a non-UI thread.
     */
    public void setSpeedValues(short[] values) {

        for (int i = 0; i < speedBuffer.length; i++) {
            speedBuffer[i] = values[i];
        }
        postInvalidate();
    }

    public void setInclineValues(short[] values) {
        for (int i = 0; i < inclineBuffer.length; i++) {
            inclineBuffer[i] = values[i];
        }
        postInvalidate();
    }

    /**
     * Same copy rules as the single-series setters, applied to both arrays before one redraw.
     */
    public void setValues(short[] Speedvalues, short[] Inclinevalues) {
        for (int i = 0; i < speedBuffer.length; i++) {
            speedBuffer[i] = Speedvalues[i];
        }
        for (int i = 0; i < inclineBuffer.length; i++) {
            inclineBuffer[i] = Inclinevalues[i];
        }
        postInvalidate();
    }

    /**
     * Each row holds one segment as {speed, incline}; when the row count differs, the buffers are
     * replaced by new arrays, so arrays returned earlier by the getters no longer track the chart.
     */
    public void setValues(short[][] values) {
        if (values.length != speedBuffer.length) {
            speedBuffer = new short[values.length];
            inclineBuffer = new short[values.length];
        }

        for (int i = 0; i < values.length; i++) {
            speedBuffer[i] = values[i][0];
            inclineBuffer[i] = values[i][1];
        }
        postInvalidate();
    }

    public void setCanAdjust(int sel) {
        mSelect = sel;
    }

    /**
     * Returns the live buffer, not a copy: touch edits appear in it, and writes to it show on the
     * next redraw.
     */
    public short[] getSpeedValues() {
        return speedBuffer;
    }

    public short[] getInclineValues() {
        return inclineBuffer;
    }

    /**
     * set color of speed andincline chart.
     */
    public void setColor(int colorSpeed, int colorIncline) {
        mSpeedChartPaint.setColor(colorSpeed);
        mInclineChartPaint.setColor(colorIncline);
        // The legend squares use these paints, so the cached background is repainted once it
        // exists; before the first measure, only the paints change.
        if (cacheBitmap != null) {
            DrawBg();
        }
        postInvalidate();
    }

    /**
     * Always returns true so the view keeps receiving MOVE and UP after DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                down = true;
                mCurrentSegment = getSelectedSegment(event.getX(), event.getY());
                if (mSelect == 1) {
                    adjustSpeedValue(mCurrentSegment, event.getY());
                } else if (mSelect == 2) {
                    adjustInclineValue(mCurrentSegment, event.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Ignores moves that did not start with a DOWN on this view.
                if (!down)
                    return true;
                mCurrentSegment = getSelectedSegment(event.getX(), event.getY());
                if (mSelect == 1) {
                    adjustSpeedValue(mCurrentSegment, event.getY());
                } else if (mSelect == 2) {
                    adjustInclineValue(mCurrentSegment, event.getY());
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                down = false;
                // Redraws after one second so the value label, drawn only while down, disappears.
                postInvalidateDelayed(1000);
                break;
        }
        return true;
    }

    /**
     * 返回指定的点所在的分段，不在图表区域内时返回-1
     */
    private int getSelectedSegment(float x, float y) {
        // Top of the plot area; points above it, below the x axis, or on or beyond the left and
        // right borders count as outside.
        int offsetY = yOrigin - yAxisCellNumber * yCellHeight;
        if (y < offsetY || y > yOrigin)
            return -1;
        if (x <= xOrigin || x >= xMax)
            return -1;

        // Hit columns split the whole span including xGap evenly. With xCellLenght 36 and xMax
        // 760, each is 730 / 20 = 36 px, and x = 400 gives (400 - 30) / 36 = 10; the clamp puts a
        // point near the right border, such as x = 759 giving 20, into segment 19.
        int segmentSize = (xMax - xOrigin) / mProgramSegment;
        int posX = (int) ((x - xOrigin) / segmentSize);

        if (posX >= mProgramSegment)
            posX = mProgramSegment - 1;
        return posX;
    }

    /**
     * 调整指定分段的速度
     */
    private void adjustSpeedValue(int segment, float y) {
        // Maps the touch height linearly onto 0 .. full scale: with full scale 240, plot height
        // 320 and yOrigin 370, y = 210 gives round(240 * 160 / 320) = 120, which is then clamped
        // to the speed limits.
        if (segment == -1)
            return;
        int offsetValue = 80            //y轴满量程对应的速度值
                * (int) Math.ceil((double) (limitSpeedMax + 0) /
                (double) 80.0);
        int value = Math.round(offsetValue * ((yOrigin - y)) //按手势到原点的高度占y轴总高度的比例换算成值
                / (yAxisCellNumber * yCellHeight));   //y轴总高度

        if (value < limitSpeedMin)
            value = limitSpeedMin;
        if (value > limitSpeedMax)
            value = limitSpeedMax;

        speedBuffer[segment] = (short) value;

        Log.d(TAG, "speed value=" + value);
        postInvalidate();
    }

    /**
     * 调整指定分段的坡度
     */
    private void adjustInclineValue(int segment, float y) {
        // Uses the same linear mapping against 8 incline steps and clamps the result into
        // mMinIncline .. mMaxIncline.
        if (segment == -1)
            return;

        int offsetValue = 8
                * (int) Math.ceil((double) (mMaxIncline - mMinIncline)
                / (double) 8.0);
        int value = Math.round(offsetValue * ((yOrigin - y))
                / (yAxisCellNumber * yCellHeight));
        if (value < mMinIncline)
            value = mMinIncline;
        if (value > mMaxIncline)
            value = mMaxIncline;

        inclineBuffer[segment] = (short) value;

        Log.d(TAG, "incline value=" + value);
        postInvalidate();
    }

}
