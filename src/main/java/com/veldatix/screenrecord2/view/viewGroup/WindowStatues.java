/*
 * Static flags and strings that hold the state of the overlay windows and the recording, such as
 * what is shown, whether touches are taken, and whether recording is running or paused. Any class
 * can read or change them, and they live on across window instances, so PaintViewGroup keeps the
 * eraser choice here.
 */
package com.veldatix.screenrecord2.view.viewGroup;

/**
 * 当前各个window所处的状态
 */

public class WindowStatues {
    public static final int maxTime = 15;//视频录制最大时长
    public static boolean isCameraShow = false;//摄像头是否显示
    public static boolean isPaintShow = false;//画笔是否显示
    public static boolean isPaintCanTouch = true;//画笔是否可触摸
    public static boolean isToolBarShow = false;//ToolBar是否显示
    public static boolean isBigCameraShow = false;//大摄像头是否显示
    public static boolean isMicOpen = true;//麦克风状态
    public static boolean isRecord = false;//当前是否在录屏，默认false
    public static boolean isPause = false;//当前录屏是不是暂停中
    public static boolean isEraser = false;//当前画笔是橡皮还是钢笔
    public static boolean isBackCamera = true;//当前摄像头是前置还是后置

    public static String recordUrl = "";//录制文件位置
    public static String fileName = "";//录制文件的文件名
}
