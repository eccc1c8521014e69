/*
 * Application subclass that stores itself in a static field at start, caches the screen metrics,
 * and restores a saved server domain. It also detects tablets, closes every tracked activity, and
 * keeps the recording quality level in shared preferences.
 */
package com.veldatix.screenrecord2;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.veldatix.screenrecord2.activity.BaseActivity;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.utils.RecorderUtils;
import com.veldatix.screenrecord2.utils.ScreenUtil;
import com.veldatix.screenrecord2.utils.SharedPreferencesUtils;

import java.util.ArrayList;

public class MyApp extends Application {
    public static MyApp appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // isPad and RecorderUtils.getFileSize read this field, so they need onCreate to have run
        // first.
        appContext = this;
        ScreenUtil.init(this);
        //恢复切换过的服务器地址
        String domain = (String) SharedPreferencesUtils.getParam(this, "UrlConfig", "");
        // When nothing was saved, the stored value is the default "", which leaves
        // UrlConfig.domain unchanged.
        if (!TextUtils.isEmpty(domain)) {
            UrlConfig.domain = domain;
        }
    }

    public static boolean isPad() {
        return RecorderUtils.isTabletDevice(appContext);
    }

    public static void exitApp() {
        // Loops over a snapshot so the loop is not disturbed if the shared list changes while
        // activities finish.
        for (AppCompatActivity activity : new ArrayList<>(BaseActivity.activities)) {
            activity.finish();
        }
    }

    /**
     * 录制清晰度，ConfigureManager 的配置序号 0..2
     */
    public int getRecordLevel() {
        // The default 1 is an Integer, so getParam reads with getInt and the cast unboxes it; with
        // no saved level this returns 1.
        return (int) SharedPreferencesUtils.getParam(this, "recordLevel", 1);
    }

    public void setRecordLevel(int level) {
        SharedPreferencesUtils.setParam(this, "recordLevel", level);
    }
}
