/*
 * Holds shared int constants: an index for each window, a type code for each window, and a run of
 * operation codes.
 */
package com.veldatix.screenrecord2.view;

/**
 * 这里是各个View的常量
 */
public class ViewKeys {
	//窗口关键字
	public static final int CAMERA_WINDOW = 0;
	public static final int DRAW_WINDOW = 1;
	public static final int TOOL_WINDOW = 2;
	
	/**
	 * Type codes match the window indices above only by name; no mapping between them is defined
	 * here.
	 */
	public static final int CAMERA_TYPE = 2003;
	public static final int DRAW_TYPE = 2002;
	public static final int TOOL_TYPE = 2010;
	
	//******************************************************************操作常量
	public static final int CAST_ACTION_CAMERA = 17;
	public static final int CAST_ACTION_AUDIO = 18;
	public static final int CAST_ACTION_PAINT = 19;
	public static final int CAST_ACTION_STOP = 20;
	public static final int CAST_ACTION_PAUSE = 21;
	public static final int CAST_ACTION_START = 22;
	public static final int CAST_ACTION_GO_ON = 23;
	public static final int CAST_ACTION_EXIT = 24;
}
