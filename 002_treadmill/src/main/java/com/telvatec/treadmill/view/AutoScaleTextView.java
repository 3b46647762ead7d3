/*
 * Shrinks a text view's font until its text fits the width between the paddings, refitting
 * whenever the text or the width changes. Trial sizes are measured on a private copy of the view's
 * paint, so only the chosen size reaches the view.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoScaleTextView extends TextView {

	private static float MIN_SCALE;
    private static float MAX_SCALE = 48;

	private Paint testPaint;
	private float maxTextSize;
	private float minTextSize;

	public AutoScaleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

    private void initialise() {
		testPaint = new Paint();
        testPaint.set(this.getPaint());
		// The size set at construction, in pixels, is where every fit starts; a size not above the
		// minimum falls back to 48 px.
		maxTextSize = this.getTextSize();
		// set a min text size
        if (maxTextSize <= MIN_SCALE) {
            maxTextSize = MAX_SCALE;
        }
        minTextSize = MIN_SCALE;
	}

	/**
	 * Re size the text so that it fits within the text box.
	 */
	private void refitText(String text, int textWidth) {
		if (textWidth > 0) {
            int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
			float trySize = maxTextSize;
			testPaint.setTextSize(trySize);
			// Steps down 1 px per try: at 48 px, a text measuring 300 px with 250 px available is
			// retried at 47, 46 and so on until it fits or reaches the minimum.
			while ((trySize > minTextSize) && (testPaint.measureText(text) > availableWidth)) {
				trySize -= 1; 
				if (trySize <= minTextSize) {
                    trySize = minTextSize;
					break;
				}
				testPaint.setTextSize(trySize);
			}
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		// Before layout the width is 0 and refitText does nothing; onSizeChanged refits once a
		// width exists.
		refitText(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			refitText(this.getText().toString(), w);
		}
	}

}
