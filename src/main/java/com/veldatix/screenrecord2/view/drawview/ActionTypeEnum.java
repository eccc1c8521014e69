/*
 * Numeric codes for the stroke kinds, read through getValue; the eraser's code, -1, comes from
 * SupportActionType instead.
 */
package com.veldatix.screenrecord2.view.drawview;

/**
 * 笔画类型（橡皮擦为 SupportActionType 的 -1）
 */
public enum ActionTypeEnum {
    Path(1),
    Line(2),
    PointLine(3),
    WaveLine(4),
    ArbitrarilyEraser(5);

    private final int value;

    ActionTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
