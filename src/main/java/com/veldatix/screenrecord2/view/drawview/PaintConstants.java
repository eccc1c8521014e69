/*
 * Holds brush widths as static ints and an eraser width as a float, none of them final.
 */
package com.veldatix.screenrecord2.view.drawview;

/**
 * 记录画笔常量
 */
public class PaintConstants {
	public static int PAINT_SIZE2 = 2;
	public static int PAINT_SIZE8 = 8;
	public static int PAINT_SIZE18 = 18;
	public static float ERASER_SIZE = 20f;
}
