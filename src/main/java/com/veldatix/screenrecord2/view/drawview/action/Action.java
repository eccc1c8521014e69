/*
 * Base for a stroke. Both ends start at the touch-down point, onMove updates the stroke and onDraw
 * paints it. onStart, onEnd and isSequentialAction are optional hooks that do nothing or return
 * false by default.
 */
package com.veldatix.screenrecord2.view.drawview.action;

import android.graphics.Canvas;

/**
 * 笔画动作的基类：起点、终点、颜色和粗细
 */
public abstract class Action {
    protected float startX;
    protected float startY;
    protected float stopX;
    protected float stopY;
    protected int color;
    protected float size;

    public Action(float x, float y, int color, float size) {
        this.startX = x;
        this.startY = y;
        // The end equals the start until the first move, so a plain tap has zero extent.
        this.stopX = x;
        this.stopY = y;
        this.color = color;
        this.size = size;
    }

    public void onStart(Canvas canvas) {
    }

    public abstract void onDraw(Canvas canvas);

    public abstract void onMove(float mx, float my);

    public void onEnd(float mx, float my) {
    }

    public boolean isSequentialAction() {
        return false;
    }
}
