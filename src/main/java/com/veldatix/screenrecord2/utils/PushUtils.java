/*
 * Static entry point holding one RecordControl that is created lazily. Only the two start methods
 * create it; stop, pause, resume and setAudioMode act only if a start has already created it, and
 * do nothing otherwise.
 */
package com.veldatix.screenrecord2.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.RemoteException;

import com.veldatix.screenrecord2.configure.ConfigureManager;
import com.veldatix.screenrecord2.recorder.RecordControl;

/**
 * 录屏入口：界面通过这里启动、暂停、恢复、停止录制
 */
public class PushUtils {
    /**
     * Shared by all callers and never set back to null here, so every later start reuses this
     * instance and the ConfigureManager built from the first context passed in.
     */
    private static RecordControl recordControl;

    private static RecordControl getRecordControl(Context context) {
        if (recordControl == null) {
            // ScreenUtil is filled by MyApp before any screen runs
            recordControl = new RecordControl(new ConfigureManager(context));
        }
        return recordControl;
    }

    public static void startRecord(Context context, MediaProjection mp, String url, int profile, int audioMode, boolean hasAudio) {
        try {
            // startRecord takes audioMode before hasAudio, but startSC receives hasAudio first, so
            // keep the two orders separate when editing either signature.
            getRecordControl(context).startSC(mp, url, profile, hasAudio, audioMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void startRecord(Context context, DisplayManager displayManager, String url, int profile, int audioMode, boolean hasAudio) {
        try {
            // Same parameter reordering as the MediaProjection overload.
            getRecordControl(context).startSC(displayManager, url, profile, hasAudio, audioMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 同步停止：返回时文件已写完
     */
    public static void stopRecord() {
        if (recordControl == null) {
            return;
        }
        try {
            // A RemoteException is only printed, so callers cannot tell from this method whether
            // stopping succeeded.
            recordControl.stopSC();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void pauseRecord() {
        if (recordControl != null) {
            recordControl.pauseRecord();
        }
    }

    public static void resumeRecord() {
        if (recordControl != null) {
            recordControl.resumeRecord();
        }
    }

    public static void setAudioMode(int audioMode) {
        if (recordControl != null) {
            recordControl.setAudioMode(audioMode);
        }
    }
}
