/*
 * Stand-in for the Umeng share SDK's WeChat callback screen (not served). Sharing goes through the system chooser,
 * so no WeChat result ever comes back: the screen closes at once.
 */
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
