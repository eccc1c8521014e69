/*
 * Draws one straight segment from the press point to the latest pointer position, using an
 * anti-aliased stroke paint built from the given color and width.
 */
package com.veldatix.screenrecord2.view.drawview.action;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * @Description: 直线
 */

public class MyLine extends Action {
    Paint paint = new Paint();

    public MyLine(Float x, Float y, Integer color, float size) {
        super(x, y, color, size);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(size);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawLine(this.startX, this.startY, this.stopX, this.stopY, paint);
    }

    Path path;

    /**
     * Only the newest point is kept, so each redraw shows a single segment and not the trail of
     * the drag.
     */
    @Override
    public void onMove(float mx, float my) {
        this.stopX = mx;
        this.stopY = my;
    }
}
