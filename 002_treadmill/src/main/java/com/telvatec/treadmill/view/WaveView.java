/*
 * Shows a spectrum as 36 bars, each a stack of short horizontal strokes. updateVisualizer turns an
 * FFT byte array into magnitudes, quantizes them into levels and updates mData with peak hold: a
 * bar jumps up at once but falls only one level per update. onLayout scales stroke size and gaps
 * from the 480 by 160 reference size, and onDraw draws one bar per mData entry.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {

	protected static final int MAX_LEVEL = 20;
	protected static final int CYLINDER_NUM = 36;
	private static final int DN_SW = 6;
	private static final int DN_SL = 10;
	private static final int DN_W = 480;
	private static final int DN_H = 160;
	
	private int hgap = 0;
	private int vgap = 0;
	private int levelStep = 0;
	private float strokeWidth = 0;
	private float strokeLength = 0;

	
	protected Paint mPaint = null;
	// create array with CYLINDER_NUM length
	protected byte[] mData = new byte[CYLINDER_NUM];
	/**
	 * When false, updates feed zeros so every bar falls away one level per update.
	 */
	boolean mDataEn = true;

	public WaveView(Context context) {
		super(context);
		init();
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public WaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.rgb(19, 237, 240));
		levelStep = 6;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);		
		
		float w = (float)right - left;
		float h = (float)bottom - top;
		
		strokeWidth = h / DN_H  * DN_SW;
		strokeLength = w / DN_W * DN_SL;
		// Spreads the width not covered by strokes over 37 gaps, one before, one after and one
		// between each pair of bars.
		hgap = (int)((w - strokeLength * CYLINDER_NUM) / (CYLINDER_NUM + 1)); 
		// A height of 22 gaps fits the tallest bar: level 21 plus one gives 22 strokes, the top
		// one at y = height - 22*vgap.
		vgap = (int)(h / 22);
		mPaint.setStrokeWidth(strokeWidth);
	}

	protected void drawCylinder(Canvas canvas, float startX, byte level) {
		// Adding one keeps a single stroke for level zero; if the byte wraps past 127, one stroke
		// is drawn.
		level += 1;
		if (level < 0) {
			level = 1;
		}
		for (int i = 0; i < level; i++) {

			final float baseY = getHeight() - i * vgap - vgap;

			final float startY = baseY;
			final float endY = baseY;
			final float endX = startX + strokeLength;

			canvas.drawLine(startX, startY, endX, endY, mPaint);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {

		for (int i = 0; i < CYLINDER_NUM; i++) 
		{
			final float baseX = hgap + strokeWidth / 2;
			drawCylinder(canvas, baseX + i * (hgap + strokeLength), mData[i]);
		}
	}

	public void updateVisualizer(byte[] fft) {
		// From index 2, bytes are read as real/imaginary pairs and turned into magnitudes capped
		// at 127; fft must have at least 70 bytes so model holds 36 entries.
		byte[] model = new byte[fft.length / 2 + 1];

		if (mDataEn) {
			model[0] = (byte) Math.abs(fft[0]);
			for (int i = 2, j = 1; i < fft.length;) {
				model[j] = (byte) Math.min(Math.hypot(fft[i], fft[i + 1]), Byte.MAX_VALUE);
				i += 2;
				j++;
			}
		} else {

			for (int i = 0; i < CYLINDER_NUM; i++) {
				model[i] = 0;
			}
		}

		for (int i = 0; i < CYLINDER_NUM; i++) {
			// A magnitude of 127 divided by 6 gives level 21, the highest one.
			final byte level = (byte) (Math.abs(model[i]) / levelStep);

			if (level > mData[i]) {
				mData[i] = level;
			} else if (mData[i] > 0) {
				mData[i]--;
			}
		}
		postInvalidate();
	}

}
