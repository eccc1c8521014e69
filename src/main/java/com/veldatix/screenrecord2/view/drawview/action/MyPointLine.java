/*
 * Draws one straight dashed segment from the press point to the latest pointer position. onMove
 * replaces the end point, and onDraw strokes a single line whose dash pattern scales with the
 * stroke width.
 */
package com.veldatix.screenrecord2.view.drawview.action;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

/**
 * @Description: 虚线
 */

public class MyPointLine extends Action {

    Path path;
    Paint paint = new Paint();

    public MyPointLine(Float x, Float y, Integer color, float size) {
        super(x, y, color, size);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(size);

        // Dashes are five widths on and two widths off. With size 4 that gives 20 pixels drawn,
        // then 8 skipped.
        PathEffect effects = new DashPathEffect(new float[]{size * 5, size * 2}, 0);
        paint.setPathEffect(effects);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawLine(this.startX, this.startY, this.stopX, this.stopY, paint);
    }

    @Override
    public void onMove(float mx, float my) {
        this.stopX = mx;
        this.stopY = my;
    }
}
