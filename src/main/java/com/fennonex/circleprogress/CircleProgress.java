/*
 * setValue stores the percent and calls invalidate. onDraw sizes the ring and the text from the
 * view's current width and height, so both scale with the layout.
 */
package com.fennonex.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn round as far as the percent set with setValue (0 to 100), with the percent in the
 * middle.
 */
public class CircleProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int value;

    public CircleProgress(Context context) {
        super(context);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a fifth of the smaller half-size. A 200 by 200 view gives centre 100,100,
        // stroke 20 and radius 80, so the stroke's outer edge sits at 90, inside the view.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, stroke = Math.min(cx, cy) / 5;
        float radius = Math.min(cx, cy) - stroke;
        paint.setColor(0xFF33B5E5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // The ring starts at the top and runs clockwise.
        canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90, value * 360 / 100f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(radius / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is pushed down a sixth of the radius so that the text sits near the
        // vertical centre.
        canvas.drawText(value + "%", cx, cy + radius / 6, paint);
    }
}
