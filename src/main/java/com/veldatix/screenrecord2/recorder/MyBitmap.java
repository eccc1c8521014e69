/*
 * Wraps an ARGB_8888 Bitmap and a Canvas drawing into it, used as an off-screen target for
 * composing a frame and then compressing it to a stream. The Configure passed in decides whether
 * anti-aliasing and bitmap filtering are applied. The matrix form of drawBitmap and a change of
 * degree first fill the canvas with a fixed background color, so areas a rotated source leaves
 * uncovered do not keep older pixels.
 */
package com.veldatix.screenrecord2.recorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import com.veldatix.screenrecord2.configure.Configure;

import java.io.OutputStream;

public class MyBitmap {
    public Bitmap bmp;
    private Canvas canvas;
    private float mDegree;

    public MyBitmap(final int w, final int h, final Configure cfg) {
        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmp);
        // The draw filter and the first background fill are only applied when anti-aliasing is
        // enabled; otherwise the bitmap starts with the contents createBitmap gives it.
        if (cfg.hasAntiAlias()) {
            PaintFlagsDrawFilter drawFiler = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
            canvas.setDrawFilter(drawFiler);
            canvas.drawColor(0xFF00001F);
        }
    }

    public void recycle() {
        if (null != bmp && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    public int getWidth() {
        return bmp.getWidth();
    }

    public int getHeight() {
        return bmp.getHeight();
    }

    public void setDegree(float mDegree) {
        // Clears only when the angle actually changes, so repeated calls with the same degree keep
        // the existing drawing.
        if (this.mDegree != mDegree) {
            canvas.drawColor(0xFF00001F);
            this.mDegree = mDegree;
        }
    }

    public void drawBitmap(final Bitmap src, final Matrix m, final Paint paint) {
        canvas.drawColor(0xFF00001F);
        canvas.drawBitmap(src, m, paint);
    }

    /**
     * Draws at the origin without clearing, so it layers over whatever is already on the canvas.
     */
    public void drawBitmap(final Bitmap src) {
        canvas.drawBitmap(src, 0, 0, null);
    }

    public void drawRect(final int left, final int top, final int right, final int bottom, final Paint paint) {
        canvas.drawRect(left, top, right, bottom, paint);
    }

    public void drawText(final String str, final int x, final int y, final Paint paint) {
        canvas.drawText(str, x, y, paint);
    }

    public void compress(final Bitmap.CompressFormat fmt, final int num, final OutputStream stream) {
        bmp.compress(fmt, num, stream);
    }
}
