/*
 * Erases along a smoothed freehand line. Each move of 3 pixels or more on either axis adds a
 * quadratic curve to the path. Drawing strokes the path with round joins and caps at the given
 * width in CLEAR mode, so the touched pixels become transparent.
 */
package com.veldatix.screenrecord2.view.drawview.action;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * 橡皮擦：自由线条，擦掉的像素变透明
 */
public class MyEraser extends Action {
    private Path path = new Path();
    private Paint paint = new Paint();
    private float lastX;
    private float lastY;

    public MyEraser(float x, float y, int color, float size) {
        super(x, y, color, size);
        lastX = x;
        lastY = y;
        path.moveTo(x, y);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(size);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void onMove(float mx, float my) {
        // Moves under 3 pixels on both axes are skipped and lastX and lastY stay put, so the next
        // larger move spans the small ones.
        if (Math.abs(mx - lastX) >= 3 || Math.abs(my - lastY) >= 3) {
            // The previous point is the control point and the midpoint is the end point: with the
            // last point at (0, 0), a move to (10, 4) adds a curve ending at (5, 2).
            path.quadTo(lastX, lastY, (lastX + mx) / 2, (lastY + my) / 2);
            lastX = mx;
            lastY = my;
        }
    }
}
