/*
 * Holds one set of screen-capture and encoding settings: output size, capture rate, bitrate, frame
 * rate, GOP size, pixel format, rotation, filter flags and audio flag. Its package-private fields
 * start with defaults that ConfigureManager overwrites for each quality profile, and callers
 * outside the package read them only through getters.
 */
package com.veldatix.screenrecord2.configure;

import android.content.Context;

public class Configure {
    public static final String MIME_TYPE = "video/avc"; // H.264

    // 视频数据
    int videoWidth = 800;
    /**
     * Multiplication and division bind tighter than &, so this is (800 * 3 / 4) & ~0xf: 600 has
     * its low four bits cleared, which rounds it down to the multiple of 16 below it, 592.
     */
    int videoHeight = videoWidth * 3 / 4 & ~0xf;
    float screenshotRate = 10; // 截屏频率（次/秒）
    int bitrate = 300 * 1000;
    int frameRate = 10;
    int gopSize = 20;
    int pixFormat = 2;
    // 视频格式
    int degree = 0;
    boolean preScale = true;// 预抗锯齿
    boolean antialias = true;// AA滤镜
    boolean virtualDisplay = false; // 虚拟屏幕
    // 音频数据
    boolean systemAudio = true;
    int dpi = 1;

    /**
     * Kept only so getContext can hand it back.
     */
    private Context mContext;

    public Configure(Context context) {
        this.mContext = context;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public float getScreenShotRate() {
        return screenshotRate;
    }

    public boolean hasAntiAlias() {
        return antialias;
    }

    public boolean preScale() {
        return preScale;
    }

    public boolean useVirtualDisplay() {
        return virtualDisplay;
    }

    public boolean hasSystemAudio() {
        return systemAudio;
    }

    public int getPixFormat() {
        return pixFormat;
    }

    public int getDegree() {
        return degree;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFramerate() {
        return frameRate;
    }

    public int getGopSize() {
        return gopSize;
    }

    public int getDpi() {
        return dpi;
    }

    public Context getContext() {
        return mContext;
    }
}
