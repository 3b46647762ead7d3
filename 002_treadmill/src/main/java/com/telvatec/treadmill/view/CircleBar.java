/*
 * Draws a round progress gauge: a full background ring, a coloured arc for the done part and three
 * centred text lines for progress, title and target. setTarget picks the mode and builds the fixed
 * strings. update turns a value into the arc sweep and the progress text, so setTarget has to come
 * first. onMeasure makes the view square and scales every size from a 500 px layout through
 * Textscale.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.telvatec.treadmill.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CircleBar extends View {
    private static final String TAG = "CircleBar";

    public static final int RUN_ROAD = 1;
    public static final int TIME = 2;
    public static final int DISTANCE = 3;
    public static final int CALORIES = 4;
    public static final int STEPS = 5;

    /**
     * The target in the units that update receives; the lap mode sets it to 0 and uses a fixed 400
     * instead.
     */
    private int targetRunningValue;
    private int targetType;

    private Paint mDefaultWheelPaint, mColorWheelPaint, mTextP, mTextAlreadyComplete, mTextTarget;
    private RectF mColorWheelRectangle = new RectF();
    private float mSweepAnglePer;
    private float stepnumber_y, mPercent_y, Text_y;

    private String targetString = "";
    private String alreadyCompleteString = " ";
    private String titleString = "";

    /**
     * US symbols keep '.' as the decimal separator, so Float.parseFloat can read the formatted
     * text back in any locale.
     */
    private DecimalFormat fnum = new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US));

    public CircleBar(Context context) {
        super(context);
        init();
    }

    public CircleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mColorWheelPaint = new Paint();
        mColorWheelPaint.setColor(Color.rgb(0x80, 0xff, 0));
        mColorWheelPaint.setStyle(Paint.Style.STROKE);
        mColorWheelPaint.setStrokeCap(Paint.Cap.ROUND);
        mColorWheelPaint.setAntiAlias(true);
        mDefaultWheelPaint = new Paint();
        mDefaultWheelPaint.setColor(Color.rgb(0x2, 0x2e, 0x35));
        mDefaultWheelPaint.setStyle(Paint.Style.STROKE);
        mDefaultWheelPaint.setStrokeCap(Paint.Cap.ROUND);
        mDefaultWheelPaint.setAntiAlias(true);

        mTextP = new Paint();
        mTextP.setAntiAlias(true);
        mTextP.setColor(Color.rgb(0xf9, 0xf5, 0x00));

        mTextAlreadyComplete = new Paint();
        mTextAlreadyComplete.setAntiAlias(true);
        mTextAlreadyComplete.setColor(Color.WHITE);

        mTextTarget = new Paint();
        mTextTarget.setAntiAlias(true);
        mTextTarget.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Android measures angles clockwise from 3 o'clock, so the progress arc starts at the
        // bottom of the ring and grows clockwise.
        canvas.drawArc(mColorWheelRectangle, 0, 359, false, mDefaultWheelPaint);
        canvas.drawArc(mColorWheelRectangle, 90, mSweepAnglePer, false, mColorWheelPaint);
        // Each text line is centred on the ring by moving left half its measured width.
        canvas.drawText(alreadyCompleteString, mColorWheelRectangle.centerX() - mTextP.measureText(alreadyCompleteString) / 2f, mPercent_y, mTextP);
        canvas.drawText(titleString, mColorWheelRectangle.centerX() - mTextAlreadyComplete.measureText(titleString) / 2f, stepnumber_y, mTextAlreadyComplete);
        canvas.drawText(targetString, mColorWheelRectangle.centerX() - mTextTarget.measureText(targetString) / 2f, Text_y, mTextTarget);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The smaller side is used for both sides, keeping the ring round.
        final int min = Math.min(width, height);
        setMeasuredDimension(min, min);
        // At a 500 px side the stroke is 40 px and the oval is inset 42 px; at 250 px both halve.
        // The inset leaves room for the stroke, which is centred on the oval's edge, and for the
        // shadow.
        float rwidth = Textscale(40f, min);
        float inset = Textscale(2f, min);
        mColorWheelRectangle.set(rwidth + inset, rwidth + inset, min - rwidth - inset, min - rwidth - inset);
        mTextAlreadyComplete.setTextSize(Textscale(50f, min));
        mTextP.setTextSize(Textscale(115f, min));
        mTextTarget.setTextSize(Textscale(45f, min));
        stepnumber_y = Textscale(190f, min);
        mPercent_y = Textscale(300f, min);
        Text_y = Textscale(360f, min);
        mColorWheelPaint.setStrokeWidth(rwidth);
        mDefaultWheelPaint.setStrokeWidth(rwidth - Textscale(2f, min));
        mDefaultWheelPaint.setShadowLayer(Textscale(10f, min), 0.0f, 0.0f, Color.rgb(0x7f, 0x7f, 0x7f));
    }

    public void update(int val) {
        if (targetType == RUN_ROAD) {
            // Lap mode: 1000 gives 2 whole laps shown as text, and the remaining 200 sweeps 180
            // degrees.
            alreadyCompleteString = (val / 400) + "";
            mSweepAnglePer = (val % 400) * 360.0f / 400.0f;
        } else {
            // Formatting to one decimal and parsing back rounds the percentage: 1000 of 3000 shows
            // 33.3%. Only the text is capped at 100%.
            float change = Float.parseFloat(fnum.format((val * 100f / targetRunningValue)));
            if (change > 100.0f) change = 100.0f;
            alreadyCompleteString = change + "%";
            // Integer arithmetic: 1500 of 3000 gives 1500*360/3000 = 180 degrees, with the
            // fraction dropped before the float conversion.
            mSweepAnglePer = val * 360 / targetRunningValue;
        }
        // With round caps, the 1 degree minimum leaves a visible dot at zero progress.
        if (mSweepAnglePer < 1.0f) mSweepAnglePer = 1.0f;
        invalidate();
    }

    /**
     * Builds the target and title lines from string resources, dividing the target by 60, 1000 or
     * 10 before the minute, kilometre and kCal labels. An unknown type stores the type and value
     * but leaves the strings as they were.
     */
    public void setTarget(int target, int TargetType) {
        this.targetRunningValue = target;
        this.targetType = TargetType;
        if (TargetType == RUN_ROAD) {   //circle
            targetString = getContext().getString(R.string.sigle_circle) + "400" + getContext().getString(R.string.meter);
            titleString = getContext().getString(R.string.already_complete_circle);
            // Lap progress comes from the fixed 400 in update, not from the target.
            targetRunningValue = 0;
        } else if (TargetType == TIME) {    //min
            targetString = getContext().getString(R.string.target) + (target / 60) + getContext().getString(R.string.minute);
            titleString = getContext().getString(R.string.already_complete);
        } else if (TargetType == DISTANCE) {
            targetString = getContext().getString(R.string.target) + Float.parseFloat(fnum.format((float) target / 1000f)) + getContext().getString(R.string.kilometer);
            titleString = getContext().getString(R.string.already_complete);
        } else if (TargetType == CALORIES) {    //kCal
            targetString = getContext().getString(R.string.target) + (target / 10) + getContext().getString(R.string.kCalories);
            titleString = getContext().getString(R.string.already_complete);
        } else if (TargetType == STEPS) { //step
            targetString = getContext().getString(R.string.target) + target + getContext().getString(R.string.steps);
            titleString = getContext().getString(R.string.already_complete);
        }
    }

    /**
     * Only the paints change; the new colours show on the next draw.
     */
    public void setColor(int doneColor, int undoneColor) {
        mColorWheelPaint.setColor(doneColor);
        mDefaultWheelPaint.setColor(undoneColor);
    }

    /**
     * Scales a size from a 500 px layout: 115 at a 300 px side gives 69.
     */
    public float Textscale(float font, float min) {
        final float srcmin = 500.0f;
        return min * (font / srcmin);
    }
}
