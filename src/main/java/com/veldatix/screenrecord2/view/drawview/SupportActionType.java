/*
 * One shared instance supplies the eraser's type code, -1, which DoodleChannel checks against the
 * current type.
 */
package com.veldatix.screenrecord2.view.drawview;

/**
 * 画板支持的特殊类型
 */
public class SupportActionType {
    private static final SupportActionType instance = new SupportActionType();

    public static SupportActionType getInstance() {
        return instance;
    }

    public int getEraserType() {
        return -1;
    }
}
