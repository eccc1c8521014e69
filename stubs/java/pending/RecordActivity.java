/*
 * Build shim, not app code: stands in for the launcher screen com.veldatix.screenrecord2.activity.RecordActivity
 * (src/main/java, still excluded from the build until issue 6) with the one member the recorder reads,
 * ScreenRecorder's RecordActivity.rotation. It sits outside its package folder so that the pom's exclude of
 * RecordActivity.java does not drop it. Delete this file when RecordActivity.java joins the build.
 */
package com.veldatix.screenrecord2.activity;

public class RecordActivity {
    public static int rotation = 0;
}
