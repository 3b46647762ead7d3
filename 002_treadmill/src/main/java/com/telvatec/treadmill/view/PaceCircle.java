/*
 * Draws three concentric pace rings in a square view, each a dark full track overlaid by a
 * coloured arc that starts at the bottom and runs clockwise. onMeasure derives the square size,
 * the stroke widths and the three inset rectangles that onDraw reads, so drawing depends on a
 * measure pass having run first. updataPaceCircle clamps the incoming paces, converts them into
 * sweep angles relative to the target and requests a redraw. The outer ring shows the average
 * pace, the middle ring the current pace and the inner ring the target, which is a half circle
 * after every update.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PaceCircle extends View {

	
	private Paint mFirstWheelPaint;
	private Paint mFirstDefaultWheelPaint;
	private Paint mSecondWheelPaint;
	private Paint mSecondDefaultWheelPaint;
	private Paint mThirdWheelPaint;
	private Paint mThirdDefaultWheelPaint;
	
	/**
	 * Bounds of the outer, middle and inner rings; onMeasure fills them in and onDraw reads them.
	 */
	private RectF mFirstCircleRect = new RectF();
	private RectF mSecondCircleRect = new RectF();
	private RectF mThirdCircleRect = new RectF();

	private float mSweepAnglePer;
	private int averagePace ;
	private int currentPace;
	private int targetPace;
	/**
	 * Sweep angles in degrees for the average, current and target arcs; init starts them at 360,
	 * 360 and 180 until the first update.
	 */
	private float averagePaceAngle;
	private float currentPaceAngel;
	private float targetPaceAngle;
	
	private float circleStrokeWidth;
	private float pressExtraStrokeWidth;
	
	public PaceCircle(Context context) {
		super(context);
		init(null, 0);
	}
	
	public PaceCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}
	
	public PaceCircle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}
	/**
	 * Stroke width and shadow are left unset here because they depend on the measured size;
	 * onMeasure sets them. The arguments are not read.
	 */
	private void init(AttributeSet attrs, int defStyle) {		
        mFirstWheelPaint = new Paint();
        mFirstWheelPaint.setColor(Color.rgb(1, 177,218));
        mFirstWheelPaint.setStyle(Style.STROKE);
        mFirstWheelPaint.setStrokeCap(Cap.ROUND);
        mFirstWheelPaint.setAntiAlias(true);
        mFirstDefaultWheelPaint = new Paint();
        mFirstDefaultWheelPaint.setColor(Color.rgb(10, 46, 53));
        mFirstDefaultWheelPaint.setStyle(Style.STROKE);
        mFirstDefaultWheelPaint.setStrokeCap(Cap.ROUND);
        mFirstDefaultWheelPaint.setAntiAlias(true);
        mSecondWheelPaint = new Paint();
        mSecondWheelPaint.setColor(Color.rgb(255, 196, 2));
        mSecondWheelPaint.setStyle(Style.STROKE);
        mSecondWheelPaint.setStrokeCap(Cap.ROUND);
        mSecondWheelPaint.setAntiAlias(true);
        mSecondDefaultWheelPaint = new Paint();
        mSecondDefaultWheelPaint.setColor(Color.rgb(10, 46, 53));
        mSecondDefaultWheelPaint.setStyle(Style.STROKE);
        mSecondDefaultWheelPaint.setStrokeCap(Cap.ROUND);
        mSecondDefaultWheelPaint.setAntiAlias(true);
        mThirdWheelPaint = new Paint();
        mThirdWheelPaint.setColor(Color.rgb(255, 0, 163));
        mThirdWheelPaint.setStyle(Style.STROKE);
        mThirdWheelPaint.setStrokeCap(Cap.ROUND);
        mThirdWheelPaint.setAntiAlias(true);
        mThirdDefaultWheelPaint = new Paint();
        mThirdDefaultWheelPaint.setColor(Color.rgb(10, 46, 53));
        mThirdDefaultWheelPaint.setStyle(Style.STROKE);
        mThirdDefaultWheelPaint.setStrokeCap(Cap.ROUND);
        mThirdDefaultWheelPaint.setAntiAlias(true);    
        averagePaceAngle = 360;
        currentPaceAngel = 360;
        targetPaceAngle = 180;
	}
    @Override
    protected void onDraw(Canvas canvas) {
    	// Each ring draws its track before its arc so the colour lies on top. Angle 0 is the 3
    	// o'clock position, so 90 starts the arcs at the bottom.
    	canvas.drawArc(mFirstCircleRect, 0, 359, false, mFirstDefaultWheelPaint);
    	canvas.drawArc(mFirstCircleRect, 90, averagePaceAngle, false, mFirstWheelPaint);
    	canvas.drawArc(mSecondCircleRect, 0, 359, false, mSecondDefaultWheelPaint);
    	canvas.drawArc(mSecondCircleRect, 90, currentPaceAngel, false, mSecondWheelPaint);
    	canvas.drawArc(mThirdCircleRect, 0, 359, false, mThirdDefaultWheelPaint);
    	canvas.drawArc(mThirdCircleRect, 90, targetPaceAngle, false, mThirdWheelPaint);
    	
    }
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The smaller proposed dimension is used for both sides, so all three rings fit inside a
        // square.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);		
        // Textscale(a, size) is a * size / 500, so at size 500 the stroke is 40 and the gap 2, and
        // at size 250 they are 20 and 1.
        circleStrokeWidth = Textscale(40, size);
        pressExtraStrokeWidth = Textscale(2, size);
        // Each ring is inset by one more (stroke + gap). At size 500 the rectangles span 42–458,
        // 84–416 and 126–374, so neighbouring 40-pixel strokes leave 2 pixels between them.
        mFirstCircleRect.set(circleStrokeWidth + pressExtraStrokeWidth,
        		circleStrokeWidth + pressExtraStrokeWidth,
				size - circleStrokeWidth - pressExtraStrokeWidth,
				size - circleStrokeWidth - pressExtraStrokeWidth);
		mSecondCircleRect.set((circleStrokeWidth + pressExtraStrokeWidth)*2,
				(circleStrokeWidth + pressExtraStrokeWidth)*2,
				size - (circleStrokeWidth + pressExtraStrokeWidth)*2,
				size - (circleStrokeWidth + pressExtraStrokeWidth)*2);
		mThirdCircleRect.set((circleStrokeWidth + pressExtraStrokeWidth)*3,
				(circleStrokeWidth + pressExtraStrokeWidth)*3,
				size - (circleStrokeWidth + pressExtraStrokeWidth)*3,
				size - (circleStrokeWidth + pressExtraStrokeWidth)*3);
        mFirstWheelPaint.setStrokeWidth(circleStrokeWidth);
        mSecondWheelPaint.setStrokeWidth(circleStrokeWidth);
        mThirdWheelPaint.setStrokeWidth(circleStrokeWidth);
        // Tracks are 2/500 of the size thinner than the arcs and carry a grey shadow with a radius
        // of 10/500 of the size.
        mFirstDefaultWheelPaint.setStrokeWidth(circleStrokeWidth - Textscale(2, size));
        mFirstDefaultWheelPaint.setShadowLayer(Textscale(10, size), 0.0f, 0.0f, Color.rgb(127, 127, 127));
        mSecondDefaultWheelPaint.setStrokeWidth(circleStrokeWidth - Textscale(2, size));
        mSecondDefaultWheelPaint.setShadowLayer(Textscale(10, size), 0.0f, 0.0f, Color.rgb(127, 127, 127));
        mThirdDefaultWheelPaint.setStrokeWidth(circleStrokeWidth - Textscale(2, size));
        mThirdDefaultWheelPaint.setShadowLayer(Textscale(10, size), 0.0f, 0.0f, Color.rgb(127, 127, 127));
        
	}
	/**
	 * Target is clamped to 180..720, and current and average to 180..1440, so the divisor below is
	 * never zero.
	 */
	public void updataPaceCircle(int target, int current, int average){
		if(target > 720){
			target = 720;
		}
		if(target < 180){
			target = 180;
		}
		if(current > 1440){
			current = 1440;
		}
		if(current < 180){
			current = 180;
		}
		if(average > 1440){
			average = 1440;
		}
		if(average < 180){
			average = 180;
		}	
		// the target ring is always a half circle; the others are scaled relative to the target pace
		this.targetPaceAngle = 180;
		// The sweep is value / target * 180, so target 300 and current 450 give 270 degrees.
		// Current 1440 over target 180 gives 1440 degrees, which drawArc renders as a full ring.
		this.currentPaceAngel = (float)current/(float)target*180;
		this.averagePaceAngle = (float)average/(float)target*180;
		// postInvalidate queues the redraw, so this method may be called off the UI thread.
		postInvalidate();
	}
	public float Textscale(float a, float b){
		return a/500*b;
	}
}
