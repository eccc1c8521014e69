/*
 * Draws a wavy straight line from the press point to the latest pointer position, using a WavePath
 * in wave mode. onMove only stores the end point. Each onDraw builds the wave from start to end
 * and strokes it. It then resets the path to the start point, so the next frame draws fresh and
 * does not stack on the last wave.
 */
package com.veldatix.screenrecord2.view.drawview.action;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * @Description: 波浪线
 */

public class MyWaveLine extends Action {
    int mWaveLength = 4;
    int mWaveHeight = 2;

    WavePath path;
    Paint paint = new Paint();

    public MyWaveLine(Float x, Float y, Integer color, float size) {
        super(x, y, color, size);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(size);

        path = new WavePath();
        path.isWave(true);
        path.setWidth(size);
        path.moveTo(x, y);
    }

    @Override
    public void onDraw(Canvas canvas) {
        path.lineTo(this.stopX, this.stopY);
        canvas.drawPath(path, paint);
        path.reset();
        path.moveTo(this.startX, this.startY);
    }

    @Override
    public void onMove(float mx, float my) {
        this.stopX = mx;
        this.stopY = my;
    }
}
