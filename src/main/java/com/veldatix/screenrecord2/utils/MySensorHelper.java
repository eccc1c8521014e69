/*
 * Tracks whether the device is held upright or sideways, using the orientation sensor rather than
 * the activity's screen rotation. The constructor sets up the listener, and enable and disable
 * start and stop sensor delivery. isPortrait reports the last classification, which is true until
 * the first matching reading.
 */
package com.veldatix.screenrecord2.utils;

import android.app.Activity;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

/**
 * 根据方向传感器判断横竖屏
 */
public class MySensorHelper {
    private static final String TAG = MySensorHelper.class.getSimpleName();
    private boolean isPortrait = true;
    private WeakReference<Activity> mActivityWeakRef;

    //传感器方向改变监听器
    private OrientationEventListener mOrientationListener;


    public MySensorHelper(final Activity activity) {
        mActivityWeakRef = new WeakReference<>(activity);
        // Readings arrive in degrees from 0 to 359, or as -1 when the device lies flat. For
        // example, 90 or 270 mark landscape, and 10, 180 or 350 mark portrait. A reading of
        // exactly 0, 45, 135, 225 or 315, or -1, matches no branch and keeps the previous value.
        mOrientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {

                Log.d(TAG, "orientation" + orientation);
                if (orientation > 45 && orientation < 135) {//横屏
                    if (isPortrait) {
                        isPortrait = false;
                    }

                } else if (orientation > 135 && orientation < 225) {//反向竖屏
                    if (!isPortrait) {
                        isPortrait = true;
                    }

                } else if (orientation > 225 && orientation < 315) {//横屏
                    if (isPortrait) {
                        isPortrait = false;
                    }

                } else if ((orientation > 315 && orientation < 360) || (orientation > 0 && orientation < 45)) {//正向竖屏
                    if (!isPortrait) {
                        isPortrait = true;
                    }
                }
            }
        };

    }

    /**
     * 禁用传感器
     */
    public void disable() {
        Log.e(TAG, "disable");
        mOrientationListener.disable();
    }

    /**
     * 激活传感器
     */
    public void enable() {
        // Orientation callbacks, and so changes to isPortrait, happen only between enable and
        // disable.
        mOrientationListener.enable();
    }

    public boolean isPortrait() {
        return isPortrait;
    }
}
