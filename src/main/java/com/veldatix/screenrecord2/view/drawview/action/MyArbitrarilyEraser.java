/*
 * Clears the rectangle between the touch-down point and the latest move point. The paint uses
 * CLEAR mode, so the covered pixels become transparent, and the color and size passed in are not
 * used for drawing.
 */
package com.veldatix.screenrecord2.view.drawview.action;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * 矩形擦除：清空起点到终点的矩形
 */
public class MyArbitrarilyEraser extends Action {
    private Paint paint = new Paint();

    public MyArbitrarilyEraser(float x, float y, int color, float size) {
        super(x, y, color, size);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas != null) {
            // min and max put the corners in order, so dragging up or left still works: a drag
            // from (50, 80) to (10, 20) clears (10, 20, 50, 80).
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
