/*
 * Builds three Configure profiles from the screen size held in ScreenUtil, choosing target widths
 * by orientation and deriving each height from the screen's aspect ratio. Every width and height
 * is rounded down to a multiple of 16. getConfig returns a profile by index. The constructor first
 * calls DeviceInfo.getProductName, which fills DeviceInfo's cached product fields, and discards
 * the result. It also stores the orientation in the static isPortrait.
 */
package com.veldatix.screenrecord2.configure;

import android.content.Context;
import android.util.Log;

import com.veldatix.screenrecord2.devices.DeviceInfo;
import com.veldatix.screenrecord2.utils.ScreenUtil;

public class ConfigureManager {
    /**
     * Static and shared across instances, so each new ConfigureManager overwrites it and the most
     * recent construction wins.
     */
    public static boolean isPortrait = true;
    /**
     * Only indices 0 to 2 are filled below, so slot 3 stays null.
     */
    private Configure[] mCfgs = new Configure[4];

    public ConfigureManager(Context context) {
        DeviceInfo.getProductName(context);
        // Height over width, for example 1080x1920 gives about 1.778. Every profile height is its
        // width times this ratio, so each profile keeps the screen's shape.
        float alphaScreenSize = (float) ScreenUtil.screenHeight / ScreenUtil.screenWidth;
        int minWidth = 0;
        int ldWidth = 0;
        int sdWidth = 0;
        Log.e("SCREENSIZE", ScreenUtil.screenWidth + "," + ScreenUtil.screenHeight);
        // Width strictly less than height counts as portrait. A square screen takes the landscape
        // branch.
        if (ScreenUtil.screenWidth < ScreenUtil.screenHeight) {
            minWidth = 400;
            // In portrait only screens up to 800 wide get a different high-quality width (650
            // instead of 700). Every landscape branch picks the same widths.
            if (ScreenUtil.screenWidth <= 800) {
                ldWidth = 500;
                sdWidth = 650;
            } else if (ScreenUtil.screenWidth > 800 && ScreenUtil.screenWidth < 1080) {
                ldWidth = 500;
                sdWidth = 700;
            } else {
                ldWidth = 500;
                sdWidth = 700;
            }
            isPortrait = true;
        } else {
            minWidth = 800;
            if (ScreenUtil.screenWidth <= 1280) {
                ldWidth = 900;
                sdWidth = 1000;
            } else if (ScreenUtil.screenWidth > 1280 && ScreenUtil.screenWidth < 1920) {
                ldWidth = 900;
                sdWidth = 1000;
            } else {
                ldWidth = 900;
                sdWidth = 1000;
            }
            isPortrait = false;
        }


        mCfgs[0] = new Configure(context);
        // 流畅模式
        mCfgs[0].videoWidth = minWidth & ~0xf;
        // Portrait 1080x1920 example: 400 & ~0xf stays 400, then 400 * 1.778 is truncated to 711,
        // and clearing the low four bits gives 704.
        mCfgs[0].videoHeight = ((int) (mCfgs[0].videoWidth * alphaScreenSize)) & ~0xf;
        mCfgs[0].screenshotRate = 10;
        mCfgs[0].bitrate = 400 * 1000;
        mCfgs[0].gopSize = 100;
        mCfgs[0].dpi = ScreenUtil.densityDpi;
        mCfgs[0].frameRate = 10;

        mCfgs[1] = new Configure(context);
        //  标清
        mCfgs[1].videoWidth = ldWidth & ~0xf;
        mCfgs[1].videoHeight = ((int) (mCfgs[1].videoWidth * alphaScreenSize)) & ~0xf;
        mCfgs[1].screenshotRate = 10;
        mCfgs[1].bitrate = 500 * 1000;
        mCfgs[1].gopSize = 100;
        mCfgs[1].dpi = ScreenUtil.densityDpi;
        mCfgs[1].frameRate = 10;

        mCfgs[2] = new Configure(context);
        //  高清
        mCfgs[2].videoWidth = sdWidth & ~0xf;
        mCfgs[2].videoHeight = ((int) (mCfgs[2].videoWidth * alphaScreenSize)) & ~0xf;
        mCfgs[2].screenshotRate = 10;
        mCfgs[2].bitrate = 700 * 1000;
        mCfgs[2].gopSize = 100;
        mCfgs[2].dpi = ScreenUtil.densityDpi;
        mCfgs[2].frameRate = 10;
    }

    /**
     * Index 0 is the smooth profile, 1 standard and 2 high definition. Index 3 returns null, and
     * any index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public Configure getConfig(int profile) {
        return mCfgs[profile];
    }

}
