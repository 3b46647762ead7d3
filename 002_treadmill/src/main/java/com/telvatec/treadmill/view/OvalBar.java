/*
 * Draws a progress gauge: a pill-shaped track, a progress arc starting at 90 degrees, and three
 * centred text lines. setTarget chooses the target type and builds the title and target strings.
 * update then turns the current value into either a lap count or a percentage, plus a sweep angle.
 * onMeasure scales every size from the smaller view side via Textscale, with 500 as the reference
 * size. setTarget must come before update, because update divides by the stored target.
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

public class OvalBar extends View {

	private static final String TAG = "CircleBar";

	/**
	 * Target types passed to setTarget and checked in update.
	 */
	public static final int RUN_ROAD = 1;
	public static final int TIME = 2;
	public static final int DISTANCE = 3; // 目标跑步距离
	public static final int CALORIES = 4;
	public static final int STEPS = 5;
	/**
	 * Arc sweep in degrees, kept at 1 or more by update.
	 */
	private float mSweepAnglePer;
	private RectF mColorWheelRectangle = new RectF();
	private Paint mColorWheelPaint;
	private Paint mDefaultWheelPaint;
	private Paint mTextP;
	private Paint mTextAlreadyComplete; // 画已经目标完成的进度
	private Paint mTextTarget; // 画目标
	private float mPercent_y; // 进度的y位置
	private float stepnumber_y; // 已经完成的y位置
	private float Text_y; // 目标的y位置
	private int targetType;

	private String targetString = "";
	private String alreadyCompleteString = " ";
	private int targetRunningValue;
	/**
	 * US symbols keep '.' as the decimal separator so Float.parseFloat can read the text back.
	 * "#.0" gives one decimal, e.g. 12.345 becomes "12.3".
	 */
	private DecimalFormat fnum = new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US));
	private String titleString = "";

	public OvalBar(Context context) {
		super(context);
		init();
	}

	public OvalBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OvalBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mColorWheelPaint = new Paint();
		mColorWheelPaint.setColor(Color.rgb(128, 255, 00));
		mColorWheelPaint.setStyle(Paint.Style.STROKE);
		mColorWheelPaint.setStrokeCap(Paint.Cap.ROUND);
		mColorWheelPaint.setAntiAlias(true);

		mDefaultWheelPaint = new Paint();
		mDefaultWheelPaint.setColor(Color.rgb(2, 46, 53));
		mDefaultWheelPaint.setStyle(Paint.Style.STROKE);
		mDefaultWheelPaint.setStrokeCap(Paint.Cap.ROUND);
		mDefaultWheelPaint.setAntiAlias(true);

		mTextP = new Paint();
		mTextP.setAntiAlias(true);
		mTextP.setColor(Color.rgb(249, 245, 0));

		mTextAlreadyComplete = new Paint();
		mTextAlreadyComplete.setAntiAlias(true);
		mTextAlreadyComplete.setColor(Color.WHITE);

		mTextTarget = new Paint();
		mTextTarget.setAntiAlias(true);
		mTextTarget.setColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// A corner radius of half the height makes both ends semicircular.
		canvas.drawRoundRect(mColorWheelRectangle,
				mColorWheelRectangle.height() / 2, mColorWheelRectangle.height() / 2, mDefaultWheelPaint);
		canvas.drawArc(mColorWheelRectangle, 90, mSweepAnglePer, false, mColorWheelPaint);
		// The top text is the progress value, centred horizontally by subtracting half its
		// measured width.
		canvas.drawText(alreadyCompleteString, mColorWheelRectangle.centerX()
				- mTextP.measureText(String.valueOf(alreadyCompleteString)) / 2f, mPercent_y, mTextP);
		canvas.drawText(titleString, mColorWheelRectangle.centerX()
				- mTextAlreadyComplete.measureText(String.valueOf(titleString)) / 2f, stepnumber_y,
				mTextAlreadyComplete);
		canvas.drawText(targetString, mColorWheelRectangle.centerX()
				- mTextTarget.measureText(String.valueOf(targetString)) / 2f, Text_y, mTextTarget);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int min = Math.min(width, height);
		// Textscale(x, min) equals x / 500 * min, so at min = 500 the literals are used unchanged,
		// and at min = 250 the stroke is 20.
		float mCircleStrokeWidth = Textscale(40f, min);
		float a = Textscale(2f, min);
		// The measured width is always twice the smaller side plus 60, whatever the width spec
		// allows.
		setMeasuredDimension(min * 2 + 60, min);
		// For min = 500: stroke 40 and a = 2, so left and top are 42, right is 458 * 2.2083 ≈
		// 1011.4, and bottom is 458, inside a measured width of 1060.
		mColorWheelRectangle.set(mCircleStrokeWidth + a, mCircleStrokeWidth + a, (min - mCircleStrokeWidth - a) * 2.2083f, min
				- mCircleStrokeWidth - a);
		mTextAlreadyComplete.setTextSize(Textscale(50f, min));
		mTextP.setTextSize(Textscale(115f, min));
		mTextTarget.setTextSize(Textscale(45f, min));

		// Text baselines sit at 190, 300 and 360 out of 500, scaled like everything else.
		stepnumber_y = Textscale(190f, min);
		mPercent_y = Textscale(300f, min);
		Text_y = Textscale(360f, min);
		mColorWheelPaint.setStrokeWidth(mCircleStrokeWidth);
		// The track is drawn slightly thinner than the arc, with a grey shadow around it.
		mDefaultWheelPaint.setStrokeWidth(mCircleStrokeWidth - Textscale(2f, min));
		mDefaultWheelPaint.setShadowLayer(Textscale(10f, min), 0, 0, Color.rgb(127, 127, 127));

	}

	public void update(int mCurrentRunningValue) {
		if (targetType == RUN_ROAD) {
			// Lap mode: the text shows whole 400-unit laps and the arc shows the remainder. For
			// example, 1000 gives "2" and a sweep of 200 * 360 / 400 = 180.
			alreadyCompleteString = "" + mCurrentRunningValue / 400;
			mSweepAnglePer = (mCurrentRunningValue % 400) * 360f / 400f;
		} else {
			// For example, 150 of a 600 target gives 25.0, shown as "25.0%". The text is capped at
			// 100, but the integer sweep below is not. A target of zero makes this division fail.
			float percent = Float.parseFloat(fnum.format((mCurrentRunningValue * 100f / targetRunningValue)));
			if (percent > 100)
				percent = 100f;
			alreadyCompleteString = percent + "%";
			mSweepAnglePer = mCurrentRunningValue * 360 / targetRunningValue;
		}
		// Zero progress still draws a 1-degree arc.
		if (mSweepAnglePer < 1)
			mSweepAnglePer = 1;
		// postInvalidate allows calls from a non-UI thread.
		postInvalidate();
	}

	public void setTarget(int TargetValue, int TargetType) {
		targetRunningValue = TargetValue;
		targetType = TargetType;
		if (TargetType == RUN_ROAD) {
			targetString = getContext().getString(R.string.sigle_circle) + "400"
					+ getContext().getString(R.string.meter);
			titleString = getContext().getString(R.string.already_complete_circle);
			// Lap mode uses the fixed 400 in update, so no target value is kept.
			targetRunningValue = 0;
		} else if (TargetType == TIME) {
			// Shown in minutes, e.g. 1800 gives 30.
			targetString = getContext().getString(R.string.target) + (TargetValue / (60)) + getContext().getString(R.string.minute);
			titleString = getContext().getString(R.string.already_complete);
		} else if (TargetType == DISTANCE) {
			// One decimal in kilometres, e.g. 5500 gives 5.5.
			targetString = getContext().getString(R.string.target) + Float.parseFloat(fnum.format((TargetValue / 1000f))) + getContext().getString(R.string.kilometer);
			titleString = getContext().getString(R.string.already_complete);
		} else if (TargetType == CALORIES) {
			// (100 / 10) is 10, so 3000 gives 300.
			targetString = getContext().getString(R.string.target) + (TargetValue / (100 / 10)) + getContext().getString(R.string.kCalories);
			titleString = getContext().getString(R.string.already_complete);
		} else if (TargetType == STEPS) {
			targetString = getContext().getString(R.string.target)+ TargetValue + getContext().getString(R.string.steps);
			titleString = getContext().getString(R.string.already_complete);
		}
	}

	/**
	 * Does not invalidate, so the new colours appear on the next draw.
	 */
	public void setColor(int baseColor, int ForeColor) {
		mColorWheelPaint.setColor(ForeColor);
		mDefaultWheelPaint.setColor(baseColor);
	}

	public float Textscale(float defaultTextsize, float layoutsize) {
		return defaultTextsize / 500f * layoutsize;
	}

}
