/*
 * Holds the drawing state of one channel: the current stroke type, color and size, the stroke in
 * progress and the finished strokes. Switching into either eraser type saves the pen's color and
 * size, and switching back to a non-eraser type restores them.
 */
package com.veldatix.screenrecord2.view.drawview;

import android.graphics.Color;

import com.veldatix.screenrecord2.view.drawview.action.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * 画笔通道：当前类型、颜色、粗细、正在画的笔画和已画的笔画。
 * 换成橡皮擦时记住画笔的颜色和粗细，换回画笔时恢复。
 */
public class DoodleChannel {
    public int type = ActionTypeEnum.Path.getValue();
    public int paintColor = Color.BLACK;
    public float paintSize = PaintConstants.PAINT_SIZE2;
    public Action action;
    public List<Action> actions = new ArrayList<>();

    private int penColor = paintColor;
    private float penSize = paintSize;

    public void setColor(int color) {
        paintColor = color;
    }

    public void setSize(float size) {
        paintSize = size;
    }

    public void setType(int type) {
        // Restores only when leaving an eraser for a non-eraser type; going from pen to pen keeps
        // the current values.
        if (isEraser(this.type) && !isEraser(type)) {
            paintColor = penColor;
            paintSize = penSize;
        }
        this.type = type;
    }

    public void setEraseType(int bgColor, float size) {
        toEraser(SupportActionType.getInstance().getEraserType(), bgColor, size);
    }

    public void setArbitrarilyEraseType(int color, float size) {
        toEraser(ActionTypeEnum.ArbitrarilyEraser.getValue(), color, size);
    }

    private void toEraser(int eraserType, int color, float size) {
        // Saves only when coming from a pen, so moving from one eraser to the other keeps the pen
        // values: black size 5, then eraser, then rectangle eraser, then Path gives black size 5
        // again.
        if (!isEraser(type)) {
            penColor = paintColor;
            penSize = paintSize;
        }
        type = eraserType;
        paintColor = color;
        paintSize = size;
    }

    private static boolean isEraser(int type) {
        return type == SupportActionType.getInstance().getEraserType()
                || type == ActionTypeEnum.ArbitrarilyEraser.getValue();
    }
}
