/*
 * Stand-in for the Umeng share SDK (not served): ShareAction hands the text and link to the system's share chooser
 * (ACTION_SEND), so there is no platform session to finish or release here.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
