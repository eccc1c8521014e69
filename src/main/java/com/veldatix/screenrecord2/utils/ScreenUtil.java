/*
 * Caches the default display's width, height, dpi and density in static fields when init runs.
 * dip2px scales by the cached density. Two helpers measure the navigation bar in different ways:
 * by the difference between real and visible height, or by the system dimension resource.
 */
package com.veldatix.screenrecord2.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 屏幕尺寸
 */
public class ScreenUtil {
    public static int screenWidth;
    public static int screenHeight;
    public static int densityDpi;
    /**
     * Starts at 1, so dip2px returns unscaled values before init has run.
     */
    private static float density = 1;

    public static void init(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Width and height are taken in the orientation current at init and are not refreshed here
        // when the screen rotates.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        densityDpi = dm.densityDpi;
        density = dm.density;
    }

    public static int dip2px(float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.625 is
        // 26.25, plus 0.5 gives 26.75, which becomes 26.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * 底部虚拟按键栏的高度
     */
    public static int getBottomStatusHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        DisplayMetrics shown = context.getResources().getDisplayMetrics();
        // Real height minus app-visible height; for example 2340 - 2214 gives 126. The result is
        // clamped at 0, and it is 0 when the bar takes no height, such as a side bar in landscape.
        return Math.max(0, dm.heightPixels - shown.heightPixels);
    }

    public static int getNavBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // Gives 0 when the system resource is missing. It gives the configured size even when no
        // bar is on screen.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
