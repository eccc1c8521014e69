package com.veldatix.screenrecord2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldatix.screenrecord2.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host: Robolectric creates MyApp and the manifest's launcher activity, the upload service is
 * bound as the system would, and the launcher screen's visible texts are printed.
 * Run: mvn -B -ntp test -Dtest=StartApp [-DUrlConfig=http://127.0.0.1:8099]
 * UrlConfig is written to the "UrlConfig" preference that MyApp reads at start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MyApp app = MyApp.appContext;
        String url = System.getProperty("UrlConfig");
        if (url != null) {
            SharedPreferencesUtils.setParam(app, "UrlConfig", url);
            app.onCreate();
        }
        Host.freshUploadState();
        Host.uploadService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Thread.sleep(2000);
        Wait.until(() -> true);
        System.out.println("== " + launcher.getClass().getSimpleName());
        print(launcher.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
