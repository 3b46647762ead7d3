/*
 * Draws a treadmill program as a bar chart of 20 segments, each with a wide speed bar and a
 * narrower incline bar inset inside it. The axes, tick labels, legend and dashed grid are drawn
 * once into a cached bitmap whenever the view is measured, and setColor redraws it if it already
 * exists. onDraw copies that bitmap and then draws the bars from the two buffers.
 * upDataProgramChart swaps in new buffers and the current segment, and can hide that segment.
 * onDraw relies on onMeasure having run first, because the cached bitmap is only built there.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;

public class ProgramChart extends View {
	private final static String TAG ="ProgramChart";
	//X轴起始坐标
	private final static int xPadding = 30;
	//图形右边距
	private final static int xGap = 10;
	//Y轴起始坐标
	private final static int yPadding = 30;
	//程序段长度
	private static int mProgramSegment = 20;
	//当前段内的速度值
	private int[] speedBuffer = new int[mProgramSegment];
	//当前段内的坡度值
	private int[] inclineBuffer = new int[mProgramSegment];
	//当前所在段
	private int mCurrentSegmeng = 8;
	//最小坡度值
	private int mMinIncline = AppConfig.MinIncline;
	//最大坡度值
	private int mMaxIncline = Treadmill.getMaxIncline();
	//最大速度值
	private int mMaxSpeed = Treadmill.getMaxSpeed();
	//Y轴上限
	private int yMax ; 
	//Y轴原点
	private int yOrigin; 
	//X轴上限
	private int xMax; 
	//X轴原点
	private int xOrigin; 
	//X轴上点数
	private int xAxisCellNumber; 
	//Y轴上点数
	private int yAxisCellNumber; 
	//每两个点之间的间隔
	private int xCellLenght;
	//每两个点之间的间隔
	private int yCellHeight;
	//边框，字体，实线，虚线画笔
	private Paint mTablePaint, mTextPaint,mSpeedChartPaint,mInclineChartPaint,mDashPaint;
	//View的宽度和高度
	private int width,  height;
	private Bitmap cacheBitmap;  //静态背景图片
	/**
	 * Read once in init; it only chooses which speed legend string is drawn.
	 */
	private boolean ImperialUnit;
	//是否显示当前段
	private boolean mDrawCurrentSegmeng;
	public ProgramChart(Context context) {
		super(context);
		init();
	}

	public ProgramChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgramChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	/**
	 * Builds every paint, and in the layout editor preview fills the buffers with sample bars. It
	 * sets the show-current flag to true so that every segment is drawn until the first update.
	 */
	void init(){
		//边框
		mTablePaint = new Paint();
		mTablePaint.setStrokeWidth(2);
		mTablePaint.setColor(Color.WHITE);
		mTablePaint.setStyle(Style.STROKE);	
		mTablePaint.setAntiAlias(true);
		//字体
		mTextPaint = new Paint();
		mTextPaint.setStrokeWidth(1);
		mTextPaint.setTextSize(20);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setAntiAlias(true);
		
		mSpeedChartPaint = new Paint();
		mSpeedChartPaint.setColor(Color.argb(255, 16, 255, 0));
		mSpeedChartPaint.setStyle(Style.FILL);	
		
		mInclineChartPaint = new Paint();
		mInclineChartPaint.setColor(Color.argb(255, 16, 127, 0));
		mInclineChartPaint.setStyle(Style.FILL);	
		
		//虚线
		mDashPaint = new Paint();
		mDashPaint.setStrokeWidth(1);
		mDashPaint.setColor(Color.rgb(16, 128, 128));
		mDashPaint.setStyle(Style.STROKE);
		mDashPaint.setAntiAlias(true);
		
		// Dash pattern of 5 px drawn and 5 px skipped, with a phase of 1.
		DashPathEffect pathEffect = new DashPathEffect(new float[]{5,5,5,5},1);  
		mDashPaint.setPathEffect(pathEffect);  
		
		// Only 16 incline samples are set here, so segments 16 to 19 keep incline 0 in the
		// preview.
		if(this.isInEditMode()){
			speedBuffer[0] =  20;
			speedBuffer[1] =  30;
			speedBuffer[2] =  40;
			speedBuffer[3] =  50;
			speedBuffer[4] =  60;
			speedBuffer[5] =  70;
			speedBuffer[6] =  80;
			speedBuffer[7] =  90;
			speedBuffer[8] =  20;
			speedBuffer[9] =  30;
			speedBuffer[10]=  40;
			speedBuffer[11]=  50;
			speedBuffer[12]=  60;
			speedBuffer[13]=  70;
			speedBuffer[14]=  80;
			speedBuffer[15]=  90;
			speedBuffer[16]=  20;
			speedBuffer[17]=  30;
			speedBuffer[18]=  40;
			speedBuffer[19]=  50;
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
			inclineBuffer[12]=  3;
			inclineBuffer[13]=  4;
			inclineBuffer[14]=  5;
			inclineBuffer[15]=  6;
		}
		mDrawCurrentSegmeng = true;
		ImperialUnit = GlobleConfig.ImperialUnit;
	}

	// 画出背景图片，包括坐标轴，刻度，网格，  
	private void DrawBg() {
		// A new full-view bitmap is made on each call, so the static layer always matches the
		// current size.
		cacheBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);// 代表背景图片 
		Canvas canvas = new Canvas();
		canvas.setBitmap(cacheBitmap);
		canvas.drawLine(xOrigin, yOrigin, xMax, yOrigin, mTablePaint);		//X轴
		canvas.drawLine(xOrigin, yOrigin, xOrigin, yMax, mTablePaint);		//Y轴
		canvas.drawLine(xMax, yOrigin, xMax, yMax, mTablePaint);		//Y轴
		
		// Two 12 px strokes on each vertical axis form an arrowhead whose tip is at yMax.
		canvas.drawLine(xOrigin, yMax,xOrigin+6, yMax+12, mTablePaint);
		canvas.drawLine(xOrigin, yMax, xOrigin-6, yMax+12, mTablePaint);
		canvas.drawLine(xMax, yMax,xMax+6, yMax+12, mTablePaint);
		canvas.drawLine(xMax, yMax,xMax-6, yMax+12, mTablePaint);
		
		int item = 0;
		int yItem_value = 0;		//y轴一格代表的数值
		// Speed tick step. With mMaxSpeed 200 the step is ceil(2.5)=3, so the labels read 0, 3, …
		// 24. That is one tenth of the raw buffer values, since full scale in onDraw is 3*80=240.
		item = (int)Math.ceil((double)(mMaxSpeed - yItem_value)/80);	
		for (int i = 0; i <= yAxisCellNumber; i++) {		//Y轴坐标刻度
			String yAxis = Integer.toString( i * item);
			// Labels of two or more characters start at x 4 and single digits at 10, which keeps
			// them near the axis. The +8 moves the baseline so the text sits on its tick line.
			canvas.drawText(""+yAxis, yAxis.length() >=2?4:10, yOrigin - yCellHeight * i + 8, mTextPaint);
		}
		
		String xAxis;
		int xItem_value = 0;
		int xItem = 0;
		// Incline tick step. With a range of 0 to 15 it is ceil(1.875)=2, giving labels 0 to 16 on
		// the right axis.
		xItem = (int)Math.ceil((double)(mMaxIncline - mMinIncline)/8);
		// Uses the 8 Y rows, because incline labels share the same grid lines as speed.
		for (int i = 0; i <= yAxisCellNumber; i++) {		//Y轴坐标刻度
			xAxis = Integer.toString(xItem_value + i * xItem + mMinIncline) ;
			canvas.drawText(xAxis, xAxis.length() >=2?(xMax + 3):(xMax + 9), yOrigin - yCellHeight * i + 8, mTextPaint);
		}
		
		//速度颜色标识
		canvas.drawRect(10,5,25,20,mSpeedChartPaint);
		//速度及段标识
		canvas.drawText(ImperialUnit ? getContext().getString(R.string.speed_table_mi) : getContext().getString(R.string.speed_table), 30, yMax-10, mTextPaint);
		canvas.drawText(getContext().getString(R.string.segment), (xMax)/2, yOrigin+23, mTextPaint);
		// Places the incline legend so its text ends 20 px to the right of xMax, with the colour
		// square 5 px before the text.
		float xWidth = mTextPaint.measureText(getContext().getString(R.string.incline_table)) - 20;
		//坡度颜色标识
		canvas.drawRect(xMax - xWidth - 20,5,xMax - xWidth -5,20,mInclineChartPaint);
		//坡度标识
		canvas.drawText(getContext().getString(R.string.incline_table), xMax - xWidth, yMax-10, mTextPaint);
		
		// Rows 1 to 8 are dashed and stop at the last bar slot, which is xGap short of xMax.
		for (int i = 1; i <= yAxisCellNumber; i++) {		//画虚线
			canvas.drawLine(xOrigin, yOrigin-i*yCellHeight, xOrigin +
					xAxisCellNumber * xCellLenght , yOrigin-i*yCellHeight, mDashPaint);
		}	
	}
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		xOrigin = xPadding;		
		yOrigin = height - yPadding;  
		yMax = yPadding;		
		// With width 800 the cell is (800-30-30-20)/20=36, so xMax=30+720+10=760. That leaves room
		// on the right for the incline labels.
		xMax = xOrigin + (xAxisCellNumber = mProgramSegment) * (xCellLenght = (width - yPadding - xPadding - 2 * xGap)/mProgramSegment)+ xGap;	
		yAxisCellNumber = 8;
		// With height 400, yOrigin is 370 and each row is (370-30-20)/8=40. The top grid line is
		// then at 50, below the arrowheads.
		yCellHeight = (yOrigin - yPadding - 2 * xGap)/yAxisCellNumber;
		// The background is rebuilt on every measure pass.
		DrawBg();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The cached layer is drawn first so that the bars cover the grid lines.
		canvas.drawBitmap(cacheBitmap, 0, 0, mTablePaint);
		for(int i = 0 ; i < mProgramSegment ;i++){
			// Only the current segment is skipped, and only when the show flag is false.
			if((i != mCurrentSegmeng) || (i == mCurrentSegmeng && mDrawCurrentSegmeng)){
				// Speed is capped at mMaxSpeed; there is no lower bound.
				int speed = speedBuffer[i] > mMaxSpeed?mMaxSpeed : speedBuffer[i];
				//speed
				int item= (int)Math.ceil((double)(mMaxSpeed-0)/80)*80 - 0; 
				float drawCurrentY =  (float)(speed - 0)/(item);
				float left = xOrigin+ i *xCellLenght+ xGap;
				float top = yOrigin - drawCurrentY*yAxisCellNumber*yCellHeight;
				// Each speed bar is xCellLenght-xGap wide, for example 26 px for a 36 px cell.
				float right = left+xCellLenght-xGap;
				float button = yOrigin;
				canvas.drawRect(left, top, right, button, mSpeedChartPaint);
				//incline
				//坡度这跟速度不一样，左右各空出5个像素
				left = xOrigin+ i *xCellLenght+ xGap + 5;
				// Full scale is the incline step times 8. For example, incline 8 in a range of 0
				// to 15 gives 8/16, so the bar reaches halfway.
				item = (int)Math.ceil((double)(mMaxIncline - mMinIncline)/8)*8; 
				drawCurrentY =  (float)(inclineBuffer[i] - mMinIncline)/(item);
				top = yOrigin - drawCurrentY*yAxisCellNumber*yCellHeight;
				right  = left+xCellLenght-xGap-10;
				button = yOrigin;
				canvas.drawRect(left, top, right, button, mInclineChartPaint);
			}
		}
	}
	/**
	 * 更新图像
	 * @param speedBuffer
	 * @param inclineBuffer
	 * @param currentSegmeng --当前所在段
	 * @param drawCurrentSegmeng --是否显示当前段
	 */
	public void upDataProgramChart(int[] speedBuffer,int[] inclineBuffer,int currentSegmeng,boolean drawCurrentSegmeng){
		// The caller's arrays are kept by reference, so later writes to them appear on the next
		// draw. onDraw reads indices 0 to 19, so each array needs at least 20 entries.
		this.speedBuffer = speedBuffer;
		this.inclineBuffer = inclineBuffer;
		this.mCurrentSegmeng = currentSegmeng;
		this.mDrawCurrentSegmeng = drawCurrentSegmeng;
		// postInvalidate lets this be called from a thread other than the UI thread.
		postInvalidate();
	}
	/**
	 * 改变颜色
	 * @param color --速度颜色
	 * @param incline -- 坡度颜色
	 */
	public void setColor(int color,int incline){
		// The legend squares baked into cacheBitmap are redrawn once the view has been measured.
		mSpeedChartPaint.setColor(color);
		mInclineChartPaint.setColor(incline);
		// Before the first measure there is no bitmap; onMeasure will build it with the new paint
		// colours.
		if(cacheBitmap != null){
			DrawBg();
		}
		postInvalidate();
	}
}
