/*
 * Clears the area enclosed by the finger's path: each move extends a polyline, and drawing closes
 * it back to the start and fills it in CLEAR mode, so everything inside becomes transparent.
 */
package com.veldatix.screenrecord2.view.drawview.action;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * 任意擦除：清空手指圈出的区域
 */
public class MyArbitrarilyEraser2 extends Action {
    private Path path = new Path();
    private Paint paint = new Paint();

    public MyArbitrarilyEraser2(float x, float y, int color, float size) {
        super(x, y, color, size);
        path.moveTo(x, y);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas != null) {
            // Closing joins the last point back to the start point, so the fill covers the region
            // the finger went around.
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void onMove(float mx, float my) {
        path.lineTo(mx, my);
        stopX = mx;
        stopY = my;
    }
}
