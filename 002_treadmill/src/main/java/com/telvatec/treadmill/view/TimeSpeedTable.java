/*
 * Draws a speed-over-time chart: white axes with arrowheads, a dashed 10 by 8 grid, axis labels,
 * and a green speed curve over olive vertical fill lines. updataSpeedTable stores the sample list,
 * picks one of six time-axis spans from its size and requests a redraw. onMeasure fixes the axis
 * geometry and cell counts that onDraw reads, so a layout pass must come before drawing. onDraw
 * maps each pixel column of the plotted width back to a sample index and each clamped sample value
 * to a height.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.telvatec.treadmill.R;

import java.util.ArrayList;
import java.util.List;

public class TimeSpeedTable extends View {
	private Paint mTablePaint, mDashPaint, mSpeedLine, mFillLine, mTextPaint;
	private int width, height, xAxisCellNumber, yAxisCellNumber;
	/**
	 * Speed samples in order; updataSpeedTable replaces this reference with the caller's list
	 * rather than copying it.
	 */
	private List<Integer> data = new ArrayList<Integer>();
	private int xOrigin, yOrigin, xMax, yMax;
	private static final int xPadding = 30;
	private static final int yPadding = 30;
	private int xAxisLength;
	private Path mSpeedPath;
	private static final String TAG = "TimeSpeedTable";

	public TimeSpeedTable(Context context) {
		super(context);
		init();
	}

	public TimeSpeedTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimeSpeedTable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// draw table
		canvas.drawLine(xOrigin, yOrigin, xMax, yOrigin, mTablePaint);
		// Each arrowhead is two 12 by 6 pixel strokes meeting at the end of an axis.
		canvas.drawLine(xMax, yOrigin, xMax - 12, yOrigin + 6, mTablePaint);
		canvas.drawLine(xMax, yOrigin, xMax - 12, yOrigin - 6, mTablePaint);
		canvas.drawLine(xOrigin, yOrigin, xOrigin, yMax, mTablePaint);
		canvas.drawLine(xOrigin, yMax, xOrigin + 6, yMax + 12, mTablePaint);
		canvas.drawLine(xOrigin, yMax, xOrigin - 6, yMax + 12, mTablePaint);
		// draw dash lines
		int xCellWidth = (xMax - xOrigin - 20) / xAxisCellNumber;
		int yCellHeight = (yOrigin - yMax - 20) / yAxisCellNumber;

		for (int i = 1; i <= xAxisCellNumber; i++) {
			canvas.drawLine(xOrigin + xCellWidth * i, yOrigin, xOrigin
					+ xCellWidth * i, yOrigin - yAxisCellNumber * yCellHeight,
					mDashPaint);
		}
		for (int i = 1; i <= yAxisCellNumber; i++) {
			canvas.drawLine(xOrigin, yOrigin - yCellHeight * i, xOrigin + xAxisCellNumber
							* xCellWidth, yOrigin - yCellHeight * i, mDashPaint);
		}
		// draw text
		canvas.drawText(getContext().getString(R.string.speed_table), 15, yMax - 5,
				mTextPaint);
		canvas.drawText(getContext().getString(R.string.time), xMax + 14,
				yOrigin - 5, mTextPaint);
		canvas.drawText("(min)", xMax + 10, yOrigin + 20, mTextPaint);
		// Y labels run 2, 4, ... 16 across the 8 rows; single-digit labels start further right so
		// the numbers line up on the right.
		for (int i = 1; i <= yAxisCellNumber; i++) {
			String text = String.valueOf(2 * i);
			int xDraw = 4;
			if (2 * i < 10)
				xDraw = 10;
			canvas.drawText(text, xDraw, yOrigin - i * yCellHeight + 8, mTextPaint);
		}
		// X labels step by xAxisLength/10 per cell, so a 40-minute span labels 0, 4, 8, ... 40 and
		// the whole axis covers xAxisLength.
		for (int i = 0; i <= xAxisCellNumber; i++) {
			String text = "";
			if (xAxisLength == 10) {
				text = String.valueOf(i);
			} else if (xAxisLength == 20) {
				text = String.valueOf(2 * i);
			} else if (xAxisLength == 40) {
				text = String.valueOf(4 * i);
			} else if (xAxisLength == 80) {
				text = String.valueOf(8 * i);
			} else if (xAxisLength == 160) {
				text = String.valueOf(16 * i);
			} else if (xAxisLength == 320) {
				text = String.valueOf(32 * i);
			}
			canvas.drawText(text, xOrigin + xCellWidth * i
					- mTextPaint.measureText(text) / 2, yOrigin + 20, mTextPaint);
		}
		// draw line
		if (data.size()<=1) {
			return;
		}
		mSpeedPath.reset();
		int speedHeight=data.get(0);
		// Values above 160 are clamped, so 160 reaches the top grid line labelled 16 and 80
		// reaches the fourth one.
		if (speedHeight>160) {
			speedHeight=160;
		}
		float speedNumber=(speedHeight/160f)*yAxisCellNumber;
		mSpeedPath.moveTo(xOrigin, yOrigin-(int)(speedNumber*yCellHeight));
		int maxSpeedWidth=xAxisCellNumber*xCellWidth;
		int dataSize=data.size();
		// Width covered by data: 600 samples fill one full span of xAxisLength/10 units, e.g. 900
		// samples on a 20 span with a 500-pixel plot give 900/600/2*500 = 375 pixels.
		int xlength=(int) ((dataSize/600f)/((xAxisLength)/10)*maxSpeedWidth);
		if (xlength>maxSpeedWidth) {
			xlength=maxSpeedWidth;
		}
		for (int i = 1; i < xlength; i++) {
			// Converts pixel column i back to a sample index, the inverse of the width formula;
			// with a 20 span and a 500-pixel plot, column 250 reads sample 600.
			float samplePos=(((float)i)*((xAxisLength)/10)*600)/maxSpeedWidth;
			int sampleIndex=(int) samplePos;
			if (sampleIndex>=dataSize) {
				sampleIndex=dataSize-1;
			}
			speedHeight=data.get(sampleIndex);
			if (speedHeight>160) {
				speedHeight=160;
			}
			speedNumber=(speedHeight/160f)*yAxisCellNumber;
			int xPos=xOrigin + i;
			int yPos=yOrigin-(int)(speedNumber*yCellHeight);
			// Only points strictly inside the plot area join the path, so a zero speed adds no
			// point to the curve.
			if (xPos<xMax&&xPos>xOrigin&&yPos>yMax) {
				if (yPos<yOrigin) {
					mSpeedPath.lineTo(xPos, yPos);
				}
			}
			// The fill line is drawn for every column whatever its value, shading the area under
			// the curve.
			canvas.drawLine(xPos, yOrigin, xPos, yPos, mFillLine);
		}
		canvas.drawPath(mSpeedPath, mSpeedLine);
	}

	private void init() {
		mTablePaint = new Paint();
		mTablePaint.setStrokeWidth(2);
		mTablePaint.setColor(Color.rgb(255, 255, 255));
		mTablePaint.setStyle(Paint.Style.STROKE);
		mTablePaint.setAntiAlias(true);
		mDashPaint = new Paint();
		mDashPaint.setStrokeWidth(1);
		mDashPaint.setColor(Color.rgb(16, 128, 128));
		mDashPaint.setStyle(Paint.Style.STROKE);
		mDashPaint.setAntiAlias(true);
		DashPathEffect e = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		mDashPaint.setPathEffect(e);
		mSpeedLine = new Paint();
		mSpeedLine.setStrokeWidth(3);
		mSpeedLine.setColor(Color.rgb(16, 255, 0));
		mSpeedLine.setStyle(Paint.Style.STROKE);
		mSpeedLine.setAntiAlias(true);
		
		mFillLine=new Paint();
		mFillLine.setStrokeWidth(2);
		mFillLine.setColor(Color.rgb(128, 128, 0));
		mFillLine.setStyle(Paint.Style.STROKE);
		mFillLine.setAntiAlias(true);
		
		mTextPaint = new Paint();
		mTextPaint.setStrokeWidth(1);
		mTextPaint.setTextSize(20);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setAntiAlias(true);
		// Starts on the 10-unit span until data arrives.
		xAxisLength = 10;
		mSpeedPath = new Path();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// The right edge keeps a double padding so the time label and "(min)" drawn past xMax
		// still fit.
		xOrigin = xPadding;
		yOrigin = height - yPadding;
		xMax = width - xPadding - xPadding;
		yMax = yPadding;
		xAxisCellNumber = 10;
		yAxisCellNumber = 8;
	}

	/**
	 * Span thresholds are 600 samples per 10 units: up to 600 samples gives 10, up to 1200 gives
	 * 20, and anything over 9600 gives 320. postInvalidate lets this be called from a thread other
	 * than the UI thread.
	 */
	public void updataSpeedTable(List<Integer> temp) {
		data = temp;
		if (data.size() <= 10 * 60) {
			xAxisLength = 10;
		} else if (data.size() <= 20 * 60) {
			xAxisLength = 20;
		} else if (data.size() <= 40 * 60) {
			xAxisLength = 40;
		} else if (data.size() <= 80 * 60) {
			xAxisLength = 80;
		} else if (data.size() <= 160 * 60) {
			xAxisLength = 160;
		} else {
			xAxisLength = 320;
		}
		postInvalidate();
	}
}
