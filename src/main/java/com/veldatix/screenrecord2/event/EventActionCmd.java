/*
 * Holds string constants used as action names when events are posted.
 */
package com.veldatix.screenrecord2.event;

public class EventActionCmd {

    public static final String ERROR_RECORD = "ERROR_RECORD"; //录像失败
    public static final String OPEN_CAMERA = "OPEN_CAMERA"; //打开camera 成功
}
