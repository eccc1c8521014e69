/*
 * Records a freehand stroke as a smoothed Path. The constructor starts the path at the press
 * point. Each onMove appends a quadratic curve toward the midpoint between the last kept point and
 * the new point. onDraw strokes the whole accumulated path. The paint is built on the first draw
 * from the inherited color and size, with round joins and caps.
 */
package com.veldatix.screenrecord2.view.drawview.action;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * @Description: 自由线条
 */

public class MyPath extends Action {
    private Path path;

    /**
     * Last kept point, used as the control point of the next curve; it changes only when a move
     * passes the 3-pixel threshold.
     */
    private float lastX;
    private float lastY;
    private Paint paint;

    public MyPath(Float x, Float y, Integer color, Float size) {
        super(x, y, color, size);
        this.lastX = x;
        this.lastY = y;

        path = new Path();
        path.reset();
        path.moveTo(x, y);
    }

    public boolean isSequentialAction() {
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        if (paint == null) {
            try {
                paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setColor(color);
                paint.setStrokeWidth(size);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                PorterDuffXfermode xfermodePen = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
                paint.setXfermode(xfermodePen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawPath(path, this.paint);
    }


    @Override
    public void onMove(float mx, float my) {
        //构造二次贝塞尔曲线方程
        float dx = Math.abs(mx - lastX);
        float dy = Math.abs(my - lastY);
        // Moves under 3 pixels on both axes are dropped, so jitter adds no tiny curves. For
        // example, from (10,10) a move to (12,11) is ignored.
        if (dx >= 3 || dy >= 3) {
            // The curve ends at the midpoint and uses the previous point as its control, so
            // consecutive curves join smoothly. For example, from (10,10) to (20,14) the curve
            // ends at (15,12).
            float cX = (lastX + mx) / 2;
            float cY = (lastY + my) / 2;
            path.quadTo(lastX, lastY, cX, cY);

            lastX = mx;
            lastY = my;
        }
    }

    @Override
    public void onEnd(float mx, float my) {

    }

}
