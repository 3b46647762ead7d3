/*
 * Draws a table of three paces (target, current and average) stacked in bands separated by divider
 * lines. Each band holds a coloured legend square with a label, a dashed rule, and the pace in
 * large type as minutes'seconds''. Positions are written for a 240 by 350 unit layout and
 * multiplied by xScale and yScale, which onMeasure derives from the view size, so onDraw depends
 * on a prior measure. updataPaceTable clamps the values exactly as PaceCircle does and triggers a
 * redraw. The legend colours match PaceCircle's rings: magenta for the target, yellow for current
 * and blue for average.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import com.telvatec.treadmill.R;

public class PaceTable extends View {

	private Paint mTablePaint;
	private Paint mBigTextPaint;
	private Paint mSmallTextPaint;
	private Paint mDashPaint;
	private Paint mTargetColorPaint;
	private Paint mCurrentColorPaint;
	private Paint mAverageColorPaint;
	private Paint mLinePaint;

	private int averagePace;
	private int currentPace ;
	private int targetPace;
	private static final String TAG="com.ttpaobu.com.util.PaceTable";
	private int width;
	private int height;
	/**
	 * Frame margins in pixels; unlike the other positions they are not multiplied by the scales.
	 */
	private static final int xPadding = 10;
	private static final int yPadding = 10;
	/**
	 * Pixels per layout unit, horizontally and vertically.
	 */
	private float xScale;
	private float yScale;
	
	public PaceTable(Context context) {
		super(context);
		init();
	}
	
	public PaceTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public PaceTable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The text sizes of 30 and 45 are fixed pixels that do not follow the scales. The dash effect
	 * alternates 5-pixel dashes and gaps.
	 */
	private void init() {
		mTablePaint = new Paint();
		mTablePaint.setStrokeWidth(2);
		mTablePaint.setColor(Color.WHITE);
		mTablePaint.setStyle(Style.STROKE);
		mTablePaint.setAntiAlias(true);
		
		mLinePaint = new Paint();
		mLinePaint.setStrokeWidth(1);
		mLinePaint.setColor(Color.WHITE);
		mLinePaint.setStyle(Style.STROKE);
		mLinePaint.setAntiAlias(true);
		
		mSmallTextPaint = new Paint();
		mSmallTextPaint.setStrokeWidth(1);
		mSmallTextPaint.setTextSize(30);
		mSmallTextPaint.setColor(Color.WHITE);
		mSmallTextPaint.setAntiAlias(true);
		
		mBigTextPaint = new Paint();
		mBigTextPaint.setStrokeWidth(1);
		mBigTextPaint.setTextSize(45);
		mBigTextPaint.setColor(Color.WHITE);
		mBigTextPaint.setAntiAlias(true);
		
		mDashPaint = new Paint();
		mDashPaint.setStrokeWidth(1);
		mDashPaint.setColor(Color.rgb(16, 128, 128));
		mDashPaint.setStyle(Style.STROKE);
		mDashPaint.setAntiAlias(true); 
		DashPathEffect effects = new DashPathEffect(new float[]{5,5,5,5},1);  
		mDashPaint.setPathEffect(effects);
		
		mTargetColorPaint = new Paint();
		mTargetColorPaint.setColor(Color.rgb(255, 0, 163));
		mTargetColorPaint.setStyle(Style.FILL);
		mTargetColorPaint.setAntiAlias(true);
		
		mCurrentColorPaint = new Paint();
		mCurrentColorPaint.setColor(Color.rgb(255, 196, 2));
		mCurrentColorPaint.setStyle(Style.FILL);
		mCurrentColorPaint.setAntiAlias(true);
		
		mAverageColorPaint = new Paint();
		mAverageColorPaint.setColor(Color.rgb(1, 177,218));
		mAverageColorPaint.setStyle(Style.FILL);
		mAverageColorPaint.setAntiAlias(true);
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(xPadding, height - yPadding, width-xPadding, yPadding, mTablePaint);      // 外框
        // Top and bottom are equal here, so each call marks a horizontal divider, at 110 and 220
        // units, which splits the frame into three bands.
        canvas.drawRect(xPadding+10*xScale, yPadding+110*yScale, width-xPadding-10*xScale,yPadding+110*yScale, mLinePaint);                 // 中间线
        canvas.drawRect(xPadding+10*xScale, yPadding+220*yScale, width-xPadding-10*xScale,yPadding+220*yScale, mLinePaint);  
        
        String targetPaceLable = getContext().getString(R.string.target_pace);
    	// The legend is a 25-unit square with its label 30 units further right, and the pair is
    	// centred. For width 480 (xScale 2) and a 100-pixel label, the group is 160 wide, so the
    	// square starts at x 160 and the label at 220.
    	canvas.drawRect(width/2 - (mSmallTextPaint.measureText(targetPaceLable) + 30*xScale)/2,
				 yPadding+17*yScale,
				 width/2 - (mSmallTextPaint.measureText(targetPaceLable) + 30*xScale)/2 + 25*xScale,
				 yPadding+42*yScale,  
				 mTargetColorPaint);    						// 目标
        canvas.drawText(targetPaceLable, 
			 width/2 - (mSmallTextPaint.measureText(targetPaceLable) + 30*xScale)/2+30*xScale, 
			 yPadding+40*yScale, mSmallTextPaint);
        canvas.drawLine(xPadding+20*xScale, yPadding+55*yScale,
        		width-xPadding-20*xScale,yPadding+55*yScale, mDashPaint);                       // 虚线
        
        // Integer division and remainder split seconds into minutes and seconds without zero
        // padding, so 365 becomes 6'5''. Before any update the field is 0 and shows 0'0''.
        String temp = (targetPace/60)+"'"+targetPace%60+"''";
        canvas.drawText(temp, width/2 - mBigTextPaint.measureText(temp)/2, yPadding+100*yScale, mBigTextPaint);
        
        String currertPaceLable = getContext().getString(R.string.current_pace);
    	canvas.drawRect(width/2 - (mSmallTextPaint.measureText(currertPaceLable) + 30*xScale)/2,
				 yPadding+127*yScale,
				 width/2 - (mSmallTextPaint.measureText(currertPaceLable) + 30*xScale)/2 + 25*xScale,
				 yPadding+152*yScale,  
				 mCurrentColorPaint);     						// 动态
        canvas.drawText(currertPaceLable, 
			 width/2 - (mSmallTextPaint.measureText(currertPaceLable) + 30*xScale)/2+30*xScale, 
			 yPadding+150*yScale, mSmallTextPaint);
        canvas.drawLine(xPadding+20*xScale, yPadding+165*yScale,
        		width-xPadding-20*xScale,yPadding+165*yScale, mDashPaint);                       // 虚线
       
        // Because of clamping, only a current pace of exactly 1440 reaches this point unformatted,
        // and it shows dashes instead of a time.
        String paceTemp = "------";
        if(currentPace < 1440){
            paceTemp = (currentPace/60)+"'"+currentPace%60+"''";
        }
        canvas.drawText(paceTemp, width/2 - mBigTextPaint.measureText(paceTemp)/2, yPadding+210*yScale, mBigTextPaint); 
 
        String averagePaceLable = getContext().getString(R.string.average_pace);
    	canvas.drawRect(width/2 - (mSmallTextPaint.measureText(averagePaceLable) + 30*xScale)/2,
				 yPadding+237*yScale,
				 width/2 - (mSmallTextPaint.measureText(averagePaceLable) + 30*xScale)/2 + 25*xScale,
				 yPadding+262*yScale,  
				 mAverageColorPaint);     						// 平均
        canvas.drawText(averagePaceLable, 
			 width/2 - (mSmallTextPaint.measureText(averagePaceLable) + 30*xScale)/2+30*xScale, 
			 yPadding+260*yScale, mSmallTextPaint);
        canvas.drawLine(xPadding+20*xScale, yPadding+275*yScale,
        		width-xPadding-20*xScale,yPadding+275*yScale, mDashPaint);
        
        
        // The average pace follows the same rule, showing dashes at 1440.
        String paceAvaTemp = "------";
        if(averagePace < 1440){
        	paceAvaTemp = (averagePace/60)+"'"+averagePace%60+"''";
        }
        canvas.drawText(paceAvaTemp, width/2 - mBigTextPaint.measureText(paceAvaTemp)/2, yPadding+320*yScale, mBigTextPaint);
    }    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// A 480 by 700 view gives both scales the value 2, putting the last baseline at 10 + 320 *
		// 2 = 650 pixels.
		xScale = width/240.0f;
		yScale = height/350.0f;
	}
	/**
	 * Values above range reach onDraw as 1440 and display as dashes. The target is capped at 720,
	 * so it always shows a time.
	 */
	public void updataPaceTable(int target, int current, int average){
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
		this.targetPace = target;
		this.currentPace = current;
		this.averagePace = average;
		// postInvalidate queues the redraw, so callers may be on any thread.
		postInvalidate();
	}
}
