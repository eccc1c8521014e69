/*
 * Draws a dashed outline rectangle in the given color and stroke width, from the touch-down point
 * to the latest move point.
 */
package com.veldatix.screenrecord2.view.drawview.action;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

/**
 * 虚线矩形：矩形擦除的选框
 */
public class MyPointRect extends Action {
    private Paint paint = new Paint();

    public MyPointRect(float x, float y, int color, float size) {
        super(x, y, color, size);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(size);
        // Dashes and gaps are both twice the stroke width: size 3 gives 6-pixel dashes with
        // 6-pixel gaps.
        paint.setPathEffect(new DashPathEffect(new float[]{size * 2, size * 2}, 0));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas != null) {
            // min and max put the corners in order, so the frame draws correctly in whichever
            // direction the finger moves.
            canvas.drawRect(Math.min(startX, stopX), Math.min(startY, stopY),
                    Math.max(startX, stopX), Math.max(startY, stopY), paint);
        }
    }

    @Override
    public void onMove(float mx, float my) {
        stopX = mx;
        stopY = my;
    }
}
