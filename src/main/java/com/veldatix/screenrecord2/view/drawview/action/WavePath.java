/*
 * Path that, in wave mode, turns lineTo into a chain of cubic curves laid along a horizontal
 * baseline. It then rotates the whole path around the segment start so the wave points at the
 * target. moveTo resets the cursor and the rotation matrix, so each wave segment should begin with
 * moveTo. With wave off, lineTo is a plain Path line.
 */
package com.veldatix.screenrecord2.view.drawview.action;

import android.graphics.Matrix;
import android.graphics.Path;

/**
 * @Description: 波浪线
 */

public class WavePath extends Path {
    float mX, mY;
    final float radius = 2.5f;
    float x1, y1, x2, y2, x3, y3;
    /**
     * dW is both the wave amplitude and its horizontal step: radius times stroke width, so a width
     * of 4 gives 10.
     */
    float mW = 2, dW = radius * mW;
    Matrix matrix;
    private boolean wave = false;

    public WavePath() {
        init();
    }

    public WavePath(Path src) {
        super(src);
        init();
    }

    private void init() {
        dW = radius * mW;
        matrix = new Matrix();
    }

    private void reInit(float x, float y) {
        mX = x;
        mY = y;
        matrix.reset();
    }

    void isWave(boolean b) {
        this.wave = b;
    }

    public void setWidth(float w) {
        this.mW = w;
        dW = radius * mW;
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        x1 = x3 = x2 = x;
        y1 = y2 = y3 = y;
        reInit(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        if (!wave) {
            super.lineTo(x, y);
        } else {
            double ang;
            // Angle of the target from the start, in degrees. When x is not to the right of x1, it
            // takes 180 degrees minus the atan of the mirrored slope, which covers leftward
            // targets.
            if (x > x1) {
                ang = Math.toDegrees(Math.atan((y - y1) / (x - x1)));
            } else {
                ang = Math.toDegrees(Math.PI - Math.atan((y - y1) / (x1 - x)));
            }
            matrix.postRotate((float) ang, x1, y1);
            // The waves are laid out horizontally up to the segment's length; the rotation applied
            // afterward turns them onto the real direction.
            float endX = x1 + (float) Math.sqrt((x - x1) * (x - x1) + (y - y1) * (y - y1));
            // Each pass adds one wave 2.5 dW wide that swings dW above and below mY. The last wave
            // can run past endX by up to one wave.
            while (x3 <= endX) {
                x1 = x3 + dW;
                y1 = mY - dW * 1.0f;
                x2 = x1 + 0.5f * dW;
                y2 = mY + dW * 1.0f;
                x3 = x2 + dW;
                y3 = mY;
                super.cubicTo(x1, y1, x2, y2, x3, y3);
            }
            super.transform(matrix);
            reInit(x, y);
        }
    }
}
