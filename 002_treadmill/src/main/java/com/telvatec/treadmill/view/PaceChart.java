/*
 * Draws a scrollable bar chart of pace values, each value formatted as minutes and seconds above
 * its bar. The axis line and horizontal grid are drawn directly each frame. The bars and x labels
 * are pre-rendered by preDraw into a bitmap three view-widths wide. onDraw copies that bitmap
 * shifted left by mOffsetX into two clip areas: the plot area and the label strip under the axis.
 * onMeasure computes the grid and calls preDraw, and setData replaces the values, re-renders and
 * jumps to the last page. When setCanMove enables it, dragging changes mOffsetX through
 * updatePosition, which clamps it.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaceChart extends View {
	private static final String TAG = "PaceChart";

	private Paint mTextPaint;
	private Paint mTablePaint;
	private Paint mSpeedChartPaint;
	private Paint mDashPaint;
	private float xInView;
	private boolean mCanMove = false;
	/**
	 * Bar i is drawn in x cell i of the cache bitmap.
	 */
	private final List<Integer> paceData = new ArrayList<Integer>();
	private int xMax;
	private int yMax;
	private int xOrigin;
	private int yOrigin;
	private int xCellLenght;
	private int yCellHeight;
	private int xAxisCellNumber;
	private int yAxisCellNumber;
	/**
	 * Horizontal scroll in pixels into the cache bitmap.
	 */
	private float mOffsetX = 0f;
	private RectF dst = new RectF();
	private Rect src = new Rect();
	private Bitmap cacheBitmap;
	private static final int xPadding = 50;
	private static final int yPadding = 30;
	private int height;
	private int width;
	/**
	 * xGap belongs to each instance and is set by its own onMeasure.
	 */
	private static int mProgramSegment = 10;
	/**
	 * Holds 37 until onMeasure sets it to half a cell width.
	 */
	private int xGap = 37;

	public PaceChart(Context context) {
		super(context);
		init();
	}

	public PaceChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PaceChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		mTablePaint = new Paint();
		mTablePaint.setStrokeWidth(2);
		mTablePaint.setColor(Color.argb(179, 255, 255, 255));
		mTablePaint.setStyle(Paint.Style.STROKE);
		mTablePaint.setAntiAlias(true);

		mTextPaint = new TextPaint();
		mTextPaint.setStrokeWidth(1);
		mTextPaint.setTextSize(20.0f);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setAntiAlias(true);

		mSpeedChartPaint = new Paint();
		mSpeedChartPaint.setColor(Color.argb(255, 214, 25, 25));
		mSpeedChartPaint.setStyle(Paint.Style.FILL);
		mSpeedChartPaint.setAntiAlias(true);

		mDashPaint = new Paint();
		mDashPaint.setStrokeWidth(1);
		mDashPaint.setColor(Color.argb(77, 255, 255, 255));
		mDashPaint.setStyle(Paint.Style.STROKE);
		mDashPaint.setAntiAlias(true);

		if (isInEditMode()) {
			// Sample values shown only in the layout editor preview.
			paceData.add(600);
			paceData.add(620);
			paceData.add(230);
			paceData.add(235);
			paceData.add(225);
			paceData.add(200);
			paceData.add(260);
			paceData.add(235);
			paceData.add(241);
			paceData.add(251);
			paceData.add(210);
			paceData.add(220);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		this.width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		this.xOrigin = xPadding;
		this.yOrigin = height - yPadding;
		this.yMax = yPadding;
		this.xAxisCellNumber = mProgramSegment;
		this.yAxisCellNumber = 5;

		// For example, height 300 gives yOrigin 270 and yCellHeight (270 - 30 - 20) / 5 = 44.
		// Width 800 gives xCellLenght 620 / 10 = 62 and xMax 670.
		this.yCellHeight = (yOrigin - yMax - 20) / yAxisCellNumber;
		this.xCellLenght = (width - xPadding - xPadding - xPadding - yPadding)
				/ xAxisCellNumber;
		this.xMax = xOrigin + xAxisCellNumber * xCellLenght;
		// Bars are inset by xGap / 2 and made xGap narrower than a cell, so they are centred. A
		// 62-pixel cell gives bars 31 wide.
		xGap = (int) (xCellLenght / 2f);
		preDraw();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBg(canvas);
		canvas.save();
		// The first clip limits bars to the area above the x axis. The second clip, widened by 10
		// pixels on each side, shows the axis labels so edge labels are not cut in half.
		canvas.clipRect(xOrigin, 0, xOrigin + xAxisCellNumber * xCellLenght,
				yOrigin);
		// The negative offset moves the content left as mOffsetX grows.
		canvas.drawBitmap(cacheBitmap, -mOffsetX, 0, null);
		canvas.restore();
		canvas.clipRect(xOrigin - 10, yOrigin, xOrigin + xAxisCellNumber
				* xCellLenght + 10, height);
		canvas.drawBitmap(cacheBitmap, -mOffsetX, 0, null);
	}

	private void drawBg(Canvas canvas) {
		/* X轴 */
		canvas.drawLine(xOrigin, yOrigin, xMax, yOrigin, mTablePaint);
		/* 画X轴单位 */
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		// Unit label drawn to the right of the axis end.
		canvas.drawText("距离/km", xMax + 34, yOrigin + 20, mTextPaint);

		// One horizontal grid line at each of the five levels above the axis.
		for (int i = 1; i <= yAxisCellNumber; i++) {
			canvas.drawLine(xOrigin, yOrigin - i * yCellHeight, xOrigin
					+ xCellLenght * xAxisCellNumber, yOrigin - yCellHeight
					* i, mDashPaint);
		}
	}

	private void preDraw() {
		// Skipped until onMeasure supplies a real size.
		if (this.width <= 0 || this.height <= 0)
			return;
		// Created at the first valid size and again whenever the size changes. CLEAR wipes
		// the previous content before redrawing.
		if (cacheBitmap == null || cacheBitmap.getWidth() != this.width * 3
				|| cacheBitmap.getHeight() != this.height)
			cacheBitmap = Bitmap.createBitmap(this.width * 3, this.height,
					Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(cacheBitmap);
		// CLEAR wipes the reused bitmap before redrawing.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		/* x轴距离 */
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// Labels 0 to 50 at cell boundaries extend past one screen width so they scroll with the
		// bars.
		for (int i = 0; i <= 50; i += 1) {
			canvas.drawText("" + i, xOrigin + i * xCellLenght, yOrigin + 25,
					mTextPaint);
		}

		for (int i = 0; i < paceData.size(); i++) {
			// A value of 600 fills all five grid cells. For example, 300 with yCellHeight 44 gives
			// top = 270 - 0.5 * 5 * 44 = 160.
			float ratio = (float) paceData.get(i) / 600;
			/* 画目标配速条 */
			float left = xOrigin + i * xCellLenght + xGap / 2.0f;
			float top = (yOrigin - ratio * yAxisCellNumber * yCellHeight);
			float right;
			float bottom = yOrigin;
			// Keeps the label drawn 7 pixels above the bar inside the bitmap. With a cell height
			// of 44, a value of 700 gives top 13.3, which is raised to 35.2.
			if (top < yCellHeight * 0.8f) /* 配速条过高时限制顶部位置 */
				top = yCellHeight * 0.8f;
			right = left + xCellLenght - xGap;
			canvas.drawRoundRect(left, top, right, bottom, (float) (4.0),
					(float) (4.0), mSpeedChartPaint);
			// The plain rectangle from top + 4 covers the lower rounded corners, so only the top
			// is rounded.
			canvas.drawRect(left, top + 4.0f, right, bottom, mSpeedChartPaint);

			// For example, 235 becomes 3'55".
			String goalPace = String.format(Locale.US, "%d'%02d\"",
					paceData.get(i) / 60, paceData.get(i) % 60);
			canvas.drawText(goalPace, left + (right - left) / 2.0f, top - 7.0f,
					mTextPaint);
		}
		// Detaches the bitmap from the temporary canvas.
		canvas.setBitmap(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While scrolling is off, events are still consumed but ignored.
		if (!mCanMove)
			return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xInView = event.getX();
			break;

		case MotionEvent.ACTION_MOVE:
			// Dragging right lowers the offset, so the content follows the finger.
			mOffsetX -= event.getX() - xInView;
			xInView = event.getX();
			updatePosition(mOffsetX);
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		default:
			break;
		}
		return true;
	}

	private void updatePosition(float positionX) {

		if (positionX < 0)
			positionX = 0;
		// Pages of ten values: integer division gives whole pages. For example, 25 values with
		// 62-pixel cells gives 24 / 10 = 2, so the maximum offset is 2 * 10 * 62 = 1240.
		float max = (paceData.size() - 1) / 10 * xAxisCellNumber * xCellLenght;
		if (positionX > max)
			positionX = max;

		this.mOffsetX = positionX;
		postInvalidate();
	}

	public void setData(List<Integer> data) {
		paceData.clear();
		paceData.addAll(data);
		// Jumps to the page holding the last value, without clamping. For example, 12 values with
		// 62-pixel cells gives an offset of 620. Before onMeasure, xCellLenght is 0, so the offset
		// is 0.
		mOffsetX = (data.size() - 1) / 10 * xAxisCellNumber * xCellLenght;
		preDraw();
		postInvalidate();
	}

	public void setCanMove(boolean canMove) {
		this.mCanMove = canMove;
	}
}
