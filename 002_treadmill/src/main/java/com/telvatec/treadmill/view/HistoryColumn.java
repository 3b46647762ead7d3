/*
 * Draws one bar of a history bar chart: heightParm sets the bar's height in pixels and data_text
 * is printed inside its top, turned 90 degrees. Each onDraw rebuilds the paints, blue when
 * selected and red otherwise, then draws a border rectangle with an inset gradient fill. The
 * width, height and minimum bar height come from a one-shot pre-draw listener registered during
 * onDraw, so they are applied on a later draw; until then they are 0, 0 and 60.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Locale;

public class HistoryColumn extends View {
    float heightParm;
    int heightDip = 0;
    int widthDip = 0;
    Paint fillPaint = null;
    Paint borderPaint = null;
    Paint text = null;
    Canvas canvas;
    /**
     * Kept apart from the View's own selected state, which the setSelected override does not touch
     * or redraw.
     */
    boolean selected = true;
    float data_text;
    int minHeight = 60;

    public HistoryColumn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HistoryColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HistoryColumn(Context context) {
        super(context);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHeightParm(float heightParm) {
        this.heightParm = heightParm;
    }

    public void setData_text(float num) {
        this.data_text = num;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        init_data();
        if (selected) {
            SelectPaint();
        } else {
            noSelectPaint();
        }
        rect();
    }

    public void init_data() {
        // The listener removes itself on first call, so each draw leaves at most one pending
        // listener.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                widthDip = getWidth();
                heightDip = getHeight();
                // The shortest bar is 15% of the view height: 60 px for a 400 px view.
                minHeight = (int) (heightDip * 0.15);
                return true;
            }
        });
    }

    public void noSelectPaint() {
        LinearGradient shader;
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        //渐变色
        shader = new LinearGradient(0, heightDip - (heightParm + minHeight), 0.0F, heightDip, Color.parseColor("#FF908D"), Color.parseColor("#FF534E"), Shader.TileMode.CLAMP); //一个材质,打造出一个线性梯度沿著一条线。
        fillPaint.setShader(shader);
        //渐变色end
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.parseColor("#FF3F39"));


        text = new Paint();
        text.setAntiAlias(true);
        text.setColor(Color.WHITE);
        // Text height is half the bar width, so the turned label fits across the bar.
        text.setTextSize(widthDip * 0.5f);
    }

    public void SelectPaint() {
        LinearGradient shader;
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        //渐变色
        shader = new LinearGradient(0, heightDip - (heightParm + minHeight), 0.0F, heightDip, Color.parseColor("#0646D4"), Color.parseColor("#0500C6"), Shader.TileMode.CLAMP); //一个材质,打造出一个线性梯度沿著一条线。
        fillPaint.setShader(shader);
        //渐变色end
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.parseColor("#00199C"));


        text = new Paint();
        text.setAntiAlias(true);
        text.setColor(Color.WHITE);
        text.setTextSize(widthDip * 0.5f);
    }

    public void rect() {
        // Zero or negative heights draw nothing at all, not even the minimum bar.
        if (heightParm <= 0)
            return;
        // Clamping uses a local copy, so heightParm keeps its value for later draws.
        float barHeight = heightParm;
        // With a 400 px view and a 60 px minimum, 30 becomes 60 and 500 becomes 400.
        if (barHeight <= minHeight) {
            barHeight = minHeight;
        } else if (barHeight >= heightDip) {
            barHeight = heightDip;
        }
        // The fill is inset 2 px on the left, right and top, so the border shows as a 2 px frame
        // open at the bottom.
        RectF select_Rength = new RectF(0, heightDip - barHeight, widthDip, heightDip);
        canvas.drawRect(select_Rength, borderPaint);
        select_Rength = new RectF(2, heightDip - barHeight + 2, widthDip - 2, heightDip);
        canvas.drawRect(select_Rength, fillPaint);
        drawText(canvas, String.format(Locale.US, "%.2f", data_text), (widthDip / 2) - 3, heightDip - barHeight + 15, text, 90);
    }

    /**
     * Rotates about the text anchor and then back by the same angle, so later drawing on the
     * shared canvas is not turned.
     */
    void drawText(Canvas canvas, String txt, float x, float y, Paint paint, float angle) {
        if (angle != 0) {
            canvas.rotate(angle, x, y);
        }
        canvas.drawText(txt, x, y, paint);
        if (angle != 0) {
            canvas.rotate(-angle, x, y);
        }
    }
}
