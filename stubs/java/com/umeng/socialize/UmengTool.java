/*
 * Stand-in for the Umeng share SDK (not served): its self-checks of the platform keys. No platform is configured
 * here, since sharing goes through the system chooser, so each check only logs that.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

public class UmengTool {
    private static void check(String what) {
        Log.i("UmengTool", what + ": no platform keys, sharing goes through the system chooser");
    }

    public static void getSignature(Activity activity) {
        check("signature");
    }

    public static void checkSina(Activity activity) {
        check("sina");
    }

    public static void checkWx(Activity activity) {
        check("weixin");
    }

    public static void checkAlipay(Activity activity) {
        check("alipay");
    }

    public static void checkQQ(Activity activity) {
        check("qq");
    }

    public static void checkFacebook(Activity activity) {
        check("facebook");
    }

    public static void checkVK(Activity activity) {
        check("vk");
    }
}
